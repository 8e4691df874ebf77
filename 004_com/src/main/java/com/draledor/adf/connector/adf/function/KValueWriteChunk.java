/*
 * Collects the rows bound for one server, together with the set of bucket ids those rows came
 * from.
 */
package com.draledor.adf.connector.adf.function;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class KValueWriteChunk<T> {
    public String server;
    public List<T> kValueList = new ArrayList<>();
    public String[] columns;
    /**
     * Marked transient, so Java serialization skips it; a bucket id added twice is stored once.
     */
    transient public HashSet<Integer> filters = new HashSet<>();

    /**
     * Returns the row count after the add, for example 1 for the first row.
     */
    public int addRow(int bucketId, T kv) {
        kValueList.add(kv);
        filters.add(bucketId);
        return kValueList.size();
    }

    public int size() {
        return kValueList.size();
    }

    public void reset() {
        this.filters.clear();
        this.kValueList.clear();
    }
}
