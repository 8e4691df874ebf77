/*
 * Keeps Lucene indexes in step with region changes delivered through an async event queue.
 * processEvents walks a batch and sends each event whose region enables Lucene to processLucene.
 * processLucene either hands temporal index collections to the provider or maps create, update,
 * destroy and invalidate to add, update or delete. A failure on one event is logged and recorded
 * with ErrorManager, and the batch goes on. After the loop, one provider commit runs if any Lucene
 * event was seen, and only a failed commit makes the batch return false.
 */
package com.draledor.adf.grid.indexer;

import com.gemstone.gemfire.cache.Operation;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEvent;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.data.ADFCallbakParam;
import com.draledor.adf.grid.data.RegionDefine_v3;
import com.draledor.adf.grid.data.temporal.TemporalIndexCollection;
import com.draledor.adf.grid.data.temporal.TemporalManager;
import com.draledor.adf.grid.data.temporal.TemporalValue;
import com.draledor.adf.grid.data.temporal.utils.TemporalHelper;
import com.draledor.adf.grid.data.temporal.utils.TemporalValueUtils;
import com.draledor.adf.grid.manager.error.ErrorManager;
import com.draledor.adf.grid.manager.error.ErrorTypes;
import com.draledor.adf.grid.mbean.common.MBeanUtil;
import com.draledor.adf.grid.mbean.lucene.LuceneStatistics;
import com.draledor.adf.grid.perf.PerfStatManager;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.listener.filter.AsyncEventFilter;
import com.draledor.adf.grid.support.listener.filter.IAsyncEventFilter;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process the Asynchronous Event Queue, "lucene indexes"
 *
 */
