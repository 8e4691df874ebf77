/*
 * Receives batches of cache events and turns them into refresh calls on the views built from the
 * changed regions. processEvents first classifies the batch. It groups each accepted event's key
 * and JSON value by region path and by an operation category of C, U or D, and it looks up the
 * views tied to each region once per batch. It then sends each group to a create, update or
 * destroy handler, which calls ViewExecuteService on the pool of the grid that owns each view. The
 * two maps built while classifying are the only state passed between the phases, and they live
 * only for one call.
 */
package com.draledor.adf.grid.view2.execute;

import com.gemstone.gemfire.cache.Operation;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEvent;
import com.gemstone.gemfire.cache.client.Pool;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.perf.PerfStatManager;
import com.draledor.adf.grid.support.listener.filter.IAsyncEventFilter;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view2.common.ViewFullInfo;
import com.draledor.adf.grid.view2.common.ViewInfoHelper;
import com.draledor.adf.grid.view2.common.domain.ViewRefRawRegion;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <pre>
 * Listen the asynchronous event and perform view data refresh operation
 * </pre>
 *
 */
public class ViewAsyncExecuteManager implements IAsyncEventFilter {

    @Override
    public boolean processEvents(List<AsyncEvent> events) throws ADFException {
        LogUtil.getCoreLog().debug("ViewAsyncExecuteManager receive AsyncEvent size:{}", events.size());
        Map<String,Map<String,Map<String,String>>> mapData = new HashMap<String, Map<String,Map<String,String>>>();
        Map<String,List<ViewFullInfo>> mapPath2Info = new HashMap<String,List<ViewFullInfo>>();
        long startTime = System.currentTimeMillis();
        classifyEvents(events,mapData,mapPath2Info);
        PerfStatManager.record("view process", "classifyEvents", startTime);
        startTime = System.currentTimeMillis();
        // handleEvents relies on classification having filled mapPath2Info for every region that
        // appears in mapData.
        handleEvents(mapData,mapPath2Info);
        PerfStatManager.record("view process", "handleEvents", startTime);
        return true;
    }

    /**
     * asynchronous event handler
     * @param mapData               data
     * @param mapPath2Info          relative view
     */
    void handleEvents(Map<String,Map<String,Map<String,String>>> mapData,Map<String,List<ViewFullInfo>> mapPath2Info){
        // Regions with no related view were still grouped during classification, so they are
        // dropped here rather than earlier.
        for(Iterator<String> itrData = mapData.keySet().iterator();itrData.hasNext();){
            String regionPath = itrData.next();
            List<ViewFullInfo> lstVFI = mapPath2Info.get(regionPath);
            if(lstVFI == null || lstVFI.isEmpty()){
                LogUtil.getCoreLog().debug("ViewAsyncExecuteManager ViewFullInfo not found for region: {}", regionPath);
                continue;
            }
            Map<String,Map<String,String>> mapOps = mapData.get(regionPath);
            for(Iterator<String> itrOps = mapOps.keySet().iterator();itrOps.hasNext();){
                String opcat = itrOps.next();
                Map<String,String> mapKVs = mapOps.get(opcat);
                if("C".equals(opcat)){
                    handleCreate(regionPath,lstVFI,mapKVs);
                }else if("U".equals(opcat)){
                    handleUpdate(regionPath,lstVFI,mapKVs);
                }else if("D".equals(opcat)){
                    handleDestroy(regionPath,lstVFI,mapKVs);
                }else{
                    LogUtil.getCoreLog().debug("ViewAsyncExecuteManager {} unknown events discarded: {}", mapKVs.size());
                }
            }
        }
    }

    /**
     * asynchronous create data handler
     * @param regionPath    region path
     * @param lstVFI        relative view
     * @param mapKVs        KVs
     */
    void handleCreate(String regionPath,List<ViewFullInfo> lstVFI,Map<String,String> mapKVs){
        // Each view takes its grid id from its own view path, so the remote call goes to the grid
        // that holds the view, not to the one that holds the region.
        for(ViewFullInfo vfi : lstVFI){
            String viewPath = vfi.getViewInfo().getViewPath();
            ViewRefRawRegion vrrr = vfi.getViewRefRawRegionByPath(regionPath);
            String gridId = RegionHelper.getGridIdByRegionPath(viewPath);
            Pool remotePool = ViewExecuteHelper.getRemoteGridPool(gridId);
            IRemoteService<ViewExecuteService> irs = IBiz.remote(ViewExecuteService.class);
            // Only views for which this region is the main one get rows created; a create in any
            // other related region leaves the view unchanged here.
            if(vrrr.isMain()){
                irs.onServer(remotePool).createViewDataByMainData(viewPath,regionPath,mapKVs);
            }

        }
    }

