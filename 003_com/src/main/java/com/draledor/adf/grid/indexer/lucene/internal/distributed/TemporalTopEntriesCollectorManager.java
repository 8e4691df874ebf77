/*
 * Looks up merged entries by temporal key: each Lucene key is turned into a TemporalRKey before
 * the region get.
 */
package com.draledor.adf.grid.indexer.lucene.internal.distributed;

import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.grid.data.temporal.TemporalRKey;
import com.draledor.adf.grid.data.temporal.utils.TemporalKeyUtils;
import com.draledor.adf.grid.indexer.SimpleLuceneParam;

public class TemporalTopEntriesCollectorManager extends SimpleTopEntriesCollectorManager {
    private static final long serialVersionUID = -1595128033922915675L;
    public TemporalTopEntriesCollectorManager(String id, SimpleLuceneParam param) {
        super(id, param);
    }

    @Override
    protected Object getRegionValue(Region region, Object key) {
        // If the key cannot be converted, the entry's value is null and the region is not read.
        TemporalRKey rkey = TemporalKeyUtils.luceneKeyToRkey(key);
        if (rkey != null) {
            Object value = region.get(rkey);
            return value;
        }
        return null;
    }
}
