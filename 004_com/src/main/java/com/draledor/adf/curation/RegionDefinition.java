/*
 * Describes one region taking part in a curation: its optionally named path, the chosen columns,
 * its filter and MVEL flag, metadata, relations by path, aggregation parameters and asKey.
 */
package com.draledor.adf.curation;

import com.draledor.adf.connector.adf.function.AggregatorParam;
import com.draledor.adf.connector.adf.function.RegionMetaData;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class RegionDefinition{
    public String naming;
    public String path;
    public String[] columns;
    public String filter;
    public boolean mvel;
    public RegionMetaData metaData;
    /**
     * Starts as an empty map, so it can be read before any relation is added.
     */
    public Map<String, CurationContext.RelationDefinition> pathToRelations = new HashMap<>();
    public AggregatorParam aggregatorParam;
    public String asKey;

    @Override
    public String toString() {
        // When naming is set it is printed before the path as naming:path; metaData and
        // aggregatorParam are left out.
        return "RegionDefinition{" +
                "path='" + (this.naming != null ? this.naming + ":" : "") + this.path + '\'' +
                ", columns=" + Arrays.toString(columns) +
                ", filter=" + filter +
                ", mvel=" + mvel +
                ", asKey=" + asKey +
                ", relationDefinitions=" + this.pathToRelations +
                '}';
    }
}