@AsyncEventFilter
public class AQEventIndexService implements IAsyncEventFilter {
	/**
	 * Shared instance returned by getInstance; statMap belongs to that instance.
	 */
	private final static AQEventIndexService INST = new AQEventIndexService();
	/**
	 * Caches the LuceneStatistics object per region path; the first one seen for a path is kept.
	 */
	private ConcurrentHashMap<String, LuceneStatistics> statMap = new ConcurrentHashMap<String, LuceneStatistics>();
	/**
	 * Read once when the class is initialised, so a later change to the setting is not seen.
	 */
	private static final boolean indexMonitor = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.LUCENE_STATISTIC);

    public static final AQEventIndexService getInstance() {
        return INST;
    }

    @Override
    public boolean processEvents(List<AsyncEvent> events) {
        LogUtil.getCoreLog().info("Async events arrived, size is {},tid {}", events.size(), Thread.currentThread().getId());
        Region region = null;
        String path = null;
        RegionDefine_v3 regionDef = null;
        boolean enableTemporal = false;
        boolean enableLucene = false;
        boolean needCommit = false;
        for (AsyncEvent event : events) {
            region = event.getRegion();
            path = region.getFullPath();
            // A region with no RegionDefine_v3 user attribute is treated as not Lucene-enabled.
            regionDef = ((RegionDefine_v3) region.getUserAttribute());
            enableTemporal = TemporalHelper.isEnableTemporal(path);
            enableLucene = (regionDef != null && regionDef.isEnabledLucene());
            LogUtil.getCoreLog().trace("Process one event, key is {},path is {}, op type is {}, enable lucene:{}, enable temporal:{}", 
            		  event.getKey(),path,event.getOperation(), enableLucene, enableTemporal);

            if (enableLucene) {
                needCommit = true;
                try {
                	long l0 = System.currentTimeMillis();
                    processLucene(event, enableTemporal);
                    PerfStatManager.record(getClass().getSimpleName(), "processLucene", l0);
                } catch (Exception e) {
                	LogUtil.getCoreLog().error("process lucene index error for event: {}", event, e);
                	ErrorManager.asyncQueueError().logError(ErrorTypes.LUCENE.name(), path, event, e);
                }
            }
        }
        //commit lucene if any event's region in the batch has lucene enabled.
        if (needCommit) {
        	 try {
                 long startTime = System.currentTimeMillis();
                 // One commit covers the whole batch. For example, 50 events spread over two
                 // Lucene regions give 50 processLucene calls and one commit.
                 ADFContext.getBean(IIndexerProvider.class).commit();
                 PerfStatManager.record(getClass().getSimpleName(), "commit", startTime);
                 LogUtil.getCoreLog().debug("lucene index commit cost {} ms,cout {}",
                     System.currentTimeMillis() - startTime, events.size());
             } catch (Exception e) {
                 LogUtil.getCoreLog().error("commit lucene index error:", e);
                 // This is the only path that returns false.
                 return false;
             }
        }
        return true;
    }

    /**
     * process the events according to operation
     */
    private void processLucene(AsyncEvent event, boolean enableTemporal) {
        IIndexerProvider provider = ADFContext.getBean(IIndexerProvider.class);
        Operation op = event.getOperation();
        Object eventValue = event.getDeserializedValue();
        String path = event.getRegion().getFullPath();
        Region region = event.getRegion();
        Object key = event.getKey();
        // The raw callback argument is first converted through ADFCallbakParam before it reaches
        // the provider.
        Object callbackArgument=ADFCallbakParam.getADFCallbakParam(event.getCallbackArgument());

        // Other events whose value is not a PdxInstance are skipped with a warning; a destroy,
        // or an invalidate on a non-temporal region, needs no value.
        if (!op.isDestroy() && !(op.isInvalidate() && !enableTemporal) && !(eventValue instanceof PdxInstance)) {
        	// Reached, for example, by an update whose value deserialised to a String, or by an
        	// invalidate on a temporal region, whose value is not a PdxInstance; nothing is
        	// indexed for such events.
        	LogUtil.getCoreLog().warn("Async process index for key:{} path:{},but the value is not pdxinstance! Do nothing. ",key,path);

            return;
        }

        // On a temporal region, a destroy deletes by key. Every other operation turns the
        // PdxInstance into a TemporalValue, lets TemporalManager build the index collection, and
        // passes that collection to the provider.
        if (enableTemporal) {
            if (op.isDestroy()) {
                provider.delete(path, key, callbackArgument);
                return;
            }
            TemporalValue pdx = TemporalValueUtils.pdxToTValue((PdxInstance) eventValue);
            TemporalIndexCollection coll = TemporalManager.getInstance().processTemporal(region, path, key, pdx, true);
            provider.processTemporal(path, coll);
            
            LogUtil.getCoreLog().debug("Async process temporal list . key:{} path:{} ",key,path);
        } else if (!enableTemporal) {
        	long start = 0l;
        	// Statistics are kept only when monitoring is on and an MBean exists for the path;
        	// start is taken from that statistics object's clock.
        	LuceneStatistics lstat = MBeanUtil.getLuceneIndexerStatistics(path);   
        	if(indexMonitor && lstat != null){
            	if(statMap.get(path) == null){
            		statMap.put(path, lstat);
            	}	
        		start = statMap.get(path).getStatTime();
        	}
        	
            if (op.isCreate()) {
                provider.add(path, key, eventValue, callbackArgument);
            } else if (op.isUpdate()) {
                provider.update(path, key, eventValue, callbackArgument);
            } else if (op.isDestroy()) {
                provider.delete(path, key, callbackArgument);
            } else if (op.isInvalidate()) {
                // invalidated entries are removed from the index
                provider.delete(path, key, callbackArgument);
            } else {
                LogUtil.getCoreLog().error("Unhandled async queue operation " + op + " on " + path);
                throw new ADFException("Unhandled async queue operation " + op + " on " + path);
            }
            // Counted only after the provider call returns, so a failed call leaves the statistics
            // unchanged.
            if(indexMonitor && lstat != null){
            	MBeanUtil.incLuceneIndexStatistic(statMap.get(path),op,start);     	
            }           
        }
    }
}
