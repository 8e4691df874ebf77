/*
 * Turns write chunks into Avro key/value records and sends them to Kafka through one shared
 * producer, counting sends, acknowledgements and failures as it goes. The producer is created and
 * configured lazily by init() from the kafka.properties resource on the classpath. send() turns
 * each chunk row into a JSON object and then into an Avro GenericRecord. It reuses cached Avro
 * schemas per schema name, and its result is reported asynchronously through a shared callback.
 * sendEndMsg() sends a plain JSON key/value pair that marks one task of a job as finished.
 */
package com.draledor.adf.curation.writer;

import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.connector.adf.function.WriteChunk;
import com.draledor.adf.curation.kafka.AvroSchemaUtils;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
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
     * Counters are atomic because send() bumps sendCount on the caller thread while the producer
     * callback bumps ackCount or exceptionCount later on its own thread.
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

    /**
     * Single shared instance: all callers use the same producer, callback, stats and schema cache.
     */
    private final static KafkaWriter _INST = new KafkaWriter();

    public final static KafkaWriter getInstance() {
        return _INST;
    }

    private Producer<Object, Object> producer;
    private Callback callback;

    private Properties props;

    /**
     * Replaced with fresh zero counters each time init() actually creates a producer, so counts
     * cover only the current producer.
     */
    public KafkaStat stat;

    /**
     * Schema cache: schema name maps to a map from a parsed Schema to the first equal Schema seen,
     * so records of the same shape share one Schema instance.
     */
    private Map<String, Map<Schema, Schema>> schemaMap = new HashedMap();

    public final static String OP_TYPE_KEY = "_OP_TYPE_";
    public final static String REGION_PATH_KEY = "_REGION_PATH_";
    public final static String JOB_ID_KEY = "_JOB_ID_";
    public final static String END_MESSAGE_KEY = "_END_MSG_";
    public final static String TASK_COUNT_KEY = "taskCount";
    public final static String WRITE_COUNT_KEY = "writeCount";
    public final static String TASK_INDEX_KEY = "_TASK_INDEX_";

    /**
     * Only a null name skips loading. A missing resource or a read failure is thrown as
     * ADFException, so init() never goes on with an unloaded file.
     */
    public void loadPropertyFile(String configFile) {
        if (configFile != null) {
            props = new Properties();
                // If the resource is missing, url is null and a descriptive exception is thrown.
                URL url = Thread.currentThread().getContextClassLoader().getResource(configFile);
                if (url == null) {
                    throw new ADFException("Exception when init kafka property file:{}", configFile, new IOException("Resource not found: " + configFile));
                }
                LogUtil.getCoreLog().info("Load prop file from:{}",url.toString());
            try{
                InputStream in = url.openStream();
                props.load(in);
                in.close();
            }catch(IOException e) {
                LogUtil.getCoreLog().error("Init kafka property file error!!!",e);

                throw new ADFException("Exception when init kafka property file:{}", configFile, e);
            }

        }
    }

    /**
     * Synchronized and guarded by the null check, so concurrent or repeated calls build one
     * producer. After close() nulls it, the next init() builds a new producer and resets stat.
     */
    public synchronized void init() {
        if(producer != null) return;

        stat = new KafkaStat();
        loadPropertyFile("kafka.properties");
        LogUtil.getCoreLog().info("Init kafka with prop:{}",props.toString());

        producer = (Producer) new KafkaProducer(props);
        callback = new Callback() {

            @Override
            public void onCompletion(RecordMetadata meta, Exception e) {
                // A failed send can arrive with no metadata, so the topic, partition and offset
                // are logged only when meta is present.
                if (e != null) {
                    stat.exceptionCount.addAndGet(1);
                    if(meta != null) {
                        LogUtil.getCoreLog().info("Error send message to kafka, Topic:{},partition:{},offset:{} ",meta.topic(),meta.partition(),meta.offset());
                    }
                    LogUtil.getCoreLog().info("Detail Kafka exception:",e);

                } else {
                    stat.ackCount.addAndGet(1);
                }

            }
        };
        LogUtil.getCoreLog().info("Init kafka successful!");
    }

    /**
     * Nulling the producer makes later send() calls return without sending until init() runs
     * again.
     */
    public void close() {
        if (producer != null) {
            producer.close();
            producer= null;
        }

    }

    /**
     * Returns silently if init() has not run. Values in kv.value are matched to column names by
     * index, so they must be in chunk.getColumns() order. Errors raised while building records are
     * wrapped with the path, while broker-side failures only reach the callback.
     */
    public void send(String path,WriteChunk chunk,String topic,String jobId) {
        if(producer == null) return;

        try{
            chunk.getkValueList().stream().forEach( kv->{
                JsonObject v = JsonObject.create();
                for(int i=0; i<chunk.getColumns().length; i++) {
                    String col = chunk.getColumns()[i];
                    v.append(col, kv.value[i]);

                }

                GenericRecord keyRecord = createAvroKey(kv.key,path,jobId);
                GenericRecord avroRecord = createAvroValue(v,path);

                ProducerRecord<Object, Object> record = new ProducerRecord<Object, Object>(topic, keyRecord,avroRecord);
                // Counted before the asynchronous send, so sendCount can run ahead of ackCount
                // plus exceptionCount while sends are in flight.
                stat.sendCount.addAndGet(1);
                producer.send(record,callback);
            });

        }catch(Exception e) {
            LogUtil.getCoreLog().error("Write chunk to kafka error!",e);
            throw new ADFException("Write chunk to kafka error, path:" + path, e);
        }
    }

    /**
     * The three marker fields become part of the key record. The key and value use schemas named
     * from the same path, with true for the key and false for the value.
     */
    private GenericRecord createAvroKey(String key,String path,String jobId) {
        //add op type, region path and job id to json key
        JsonObject ko = JsonObject.append(key);
        ko.append(OP_TYPE_KEY, "INSERT");
        ko.append(REGION_PATH_KEY, path);
        ko.append(JOB_ID_KEY, jobId);
        String schemaName = AvroSchemaUtils.genSchemaName(path, true);

        return createAvroRecord(ko,schemaName);
    }

    private GenericRecord createAvroValue(JsonObject v ,String path) {
        String schemaName = AvroSchemaUtils.genSchemaName(path, false);
        return createAvroRecord(v,schemaName);
    }

    /**
     * Derives an Avro schema from the JSON content itself, so rows with different fields or value
     * types yield different schemas under the same name.
     */
    private GenericRecord createAvroRecord(JsonObject jsonValue,String schemaName) {
        String valueSchema = AvroSchemaUtils.convert(jsonValue.toJson(), schemaName);
        Schema.Parser parser = new Schema.Parser();
        Schema schema = parser.parse(valueSchema);

        // Lookup and insert happen under one lock so concurrent senders cannot both add a map for
        // the same name. For a new name the fresh schema is stored first, so the following get
        // returns it.
        synchronized (this.schemaMap) {
        Map<Schema,Schema> schemasByShape = this.schemaMap.get(schemaName);
        if(schemasByShape == null) {
            schemasByShape = new HashedMap();
            schemasByShape.put(schema,schema);
            this.schemaMap.put(schemaName,schemasByShape);
        }

        Schema oldSchema = schemasByShape.get(schema);
        if(oldSchema == null) {
            schemasByShape.put(schema,schema);
        }else {
            schema = oldSchema;
        }
        }

        GenericRecord avroRecord = new GenericData.Record(schema);

        // Fields are filled by name from the JSON map, which is the same content the schema was
        // derived from.
        jsonValue.toMap().entrySet().stream()
                .forEach(kv -> {
                    avroRecord.put(kv.getKey(),kv.getValue());
                });

        return avroRecord;
    }

    /**
     * Sent as raw JSON strings, not Avro records, with a key of job id and task index so each
     * task's end marker is distinct.
     */
    public void sendEndMsg(String topic,String jobId,int taskIndex,long writeCount,int taskCount) {

        JsonObject ko = JsonObject.create();
        ko.append(JOB_ID_KEY,jobId);
        ko.append(TASK_INDEX_KEY,taskIndex);

        // The value is copied from the key before the end flag is added, so only the key carries
        // _END_MSG_. The value holds job id, task index, task count and write count.
        JsonObject value = JsonObject.append(ko.toJson());
        ko.append(END_MESSAGE_KEY, "true");

        value.append(TASK_COUNT_KEY, taskCount);
        value.append(WRITE_COUNT_KEY, writeCount);

        ProducerRecord<Object, Object> record = new ProducerRecord<Object, Object>(topic, ko.toJson(),value.toJson());
        stat.sendCount.addAndGet(1);
        producer.send(record,callback);

    }

}
