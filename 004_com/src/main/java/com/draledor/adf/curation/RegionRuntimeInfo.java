/*
 * Holds figures gathered for a region at run time: row count, key and value columns, latency,
 * cache flag and server count, alongside its metadata.
 */
package com.draledor.adf.curation;

import com.draledor.adf.connector.adf.function.RegionMetaData;

import java.util.Arrays;

public class RegionRuntimeInfo {
    public String path;
    public RegionMetaData metaData;
    public int totalCount;
    public String[] pkColumns;
    public String[] columns;
    public long latency;
    public boolean globalCached;
    public int serverCount;
    public String asKey;

    @Override
    public String toString() {
        // metaData and serverCount are not included in this text.
        return "RegionRuntimeInfo{" +
                "path='" + path + '\'' +
                ", asKey=" + asKey +
                ", totalCount=" + totalCount +
                ", pkColumns=" + Arrays.toString(pkColumns) +
                ", columns=" + Arrays.toString(columns) +
                ", latency=" + latency +
                ", globalCached=" + globalCached +
                '}';
    }
}
