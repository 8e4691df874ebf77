/*
 * Shared key names and Avro primitive type names used to build schema JSON; AvroSchemaUtils
 * imports them statically for its name, type, fields and items entries.
 */
package com.draledor.adf.curation.kafka;

public interface AvroSchemaConstant {

    String SchemaNS = "namespace";
    String SchemaName = "name";
    String SchemaType = "type";
    String SchemaRecord  = "record";
    String SchemaFields  = "fields";
    String SchemaItems  = "items";

    String ArrayType  = "array";
    String BooleanType  = "boolean";
    String IntegerType  = "int";
    String ShortType  = "short";
    String LongType  = "long";
    String DoubleType  = "double";
    String StringType  = "string";
    String NullType  = "null";
    String FloatType  = "float";
}
