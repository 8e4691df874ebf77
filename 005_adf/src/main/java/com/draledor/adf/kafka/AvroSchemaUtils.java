/*
 * Turns a sample JSON document into an Avro record schema string by walking the parsed tree. Each
 * JSON value type maps to an Avro field type, and nested objects become named records. It also
 * builds topic and schema names, replacing characters Avro rejects with an underscore. A
 * per-thread counter gives nested records distinct names, and convert resets that counter at the
 * start of each call.
 */
package com.draledor.adf.kafka;

import static com.draledor.adf.kafka.AvroSchemaConstant.*;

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
import java.util.Map.Entry;

import org.apache.commons.lang3.StringUtils;

public final class AvroSchemaUtils {
    /**
     * Relaxed settings so unknown properties and empty beans do not make the shared mapper fail.
     */
    private final static ObjectMapper mapper = new ObjectMapper();

    static {
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    }

    private static final String LINE_SEPARATOR = System.getProperty("line.separator", "\n");

    /**
     * Matches any character outside letters, digits and underscore. Each match is replaced by
     * NAME_SEPARATOR.
     */
    private static final String ILLEGAL_CHARS = "[^a-zA-Z0-9_]";

    public static final String NAME_SEPARATOR = "_";

    public static final String KEY_SCHEMA_NAME_SUFFIX = "key";
    public static final String VALUE_SCHEMA_NAME_SUFFIX = "value";

    private static final String SCHEMA_NAMESPACE = "com.draledor.adf.curation.avro";

    /**
     * A one-element array per thread, so the counter can be bumped in place. Conversions running
     * at the same time on different threads do not disturb each other's numbering.
     */
    private static final ThreadLocal<int[]> recordCounter = ThreadLocal.withInitial(() -> new int[1]);

    /**
     * Example: "/orders/eu" loses its leading slash to become "orders/eu", the slash is replaced
     * to give "orders_eu", and the result is "avro_orders_eu".
     */
    public static String convertTopic(String space) {
        String topic = space;
        if (StringUtils.startsWith(topic, "/")) topic = StringUtils.substring(topic, 1);
        topic = StringUtils.replacePattern(topic, ILLEGAL_CHARS, NAME_SEPARATOR); // replace all ILLEGAL CHARS to '_' for Avro Schema
        return "avro" + NAME_SEPARATOR + topic;
    }

    public static String correctTopic(String topic) {
        return StringUtils.replacePattern(topic, ILLEGAL_CHARS, NAME_SEPARATOR); // replace all ILLEGAL CHARS to '_' for Avro Schema
    }

    /**
     * Example: "/orders" with isKey true gives "orders_key". Inner illegal characters are left as
     * they are here; convert replaces them later.
     */
    public static String genSchemaName(String regionPath, boolean isKey) {
        if (StringUtils.startsWith(regionPath, "/")) regionPath = StringUtils.substring(regionPath, 1);

        String suffix = VALUE_SCHEMA_NAME_SUFFIX;

        if (isKey) suffix = KEY_SCHEMA_NAME_SUFFIX;

        String schemaName = StringUtils.join(new String[]{regionPath, suffix}, NAME_SEPARATOR);
        return schemaName;
    }

    public static final String convert(final String json, String schemaName) {
        String schema = null;
        try {
            // Malformed JSON throws IOException. It is logged in the catch, and the method then
            // returns null.
            JsonNode jsonNode = mapper.readTree(json);
            // Restarts nested record numbering for this conversion.
            recordCounter.get()[0] = 0;
            ObjectNode finalSchema = mapper.createObjectNode();
            finalSchema.put(SchemaNS, SCHEMA_NAMESPACE);
            schemaName = StringUtils.replacePattern(schemaName, ILLEGAL_CHARS, NAME_SEPARATOR); // replace all ILLEGAL CHARS to '_' for Avro Schema
            finalSchema.put(SchemaName, schemaName);
            finalSchema.put(SchemaType, SchemaRecord);

            finalSchema.set(SchemaFields, getFields(jsonNode));

            schema = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(finalSchema);

            // Flattens the pretty-printed output onto one line by deleting the line separator and
            // every space.
            schema = schema.replaceAll(LINE_SEPARATOR, "")
                    .replaceAll(" ", "");
        } catch (IOException e) {
            LogUtil.getCoreLog().error("Convert avro schema from json string failed,", e);
        }

        return schema;
    }

