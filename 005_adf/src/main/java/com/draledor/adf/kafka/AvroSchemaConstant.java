/*
 * Attribute names and type names used when writing Avro schema JSON. AvroSchemaUtils imports these
 * statically.
 */
package com.draledor.adf.kafka;

public interface AvroSchemaConstant {
    String SchemaNS = "namespace";
    String SchemaName = "name";
    String SchemaType = "type";
    String SchemaRecord = "record";
    String SchemaFields = "fields";
    String SchemaItems = "items";

    String ArrayType = "array";
    String BooleanType = "boolean";
    String IntegerType = "int";
    String ShortType = "short" ;
    String LongType = "long";
    String DoubleType = "double";
    String StringType = "string";
    String NullType = "null";
    String FloatType = "float";

}
