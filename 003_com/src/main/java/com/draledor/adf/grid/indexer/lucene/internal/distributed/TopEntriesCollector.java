/*
 * Holds one search's TopEntry results in collection order, together with a hit count, a start
 * position and a minimum bucket id. All of these are serialized except the IndexMatrixBlock
 * collection. getEntries and setEntries share the list object itself, so changes made through
 * either one are seen by the collector.
 */
package com.draledor.adf.grid.indexer.lucene.internal.distributed;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IndexResultCollector;
import com.draledor.adf.grid.query.lucene.IndexMatrixBlock;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TopEntriesCollector implements IndexResultCollector<TopEntry>,
        DataSerializable {
    private static final long serialVersionUID = 811461259045072264L;
    private String name;
    private ArrayList<TopEntry> entries = new ArrayList<TopEntry>();
    /**
     * totalHits and start are public, so they can be set directly, and both travel in toData.
     */
    public int totalHits = 0;
    public int start;
    private int minBucketId;
    /**
     * Transient and not written by toData, so it is null after fromData until setBlockColl is
     * called.
     */
    private transient Collection<IndexMatrixBlock> blockColl;

    public TopEntriesCollector() {
    }

    public TopEntriesCollector(String name, int limit) {
        this();
        this.name = name;
    }

    public void collect(TopEntry entry) {
        this.entries.add(entry);
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns 0 when the entries list is null, as after setEntries(null).
     */
    public int size() {
        List<TopEntry> entries = getEntries();
        return entries == null ? 0 : entries.size();
    }

    public List<TopEntry> getEntries() {
        return this.entries;
    }

    public void toData(DataOutput out) throws IOException {
        // The fields are written as name, entries, totalHits, start and minBucketId, and fromData
        // must read them in exactly this order.
        DataSerializer.writeString(name, out);
        DataSerializer.writeArrayList(entries, out);
        DataSerializer.writePrimitiveInt(totalHits, out);
        DataSerializer.writePrimitiveInt(start, out);
        DataSerializer.writePrimitiveInt(minBucketId, out);
    }

    public void fromData(DataInput in) throws IOException,
            ClassNotFoundException {
        this.name = DataSerializer.readString(in);
        this.entries = DataSerializer.readArrayList(in);
        this.totalHits = DataSerializer.readPrimitiveInt(in);
        this.start = DataSerializer.readPrimitiveInt(in);
        this.minBucketId = DataSerializer.readPrimitiveInt(in);
    }

    public Collection<IndexMatrixBlock> getBlockColl() {
        return blockColl;
    }

    public void setBlockColl(Collection<IndexMatrixBlock> blockColl) {
        this.blockColl = blockColl;
    }

    public int getMinBucketId() {
        return minBucketId;
    }

    public void setMinBucketId(int minBucketId) {
        this.minBucketId = minBucketId;
    }

    public void setEntries(ArrayList<TopEntry> entries) {
        this.entries = entries;
    }

}
