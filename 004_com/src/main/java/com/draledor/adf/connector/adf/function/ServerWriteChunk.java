/*
 * Groups items by the server that owns their bucket. Each add looks up the server for the bucket
 * id and appends the item to that server's KValueWriteChunk, creating the chunk on first use.
 */
package com.draledor.adf.connector.adf.function;

import java.util.HashMap;
import java.util.Map;

public class ServerWriteChunk<T> {
    public Map<Integer, String> bucketToServer;
    public Map<String, KValueWriteChunk<T>> chunkMap;

    public ServerWriteChunk(Map<Integer, String> bucketToServer) {
        this.bucketToServer = bucketToServer;
        this.chunkMap = new HashMap<>();
    }

    /**
     * If the bucket map returns null for the id, the items are stored in chunkMap, a HashMap,
     * under a null key.
     */
    public KValueWriteChunk<T> addItem(int bucketId, T item) {
        String server = bucketToServer.get(bucketId);
        KValueWriteChunk<T> chunk = chunkMap.get(server);
        if (chunk == null) {
            chunk = new KValueWriteChunk<>();
            chunkMap.put(server, chunk);
        }
        chunk.addRow(bucketId, item);
        return chunk;
    }
}
