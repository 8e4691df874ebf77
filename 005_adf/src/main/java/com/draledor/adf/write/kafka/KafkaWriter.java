/*
 * Publishes grid data to Kafka through a single shared instance. init must run first: it loads
 * kafka.properties from the classpath, creates the producer, and sets a callback that counts
 * acknowledgements and failures in KafkaStat. send turns each chunk row into a JSON object keyed
 * by column name. It then builds Avro key and value records whose schemas are inferred from that
 * JSON, reusing a cached equal schema per schema name. sendEndMsg sends plain JSON strings marking
 * the end of a task.
 */
package com.draledor.adf.write.kafka;

import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.connector.adf.function.PdxKValue;
import com.draledor.adf.connector.adf.function.WriteChunk;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.kafka.AvroSchemaUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericRecord;
import org.apache.commons.collections.map.HashedMap;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;

public class KafkaWriter {

    /**
     * The counters are atomic because the producer callback updates them on Kafka's threads while
     * senders update sendCount. The gap between sendCount and the sum of the other two is the
     * number of messages still awaiting a reply.
     */
    public static class KafkaStat {
        public AtomicLong sendCount = new AtomicLong(0);
        public AtomicLong ackCount = new AtomicLong(0);
        public AtomicLong exceptionCount = new AtomicLong(0);

        @Override
        public String toString() {
            return "KafkaStat{" +
                    "sendCount=" + sendCount +
                    ", ackCount=" + ackCount +
                    ", exceptionCount=" + exceptionCount +
                    '}';
        }
    }

    private final static KafkaWriter _INST = new KafkaWriter();
    public KafkaStat stat;

    private Producer<Object, Object> producer;


    public static final KafkaWriter getInstance() {
        return _INST;
    }

    /**
     * For each schema name, maps a schema to itself, so a newly parsed schema equal to one seen
     * before is swapped for the first instance.
     */
    private Map<String,Map<Schema,Schema>> schemaMap = new HashedMap();

    private Properties props;
    private Callback callback;

    public static final String OP_TYPE_KEY = "_OP_TYPE_";
    public static final String REGION_PATH_KEY = "_REGION_PATH_";
    public static final String JOB_ID_KEY = "_JOB_ID_";
    public static final String END_MESSAGE_KEY = "_END_MSG_";
    public static final String TASK_COUNT_KEY = "taskCount";
    public static final String WRITE_COUNT_KEY = "writeCount";
    public static final String TASK_INDEX_KEY = "_TASK_INDEX_";

    /**
     * A null name leaves props untouched. The name is resolved as a resource through the thread's
     * context class loader, and read failures surface as ADFException.
     */
    public void loadPropertyFile(String configFile) {
        if (configFile != null) {
            props = new Properties();

            // A missing resource gives a null url, and a descriptive exception is thrown.
            URL url = Thread.currentThread().getContextClassLoader().getResource(configFile);
            if (url == null) {
                throw new ADFException("Exception when init kafka property file:{}", configFile, new IOException("Resource not found: " + configFile));
            }
            LogUtil.getCoreLog().info("Load prop file from:{}", url.toString());

            InputStream in;
            try {
                in = url.openStream();
                props.load(in);

                LogUtil.getCoreLog().info(props.toString());
                in.close();
            } catch (IOException e) {
                LogUtil.getCoreLog().error("Init kafka property file error!!!", e);
                throw new ADFException("Exception when init kafka property file:{}", configFile, e);
            }
        }
    }

    /**
     * Synchronized with an early return, so repeated calls create one producer. After close clears
     * the producer, a later call builds a new one with a fresh KafkaStat, which restarts the
     * counters.
     */
    public synchronized void init() {

        if (producer != null) return;
        stat = new KafkaStat();

        loadPropertyFile("kafka.properties");
        producer = new KafkaProducer<>(props);

        callback = new Callback() {
            // Runs when Kafka completes each send. A non-null exception counts as a failure and is
            // logged with the topic, partition and offset when metadata is present. Otherwise the
            // send counts as acknowledged.
            public void onCompletion(RecordMetadata meta, Exception e) {
                if (e != null) {
                    stat.exceptionCount.addAndGet(1);
                    if (meta != null)
                        LogUtil.getCoreLog().info("Error send message to kafka, Topic:{},partition:{},offset:{} ",
                                meta.topic(), meta.partition(), meta.offset());
                    LogUtil.getCoreLog().info("Detail Kafka exception:", e);

                } else {
                    stat.ackCount.addAndGet(1);
                }
            }
        };

        LogUtil.getCoreLog().info("Init kafka successful!");
    }

