/*
 * Derives Kafka topic and schema names from region paths and turns a sample JSON document into an
 * Avro record schema string. convert parses the JSON with the shared Jackson mapper, writes the
 * top-level namespace, name and record type, then calls getFields, which walks each property and
 * recurses into nested objects and arrays. getNumberType picks an Avro numeric type from the
 * Jackson node kind. nextRecordName numbers nested records with a per-thread counter that convert
 * resets before each walk, so concurrent conversions on different threads keep separate counters.
 */
package com.draledor.adf.curation.kafka;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;

import static com.draledor.adf.curation.kafka.AvroSchemaConstant.*;

public final class AvroSchemaUtils {
    private static final ObjectMapper mapper = new ObjectMapper();

    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");
    /**
     * Matches each character outside letters, digits and underscore; every match becomes
     * NAME_SEPARATOR, so "a.b-c" turns into "a_b_c".
     */
    private static final String ILLEGAL_CHARS = "[^a-zA-Z0-9_]";

    public final static String NAME_SEPARATOR = "_";
    public final static String KEY_SCHEMA_NAME_SUFFIX = "key";
    public final static String VALUE_SCHEMA_NAME_SUFFIX = "value";
    private final static String SCHEMA_NAMESPACE = "com.draledor.adf.curation.avro";

    // Per-thread sequence that keeps nested record names unique and repeatable within one convert call.
    private static final ThreadLocal<AtomicInteger> RECORD_NAME_SEQ = new ThreadLocal<AtomicInteger>() {
        @Override
        protected AtomicInteger initialValue() {
            return new AtomicInteger();
        }
    };


