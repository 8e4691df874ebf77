/*
 * Creates or reuses a GemFire async event queue, keyed by id, that hands entry events to an
 * EntryAsyncListener. One shared instance serializes creation, and the queue settings come partly
 * from the arguments and partly from ADF configuration.
 */
package com.draledor.adf.grid.manager.gemfire;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEventQueue;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEventQueueFactory;
import com.draledor.adf.grid.support.listener.EntryAsyncListener;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import org.apache.commons.lang3.StringUtils;

public class AsyncQueueManager {

    private static final AsyncQueueManager INST = new AsyncQueueManager();

    public static final AsyncQueueManager getInstance() {
        return INST;
    }

    /**
     * If a queue with this id is already registered, it is returned and the other arguments are
     * ignored; otherwise a persistent, parallel queue is built. The method is synchronized so two
     * callers can't both find no queue and create it twice. Any failure is logged and null is
     * returned.
     */
    public synchronized AsyncEventQueue createQueue(final String id, String dname, boolean batchConflationEnabled) {
        AsyncEventQueue queue = null;
        try {
            final Cache cache = CacheFactory.getAnyInstance();
            queue = cache.getAsyncEventQueue(id);
            if (queue == null) {
                // A null or empty disk store name falls back to a fixed default store name.
                if (StringUtils.isEmpty(dname)) {
                    dname = "_adf_solr_queue_ds";
                }

                AsyncEventQueueFactory factory = cache.createAsyncEventQueueFactory();
                factory.setPersistent(true);
                factory.setDiskStoreName(dname);
                factory.setParallel(true);

                factory.setBatchSize(ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.ASYNC_QUEUE_BATCH_SIZE));
                factory.setBatchTimeInterval(ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.ASYNC_QUEUE_INTERVAL));
                factory.setDispatcherThreads(ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.ASYNC_QUEUE_DISP_THREADS));
                factory.setBatchConflationEnabled(batchConflationEnabled);

                queue = factory.create(id, new EntryAsyncListener());
            }
        }
        catch (Exception e) {
            LogUtil.getCoreLog().error("Create async event queue for id {} failed", id, e);
        }
        return queue;
    }
}