    /**
     * Walks the node's fields in order and appends one Avro field descriptor per entry. A node
     * that is not an object yields no fields, so the result is an empty array.
     */
    private static final ArrayNode getFields(JsonNode jsonNode) {
        ArrayNode fields = mapper.createArrayNode();
        Iterator<Entry<String, JsonNode>> elements = jsonNode.fields();
        Entry<String, JsonNode> field;
        while (elements.hasNext()) {
            field = elements.next();
            JsonNode nextNode = field.getValue();
            switch (nextNode.getNodeType()) {
                case BOOLEAN:
                    fields.add(mapper.createObjectNode()
                            .put("name", field.getKey())
                            .put("type", "boolean"));
                    break;
                case NUMBER:
                    fields.add(mapper.createObjectNode()
                            .put("name", field.getKey())
                            .put("type", getNumberType(nextNode)));
                    break;
                case STRING:
                    fields.add(mapper.createObjectNode()
                            .put("name", field.getKey())
                            .put("type", "string"));
                    break;
                case ARRAY:
                    ArrayNode arrayNode = (ArrayNode) nextNode;
                    // the item type is taken from the first element
                    JsonNode element = arrayNode.path(0);
                    ObjectNode objectNode = mapper.createObjectNode();
                    objectNode.put("name", field.getKey());
                    if (element.getNodeType() == JsonNodeType.NUMBER) {
                        objectNode.set("type", mapper.createObjectNode()
                                .put("type", "array")
                                .put("items", getNumberType(element)));
                    } else if (element.getNodeType() == JsonNodeType.STRING) {
                        objectNode.set("type", mapper.createObjectNode()
                                .put("type", "array")
                                .put("items", "string"));
                    } else if (element.isValueNode() || element.isArray()) {
                        objectNode.set("type", mapper.createObjectNode()
                                .put("type", "array")
                                .set("items", getFields(mapper.createObjectNode().set(field.getKey(), element)).get(0).get("type")));
                    } else {
                        objectNode.set("type", mapper.createObjectNode()
                                .put("type", "array")
                                .set("items", mapper.createObjectNode()
                                        .put("type", "record")
                                        .put("name", nextRecordName(field))
                                        .set("fields", getFields(element))));

                    }
                    fields.add(objectNode);
                    break;
                case OBJECT:
                    ObjectNode node = mapper.createObjectNode();
                    node.put("name", field.getKey());
                    node.set("type", mapper.createObjectNode()
                            .put("type", "record")
                            .put("name", nextRecordName(field))
                            .set("fields", getFields(nextNode)));
                    fields.add(node);
                    break;
                // A JSON null carries no type, so the field becomes a union of string and null.
                case NULL:
                    ArrayNode typeArray = mapper.createArrayNode();
                    typeArray.add("string");
                    typeArray.add("null");
                    fields.add(mapper.createObjectNode()
                            .put("name", field.getKey())
                            .set("type", typeArray));
                    break;
                // Any other node type, such as binary or POJO, stops the conversion with a runtime
                // exception.
                default:
                    LogUtil.getCoreLog().warn("Node type not found - " + nextNode.getNodeType());
                    throw new RuntimeException("Unable to determine action for nodeType " + nextNode.getNodeType() + "; Allowed types are ARRAY, STRING, NUMBER, OBJECT, NULL");
            }
        }
        return fields;
    }

    /**
     * Starts from long, so big integers also map to long. Later checks override it: 3 gives int
     * and 1.5 gives double, because readTree parses decimals as doubles by default.
     */
    private static final String getNumberType(JsonNode nextNode) {
        String numType = "long";
        if (nextNode.isInt() || nextNode.isShort()) numType = "int";
        if (nextNode.isFloat()) numType = "float";
        if (nextNode.isDouble() || nextNode.isBigDecimal()) numType = "double";

        return numType;
    }

    /**
     * The suffix is a counter that restarts for each conversion, so the same JSON always gives
     * the same nested record names, and no two records share a name.
     */
    private static final String nextRecordName(Entry<String, JsonNode> field) {
        // The post-increment returns the current count before bumping it. A first nested record
        // under "addr" is named "addr_0", and the next record, say under "items", is named
        // "items_1".
        return field.getKey() + "_" + recordCounter.get()[0]++;
    }
}
