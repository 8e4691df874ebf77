/*
 * Routes result rows to per-server WriteChunks by hashing each row key into a bucket, looking up
 * that bucket's server, and recording which buckets each server received. Rows whose value is a
 * JsonObject go to a single chunk flagged failedData. Column order comes from the constructor or,
 * if none was given, from the key set of the first row seen; every later row is flattened into
 * that order. Chunks and bucket sets persist across addRow calls, so later rows for a server reuse
 * and return the same chunk object.
 */
package com.draledor.adf.connector.adf.function;

import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.curation.writer.IViewResultTransformer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class WriteChunkByServer {
    /**
     * Modulus for bucket ids; the constructor always replaces this default.
     */
    private int totalBuckets = 113;
    private Map<Integer, String> bucketToServer;
    private String[] columns;
    private IViewResultTransformer transformer;
    private int totalCount = 0;
    private Map<String, WriteChunk> chunksByServer = new HashMap<>();
    private Map<String, HashSet<Integer>> bucketIdByServer = new HashMap<>();

    private String[] failedColumns;
    private int totalFailedCount = 0;
    private WriteChunk faildChunk;

    public WriteChunkByServer(int totalBuckets, Map<Integer, String> bucketToServer, String[] columns) {
        this.totalBuckets = totalBuckets;
        this.columns = columns;
        this.bucketToServer = bucketToServer;
        this.faildChunk = new WriteChunk();
        faildChunk.failedData = true;
    }

    public Map<String, WriteChunk> getChunksByServer() {
        return chunksByServer;
    }

    public Map<String, HashSet<Integer>> getBucketIdByServer() {
        return bucketIdByServer;
    }

    /**
     * Example: a key whose hashCode is -230 with 113 buckets gives -230 % 113 = -4, which maps to
     * bucket 4.
     */
    private int calcuteBucketId(String key) {
        // Taking the remainder before Math.abs keeps the bucket id non-negative for every hash,
        // including Integer.MIN_VALUE.
        int bucketId = Math.abs(key.hashCode() % totalBuckets);
        return bucketId;
    }

    @SuppressWarnings("unused")
    private void processOneFailedEntry(Entry<String, JsonObject> entry) {
        // The failed-row columns are fixed once, from the keys of the first failed row. Later
        // failed rows get null for any column they lack, and their extra keys are dropped.
        if (failedColumns == null) {
            Set<String> names = new HashSet<>();
            entry.getValue().toMap().keySet().forEach(k -> names.add(k));
            failedColumns = names.toArray(new String[0]);
            faildChunk.setColumns(failedColumns);
        }
        Object[] values = getValueArray(failedColumns, entry.getKey(), entry.getValue().toMap());
        PdxKValue<String, Object[]> kv = new PdxKValue<String, Object[]>(entry.getKey(), values);
        faildChunk.getkValueList().add(kv);
    }

    /**
     * Projects the map onto the given column order. A column missing from the map yields null, and
     * map entries not named in columns are left out.
     */
    private Object[] getValueArray(String[] columns, String key, Map value) {
        Object[] values = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            String column = columns[i];
            Object val = value.get(column);
            values[i] = val;

        }
        return values;
    }
    @SuppressWarnings("rawtypes")
    private WriteChunk processOneEntry(Entry<String, ?> item) {
        // JsonObject values are treated as failed rows and all share the one failed chunk. They
        // are not counted in totalCount or recorded in bucketIdByServer.
        if (item.getValue() instanceof JsonObject) {
            processOneFailedEntry((Entry<String, JsonObject>) item);
            return faildChunk;
        }
        Entry<String, Map> entry = (Entry<String, Map>) item;
        // HashSet iteration order is unspecified, so the inferred column order is arbitrary. It
        // stays fixed for this instance, and every chunk created later shares the same array.
        if (columns == null) {
            Set<String> names = new HashSet<>();
            entry.getValue().keySet().forEach(k -> names.add((String) k));
            columns = names.toArray(new String[0]);
        }
        int bucketId = calcuteBucketId(entry.getKey());
        // A bucket with no entry in bucketToServer yields a null server, which HashMap accepts as
        // a key for both maps below.
        String server = bucketToServer.get(bucketId);
        HashSet<Integer> bks = bucketIdByServer.get(server);
        if (bks == null) {
            bks = new HashSet<>();
            bucketIdByServer.put(server, bks);
        }
        bks.add(bucketId);
        // Chunks are created on first use per server and then reused, so each server has one chunk
        // per instance.
        WriteChunk chunk = chunksByServer.get(server);
        if (chunk == null) {
            chunk = new WriteChunk(columns);
            chunk.server = server;
            chunksByServer.put(server, chunk);
        }
        Object[] values = getValueArray(columns, entry.getKey(), entry.getValue());
        PdxKValue<String, Object[]> kv = new PdxKValue<String, Object[]>(entry.getKey(), values);
        chunk.addRow(kv);
        totalCount++;
        return chunk;
    }

    @SuppressWarnings({ "rawtypes" })
    public List<WriteChunk> addRow(Map map) {
        List<WriteChunk> chunks = new ArrayList<>();
        if (map != null && map.size() > 0) {
            map.entrySet().iterator().forEachRemaining(e -> {
                @SuppressWarnings("unchecked")
                Entry<String, Object> entry = (Entry<String, Object>) e;
                WriteChunk chunk = processOneEntry(entry);
                if (chunk != null) {
                    chunks.add(chunk);
                }
            });
        }
        return chunks;
    }

    public int getTotalCount() {
        return totalCount;
    }

}
