/*
 * Holds one search hit taken from a single bucket's index: the document key, its relevance score,
 * the values it was sorted by, and the id of the bucket it came from. IndexRepositoryImpl creates
 * these from Lucene hits and hands them to a TopEntriesCollector. The gap and minBucketId fields
 * are extra bookkeeping that start at 0 and -1 and change only through their setters.
 * Serialization is handed off to DataSerializerExt in both directions.
 */
package com.draledor.adf.grid.indexer.lucene.internal.distributed;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;
import com.draledor.adf.grid.support.gemfire.IDataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TopEntry implements ComparableEntry, DataSerializable, Cloneable, IDataSerializerExt {
    private static final long serialVersionUID = 8425834566227280195L;
    private Object key;
    private float score;
    private Object[] sortValue;
    /**
     * Boxed so that setGap can store null; it starts at 0 rather than null.
     */
    private Integer gap = 0;
    private int bucketId;
    /**
     * Stays at -1 until setMinBucketId is called.
     */
    private int minBucketId = -1;

    /**
     * DataSerializable instances are created through a public no-arg constructor and then filled
     * by fromData, so this constructor must stay.
     */
    public TopEntry() {
    }


    /**
     * bucketId is unboxed into an int, so passing null throws NullPointerException.
     */
    public TopEntry(Integer bucketId, Object key, float score, Object[] sortValue) {
        this();
        this.bucketId = bucketId;
        this.key = key;
        this.score = score;
        this.sortValue = sortValue;
    }

    /**
     * toData and fromData both pass the runtime class to DataSerializerExt, so any change to how
     * one side writes must be matched on the other.
     */
    public void toData(DataOutput out) throws IOException {
        DataSerializerExt.toData(getClass(), this, out);
    }

    public void fromData(DataInput in) throws IOException, ClassNotFoundException {
        DataSerializerExt.fromData(getClass(), this, in);
    }

    public Object getKey() {
        return key;
    }

    public void setKey(Object key) {
        this.key = key;
    }

    public float getScore() {
        return score;
    }

    public void setScore(float score) {
        this.score = score;
    }

    @Override
    public Object[] getSortValue() {
        return sortValue;
    }

    public void setSortValue(Object[] sortValue) {
        this.sortValue = sortValue;
    }

    @Override
    public String toString() {
        return "TopEntry [key=" + key + ", score=" + score + ", sortValue=" + sortValue + "]";
    }

    public int getBucketId() {
        return bucketId;
    }

    public void setBucketId(int bucketId) {
        this.bucketId = bucketId;
    }

    public int getMinBucketId() {
        return minBucketId;
    }

    public void setMinBucketId(int minBucketId) {
        this.minBucketId = minBucketId;
    }

    public Integer getGap() {
        return gap;
    }

    public void setGap(Integer gap) {
        this.gap = gap;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // A new entry is built through the constructor instead of super.clone(). The sortValue
        // array is shared with the original, not copied, and minBucketId keeps its -1 default.
        TopEntry entry = new TopEntry(Integer.valueOf(bucketId), key, score, sortValue);
        entry.gap = this.gap;
        return entry;
    }


}