    /**
     * asynchronous update data handler
     * @param regionPath    region path
     * @param lstVFI        relative view
     * @param mapKVs        KVs
     */
    void handleUpdate(String regionPath,List<ViewFullInfo> lstVFI,Map<String,String> mapKVs){
        for(ViewFullInfo vfi : lstVFI){
            String viewPath = vfi.getViewInfo().getViewPath();
            ViewRefRawRegion vrrr = vfi.getViewRefRawRegionByPath(regionPath);
            String gridId = RegionHelper.getGridIdByRegionPath(viewPath);
            Pool remotePool = ViewExecuteHelper.getRemoteGridPool(gridId);
            IRemoteService<ViewExecuteService> irs = IBiz.remote(ViewExecuteService.class);
            String irsret = "";
            // A change to the main region goes through the main-data update, while a change to any
            // other related region uses the general data-changed update.
            if(vrrr.isMain()){
                irsret = irs.onServer(remotePool).updateViewWhenMainDataChanged(viewPath,regionPath,mapKVs);
            }else{
                irsret = irs.onServer(remotePool).updateViewWhenDataChanged(viewPath,regionPath,mapKVs);
            }
            LogUtil.getCoreLog().debug("*handleUpdate*:"+viewPath+":"+irsret);
        }
    }

    /**
     * asynchronous delete data handler
     * @param regionPath    region path
     * @param lstVFI        relative view
     * @param mapKVs        KVs
     */
    void handleDestroy(String regionPath,List<ViewFullInfo> lstVFI,Map<String,String> mapKVs){
        for(ViewFullInfo vfi : lstVFI){
            String viewPath = vfi.getViewInfo().getViewPath();
            ViewRefRawRegion vrrr = vfi.getViewRefRawRegionByPath(regionPath);
            String gridId = RegionHelper.getGridIdByRegionPath(viewPath);
            Pool remotePool = ViewExecuteHelper.getRemoteGridPool(gridId);
            IRemoteService<ViewExecuteService> irs = IBiz.remote(ViewExecuteService.class);
            String irsret = "";
            // Deleting main data deletes view rows. Deleting data of a related region is instead
            // sent as an ordinary data change, with a null value for each key.
            if(vrrr.isMain()){
                irsret = irs.onServer(remotePool).deleteViewDataByMainData(viewPath,regionPath,mapKVs);
            }else{
                irsret = irs.onServer(remotePool).updateViewWhenDataChanged(viewPath,regionPath,mapKVs);
            }
            LogUtil.getCoreLog().debug("*handleDestroy*:"+viewPath+":"+irsret);
        }
    }

    /**
     * classify asynchronous event
     * @param events          asynchronous event
     * @param mapData         classified data
     * @param mapPath2Info    relative view
     */
    void classifyEvents(List<AsyncEvent> events,Map<String,Map<String,Map<String,String>>> mapData,Map<String,List<ViewFullInfo>> mapPath2Info) {

        for(AsyncEvent event : events){
            Region region = event.getRegion();
            // The key is reduced to its string form, so keys whose toString results are equal fall
            // into the same entry.
            String key = event.getKey().toString();
            Object obj = event.getDeserializedValue();

            String regionPath = region.getFullPath();
            Operation op = event.getOperation();

            if ((op.isCreate() || op.isUpdate() || op.isDestroy())
                    && (obj instanceof PdxInstance || (obj == null && ((Object) Operation.DESTROY).equals(op)))) {
                PdxInstance pdx = (PdxInstance)obj;
                // Destroy events carry a null value, and it is kept as null in the grouped map.
                String value = (pdx == null) ? null : PdxUtils.toJson(pdx);
                //MAP region path to view info
                if(!mapPath2Info.containsKey(regionPath)){
                    List<ViewFullInfo> lstViewInfo = ViewInfoHelper.getViewFullInfoByRegionPath(regionPath,1);
                    mapPath2Info.put(regionPath,lstViewInfo);
                }

                //classify data by region path,operation and key
                Map<String,Map<String,String>> mapOpData = mapData.get(regionPath);
                if(mapOpData == null){
                    mapOpData = new HashMap<String,Map<String,String>>();
                    mapData.put(regionPath,mapOpData);
                }
                String opCat = getOpCat(op);
                // A destroy supersedes any earlier create or update of the same key in this batch.
                if("D".equals(opCat)){
                    // Example: create k1, update k2, then destroy k1. The C group is emptied and
                    // removed, U still holds k2, and D holds k1 mapped to null.
                    for(Iterator<Map<String,String>> itrOther = mapOpData.values().iterator();itrOther.hasNext();){
                        Map<String,String> mapOther = itrOther.next();
                        mapOther.remove(key);
                        if(mapOther.isEmpty()){
                            itrOther.remove();
                        }
                    }
                }
                Map<String,String> mapKVs = mapOpData.get(opCat);
                if(mapKVs == null){
                    mapKVs = new HashMap<String,String>();
                    mapOpData.put(opCat,mapKVs);
                }
                // A later event with the same category and key overwrites the earlier one, so only
                // the last value is sent. Two updates of k2 in one batch give one update call
                // carrying the second value.
                mapKVs.put(key,value);
            } else {
                LogUtil.getCoreLog().debug("ViewAsyncExecuteManager AsyncEvent discarded: {}", events);
            }
        }

    }

    /**
     * convert operation type to operation category
     * @param   op    operation type
     * @return        operation category
     */
    String getOpCat(Operation op){
        // The checks run in this order, and any operation that is none of the three maps to N/A,
        // which handleEvents logs without dispatching.
        if(op.isCreate()){
            return "C";
        }else if(op.isUpdate()){
            return "U";
        }else if(op.isDestroy()){
            return "D";
        }
        return "N/A";
    }
}
