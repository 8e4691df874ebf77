/*
 * Builds, incrementally updates and reads view data assembled from a main region joined with
 * related raw regions. Most entry points are remote methods that other grid servers invoke through
 * IBiz.remote. A full build clears a view's data and mappings, then walks every main record of
 * each view group and turns it into a view row via ViewExecuteHelper.fetchViewDataByMainData,
 * recording two-way key mappings between the view and every region that contributed. Rows and
 * mappings collect in in-memory maps that _batchStore writes out once they pass bulkSize, with a
 * final flush at limit zero. Change handlers follow the stored mappings to the affected main keys,
 * rebuild their rows, and delete rows and mapping entries for keys that no longer yield a row;
 * fetchLogicViewData computes rows on demand without storing anything.
 */
package com.draledor.adf.grid.view2.execute;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.client.Pool;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.management.service.CleanService;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view2.common.View2RegionHelper;
import com.draledor.adf.grid.view2.common.ViewFullInfo;
import com.draledor.adf.grid.view2.common.ViewInfoHelper;
import com.draledor.adf.grid.view2.common.domain.ViewGroup;
import com.draledor.adf.grid.view2.common.domain.ViewRefRawRegion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ViewExecuteService {
	
	/**
	 * Eagerly created single instance returned by getInstance; its only field is the final
	 * bulkSize, so all per-call state lives in local maps.
	 */
	private static final ViewExecuteService _instance=new ViewExecuteService();
	public static ViewExecuteService getInstance(){
		return _instance;
	}
	
	/**
	 * Flush threshold for _batchStore: a buffer is written once it holds more than this many
	 * entries, so adding the 1001st view row writes all 1001 and clears the buffer.
	 */
	final int bulkSize = 1000;
	
	/**
	 * Deletes the given keys from the named region on this node through the helper and answers
	 * success whenever the helper returns without throwing.
	 */
	@RemoteMethod
	public String removeRemoteGridRegionData(String regionPath, Collection<String> dataKeys){
		View2RegionHelper.removeSelfGridRegionData(regionPath, dataKeys);
		return "success";
	}
	
	/**
	 * Runs the helper query on this node and wraps the single result map in a one-element list,
	 * the same shape that fetchLogicViewData produces and its callers read with get(0).
	 */
	@RemoteMethod
	public List<Map<String,String>> queryRemoteGridRegionData(String regionPath, String queryParam){
		Map<String,String> map = ViewExecuteHelper.queryRegionData(regionPath, queryParam);
		List<Map<String,String>> ret = new ArrayList<Map<String,String>>();
		ret.add(map);
		return ret;
	}
	
	/**
	 * Same one-element list wrapping as above, with the filter given as a JSON condition map.
	 */
	@RemoteMethod
	public List<Map<String,String>> queryRemoteGridRegionDataWithCondMap(String regionPath, String condMapJson){
		Map<String,String> map = ViewExecuteHelper.queryRegionDataWithCondMap(regionPath, condMapJson);
		List<Map<String,String>> ret = new ArrayList<Map<String,String>>();
		ret.add(map);
		return ret;
	}
	
	/**
	 * Reads the given keys from this node's region and returns them as a one-element list holding
	 * one map.
	 */
	@RemoteMethod
	public List<Map<String,String>> fetchRemoteGridRegionData(String regionPath, Collection<String> dataKeys){
		Map<String,String> map = View2RegionHelper.getSelfGridRegionData(regionPath, dataKeys);
		List<Map<String,String>> ret = new ArrayList<Map<String,String>>();
		ret.add(map);
		return ret;
	}
	
	/**
	 * Creates the view's mapping regions on this node and reports the outcome as a one-element
	 * list instead of throwing, so a fan-out through onServers gets one status per server; the
	 * exception is logged with an empty message.
	 */
	@RemoteMethod
	public List<String> ensureViewMappingRegions(String viewPath){
		List<String> ret = new ArrayList<>();
		try{
			View2RegionHelper.ensureMappingRegions(viewPath);
			ret.add("success");
		}catch(Exception e){
			LogUtil.getCoreLog().error("",e);
			ret.add("failed");
		}
		return ret;
	}
	
	/**
	 * Rebuilds a whole view from scratch. Every server hosting viewPath first creates the mapping
	 * regions; this node then ensures its own regions and clears view and mapping data for all
	 * groups (null group code) before regenerating each group. Per-group results go only to the
	 * debug log, and the method returns success even when a remote group build reported an error.
	 */
	@RemoteMethod
	public String fullCreate(String viewPath){
		LogUtil.getCoreLog().debug("enter fullCreate viewPath=" + viewPath);
		if(StringUtils.isEmpty(viewPath)){
			return "bad param";
		}
		ViewFullInfo vfi = ViewInfoHelper.getViewFullInfo(viewPath);
		if(vfi==null){
			return "view info not found for " + viewPath;
		}
		// Views without loadData are left unbuilt and the call returns early with a text result.
		if(!vfi.getViewInfo().isLoadData()){
			LogUtil.getCoreLog().info("none physical view viewPath={}", viewPath);
			return "none physical view";
		}
		LogUtil.startTimer();
		//先在所有节点上都尝试创建各观察关系的mapping Region
		IRemoteService<ViewExecuteService> irs = IBiz.remote(ViewExecuteService.class);
		
		// The returned status list is only logged; a server that answers failed does not stop the
		// build.
		List<String> ret = irs.onServers(viewPath).ensureViewMappingRegions(viewPath);
		LogUtil.getCoreLog().info("Finished ensureViewMappingRegions({}), cost={}, ret={}", new Object[]{viewPath, LogUtil.cost(), ret});
		
		List<ViewGroup> lstVg = vfi.getViewGroups();
		View2RegionHelper.ensureViewAndMappingRegions(viewPath);
		// Clearing must come before regeneration: _handleKeyMapping merges with lists already
		// stored in the mapping regions, so without it keys from the previous build would survive
		// into the new mappings.
		ViewExecuteHelper.cleanViewAndMappingData(vfi, null);
		StringBuilder sb = new StringBuilder();
		for(ViewGroup vg:lstVg){
			if(StringUtils.equals(vfi.getViewInfo().getViewPath(), vg.getViewPath())){ //只处理本View的ViewGroup
				String viewGroupCode = vg.getCode();
				String mainPath = ViewExecuteHelper.getMainPathByViewGroup(viewPath, viewGroupCode, vfi);
				boolean mainIsLogicView = ViewInfoHelper.isLogicViewPath(mainPath);
				if(mainIsLogicView){ //本View下，主表的数据也是一个logic view
					// A logical main is built entirely on this node from its fetched data rather
					// than fanned out per server.
					String s1 = _fullCreateForOneGroupWithLogicalMain(viewPath, viewGroupCode, mainPath);
					sb.append("viewPath=[" + viewPath + "],viewGroup=[" + viewGroupCode + "],mainPath=[" + mainPath + "]" + s1 + "\n");
				}else{ //非logic main 则按分布执行
					// Each server in the pool serving mainPath runs the three-argument
					// fullCreateForOneGroup against the region it gets from
					// getRegionLocalPrimaryData.
					Pool pool = ViewExecuteHelper.getRemoteGridPoolByPath(mainPath);
					IRemoteService<ViewExecuteService> irs1 = IBiz.remote(ViewExecuteService.class);
					irs1.onServers(pool).fullCreateForOneGroup(viewPath, viewGroupCode, mainPath); //第二次远程调用
					// One result per responding server; each one, including any Exception returned
					// as a result, is only appended to the debug summary.
					List<Object> results = ViewExecuteHelper.getRemoteResultsAsList(irs1);
					for(Object o:results){
						sb.append("viewPath=[" + viewPath + "],viewGroup=[" + viewGroupCode + "],mainPath=[" + mainPath + "]" + o + "\n");
					}
				}
			}
		}
		LogUtil.getCoreLog().debug("fullCreate:{" + sb.toString() + "}");
		
		return "success";
	}
	
	/**
	 * Does nothing when the region is not defined on this node; otherwise the clearing is
	 * delegated to CleanService.
	 */
	@RemoteMethod
	public void cleanRegion(String regionPath){
		if(RegionHelper.getRegion(regionPath)==null)return;
		
		CleanService cs = new CleanService();
		cs.clean(regionPath);
	}
	
	/**
	 * Removes view rows tied to unionCode from this node's view region and answers success once
	 * the helper returns.
	 */
	@RemoteMethod
	public String removeViewRegionDataForUnionCode(String viewRegion, String unionCode){
		View2RegionHelper.removeSelfGridViewRegionDataForUnionCode(viewRegion, unionCode);
		return "success";
	}
	
	/**
	 * Returns the helper's generated text for one group, or an error text when a parameter is
	 * empty or the view is unknown.
	 */
	@RemoteMethod
	public String getLogicByViewPathAndGroupCode(String viewPath, String viewGroupCode){
		LogUtil.getCoreLog().debug("enter "  + "getLogicByViewPathAndGroupCode viewPath=" + viewPath + ", viewGroupCode=" + viewGroupCode);
		if(StringUtils.isEmpty(viewPath) || StringUtils.isEmpty(viewGroupCode)){
			return "bad param";
		}
		
		ViewFullInfo vfi = ViewInfoHelper.getViewFullInfo(viewPath);
		if(vfi==null){
			return "view info not found for " + viewPath;
		}
		return ViewExecuteHelper.makeViewDataByMainDataLogic(vfi, viewGroupCode);
		
	}
	
	/**
	 * Builds one view group: clears only that group's view and mapping data, then builds locally
	 * when this node has the main region, otherwise fans out to the main region's pool. Unlike
	 * fullCreate, it answers error when any remote result is an Exception.
	 */
	@RemoteMethod
	public String fullCreateForOneGroup(String viewPath, String viewGroupCode){
		LogUtil.getCoreLog().debug("enter fullCreate " + "fullCreateForOneGroup viewPath=" + viewPath + ", viewGroupCode=" + viewGroupCode);
		if(StringUtils.isEmpty(viewPath) || StringUtils.isEmpty(viewGroupCode)){
			return "bad param";
		}
		
		ViewFullInfo vfi = ViewInfoHelper.getViewFullInfo(viewPath);
		if(vfi==null){
			return "view info not found for " + viewPath;
		}
		if(!vfi.getViewInfo().isLoadData()){
			LogUtil.getCoreLog().info("none physical view viewPath={}", viewPath);
			return "none physical view";
		}
		View2RegionHelper.ensureViewAndMappingRegions(viewPath, viewGroupCode);
		ViewExecuteHelper.cleanViewAndMappingData(vfi, viewGroupCode);
		
		String mainPath = vfi.getMainPathByGroupCode(viewGroupCode);
		// RegionHelper.getRegion only checks that the region exists here, whereas the remote
		// three-argument overload uses getRegionLocalPrimaryData.
		Region<?,?> r = RegionHelper.getRegion(mainPath); //必须是主region
		if(r!=null){ //当前节点就是主region所在节点
			return _fullCreateForOneGroup(viewPath, viewGroupCode, mainPath, r);
		}
		
		Pool pool = ViewExecuteHelper.getRemoteGridPoolByPath(mainPath);
		IRemoteService<ViewExecuteService> irs = IBiz.remote(ViewExecuteService.class);
		irs.onServers(pool).fullCreateForOneGroup(viewPath, viewGroupCode, mainPath); // 第二次远程调用
		List<Object> results = ViewExecuteHelper.getRemoteResultsAsList(irs);
		
		StringBuilder sb = new StringBuilder();
		boolean hasEx = false;
		for (Object o : results) {
			if(o instanceof Exception){
				hasEx = true;
			}
			sb.append("viewPath=[" + viewPath + "],viewGroup=[" + viewGroupCode + "],mainPath=[" + mainPath + "]" + o + "\n");
		}
		LogUtil.getCoreLog().debug(sb.toString());
		
		return hasEx ? "error" : "success";
	}
	
	/**
	 * Turns every entry of region r that passes the main join condition into a view row plus key
	 * mappings, flushing buffers every bulkSize rows and once more at the end. Region keys must be
	 * Strings; values are converted to JSON text before matching and row generation.
	 */
	String _fullCreateForOneGroup(String viewPath, String viewGroupCode, String mainPath, Region<?,?> r){
		LogUtil.getCoreLog().debug("region main entrySet size = " + r.entrySet().size());
		ViewFullInfo vfi = ViewInfoHelper.getViewFullInfo(viewPath);
		
		// The join condition set on the main region reference works as a row filter; with an empty
		// condition mapMainCond stays null and every entry is processed.
		String mainCond = vfi.getViewRefRawRegionByPath(mainPath).getJoinCondition();
		Map mapMainCond = null;
		if (!StringUtils.isEmpty(mainCond)) {
			mapMainCond = ViewExecuteHelper.prepareQueryParamForCode(mainCond);
		}
		
		Map viewData = new HashMap();
		Map<String,Map<String,List<String>>> keyMapR2V = new HashMap<String,Map<String,List<String>>>();//与viewData对应的objectid映射关系
		Map<String,Map<String,List<String>>> keyMapV2R = new HashMap<String,Map<String,List<String>>>();//与viewData对应的objectid映射关系
		Set keySet = new HashSet();

		Iterator itr = r.entrySet().iterator();
		while(itr.hasNext()){
			Map.Entry ent = (Map.Entry)itr.next();
			String mainKey = (String)ent.getKey();
			String mainValue = ViewExecuteHelper.objectToJsonString(ent.getValue());
			if(mapMainCond!=null && !ViewExecuteHelper._keyValMatched(mainKey, mainValue, mapMainCond)){
				continue;
			}
			boolean processed = _processOne(viewPath, mainPath, vfi, viewGroupCode, mainKey, mainValue,
					viewData, keyMapR2V, keyMapV2R);
			
			if(processed) //说明以上_processOne从mainKey找到了对应的viewKey，本ent对应的数据存入了viewData和keyMap
				_batchStore(viewPath, viewData, keyMapR2V, keyMapV2R, bulkSize);
		}
		// Limit 0 writes whatever is still buffered, because any non-empty buffer has a size above
		// 0.
		_batchStore(viewPath, viewData, keyMapR2V, keyMapV2R, 0);
		return "success";
	}
	
	/**
	 * Writes and clears each buffer independently once its size exceeds limit. keyMapR2V and
	 * keyMapV2R are keyed by mapping-region path, so their size counts distinct paths rather than
	 * keys; with few related regions they stay below bulkSize and are written only by the final
	 * call with limit 0.
	 */
	void _batchStore(String viewPath, Map viewData, Map<String,Map<String,List<String>>> keyMapR2V, 
			Map<String,Map<String,List<String>>> keyMapV2R,
			int limit){
		if(viewData.size()>limit){
			ViewExecuteHelper.putRegionData(viewPath, viewData);
			viewData.clear();
		}
		
		if(keyMapR2V.size()>limit){
			_storeKeyMapping(viewPath,keyMapR2V);
			keyMapR2V.clear();
		}
		
		if(keyMapV2R.size()>limit){
			_storeKeyMapping(viewPath, keyMapV2R);
			keyMapV2R.clear();
		}
	}
	
	/**
	 * Remote entry used by the fan-outs: builds the group from the region returned by
	 * getRegionLocalPrimaryData, returning a text rather than throwing when there is none. It
	 * clears nothing itself; both callers clear before fanning out.
	 */
	@RemoteMethod
	public String fullCreateForOneGroup(String viewPath, String viewGroupCode, String mainPath){
		LogUtil.getCoreLog().debug("enter fullCreate " + "fullCreateForOneGroup viewPath=" + viewPath + ", viewGroupCode=" + viewGroupCode + ", mainPath=" + mainPath);
		if(StringUtils.isEmpty(viewPath) || StringUtils.isEmpty(viewGroupCode) || StringUtils.isEmpty(mainPath)){
			return "bad param";
		}
		Region<?,?> r = ViewExecuteHelper.getRegionLocalPrimaryData(mainPath); //必须是主region
		if(r==null){
			LogUtil.getCoreLog().warn("main region not found:" + mainPath);
			return "main region not found:"+mainPath;
		}
		return _fullCreateForOneGroup(viewPath, viewGroupCode, mainPath, r);
	}
	
	/**
	 * Builds a group whose main is a logic view on this node. fetchLogicViewData with limit 0,
	 * which applies no cap, supplies the whole main data set, whose values are already JSON
	 * strings; the loop then mirrors _fullCreateForOneGroup.
	 */
	String _fullCreateForOneGroupWithLogicalMain(String viewPath, String viewGroupCode, String mainPath){
		LogUtil.getCoreLog().debug("enter fullCreate " + "fullCreateForOneGroupWithLogicalMain viewPath=" + viewPath + ", viewGroupCode=" + viewGroupCode + ", mainPath=" + mainPath);
		if(StringUtils.isEmpty(viewPath) || StringUtils.isEmpty(viewGroupCode) || StringUtils.isEmpty(mainPath)){
			return "bad param";
		}
		//主表是logic view，先取得其全部数据
		List<Map> mainDataRet = fetchLogicViewData(mainPath,0);
		// A null result becomes an empty map, so the loop below writes nothing.
		Map mainData = mainDataRet==null?new HashMap():mainDataRet.get(0);
		LogUtil.getCoreLog().debug("logical main data size = " + mainData.size());
		ViewFullInfo vfi = ViewInfoHelper.getViewFullInfo(viewPath);
		
		String mainCond = vfi.getViewRefRawRegionByPath(mainPath).getJoinCondition();
		Map mapMainCond = null;
		if (!StringUtils.isEmpty(mainCond)) {
			mapMainCond = ViewExecuteHelper.prepareQueryParamForCode(mainCond);
		}
		
		Map viewData = new HashMap();
		Map<String,Map<String,List<String>>> keyMapR2V = new HashMap<String,Map<String,List<String>>>();//与viewData对应的objectid映射关系
		Map<String,Map<String,List<String>>> keyMapV2R = new HashMap<String,Map<String,List<String>>>();//与viewData对应的objectid映射关系

		Iterator itr = mainData.entrySet().iterator();
		while(itr.hasNext()){
			Map.Entry ent = (Map.Entry)itr.next();
			String mainKey = (String)ent.getKey();
			String mainValue = (String)ent.getValue();
			if(mapMainCond!=null && !ViewExecuteHelper._keyValMatched(mainKey, mainValue, mapMainCond)){
				continue;
			}
			boolean processed = _processOne(viewPath, mainPath, vfi, viewGroupCode, mainKey, mainValue,
					viewData, keyMapR2V, keyMapV2R);
			
			if(processed) //说明以上_processOne从mainKey找到了对应的viewKey，本ent对应的数据存入了viewData和keyMap
				_batchStore(viewPath, viewData, keyMapR2V, keyMapV2R, bulkSize);
		}
		_batchStore(viewPath, viewData, keyMapR2V, keyMapV2R, 0);
		return "success";
		
	}

	/**
	 * Reacts to changed entries of a raw region by following raw-to-view mappings to the affected
	 * view keys, then view-to-main mappings to their main keys. It re-reads those main records and
	 * rebuilds their rows; main keys that yield no row are handled as deletions. Only the keys of
	 * regionData are used, not its values.
	 */
	@RemoteMethod
	//Map<String,String>的value一定是json
	public String updateViewWhenDataChanged(String viewPath, String regionPath, Map<String,String> regionData){
		LogUtil.getCoreLog().debug("enter updateViewWhenDataChanged region viewPath = " + viewPath + ", regionPath = " + regionPath);
		
		View2RegionHelper.ensureViewAndMappingRegions(viewPath);
		
		ViewFullInfo vfi = ViewInfoHelper.getViewFullInfo(viewPath);
		String viewGroupCode = vfi.getGroupCodeByRegionPath(regionPath);
		String mappingPath1 = View2RegionHelper.getMappingRegionPath(viewPath, regionPath);//用于保存raw key到view key的映射关系
		//取得regionPath的各Key对应的viewKey
		List<String> lstViewKey = _getMappingKeyList(viewPath, mappingPath1, regionData.keySet());
		
		//下面开始取得Main数据，处理成Create或Del
		
		String mainPath = vfi.getMainPathByGroupCode(viewGroupCode);
		String mappingPath2 = View2RegionHelper.getMappingRegionPath(mainPath, viewPath);//用于保存viewkey到mainkey的映射关系
		List<String> lstMainKey = _getMappingKeyList(viewPath, mappingPath2, lstViewKey);
		Map<String,String> mainData = ViewExecuteHelper.getRegionData(mainPath, lstMainKey);
		List<String> processedMainKeys = createViewDataByMainData(viewPath, mainPath, mainData);
		//没有被处理到的一定就是Delete，这里的没被处理到是指的没有结果，比如没有找到mainKey对应的view(部分view过程中会使用inner join)
		Map<String,String> mainDataToDel = new HashMap<String,String>();
		// Example: main keys [m1, m2, m3] with processed [m1, m3] leaves [m2], whose row and
		// mappings are then removed.
		if(processedMainKeys!=null && processedMainKeys.size()>0){
			lstMainKey.removeAll(processedMainKeys);
		}
		
		if(lstMainKey!=null && lstMainKey.size()>0){
			for(String k:lstMainKey){
				// mainData.get(k) yields null for a key absent from mainData;
				// deleteViewDataByMainData reads only the keys of its map, so such nulls have no
				// effect.
				mainDataToDel.put(k,mainData.get(k));
			}
			deleteViewDataByMainData(viewPath, mainPath, mainDataToDel);
		}
		return "success";
	}
	
	/**
	 * Handles changes to the main region itself. It rebuilds rows for all given records, then
	 * removes from the caller's regionData each key that produced a row, so the map passed in is
	 * modified and what remains is deleted. Example: {m1, m2} where only m1 yields a row leads to
	 * m2's row being deleted.
	 */
	@RemoteMethod
	public String updateViewWhenMainDataChanged(String viewPath, String regionPath, Map<String,String> regionData){
		LogUtil.getCoreLog().debug("enter updateViewWhenMainDataChanged region viewPath = " + viewPath + ", regionPath = " + regionPath);
		View2RegionHelper.ensureViewAndMappingRegions(viewPath);
		List<String> processedMainKeys = createViewDataByMainData(viewPath, regionPath, regionData);
		for(String k:processedMainKeys)
			regionData.remove(k);
		if(regionData.size()>0){
			deleteViewDataByMainData(viewPath, regionPath, regionData);
		}
		
		return "success";
	}

	/**
	 * Reads mappingKeys from the mapping region and appends the key list stored under each
	 * returned key into one result list; returns null when the lookup returns null.
	 */
	List<String> _getMappingKeyList(String viewPath, String mappingPath, Collection<String> mappingKeys){
		Map<String,String> mappingData = ViewExecuteHelper.getRegionData(mappingPath, mappingKeys, viewPath);
		if(mappingData==null)return null;
		Iterator<String> itrData = mappingData.keySet().iterator();
		List<String> ret = new ArrayList();
		while(itrData.hasNext()){
			String key = itrData.next();
			String listKeys = mappingData.get(key);//这是json串，转成jsonobject, 取出keyset串，进一步转为List<String>
			LogUtil.getCoreLog().debug("_getMappingKeyList***key:[" + key + "]listKeys:[" + listKeys + "]");
			ViewExecuteHelper.addJsonKeyList(ret, listKeys);
		}
		
		return ret;
		
	}
	
	/**
	 * Removes the view rows derived from the given main keys and unlinks them from every raw
	 * region of the group. For each raw region it finds raw keys through view-to-raw mappings,
	 * drops those view keys from the raw-to-view lists and those raw keys from the view-to-raw
	 * lists, and finally deletes the view rows. Values of mainData are never read.
	 */
	@RemoteMethod
	public String deleteViewDataByMainData(String viewPath, String mainPath, Map<String,String> mainData){
		
		View2RegionHelper.ensureViewAndMappingRegions(viewPath);
		ViewFullInfo vfi = ViewInfoHelper.getViewFullInfo(viewPath);
		String viewGroupCode = vfi.getGroupCodeByRegionPath(mainPath); 
		LogUtil.getCoreLog().debug("enter deleteViewDataByMainData region viewPath = " + viewPath + ", mainPath = " + mainPath);
		String mappingPath1 = View2RegionHelper.getMappingRegionPath(viewPath, mainPath);//用于保存raw key到view key的映射关系
		//取得regionPath的各Key对应的viewKey
		List<String> lstViewKey = _getMappingKeyList(viewPath, mappingPath1, mainData.keySet());
		
		List<ViewRefRawRegion> lstVrrr = vfi.getViewRefRawRegionsByGroupCode(viewGroupCode);
		if(lstVrrr!=null){
			for(ViewRefRawRegion vrrr:lstVrrr){
				String regionPath = vrrr.getRawPath();
				String mappingPath2 = View2RegionHelper.getMappingRegionPath(regionPath, viewPath);//用于保存viewkey到rawkey的映射关系
				// lstRegionKey has to be read before mappingPath2 is pruned below, because that
				// pruning may delete the very entries it comes from.
				List<String> lstRegionKey = _getMappingKeyList(viewPath, mappingPath2, lstViewKey);
				
				String mappingPath3 = View2RegionHelper.getMappingRegionPath(viewPath, regionPath);//用于保存rawkey到viewkey的映射关系
				_removeEntryFromKeyList(viewPath, mappingPath3, lstRegionKey, lstViewKey);
				
				_removeEntryFromKeyList(viewPath, mappingPath2, lstViewKey, lstRegionKey);
			}
		}
		ViewExecuteHelper._removeRegionData(viewPath, lstViewKey);

		return "success";
	}
	
	/**
	 * Loads the mapping entries for keys, removes toRemoveEntry from each stored keylist, then
	 * rewrites entries that still hold keys and deletes entries that become empty. Example: [v1,
	 * v2] minus [v1] is rewritten as [v2]; [v1, v2] minus [v1, v2] is deleted.
	 */
	void _removeEntryFromKeyList(String viewPath, String mappingPath, Collection<String> keys, Collection<String> toRemoveEntry){
		List<String> keysToDel = new ArrayList<String>();
		Map<String,String> dataToUpd = new HashMap<String,String>();
		Map<String,String> data = ViewExecuteHelper.getRegionData(mappingPath, keys, viewPath);
		if(data==null)return;
		Iterator<String> itrData = data.keySet().iterator();
		while(itrData.hasNext()){
			List<String> lstOfKey = new ArrayList<>();
			
			String key = itrData.next();
			String listOfKey = data.get(key);//这是"{keylist:...}"这种json串，转成jsonobject, 取出keylist串，进一步转为List<String>
			LogUtil.getCoreLog().debug("_removeEntryFromKeyList***key:[" + key + "]listRegionKey:[" + listOfKey + "]");
			
			// When append returns null, lstOfKey stays empty and the entry falls into the delete
			// branch.
			JsonObject jo = JsonObject.append(listOfKey);
			if(jo!=null){
				String skeylist = jo.getValue("keylist");
				lstOfKey.addAll(JsonUtils.jsonToObject(skeylist, lstOfKey.getClass()));
			}
			lstOfKey.removeAll(toRemoveEntry);//toRemoveEntry收进来不改的
			if(lstOfKey.size()>0){
				String keylist = JsonUtils.objectToJson(lstOfKey);
				String skeylist = JsonObject.create().append("keylist", keylist).toJson();
				dataToUpd.put(key, skeylist);
			}else{
				keysToDel.add(key);
			}
		}
		if(dataToUpd.size()>0){
			ViewExecuteHelper.putRegionData(mappingPath, dataToUpd, viewPath);
		}
		if(keysToDel.size()>0){
			ViewExecuteHelper._removeRegionData(mappingPath, keysToDel, viewPath);
		}

	}
	
	/**
	 * Rebuilds view rows for the given main records in the group found from mainPath and returns
	 * the main keys that produced a row. Returns null for an empty path or a null map; unlike the
	 * full builds, no join-condition filter is applied.
	 */
	@RemoteMethod
	//Map<String,String>的value一定是json
	//返回创建了view数据对应的mainkey
	public List<String> createViewDataByMainData(String viewPath, String mainPath, Map<String,String> mainData){
		LogUtil.getCoreLog().debug("enter createViewDataByMainData region viewPath = " + viewPath + ", mainPath = " + mainPath);
		if(StringUtils.isEmpty(viewPath) || StringUtils.isEmpty(mainPath) || mainData==null){
			return null;
		}
		View2RegionHelper.ensureViewAndMappingRegions(viewPath);
		
		List<String> processedMainKeys = new ArrayList<>();
		
		ViewFullInfo vfi = ViewInfoHelper.getViewFullInfo(viewPath);
		String viewGroupCode = vfi.getGroupCodeByRegionPath(mainPath); 
		
		Map viewData = new HashMap();
		Map<String,Map<String,List<String>>> keyMapR2V = new HashMap<String,Map<String,List<String>>>();//与viewData对应的objectid映射关系
		Map<String,Map<String,List<String>>> keyMapV2R = new HashMap<String,Map<String,List<String>>>();//与viewData对应的objectid映射关系

		Iterator<String> itr = mainData.keySet().iterator();
		while(itr.hasNext()){
			String mainKey = itr.next();
			String mainValue = mainData.get(mainKey);
			boolean processed = _processOne(viewPath, mainPath, vfi, viewGroupCode, mainKey, mainValue,
					viewData, keyMapR2V, keyMapV2R);
			if(processed){
				processedMainKeys.add(mainKey);
				_batchStore(viewPath, viewData, keyMapR2V, keyMapV2R, bulkSize);
			}
		}
		_batchStore(viewPath, viewData, keyMapR2V, keyMapV2R, 0);
		return processedMainKeys;
	}
	
	//由一条主数据生成view数据，并记录双向的key映射关系
	boolean _processOne(String viewPath, String mainPath, ViewFullInfo vfi, String viewGroupCode,
			String mainKey, String mainValue, 
			Map viewData, 
			Map<String,Map<String,List<String>>> keyMapR2V, 
			Map<String,Map<String,List<String>>> keyMapV2R){
		boolean ret = false;
		LogUtil.getCoreLog().debug("region main key = " + mainKey + ", value = " + mainValue);
		// A row exists only when both view_key and view_value come back non-null; otherwise
		// nothing is buffered and false is returned.
		Map fetchRet = ViewExecuteHelper.fetchViewDataByMainData(vfi, viewGroupCode, mainPath, mainValue);
		
		JsonObject joViewKey = (JsonObject)fetchRet.get("view_key");
		String sViewKey = null;
		JsonObject joViewValue = (JsonObject)fetchRet.get("view_value");
		List<String> relRegionPaths = (List<String>)fetchRet.get("relative_region_paths");
		List<String> relRegionKeys = (List<String>)fetchRet.get("relative_region_keys");
		
		if (joViewKey!=null && joViewValue!=null) {
			ret = true;
			
			// The JSON text of the key object is the view key, used both in the view region and in
			// every mapping list.
			viewData.put(joViewKey.toJson(), joViewValue.toJson());
			sViewKey = joViewKey.toJson();
			
			// Each contributing record is linked both ways: its key to the view key under one
			// mapping path, and the view key back to it under the reversed path, which the update
			// and delete paths later follow.
			_handleKeyMapping(viewPath, keyMapR2V, mainPath, viewPath, mainKey, sViewKey);
			_handleKeyMapping(viewPath, keyMapV2R, viewPath, mainPath, sViewKey, mainKey);
			
			if(relRegionPaths!=null){
				int cnt = relRegionPaths.size();
				for(int i=0; i<cnt; i++){
					String path = relRegionPaths.get(i);
					// relative_region_paths and relative_region_keys are read as parallel lists:
					// the key at index i belongs to the region at index i, so the keys list must
					// be at least as long as the paths list.
					String key = relRegionKeys.get(i);
					
					_handleKeyMapping(viewPath, keyMapR2V, path, viewPath, key, sViewKey);
					_handleKeyMapping(viewPath, keyMapV2R, viewPath, path, sViewKey, key);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Adds key2 to the list for key1 in the buffer for mapping region getMappingRegionPath(path2,
	 * path1). The order is reversed, so a call with (mainPath, viewPath) lands in the same region
	 * that updateViewWhenDataChanged reads as raw-to-view. On first touch of key1 the stored list
	 * is loaded and merged, and contains keeps each key2 only once.
	 */
	void _handleKeyMapping(String viewPath, Map<String,Map<String,List<String>>> keyMap, 
			String path1, String path2, String key1, String key2){
		String compondPath = View2RegionHelper.getMappingRegionPath(path2, path1);
		Map<String,List<String>> key2keylist = keyMap.get(compondPath);
		if(key2keylist==null){
			key2keylist = new HashMap();
			keyMap.put(compondPath, key2keylist);
		}
		List<String> keylist = key2keylist.get(key1);
		if(keylist==null){
			keylist = new ArrayList<String>();
			Map<String,String> existedData = ViewExecuteHelper.getRegionData(compondPath, key1, viewPath);
			if(existedData!=null && existedData.size()>0){
				String data = existedData.get(key1);
				JsonObject jo = JsonObject.append(data);
				if(jo!=null){
					String skeylist = jo.getValue("keylist");
					keylist.addAll(JsonUtils.jsonToObject(skeylist, keylist.getClass()));
				}
			}
			key2keylist.put(key1, keylist);
		}
		if(!keylist.contains(key2))
			keylist.add(key2);
	}
	
	/**
	 * Serializes each buffered list as a JSON object whose keylist field holds the JSON array
	 * text, and writes the lists path by path. Because _handleKeyMapping merged stored lists
	 * first, each put replaces a stored list with the complete one.
	 */
	void _storeKeyMapping(String viewPath, Map<String,Map<String,List<String>>> keyMap){
		if(keyMap==null || keyMap.size()==0)return;
		Iterator<String> itr = keyMap.keySet().iterator();
		while(itr.hasNext()){
			String path = itr.next();
			Map<String,String> kvsToPut = new HashMap<String,String>();
			Map<String,List<String>> map = keyMap.get(path);
			Iterator<String> itrK = map.keySet().iterator();
			while(itrK.hasNext()){
				String key = itrK.next();
				List<String> lst = map.get(key);
				String keylist = JsonUtils.objectToJson(lst);
				String skeylist = JsonObject.create().append("keylist", keylist).toJson();
				kvsToPut.put(key, skeylist);
			}
			ViewExecuteHelper.putRegionData(path, kvsToPut, viewPath);
		}
	}
	
	/**
	 * Writes regionData into the named region on this node via the helper and returns the helper's
	 * result text.
	 */
	@RemoteMethod
	//Map<String,String>的value一定是json
	public String storeRemoteGridRegionData(String regionPath, Map<String,String> regionData){
		return View2RegionHelper.putSelfGridRegionData(regionPath, regionData);
	}
	
	/**
	 * Returns this node's attributes for the region as a one-element list.
	 */
	@RemoteMethod
	public List<Map> fetchRemoteRegionAttributes(String regionPath){
		Map map = View2RegionHelper.getRegionAttributes(regionPath);
		List<Map> ret = new ArrayList<Map>();
		ret.add(map);
		return ret;
	}
	
	/**
	 * Both cache-clearing entry points call ViewInfoHelper.clearAllCache and answer success.
	 */
	@RemoteMethod
	public String clearViewDefineInfoCaches(){
		ViewInfoHelper.clearAllCache();
		return "success";
	}
	
	@RemoteMethod
	public String clearAllViewFullInfoCache(){
		ViewInfoHelper.clearAllCache();
		return "success";
	}
	
	/**
	 * Makes sure the view region exists on this node before counting, then returns the number of
	 * keys as text.
	 */
	@RemoteMethod
	public String getViewDataCount(String viewPath){
		if(StringUtils.isEmpty(viewPath)){
			return "bad param";
		}
		View2RegionHelper.ensureViewAndMappingRegions(viewPath);
		Region r = RegionHelper.getRegion(viewPath);
		return "" + r.keySet().size();
	}

	/**
	 * Delegates the condition match to the helper and wraps the result map in a one-element list.
	 */
	@RemoteMethod
	public List<Map> fetchLogicViewDataWithCond(String viewPath,String condJson){
		Map retData = ViewExecuteHelper.fetchLogicViewDataByMatchingObject(viewPath, condJson);
		List ret = new ArrayList<>();
		ret.add(retData);
		return ret;
	}
	
	/**
	 * Computes a view's rows on demand without storing rows or mappings, returning a one-element
	 * list whose map goes from view key JSON to view value JSON. Rows of every group owned by the
	 * view are merged with putAll, so a key produced by two groups keeps the later value; limit 0
	 * means no cap.
	 */
	@RemoteMethod
	public List<Map> fetchLogicViewData(String viewPath, int limit){
		LogUtil.getCoreLog().debug("enter fetchViewData viewPath={}", viewPath);
		if(StringUtils.isEmpty(viewPath)){
			throw new ADFException("bad param: viewPath is empty");
		}
		Map map = new HashMap();
		ViewFullInfo vfi = ViewInfoHelper.getViewFullInfo(viewPath);
		if(vfi==null){
			throw new ADFException("bad param: view def not found for viewPath " + viewPath);
		}
		
		List<ViewGroup> lstVg = vfi.getViewGroups();
		for (ViewGroup vg : lstVg) {
			if(!StringUtils.equals(vfi.getViewInfo().getViewPath(), vg.getViewPath())){
				continue;
			}
			String viewGroupCode = vg.getCode();
			String mainPath = ViewExecuteHelper.getMainPathByViewGroup(viewPath, viewGroupCode, vfi);
			ViewFullInfo vfiMisV = ViewInfoHelper.getViewFullInfo(mainPath);
			boolean mainIsLogicView = vfiMisV!=null && vfiMisV.isLogicView();
			if(mainIsLogicView){
				List<Map> mainDataRet = null;
				// A logical main is read in-process when its region exists here, otherwise from
				// one remote server, and this recursion follows chains of logic views.
				if(RegionHelper.getRegion(mainPath)!=null){
					mainDataRet = this.fetchLogicViewData(mainPath,limit);
				}else{
					IRemoteService<ViewExecuteService> irs = IBiz.remote(ViewExecuteService.class);
					mainDataRet = irs.onServer(mainPath).fetchLogicViewData(mainPath,limit);
				}
				// Any first element that is not a map counts as failure, so one broken nested view
				// aborts the whole fetch.
				if(mainDataRet==null || mainDataRet.size()==0 || !(mainDataRet.get(0) instanceof Map)){
					throw new ADFException("failed to get logical view data for path " + mainPath);
				}
				Map mainData = mainDataRet.get(0); 
				String mainCond = vfi.getViewRefRawRegionByPath(mainPath).getJoinCondition();
				Map mapMainCond = null;
				if (!StringUtils.isEmpty(mainCond)) {
					mapMainCond = ViewExecuteHelper.prepareQueryParamForCode(mainCond);
				}
				Map viewData = new HashMap();
				Iterator itr = mainData.keySet().iterator();
				while(itr.hasNext()){
					String mainKey = (String)itr.next();
					String mainValue = (String)mainData.get(mainKey);
					if(mapMainCond!=null && !ViewExecuteHelper._keyValMatched(mainKey, mainValue, mapMainCond)){
						continue;
					}
					LogUtil.startTimer();
					Map fetchRet = ViewExecuteHelper.fetchViewDataByMainData(vfi, viewGroupCode, mainPath, mainValue);
					JsonObject joViewKey = (JsonObject)fetchRet.get("view_key");
					JsonObject joViewValue = (JsonObject)fetchRet.get("view_value");
					if (joViewKey!=null && joViewValue!=null) {
						viewData.put(joViewKey.toJson(), joViewValue.toJson());
					}
				}
				// The limit is passed to the nested fetch but not re-checked here, so this branch
				// can return more rows than limit.
				map.putAll(viewData);
			}else{//主表是物理表时，在主数据所在各节点上分别生成view数据后合并
				IRemoteService<ViewExecuteService> irs = IBiz.remote(ViewExecuteService.class);
				// Each server holding main data builds rows from its own records, and the merged
				// map combines their answers.
				irs.onServers(mainPath).fetchLogicViewDataForOneGroup(viewPath, viewGroupCode, mainPath,limit); //第二次远程调用
				Map result = ViewExecuteHelper.getRemoteResultsAsMergedMap(irs);
				if(result==null || result.size()<=0)
					continue;
				map.putAll(result);
				// The cap is checked only after a whole group is merged: with limit 100, groups
				// giving 60 and then 70 rows end at 130 and stop there.
				if(limit>0 && map.size()>=limit)
					break;
			}
		}
		List<Map> ret = new ArrayList<>();
		ret.add(map);
		return ret;
	}
	//在本节点的主数据(物理表)上生成指定ViewGroup的view数据
	@RemoteMethod
	public List<Map> fetchLogicViewDataForOneGroup(String viewPath, String viewGroupCode, String mainPath, int limit){
		LogUtil.getCoreLog().debug("enter fullCreateForOneGroup viewPath={}, viewGroupCode={}, mainPath={}", viewPath, viewGroupCode, mainPath);
		if(StringUtils.isEmpty(viewPath) || StringUtils.isEmpty(viewGroupCode) || StringUtils.isEmpty(mainPath)){
			 throw new ADFException("bad param");
		}
		// Unlike its fullCreate counterpart, a missing main region throws ADFException instead of
		// returning text.
		Region<?,?> rMain = ViewExecuteHelper.getRegionLocalPrimaryData(mainPath); //必须是主region，且本节点必须有主数据
		if(rMain==null){
			LogUtil.getCoreLog().warn("main region not found:" + mainPath);
			throw new ADFException("main region not found:" + mainPath);
		}
		Map map = _fetchLogicViewDataForOneGroup(viewPath, viewGroupCode, mainPath, rMain, limit);
		List<Map> ret = new ArrayList<>();
		ret.add(map);
		return ret;
	}
	//指定的rMain一定是物理表，且就在本节点本地
	Map _fetchLogicViewDataForOneGroup(String viewPath, String viewGroupCode, String mainPath, Region<?,?> rMain, int limit){
		LogUtil.getCoreLog().debug("region main entrySet size = " + rMain.entrySet().size());
		ViewFullInfo vfi = ViewInfoHelper.getViewFullInfo(viewPath);
		
		String mainCond = vfi.getViewRefRawRegionByPath(mainPath).getJoinCondition();
		Map mapMainCond = null;
		if (!StringUtils.isEmpty(mainCond)) {
			mapMainCond = ViewExecuteHelper.prepareQueryParamForCode(mainCond);
		}
		
		Map viewData = new HashMap();
		
		Iterator itr = rMain.entrySet().iterator();
		while(itr.hasNext()){
			Map.Entry ent = (Map.Entry)itr.next();
			String mainKey = (String)ent.getKey();
			// Values are turned into JSON text first, because both the condition match and row
			// generation take strings.
			String mainValue = ViewExecuteHelper.objectToJsonString(ent.getValue());
			if(mapMainCond!=null && !ViewExecuteHelper._keyValMatched(mainKey, mainValue, mapMainCond)){
				continue;
			}
			// The returned map is added whole before the cap check, so viewData can end above
			// limit when one record yields several entries.
			Map kv = ViewExecuteHelper._processOneLogicViewData(viewPath, mainPath, vfi, viewGroupCode, mainKey, mainValue);
			if(kv!=null && kv.size()>0){
				viewData.putAll(kv);
				if(limit>0 && viewData.size()>=limit)
					break;
			}
		}
		return viewData;
	}

}
