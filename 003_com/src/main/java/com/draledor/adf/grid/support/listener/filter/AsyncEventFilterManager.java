/*
 * Runs every hot-deployed async event filter over one batch of queue events, one filter after
 * another, and records how long each filter took. The filters come from the registry of the
 * manager looked up for the asyncFilter type, not from this instance's own registry. A filter that
 * throws is logged, and the remaining filters still run.
 */
package com.draledor.adf.grid.support.listener.filter;

import com.gemstone.gemfire.cache.asyncqueue.AsyncEvent;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.manager.DeployableManager;
import com.draledor.adf.grid.manager.HotdeployHelper;
import com.draledor.adf.grid.manager.ManagerTypes;
import com.draledor.adf.grid.manager.hotdeploy.AbstractDeployableManager;
import com.draledor.adf.grid.perf.PerfStatManager;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A manager class to process registered AsyncEventFilter.Also it will record the
 * time spend on each defined async filter.
 * 
 */
public class AsyncEventFilterManager extends AbstractDeployableManager {
    
    private static final AsyncEventFilterManager INST=new AsyncEventFilterManager();

    private AsyncEventFilterManager() {
    }
    
    public final static AsyncEventFilterManager getInstance(){
        return INST;
    }
    
    private void processAsyncEventFilter(List<AsyncEvent> events){
        DeployableManager mgr= HotdeployHelper.getInstance(ManagerTypes.asyncFilter);
        Map<String,IAsyncEventFilter> src=mgr.getRegistry();
        // Copying into a TreeMap orders the filters by their registry keys in natural String
        // order, so keys "b" and "a" run as "a" then "b", whatever order the registry itself
        // iterates in.
        TreeMap<String,IAsyncEventFilter> filters=new TreeMap<String,IAsyncEventFilter>(src);
        // An empty registry is treated as a configuration error: the whole batch fails with
        // ADFException instead of passing silently.
        if(filters.size()<=0){
            throw new ADFException("No async filter defined.No index service, no view service.");
        }
        LogUtil.getCoreLog().debug("asyncEventFilter triggered,include:{}",filters);
        Iterator<IAsyncEventFilter> it=filters.values().iterator();
        while(it.hasNext()){
            long startTime=System.currentTimeMillis();
            IAsyncEventFilter filter=it.next();
            processFilter(events,filter);
            // The timing covers a filter even when it threw, because processFilter catches and
            // logs the exception instead of rethrowing it.
            PerfStatManager.record(filter.getClass().getSimpleName(), "process",startTime);
        }
    }

    private void processFilter(List<AsyncEvent> events, IAsyncEventFilter filter) {
        boolean success=false;
        try{
            success=filter.processEvents(events);
        }catch(Exception e){
            LogUtil.getCoreLog().error("Error occur in {}.",filter.getClass().getName(),e);
            success=false;
        }
    }

    public void processEvents(List<AsyncEvent> events){
        processAsyncEventFilter(events);
    }
}
