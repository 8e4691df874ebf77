/*
 * Groups per-server write chunks by region path. addRegion must register a path before addItem is
 * called for it, because addItem looks the path up and delegates to that ServerWriteChunk; an
 * unregistered path fails with a NullPointerException.
 */
package com.draledor.adf.connector.adf.function;

import java.util.HashMap;
import java.util.Map;

public class WriteChunkBuffer<T>{
    public Map<String,ServerWriteChunk<T>> regionToChunkBuffer= new HashMap<>();

    public WriteChunkBuffer()
    {

    }

    /**
     * Any buffer already registered under the same path is replaced, and its contents are dropped.
     */
    public void addRegion(String regionPath,Map<Integer,String> bucketToServer)
    {
        ServerWriteChunk<T> serverChunk = new ServerWriteChunk<>(bucketToServer);
        regionToChunkBuffer.put(regionPath,serverChunk);
    }

    public KValueWriteChunk<T> addItem(String regionPath,int bucketId,T item)
    {
        ServerWriteChunk<T> serverChunk = regionToChunkBuffer.get(regionPath);
        return  serverChunk.addItem(bucketId,item);
    }
}
