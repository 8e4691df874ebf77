/*
 * Mutable counters and timings for one curation job run, with serialization inherited from
 * DataSerializerExt; every field except jobId is public and set directly.
 */
package com.draledor.adf.curation.grid;

import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

public class CurationJobExecution extends DataSerializerExt {
    private String jobId;

    public long totalRules;
    public long totalWrites;
    public long failDataWrites;

    public long totalCount;
    public int totalChunk;
    public int completedChunk;

    public int totalPartition;
    public int allChunkedPartition;

    public long viewCost;
    public long writeCost;
    public long failWriteCost;

    public long writeBytes;
    public long ruleCost;
    public long indexCost;
    public long mainShuffleCost;

    public long shuffleCost;
    public long shuffleCount;
    public long shuffleBytes;
    public int takedSize;


}
