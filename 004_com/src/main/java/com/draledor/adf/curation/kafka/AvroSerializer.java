package com.draledor.adf.curation.kafka;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Serializer;

/**
 * The Kafka serializer that kafka.properties names for the keys and values KafkaWriter sends: Avro
 * GenericRecords for the rows, strings for the end message of a run. Each one is written as an
 * Avro data file holding that one datum with its schema in the header, so a consumer reads it with
 * a DataFileStream and needs no schema registry.
 */
public class AvroSerializer implements Serializer<Object> {

	@Override
	public void configure(Map<String, ?> configs, boolean isKey) {
	}

	@Override
	public byte[] serialize(String topic, Object data) {
		if (data == null) {
			return null;
		}
		Schema schema = GenericData.get().induce(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DataFileWriter<Object> writer = new DataFileWriter<>(new GenericDatumWriter<>(schema))) {
			writer.create(schema, out);
			writer.append(data);
		} catch (IOException e) {
			throw new SerializationException("Avro of " + topic, e);
		}
		return out.toByteArray();
	}

	@Override
	public void close() {
	}
}
