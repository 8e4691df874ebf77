/*
 * Merges the top entries that several per-member searches found into one ranked result whose
 * values are read from the region. newCollector gives each search a SimpleTopEntriesCollector with
 * the parameter's limit. The two-argument reduce pushes every non-empty collector's entries into a
 * MergePriorityQueue, sorted by criteria built from the region path and the parameter's order-by,
 * spatial and sort-order settings. It then pops them in order and looks up each key's value. The
 * id and the parameter are the only state that toData and fromData carry.
 */
package com.draledor.adf.grid.indexer.lucene.internal.distributed;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.RegionFunctionContext;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.draledor.adf.grid.data.RegionDefine_v3;
import com.draledor.adf.grid.indexer.SimpleLuceneParam;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IndexResultCollector;
import com.draledor.adf.grid.manager.logickey.LogicKey;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.LuceneUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;

@SuppressWarnings("rawtypes")
public class SimpleTopEntriesCollectorManager implements CollectorManager<SimpleTopEntriesCollector>, DataSerializable {
    private static final long serialVersionUID = -4731340229591274767L;
    private String id;
    private SimpleLuceneParam param;

    public SimpleTopEntriesCollectorManager() {
    }

    /**
     * A null id is replaced by the string form of this instance's hash code, so the merged
     * collector always has a name.
     */
    public SimpleTopEntriesCollectorManager(String id, SimpleLuceneParam param) {
        this.id = id == null ? String.valueOf(hashCode()) : id;
        this.param = param;
        LogUtil.getCoreLog().debug("Max count of entries to be produced by {} is {}", id, param.getLimit());
    }

    public SimpleTopEntriesCollector newCollector(String name) {
        return new SimpleTopEntriesCollector(name, param.getLimit());
    }

    /**
     * With no collectors or no context it returns an empty collector named by id, with no region
     * lookups. Non-empty collectors are cast to SimpleTopEntriesCollector.
     */
    public SimpleTopEntriesCollector reduce(Collection<SimpleTopEntriesCollector> collectors, RegionFunctionContext rfc) throws IOException {
        if (collectors.isEmpty() || rfc == null)
            return new SimpleTopEntriesCollector(id, param.getLimit());
        Region region = rfc.getDataSet();
        // For a partitioned region, values come only from the data local to this function
        // execution.
        if (PartitionRegionHelper.isPartitionedRegion(region)) {
            region = PartitionRegionHelper.getLocalDataForContext(rfc);
        }
        SortValue[] arr = LuceneUtils.constructQueueSortCriteria(region.getFullPath(), param.getOrderBys(), param.isSpatialOp(), param.getSortOrder());
        MergePriorityQueue queue = new MergePriorityQueue(arr, param.getLimit());
        for (IndexResultCollector collector : collectors) {
            LogUtil.getCoreLog().debug("Number of entries found in collector {} is {}", collector.getName(), collector.size());
            if (collector.size() > 0) {
                SimpleTopEntriesCollector tCollector = (SimpleTopEntriesCollector)collector;
                queue.addAll(tCollector.getEntries());
            }
        }

        SimpleTopEntriesCollector mergedResult = new SimpleTopEntriesCollector(id, param.getLimit());
        // Entries are collected in the order the queue pops them, so the merged result keeps the
        // sort order.
        while (queue.top() != null) {
            SimpleTopEntry topEntry = (SimpleTopEntry)queue.pop();
            Object key = topEntry.getKey();
            Object value = getRegionValue(region, key);
            topEntry.setValue(value);
            mergedResult.collect(topEntry);
        }
        LogUtil.getCoreLog().debug("Reduced size of {} is {}", mergedResult.getName(), mergedResult.size());
        return mergedResult;
    }

    /**
     * A set user attribute is cast to RegionDefine_v3. If it enables logic keys, the key's string
     * is parsed as JSON into a LogicKey and used for the lookup; otherwise, or for a null key, the
     * raw key is used.
     */
    protected Object getRegionValue(Region region, Object key) {
        Object o = region.getUserAttribute();
        if (o != null && key != null) {
            RegionDefine_v3 rd  = (RegionDefine_v3)o;
            if (rd.isEnableLogicKey()) {
                LogicKey l = JsonUtils.jsonToObject(key.toString(), LogicKey.class);
                return region.get(l);
            }
        }

        return region.get(key);
    }

    @Override
    public SimpleTopEntriesCollector reduce(final Collection<SimpleTopEntriesCollector> results) throws IOException {
        throw new UnsupportedOperationException("RegionFunctionContext should not be null!");
    }

    public void toData(DataOutput out) throws IOException {
        // fromData reads id and then param, so this write order must stay the same.
        DataSerializer.writeString(id, out);
        DataSerializer.writeObject(param, out);
    }

    public void fromData(DataInput in) throws IOException, ClassNotFoundException {
        this.id = DataSerializer.readString(in);
        this.param = DataSerializer.readObject(in);
    }

    public String getId() {
        return id;
    }
}
