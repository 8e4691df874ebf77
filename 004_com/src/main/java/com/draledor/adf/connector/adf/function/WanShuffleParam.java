/*
 * Request settings for a streaming shuffle: key and value columns, filter text, flags for Lucene,
 * MVEL and debug, topN, timestamp and chunk size.
 */
package com.draledor.adf.connector.adf.function;

import java.io.Serializable;

public class WanShuffleParam {
    public String[] fkColumns;
    public String[] columns;
    public boolean enableLucene = false;
    public boolean enableMVEL = true;
    public boolean enableDebug = false;
    public String filter;
    transient public Serializable compiledFilter;
    public int topN;
    public long timestamp;
    public int chunkSize;

}
