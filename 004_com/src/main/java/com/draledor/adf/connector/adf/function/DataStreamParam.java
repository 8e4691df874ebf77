/*
 * Holds the settings for one data-stream request as public mutable fields: the columns to read, a
 * query string with a flag telling whether it is MVEL, a timestamp, topN and chunkSize; toString
 * prints them all.
 */
package com.draledor.adf.connector.adf.function;

import java.util.Arrays;

public class DataStreamParam {
    public String[] columns;
    public String queryString;
    public boolean mvel = false;
    public long timestamp;
    public int topN;
    public int chunkSize;

    @Override
    public String toString() {
        return "DataStreamParam{" +
                "columns=" + Arrays.toString(columns) +
                ", mvel=" + mvel +
                ", queryString='" + queryString + '\'' +
                ", timestamp=" + timestamp +
                ", topN=" + topN +
                ", chunkSize=" + chunkSize +
                '}';
    }

    public DataStreamParam(){

    }
    /**
     * Arguments take chunkSize before topN, which is the reverse of the field order, so callers
     * must pass them in this order.
     */
    public DataStreamParam(String[] columns, String queryString, boolean mvel, long timestamp,int chunkSize,int topN) {
        this.columns = columns;
        this.mvel = mvel;
        this.queryString = queryString;
        this.timestamp = timestamp;
        this.topN = topN;
        this.chunkSize = chunkSize;
    }
}
