/*
 * Plain holder pairing a bucket id with a foreign-key value and its value bytes; toString leaves
 * the bytes out.
 */
package com.draledor.adf.curation.cache;

public class WanShuffleItem {

    public int bucketId;

    public String fkValue;

    public byte[]  values;

    @Override
    public String toString() {
        return "WanShuffleItem{" +
                "bucketId=" + bucketId +
                ", fkValue='" + fkValue + '\'' +
                '}';
    }
}