    /**
     * Clearing the field makes send a no-op and lets init create a fresh producer.
     */
    public void close() {
        if (producer != null) {
            producer.close();
            producer = null;
        }
    }

    public void sendEndMsg(String topic, String jobId, int taskIndex, long writeCount, int taskCount) {

        JsonObject ko = JsonObject.create();
        ko.append(JOB_ID_KEY, jobId);
        ko.append(TASK_INDEX_KEY, taskIndex);


        // The value starts as a copy of the key taken before the end flag is added. The key ends
        // up with job id, task index and _END_MSG_, while the value holds job id, task index,
        // taskCount and writeCount.
        JsonObject value = JsonObject.append(ko.toJson());
        ko.append(END_MESSAGE_KEY, "true");
        value.append(TASK_COUNT_KEY, taskCount);
        value.append(WRITE_COUNT_KEY, writeCount);

        ProducerRecord<Object, Object> record = new ProducerRecord(topic, ko.toJson(), value.toJson());
        stat.sendCount.addAndGet(1);
        producer.send(record, callback);
    }

    /**
     * Returns silently if init has not run. Sends are asynchronous, so per-message failures reach
     * only the callback. Exceptions raised while building records are rethrown as ADFException
     * naming the path.
     */
    public void send(String path, WriteChunk chunk, String topic, String jobId) {
        if (producer == null) return;

        try {
            List<PdxKValue<String, Object[]>> pdxList = chunk.getkValueList();

            Iterator<PdxKValue<String, Object[]>> iterable = pdxList.iterator();

            while (iterable.hasNext()) {
                PdxKValue<String, Object[]> kv = iterable.next();

                JsonObject v = JsonObject.create();

                // Column i is paired with value[i], so each row's value array must be at least as
                // long as the column list.
                for (int i = 0; i < chunk.getColumns().length; i++) {
                    String col = chunk.getColumns()[i];
                    v.append(col, kv.value[i]);
                }

                GenericRecord keyRecord = createAvroKey(kv.key, path, jobId);
                GenericRecord avroRecord = createAvroValue(v, path);

                ProducerRecord<Object, Object> record = new ProducerRecord(topic, keyRecord, avroRecord);
                stat.sendCount.addAndGet(1);
                producer.send(record, callback);
            }
        } catch (Exception e) {
            LogUtil.getCoreLog().error("Write chunk to kafka error!", e);
            throw new ADFException("Write chunk to kafka error, path:" + path, e);
        }
    }

    private GenericRecord createAvroKey(String key, String path, String jobId) {
        // The row key is parsed as a JSON object, then tagged with the operation type, region path
        // and job id.
        JsonObject ko = JsonObject.append(key);
        ko.append(OP_TYPE_KEY, "INSERT");
        ko.append(REGION_PATH_KEY, path);
        ko.append(JOB_ID_KEY, jobId);

        String schemaName = AvroSchemaUtils.genSchemaName(path, true);
        return createAvroRecord(ko, schemaName);
    }

    private GenericRecord createAvroValue(JsonObject v, String path) {
        String schemaName = AvroSchemaUtils.genSchemaName(path, false);
        return createAvroRecord(v, schemaName);
    }

    private GenericRecord createAvroRecord(JsonObject jsonValue, String schemaName) {
        // A schema is inferred from this record's own JSON and parsed on every call. The cache
        // below only decides which equal instance the record uses.
        String valueSchema = AvroSchemaUtils.convert(jsonValue.toJson(), schemaName);
        Schema.Parser parser = new Schema.Parser();
        Schema schema = parser.parse(valueSchema);

        // reuse an equal schema instance already cached for this schema name
        // The HashedMap is not synchronized, so access to this cache is guarded by its lock.
        synchronized (this.schemaMap) {
        Map<Schema,Schema> schemaMap =  this.schemaMap.get(schemaName);
        if(schemaMap == null){
            schemaMap = new HashedMap();
            schemaMap.put(schema,schema);
            this.schemaMap.put(schemaName,schemaMap);
        }else{
            // Lookup relies on Avro schema equality, so a structurally identical schema returns
            // the instance cached first.
            Schema oldSchema = schemaMap.get(schema);
            if(oldSchema == null ) {
                schemaMap.put(schema, schema);
            }else {
                schema = oldSchema;
            }
        }
        }

        GenericRecord avroRecord = new GenericData.Record(schema);

        // Values are copied by field name. The schema came from this same JSON, so the map keys
        // match its field names.
        jsonValue.toMap().entrySet().stream().forEach(kv -> {
            avroRecord.put(kv.getKey(),kv.getValue() );
        });
        return avroRecord;
    }
}
