/*
 * Wraps a WriteChunkByServer, built from a region's bucket count, bucket-to-server map and view
 * columns, as a row writer. init must run before any other method. Rows are buffered per server.
 * doWrite passes each server's chunk and recorded bucket set to CurationUtils.writeDataChunk, and
 * the filter methods expose or discard those bucket sets.
 */
package com.draledor.adf.curation;

import com.draledor.adf.connector.adf.function.WriteChunk;
import com.draledor.adf.connector.adf.function.WriteChunkByServer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BufferViewDataWriter  {
    private WriteChunkByServer wrapper;

    private  WriteChunkByServer failWrapper;
    private String regionPath;
    public void init( RegionRuntimeInfo runtimeInfo, RegionDefinition viewDefine) {
        regionPath = viewDefine.path;
        wrapper = new WriteChunkByServer(runtimeInfo.metaData.getTotalBuckets(),runtimeInfo.metaData.getBucketToServer(),viewDefine.columns);
    }



    public List<WriteChunk> addRow( Map<String, Object> resultMap) {
        return wrapper.addRow(resultMap);
    }

    /**
     * Returns a copy, so the caller can change it without touching the wrapper. It throws
     * NullPointerException if no bucket is recorded for the server, for example after
     * resetFilters.
     */
    public HashSet<Integer> getFilters(String server)
    {
        return new HashSet<>(wrapper.getBucketIdByServer().get(server));
    }
    public void resetFilters(String server)
    {
        wrapper.getBucketIdByServer().remove(server);
    }

    public Iterator<Map.Entry<String, WriteChunk>> leftChunks() {
        return wrapper.getChunksByServer().entrySet().iterator();
    }

    public void doWrite() {
        Map<String, WriteChunk> chunkMap = this.wrapper.getChunksByServer();
        chunkMap.entrySet().forEach(entry->
            {
                CurationUtils.writeDataChunk(regionPath,wrapper.getBucketIdByServer().get(entry.getKey()), entry.getValue());
            }
                );
    }

    public int getTotalCount() {
        return wrapper.getTotalCount();
    }

}