    static{
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    /**
     * Strips one leading slash, then replaces illegal characters and adds the prefix:
     * "/orders/eu-1" becomes "orders/eu-1", then "orders_eu_1", then "avro_orders_eu_1".
     */
    public static String convertTopic(String path){
        String topic = path;
        if (StringUtils.startsWith(topic,"/")) {
            topic = StringUtils.substring(topic,1);
        }
        topic = StringUtils.replacePattern(topic, ILLEGAL_CHARS, NAME_SEPARATOR);
        return "avro_" + topic;
    }

    /**
     * Same replacement as convertTopic but keeps a leading slash's position and adds no prefix, so
     * "/a.b" becomes "_a_b".
     */
    public static String correctTopic(String topic){
        return StringUtils.replacePattern(topic, ILLEGAL_CHARS, NAME_SEPARATOR);
    }

    /**
     * Generate Schema name for given region and type
     * @param regionPath region path
     * @param isKey key schema ? value schema
     * @return schema name
     */
    public static String genSchemaName(String regionPath, boolean isKey){
        if (StringUtils.startsWith(regionPath,"/")) {
            regionPath = StringUtils.substring(regionPath,1);
        }

        String suffix = VALUE_SCHEMA_NAME_SUFFIX;
        if(isKey) suffix = KEY_SCHEMA_NAME_SUFFIX;

        // No characters are replaced here; convert cleans the name later, so "/orders" with isKey
        // true gives "orders_key".
        String schemaName = StringUtils.join(new String[]{regionPath,
                suffix}, NAME_SEPARATOR);

        return schemaName;
    }


    /**
     * Returns the one-line schema text, or null when parsing or writing throws an IOException,
     * which is only logged; a RuntimeException from getFields is not caught and reaches the
     * caller.
     */
    public static final String convert(String json, String schemaName){
        String schema = null;
        try {
            JsonNode jsonNode = mapper.readTree(json);
            ObjectNode finalSchema = mapper.createObjectNode();
            // Schema namespace
            finalSchema.put(SchemaNS, SCHEMA_NAMESPACE);
            // Schema name
            schemaName = StringUtils.replacePattern(schemaName, ILLEGAL_CHARS, NAME_SEPARATOR);
            finalSchema.put(SchemaName, schemaName);
            finalSchema.put(SchemaType, SchemaRecord);

            // Reset before the walk so the first nested record is numbered 0 and the same input
            // yields the same record names on every call.
            RECORD_NAME_SEQ.get().set(0);
            finalSchema.set(SchemaFields, getFields(jsonNode));

            schema = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(finalSchema);
            // Deletes the platform line separator and every space character from the
            // pretty-printed output, including any spaces inside keys or values.
            schema = schema.replaceAll(LINE_SEPARATOR, "").replaceAll(" ", "");
        } catch (IOException e ){
            LogUtil.getCoreLog().error("Convert avro schema from json string failed,", e);
        }
        return schema;
    }


    /**
     * Builds one Avro field object per JSON property, in the order the properties appear, using
     * the property name as the field name; nested objects and object elements of arrays recurse
     * back into this method.
     */
    private static final ArrayNode getFields(JsonNode jsonNode){
        ArrayNode fields = mapper.createArrayNode();
        Iterator<Map.Entry<String, JsonNode>> elements = jsonNode.fields();
        while (elements.hasNext()){
            Map.Entry<String, JsonNode> field = elements.next();
            JsonNode nextNode = field.getValue();
            switch (nextNode.getNodeType()) {
                case BOOLEAN:
                    fields.add(mapper.createObjectNode().
                            put(SchemaName, field.getKey()).
                            put(SchemaType, BooleanType));
                    break;
                case NUMBER:
                    fields.add(mapper.createObjectNode().
                            put(SchemaName, field.getKey()).
                            put(SchemaType, getNumberType(nextNode)));
                    break;
                case STRING:
                    fields.add(mapper.createObjectNode().
                            put(SchemaName, field.getKey()).
                            put(SchemaType, StringType));
                    break;
                case ARRAY:
                    // the first element decides the item type
                    ArrayNode arrayNode = (ArrayNode) nextNode;
                    // An empty array has no element 0; path returns a missing node, typed like a
                    // null element below.
                    JsonNode element = arrayNode.path(0);
                    // The field keeps the JSON key; its type is an array schema whose items come
                    // from the branches below, e.g. [[1,2]] yields items
                    // {"type":"array","items":"int"} through the inner-array branch.
                    ObjectNode objectNode = mapper.createObjectNode();
                    objectNode.put(SchemaName, field.getKey());
                    // For example [7, 8] gives items int and [1.5] gives items double; later
                    // elements are never checked.
                    if (element.getNodeType() == JsonNodeType.NUMBER) {
                        objectNode.set(SchemaType,
                                mapper.createObjectNode().
                                put(SchemaType, ArrayType).
                                put(SchemaItems, getNumberType(element)));
                    } else if (element.getNodeType() == JsonNodeType.STRING) {
                        objectNode.set(SchemaType,
                                mapper.createObjectNode().
                                put(SchemaType, ArrayType).
                                put(SchemaItems, StringType));
                    } else if (element.getNodeType() == JsonNodeType.BOOLEAN) {
                        objectNode.set(SchemaType,
                                mapper.createObjectNode().
                                put(SchemaType, ArrayType).
                                put(SchemaItems, BooleanType));
                    } else if (element.isNull() || element.isMissingNode()) {
                        ArrayNode itemTypes = mapper.createArrayNode();
                        itemTypes.add(StringType);
                        itemTypes.add(NullType);
                        objectNode.set(SchemaType, mapper.createObjectNode().put(SchemaType, ArrayType).set(SchemaItems, itemTypes));
                    } else if (element.isArray()) {
                        // An inner array is typed like a field holding it.
                        objectNode.set(SchemaType, mapper.createObjectNode().put(SchemaType, ArrayType).set(SchemaItems,
                                getFields(mapper.createObjectNode().set(field.getKey(), element)).get(0).get(SchemaType)));
                    } else {
                            // Remaining case is an object element: items become a record named
                            // from the field key and the next sequence number, with fields from
                            // that first element, e.g. "lines":[{"q":1}] gives record lines_0 with
                            // field q of type int.
                            objectNode.set(SchemaType, mapper.createObjectNode().put(SchemaType, ArrayType).set(SchemaItems,
                                mapper.createObjectNode().
                                        put(SchemaType, SchemaRecord).
                                        put(SchemaName, nextRecordName(field)).
                                        set(SchemaFields, getFields(element))));
                    }
                    fields.add(objectNode);
                    break;
                case OBJECT:
                    ObjectNode node = mapper.createObjectNode();
                    node.put(SchemaName, field.getKey());
                    // The record name is taken before the nested fields are built, so the parent
                    // gets the lower number: {"a":{"b":{}}} yields records a_0 and b_1.
                    node.set(SchemaType,
                            mapper.createObjectNode().
                                put(SchemaType,SchemaRecord).
                                        put(SchemaName, nextRecordName(field)).
                                        set(SchemaFields, getFields(nextNode)));
                    fields.add(node);
                    break;
                // A JSON null gives the union ["string","null"], treating the field as an optional
                // string.
                case NULL:
                    ArrayNode typeArray = mapper.createArrayNode();
                    typeArray.add(StringType);
                    typeArray.add(NullType);

                    fields.add(mapper.createObjectNode().
                            put(SchemaName, field.getKey()).
                            set(SchemaType, typeArray));
                    break;
                // Reached for node kinds not handled above; the exception propagates out of
                // convert because only IOException is caught there.
                default:
                    LogUtil.getCoreLog().warn("Node type not found - " + nextNode.getNodeType());
                    throw new RuntimeException("Unable to determine action for nodeType " + nextNode.getNodeType() +
                            "; Allowed types are ARRAY, STRING, NUMBER, OBJECT, NULL");
            }
        }
        return fields;
    }

    /**
     * Starts from long and lets later checks override it: 42 gives int, 3000000000 is a long node
     * and stays long, 1.5 parses as a double by default and gives double, and big integers also
     * stay long.
     */
    private static final String getNumberType(JsonNode nextNode){
        String numType = LongType;
        if (nextNode.isInt() || nextNode.isShort()){
            // integer
            numType = IntegerType;
        }
        if (nextNode.isFloat()){
            numType = FloatType;
        }
        if (nextNode.isDouble() || nextNode.isBigDecimal()){
            numType = DoubleType;
        }
        return numType;
    }

    /**
     * Appends the current thread's counter and advances it, so two fields named "addr" get addr_0
     * and addr_1 within one convert call.
     */
    private static final String nextRecordName(Map.Entry<String, JsonNode> field){
        return field.getKey() + "_" + RECORD_NAME_SEQ.get().getAndIncrement();
    }
}
