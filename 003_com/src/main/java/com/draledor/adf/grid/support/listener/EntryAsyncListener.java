/*
 * An async-event-queue listener. It first drops or skips events for regions whose AQ processing is
 * disabled. It then logs how many events are creates, destroys, updates and possible duplicates,
 * and which regions appear in the batch. After that the same batch goes through
 * AsyncEventFilterManager and then RawDataEventFilterManager, with the elapsed time of each stage
 * recorded in PerfStatManager. Any exception makes it return false, which reports the batch to the
 * queue as not processed.
 */
package com.draledor.adf.grid.support.listener;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEvent;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEventListener;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.draledor.adf.grid.perf.PerfStatManager;
import com.draledor.adf.grid.support.listener.filter.AsyncEventFilterManager;
import com.draledor.adf.grid.support.listener.filter.RawDataEventFilterManager;
import com.draledor.adf.grid.support.management.AqManagerHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EntryAsyncListener implements AsyncEventListener {
    @Override
    public boolean processEvents(List<AsyncEvent> events) {
        // Returning true here acknowledges the batch without passing it to either filter manager.
        if (!enabledAQ(events)) {
            return true;
        }

        try {
            int addCount = 0;
            int deleteCount = 0;
            int updateCount = 0;
            int duplicateCount = 0;
            Set<String> names = new HashSet<>();
            for (AsyncEvent e : events) {
                // Operations are counted in an exclusive order, while duplicates are counted
                // separately. For example, two creates (one a possible duplicate), one destroy and
                // one update give add 2, delete 1, update 1, duplicate 1.
                if (e.getOperation().isCreate()) addCount++;
                else if (e.getOperation().isDestroy()) deleteCount++;
                else if (e.getOperation().isUpdate()) updateCount++;
                if (e.getPossibleDuplicate()) duplicateCount++;
                names.add(e.getRegion().getFullPath());
            }
            LogUtil.getCoreLog().info("EntryAsyncListener invoke, evetns.size:{},add:{},delete:{},update:{},duplicat:{},names:{}"
                , events.size(), addCount, deleteCount, updateCount, duplicateCount, names);

            long t0 = System.currentTimeMillis();
            // Both managers receive the same list, already pruned by enabledAQ.
            AsyncEventFilterManager.getInstance().processEvents(events);
            PerfStatManager.record(this.getClass().getSimpleName(), "asyncEvent", t0);

            long t1 = System.currentTimeMillis();
            RawDataEventFilterManager.getInstance().processEvents(events);
            PerfStatManager.record(this.getClass().getSimpleName(), "rawData", t1);

        } catch (Exception e) {
            LogUtil.getCoreLog().error(e);
            //TODO we need add to garbadge queue.
            return false;
        }
        return true;
    }

    @Override
    public void close() {
    }

    /**
     * For a partitioned region, the whole batch is accepted or skipped based on the first event's
     * region alone. For other regions, disabled events are removed one by one from the caller's
     * list, so that list must support removal.
     */
    private boolean enabledAQ(List<AsyncEvent> events) {
        if (events == null || events.isEmpty()) return true;
        Region<?, ?> region = events.get(0).getRegion();
        if (PartitionRegionHelper.isPartitionedRegion(region)) {
            return AqManagerHelper.aqEnabled(region.getFullPath());
        } else {
            List<Integer> removes = new ArrayList<Integer>();
            int  len = events.size();
            for (int i = 0; i < len; i++ ) {
                if (!AqManagerHelper.aqEnabled(events.get(i).getRegion().getFullPath())) {
                    removes.add(i);
                }
            }
            //remove from last
            for (int i = removes.size() - 1; i >= 0; i--) {
                events.remove((int)removes.get(i));
            }
        }
        return true;
    }
}
