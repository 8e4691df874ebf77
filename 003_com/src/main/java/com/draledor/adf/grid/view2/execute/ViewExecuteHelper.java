/*
 * Static helpers that build rows of a "view" from raw region records, either locally or by calling
 * ViewExecuteService on another grid. Most region access first tries RegionHelper.getRegion; when
 * the region is not local, the grid id is derived from a path, a Pool is found through
 * getRemoteGridPool, and the remote reply is merged. A view row is built in one of two ways. One
 * walks join conditions through prepareQueryParam and ensureRawData, caching each raw record in a
 * gotDataMap. The other generates or runs an MVEL script against a ViewExecContext. Lookups by
 * sample values go through fetchLogicViewDataByMatchingObject, which rebuilds candidate rows and
 * keeps those matching the sample.
 */
package com.draledor.adf.grid.view2.execute;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.client.Pool;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.ADFCriteria;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.client.api.query.QueryHelper;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.connect.GridConnection;
import com.draledor.adf.grid.connect.GridConnectionManager;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.manager.FederalManager;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.hybrid.ADFHybridCacheManager;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view2.common.ListResultCollector;
import com.draledor.adf.grid.view2.common.View2RegionHelper;
import com.draledor.adf.grid.view2.common.ViewFullInfo;
import com.draledor.adf.grid.view2.common.ViewInfoHelper;
import com.draledor.adf.grid.view2.common.domain.ViewColumn;
import com.draledor.adf.grid.view2.common.domain.ViewGroup;
import com.draledor.adf.grid.view2.common.domain.ViewRefRawColumn;
import com.draledor.adf.grid.view2.common.domain.ViewRefRawRegion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.mvel2.MVEL;
import org.mvel2.integration.VariableResolverFactory;
import org.mvel2.integration.impl.MapVariableResolverFactory;

public class ViewExecuteHelper {
	
	/**
	 * Walks the remote results and returns the first non-null one. An Exception in the results is
	 * rethrown wrapped in ADFException, but only if it comes before any normal value. Returns null
	 * when there are no results or all of them are null.
	 */
	public static Object getSingleObjectFromRemoteResults(IRemoteService irs) {
		Iterable<Object> results = irs.iterableResults();
		if(results != null) {
			for(Object o : results) {
				if(o != null) {
					if(o instanceof Exception) {
						throw new ADFException((Exception)o);
					}
					return o;
				}
			}
		}
		return null;
	}

	/**
	 * Collects every non-null remote result in iteration order. The first Exception met aborts the
	 * call with an ADFException. An empty or null result set gives an empty list.
	 */
	public static List<Object> getRemoteResultsAsList(IRemoteService irs) {
		List<Object> ret = new ArrayList<Object>();
		Iterable<Object> results = irs.iterableResults();
		if(results != null) {
			for(Object o : results) {
				if(o != null) {
					if(o instanceof Exception) {
						throw new ADFException((Exception)o);
					}
					ret.add(o);
				}
			}
		}
		return ret;
	}
	/**
	 * Merges remote replies that are Maps, or Lists holding Maps, into one HashMap. A key seen
	 * twice keeps the value merged last. Other result types are only logged, and an Exception
	 * result is rethrown as ADFException.
	 */
	public static Map getRemoteResultsAsMergedMap(IRemoteService irs) {
		Map ret = new HashMap();
		Iterable<Object> results = irs.iterableResults();
		if(results != null) {
			for(Object o : results) {
				if(o != null) {
					if(o instanceof Exception) {
						throw new ADFException((Exception)o);
					}
					if(o instanceof Map) {
						ret.putAll((Map)o);
						continue;
					}
					if(o instanceof List) {
						List olst = (List)o;
						for(Object o2 : olst) {
							if(o2 instanceof Map) {
								ret.putAll((Map)o2);
							}
						}
						continue;
					}
					LogUtil.getCoreLog().info("unexpected result ["+o+"]");
				}
			}
		}
		return ret;
	}	
	
	/**
	 * Falls back to ADFServiceContext.defaultGrid() when the path carries no grid id, so a null or
	 * empty id is never passed on.
	 */
	public static Pool getRemoteGridPoolByPath(String path) {
		String gridId = RegionHelper.getGridIdByRegionPath(path);
		if(StringUtils.isEmpty(gridId)) {
			gridId = ADFServiceContext.defaultGrid();
		}
		return getRemoteGridPool(gridId);
	}
		
	/**
	 * Reuses a connection already known to GridConnectionManager. Otherwise it builds one from the
	 * cached GridInfo locators, and throws ADFException when neither source yields a connection.
	 */
	public static Pool getRemoteGridPool(String gridId) {
		Pool pool = null;
		GridConnection connection = GridConnectionManager.find(gridId);
        if (connection == null) {
        	
    		GridInfo gridInfo = FederalManager.getInstance().getCachedGridInfo(gridId);
			if (gridInfo != null) {
		        try {
		            // The first attempt passes true; if it throws anything, the same lookup is
		            // retried with false, and any failure of that retry propagates.
		            connection = ADFHybridCacheManager.getInstance().findConnection(gridId, gridInfo.getLocators(), true);
		        } catch (Throwable t) {
		        	LogUtil.getCoreLog().warn("failed to findConnection", t);
		            connection = ADFHybridCacheManager.getInstance().findConnection(gridId, gridInfo.getLocators(), false);
		        }
			}        	
        }
        if(connection != null) {
            pool = connection.getPool();
            return pool;
        }
        throw new ADFException("Connect to grid:"+gridId+" failed.");
	}
	/**
	 * For a partitioned region this returns only the primary buckets hosted on this member
	 * (PartitionRegionHelper.getLocalPrimaryData). Other region types are returned unchanged; an
	 * unknown path gives null.
	 */
	public static Region<?,?> getRegionLocalPrimaryData(String regionPath) {
		Region<?,?> r = RegionHelper.getRegion(regionPath);
		if(r == null) {
			return null;
		}
		if(PartitionRegionHelper.isPartitionedRegion(r)) {
			r = PartitionRegionHelper.getLocalPrimaryData(r);
		}
		return r;
	}
	/**
	 * Like getRegionLocalPrimaryData, except that redundant copies held on this member are
	 * included as well.
	 */
	public static Region<?,?> getRegionLocalData(String regionPath) {
		Region<?,?> r = RegionHelper.getRegion(regionPath);
		if(r == null) {
			return null;
		}
		if(PartitionRegionHelper.isPartitionedRegion(r)) {
			r = PartitionRegionHelper.getLocalData(r);
		}
		return r;
	}	 

	
	/**
	 * PdxInstance values go through PdxUtils because they are serialized differently from plain
	 * objects; null maps to null.
	 */
	public static String objectToJsonString(Object o) {
		if(o == null) {
			return null;
		}
		if(o instanceof PdxInstance) {
			return PdxUtils.toJson(o);
		}
		return JsonUtils.objectToJson(o);
	}

	/**
	 * Keys are cast to String, so a non-String key throws ClassCastException. Entries with null
	 * values are left out of the result rather than mapped to null.
	 */
	public static Map<String, String> keyValueMapToJsonString(Map kvs) {
		Map<String, String> ret = new HashMap<String, String>();
		Iterator<?> itr = kvs.keySet().iterator();
		while(itr.hasNext()) {
			String k = (String)itr.next();
			Object v = kvs.get(k);
			if(v != null) {
				if(v instanceof PdxInstance) {
					ret.put(k, PdxUtils.toJson(v));
				}
				else {
					ret.put(k, JsonUtils.objectToJson(v));
				}
			}
		}
		return ret;
	}

	/**
	 * Returns the raw path of the region flagged main for this view and group. Returns null on any
	 * empty argument or when no region matches.
	 */
	public static String getMainPathByViewGroup(String viewPath, String viewGroupCode, ViewFullInfo vfi) {
		if(StringUtils.isEmpty(viewPath) || StringUtils.isEmpty(viewGroupCode) || vfi == null) {
			return null;
		}		
		List<ViewRefRawRegion> lstVrrr = vfi.getViewRefRawRegions();
		for(ViewRefRawRegion vrrr : lstVrrr) {
			if(viewPath.equals(vrrr.getViewPath()) && viewGroupCode.equals(vrrr.getGroupCode()) && vrrr.isMain()) {
				return vrrr.getRawPath();
			}	
		}
		return null;
	}
	
	/**
	 * With gotDataMap null and neededRawPath null, a "path.col" value is reduced to its path part.
	 * sortRegionsByDependency uses that path to order regions. For example, "key.a=/r/P.c;key.b=X"
	 * gives {a=/r/P, b=X}.
	 */
	public static Map prepareQueryParamForDepend(String conditions) {
		return prepareQueryParam(null, null, null, null, null, null, conditions);
	}
	/**
	 * Passing "" as neededRawPath keeps a "path.col" value whole, so generated code can resolve it
	 * later. The same input "key.a=/r/P.c;key.b=X" gives {a=/r/P.c, b=X}.
	 */
	public static Map prepareQueryParamForCode(String conditions) {
		return prepareQueryParam(null, null, null, "", null, null, conditions);
	}
	
	/**
	 * Parses ';'-separated "key.field=value" conditions into a field-to-value map; conditions is
	 * required and must not be null. When gotDataMap is non-null, "path.col" values are resolved
	 * now by loading the referenced raw record through ensureRawData.
	 */
	public static Map prepareQueryParam(ViewFullInfo vfi, String viewGroupCode, Map<String,String> gotDataMap, String neededRawPath, List<String> relRegionPaths, List<String> relRegionKeys, String conditions) {
		String[] condArr = conditions.split(";");
		Map ret = new HashMap();
		for(String cond : condArr) {
			if(StringUtils.isEmpty(cond)) {continue;}
			// A condition with no '=' or more than one is skipped, so a value that itself holds
			// '=' drops the whole condition.
			String[] lr = cond.split("=");
			if(lr.length == 2) {
				String ls = lr[0].trim();
				String rs = lr[1].trim();
				// Either side may carry the "key." prefix; swapping makes the left side the key,
				// so "/r/P.c=key.a" is read like "key.a=/r/P.c".
				if(rs.startsWith("key.")) {
					String s = ls;
					ls = rs;
					rs = s;
				}
				// Only a left side of exactly "key.<field>" is used; a field name that contains a
				// dot splits into more parts and is ignored.
				if(ls.startsWith("key.")) {
					String[] lka = ls.split("\\.");
					if(lka.length == 2) {
						String[] rka = rs.split("\\.");
						// A right side without a dot is a literal. One with a single dot is read
						// as path.column, so a literal like 1.5 is also treated as path "1" and
						// column "5".
						if(rka.length == 1) {
							ret.put(lka[1].trim(), rka[0].trim());
						}
						else if(rka.length == 2){
							String rpath = rka[0].trim();
							if(gotDataMap == null) {
								// Only the empty-string marker from prepareQueryParamForCode keeps
								// the full text. A null marker, as from
								// prepareQueryParamForDepend, keeps just the path.
								if("".equals(neededRawPath)) {
									ret.put(lka[1].trim(), rs);
								}
								else {
									ret.put(lka[1].trim(), rpath);	
								}
							}
							else {
								// Loads (or reuses) the referenced raw record as JSON and takes
								// the named column. If the record is missing, the key is left out
								// of the map rather than set to null.
								String rdata = ensureRawData(vfi, viewGroupCode, gotDataMap, rpath, relRegionPaths, relRegionKeys);
								if (rdata == null) {
									LogUtil.getCoreLog().info("needed data not found for "+rpath);
								}
								else {
									JsonObject rjo = JsonObject.append(rdata);
									ret.put(lka[1].trim(), rjo.getValue(rka[1].trim()));
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Returns the JSON of one record of neededRawPath for this view group and caches it in
	 * gotDataMap. It builds a query from that region's join condition. The condition can reference
	 * other raw regions, which prepareQueryParam loads through this method first, so dependencies
	 * resolve depth-first. A region with no join condition is never loaded here and gives null.
	 */
	public static String ensureRawData(ViewFullInfo vfi, String viewGroupCode, Map<String,String> gotDataMap, String neededRawPath, List<String> relRegionPaths, List<String> relRegionKeys) {
		// Cache hit: a raw path is loaded at most once per gotDataMap, which callers seed with the
		// main record.
		if(gotDataMap.containsKey(neededRawPath)) {
			return gotDataMap.get(neededRawPath);
		}
		String viewPath = vfi.getViewInfo().getViewPath();
		List<ViewRefRawRegion> lstVrrr = vfi.getViewRefRawRegions();
		for(ViewRefRawRegion vrrr : lstVrrr) {
			if(viewPath.equals(vrrr.getViewPath()) && viewGroupCode.equals(vrrr.getGroupCode())) {
				String rawPath = vrrr.getRawPath();
				if(!neededRawPath.equals(rawPath)) {continue;}
				String conds = vrrr.getJoinCondition();
				if(StringUtils.isEmpty(conds)) {continue;}
				
				// Recursion point: "path.col" values in the join condition are replaced by values
				// read from records already in, or newly added to, gotDataMap.
				Map mapCond = prepareQueryParam(vfi, viewGroupCode, gotDataMap, neededRawPath, relRegionPaths, relRegionKeys, conds);						
				Map<String,String> kv = null;
				
				ViewFullInfo vfiRaw = ViewInfoHelper.getViewFullInfo(neededRawPath);
				// Logic views are computed rather than stored, so they are read through
				// fetchLogicViewDataWithCond. This runs in-process when the region is local and on
				// the owning server otherwise; only the first row is used.
				if(vfiRaw != null && vfiRaw.isLogicView()){
					JsonObject joCond = JsonObject.create();
					for(Iterator itr = mapCond.keySet().iterator(); itr.hasNext();) {
						String condk = (String)itr.next();					
						String condv = (String)mapCond.get(condk);
						joCond.append(condk, condv);
					}
					List<Map> lst = null;
					if(RegionHelper.getRegion(neededRawPath) != null) {
						lst = new ViewExecuteService().fetchLogicViewDataWithCond(neededRawPath, joCond.toJson());
					}
					else {
						IRemoteService<ViewExecuteService> irs = IBiz.remote(ViewExecuteService.class);
						lst = irs.onServer(neededRawPath).fetchLogicViewDataWithCond(neededRawPath, joCond.toJson());
					}
					if(lst != null && lst.size()>0 && lst.get(0) instanceof Map) {
					kv = lst.get(0);					
					}					
				}
				else {
					// For a stored region the condition map becomes a criteria query;
					// condMap2Criteria returns null for an empty map.
					ADFCriteria crtr = condMap2Criteria(mapCond);
					kv = ViewExecuteHelper.queryRegionData(rawPath, crtr.toQueryString());
				}
				// Only the first entry in the result map's iteration order is used. Its key and
				// path are recorded in relRegionPaths and relRegionKeys so callers know which raw
				// records this view row depends on.
				if(kv != null && kv.size()>0) {
					Iterator<String> itr = kv.keySet().iterator();
					if(itr.hasNext()) {
						String k = itr.next();
						String v = kv.get(k);
						gotDataMap.put(rawPath, v);
						relRegionPaths.add(rawPath);
						relRegionKeys.add(k);
						return v;
					}								
				}
				else {
					LogUtil.getCoreLog().warn("NOT_FOUND\t"+rawPath+"\t"+mapCond);
				}						
			}
		}
		return null;			
	}
	/**
	 * Fills joViewKey (primary columns only) and joViewValue (all columns) for one view group.
	 * Each column starts from the mapped default and is replaced by the raw column value when the
	 * mapped raw region yields data. If several mappings match one column, the last one wins.
	 */
	public static void mappingData(ViewFullInfo vfi, String viewGroupCode, Map<String,String> gotDataMap, JsonObject joViewKey, JsonObject joViewValue, List<String> relRegionPaths, List<String> relRegionKeys) {
		String viewPath = vfi.getViewInfo().getViewPath();
		List<ViewColumn> lstVc = vfi.getViewColumns();
		List<ViewRefRawColumn> lstVrrc = vfi.getViewRefRawColumns();
		// Both objects carry the group code under _UNION_CODE_, so rows from different groups of
		// the same view keep distinct keys.
		joViewKey.append("_UNION_CODE_", viewGroupCode);
		joViewValue.append("_UNION_CODE_", viewGroupCode);

		for(ViewColumn vc : lstVc) {
			String vcn = vc.getColumn();
			String vcv = null;
			for(ViewRefRawColumn vrrc : lstVrrc) {
				if(viewPath.equals(vrrc.getViewPath()) && viewGroupCode.equals(vrrc.getGroupCode()) && vcn.equals(vrrc.getColumn())) {
					// The default stays in place when the raw region has no data or the record is
					// empty; a column with no mapping at all ends up null.
					vcv = vrrc.getDefaultVal();
					String rawPath = vrrc.getRawPath();
					if(!StringUtils.isEmpty(rawPath)) {
						String rawValue = ensureRawData(vfi, viewGroupCode, gotDataMap, rawPath, relRegionPaths, relRegionKeys);						
						if(!StringUtils.isEmpty(rawValue)) {
							JsonObject jo = JsonObject.append(rawValue);
							vcv = jo.getValue(vrrc.getRawColumn());
						}
					}
				}
			}
			if(vc.isPrimary()) {
				joViewKey.append(vcn, vcv);
			}
			joViewValue.append(vcn, vcv);			
		}					
	}	
	/**
	 * Finds the pool of the grid that owns viewRegion and asks every server in that pool
	 * (onServers) to clean regionPath. Returns "success" once the call has been issued; the remote
	 * reply is not examined.
	 */
	public static String cleanViewMappingRegion(String viewRegion, String regionPath) {		
								
		String gridId = RegionHelper.getGridIdByRegionPath(viewRegion);
		Pool remotePool = getRemoteGridPool(gridId);
		IRemoteService<ViewExecuteService> irs = IBiz.remote(ViewExecuteService.class);		
    	irs.onServers(remotePool)
    		.cleanRegion(regionPath);
        LogUtil.getCoreLog().debug("call remote cleanViewMappingRegion:"+regionPath);
        return "success";        	
	}	
	/**
	 * Removes data for one union code directly when the view region is local. Otherwise it makes
	 * the same request on one server of the owning grid, whose reply is only logged.
	 */
	public static String removeViewRegionDataForUnionCode(String viewRegion, String unionCode) {		
		Region<?,?> r = RegionHelper.getRegion(viewRegion);
		if(r!=null) {
			View2RegionHelper.removeSelfGridViewRegionDataForUnionCode(viewRegion, unionCode);
		}	
		else {
			String gridId = RegionHelper.getGridIdByRegionPath(viewRegion);
			Pool remotePool = getRemoteGridPool(gridId);
			IRemoteService<ViewExecuteService> irs = IBiz.remote(ViewExecuteService.class);		
	    	String ret = irs.onServer(remotePool)
	    		.removeViewRegionDataForUnionCode(viewRegion, unionCode);
	        LogUtil.getCoreLog().debug("call remote cleanViewMappingRegion:"+ret);			
		}
        return "success";        	
	}	
	/**
	 * sorted by dependency order<br>
	 * depend items are put first
	 * */	
	static List<String> sortRegionsByDependency(List<ViewRefRawRegion> lstVrrr) {
		// Starts from the non-main raw paths in their listed order. Each dependency found in a
		// join condition is then moved to the position of the region that needs it. For example,
		// [B, C] where B has "key.x=C.y" gives mapCond {x=C}; C sits after B, so it is moved to
		// B's slot, giving [C, B].
		List<String> ret = new ArrayList<String>();
		for(ViewRefRawRegion vrrr : lstVrrr) {
			if(vrrr.isMain()) {continue;}
			ret.add(vrrr.getRawPath());
		}
		for(ViewRefRawRegion vrrr : lstVrrr) {
			if(vrrr.isMain()) {continue;}
			String rawPath = vrrr.getRawPath();
			int rawpos = ret.indexOf(rawPath);
			
			String conds = vrrr.getJoinCondition();
			if(StringUtils.isEmpty(conds)) {continue;}
			
			// Only values that name an entry in ret cause a move; literals and unknown paths give
			// an index of -1 and are ignored.
			Map mapCond = prepareQueryParamForDepend(conds);
			if(mapCond == null || mapCond.size()==0) {continue;}

			for(Iterator itr = mapCond.keySet().iterator(); itr.hasNext();) {
				Object k = itr.next();
				String v = (String)mapCond.get(k);
				int pos = ret.indexOf(v);
				if(pos >=0 && pos > rawpos) {
					ret.remove(pos);
					ret.add(rawpos, v);
				}
			}					
		}		
		return ret;		
	}	
	/**
	 * view logic code maker
	 * */
	public static String makeViewDataByMainDataLogic(ViewFullInfo vfi, String viewGroupCode) {
		// Generates the text of an MVEL script whose main() loads each non-main raw record in
		// dependency order and then writes every view column through vec. The script expects
		// variables vec and dataMain at run time.
		StringBuilder sb = new StringBuilder();
		sb.append("import java.util.*;\n")
		.append("import java.math.*;\n")
		.append("import com.draledor.adf.client.api.*;\n")
		.append("import com.draledor.adf.grid.utils.*;\n")
		.append("import com.draledor.adf.client.api.query.*;\n")
		.append("import com.draledor.adf.grid.view2.common.*;\n")
		.append("import com.draledor.adf.grid.view2.common.dommain.*;\n")
		.append("import com.draledor.adf.grid.view2.execute.*;\n\n")
		.append("def main() {\n");

		// The main region is aliased "Main", which matches the dataMain variable the script
		// receives. Every other raw region gets a one-letter alias.
		Map<String, String> mapRawToAlias = new HashMap<String, String>();

		String mainRegionPath = vfi.getMainPathByGroupCode(viewGroupCode);		
		mapRawToAlias.put(mainRegionPath, "Main");
		String mainRawPath = vfi.getMainPathByGroupCode(viewGroupCode);
		
		
		List<ViewRefRawRegion> lstVrrr = vfi.getViewRefRawRegionsByGroupCode(viewGroupCode);
		List<String> lstRawPath = sortRegionsByDependency(lstVrrr);

		Map regionKeyMap = new HashMap();

		// aliases start at 'A'
		char sfx = (char)('A'-1);

		// Aliases are handed out in list order, before sorting, so with two non-main regions P
		// then Q, P becomes A and Q becomes B, whatever the sorted order is.
		for(ViewRefRawRegion vrrr : lstVrrr) {
			if(vrrr.isMain()) {continue;}
			sfx++;
			mapRawToAlias.put(vrrr.getRawPath(), String.valueOf(sfx));			
		}

		// For each region in dependency order the script builds crtrX, then loads kvX with
		// queryRegionData, then calls vec.useOneData to obtain dataX. Because of this order, a
		// later criteria can read fields of an earlier dataX.
		for(String rawPath : lstRawPath) {
			String alias = mapRawToAlias.get(rawPath);
			sb.append("  ADFCriteria crtr"+alias+" = ");
			ViewRefRawRegion vrrr = null;
			
			for(ViewRefRawRegion v : lstVrrr) {
				if(rawPath.equals(v.getRawPath())) {
					vrrr = v;
					break;
				}
			}
			String conds = vrrr.getJoinCondition();			
			// A region without a join condition still declares null crtrX and dataX, so column
			// setters that reference it stay valid and read no data.
			if(StringUtils.isEmpty(conds)) {
				sb.append("null;\n  Map data"+alias+" = null;\n");
				continue;
			}
			// The empty-string marker keeps "path.col" values whole, so condMap2CriteriaCode can
			// turn them into dataX["col"] lookups.
			Map mapCond = prepareQueryParamForCode(conds);
			String crtr = condMap2CriteriaCode(vfi, viewGroupCode, mapCond, mapRawToAlias);			
			sb.append(crtr)
			.append(";\n")
			.append("  Map<String, String> kv"+alias+" = ViewExecuteHelper.queryRegionData(\""+rawPath+"\", "+"crtr"+alias+".toQueryString());")
			.append("\n")
			.append("  Map data"+alias+" = vec.useOneData(\""+rawPath+"\", kv"+alias+");\n");
		}


		String viewPath = vfi.getViewInfo().getViewPath();
		List<ViewColumn> lstVc = vfi.getViewColumns();
		List<ViewRefRawColumn> lstVrrc = vfi.getViewRefRawColumns();

		sb.append("\n");
		for(ViewColumn vc : lstVc) {
			String vcn = vc.getColumn();
			String vcv = null;
			for(ViewRefRawColumn vrrc : lstVrrc) {
				if(viewPath.equals(vrrc.getViewPath()) && viewGroupCode.equals(vrrc.getGroupCode()) && vcn.equals(vrrc.getColumn())) {
					vcv = vrrc.getDefaultVal();
					String rawPath = vrrc.getRawPath();
					if(!StringUtils.isEmpty(rawPath)) {
						String alias = mapRawToAlias.get(rawPath);

						// A column mapped to a raw region becomes a setter that reads the raw
						// column from that region's dataX at run time. Primary columns get
						// setPKField and others setField.
						sb.append(vc.isPrimary() ? "  vec.setPKField(" : "  vec.setField(");
						sb.append("\""+vcn+"\", data"+alias+", \""+vrrc.getRawColumn()+"\");\n");
						continue;
					}
					if(StringUtils.isEmpty(vcv)) {
						vcv = "";
					}
					// Embedded double quotes are backslash-escaped so the literal stays a valid
					// string in the generated script; an empty default becomes "".
					vcv = vcv.replaceAll("\\\"", "\\\\\"");
					sb.append(vc.isPrimary() ? "  vec.setPKField(" : "  vec.setField(");
					sb.append("\""+vcn+"\", \""+vcv+"\");\n");
				}
			}
		}

		sb.append("}\n");

		return sb.toString();
	}

	/**
	 * A null rawData gives "". A missing field is passed through String.valueOf and becomes the
	 * text "null", not an empty value.
	 */
	public static String setFieldValue(Map ctx, String viewFieldName, Map rawData, String rawFieldName, boolean isPrimary) {
		String val = (rawData == null ? "" : String.valueOf(rawData.get(rawFieldName)));
		return setFieldValue(ctx, viewFieldName, val, isPrimary);
	}
	/**
	 * Writes into the "view_key" and "view_value" JsonObjects held in ctx, which must already be
	 * there. Primary fields go to both, others only to the value; null is stored as "".
	 */
	public static String setFieldValue(Map ctx, String viewFieldName, String fieldValue, boolean isPrimary) {
		JsonObject joViewKey = (JsonObject)ctx.get("view_key");
		JsonObject joViewValue = (JsonObject)ctx.get("view_value");
		String val = (fieldValue == null ? "" : fieldValue);
		if(isPrimary) {
			joViewKey.append(viewFieldName, val);
		}
		joViewValue.append(viewFieldName, val);
		return val;
	}
	
	/**
	 * Picks the first non-null value in the map's iteration order, records its path and key in
	 * ctx's dependency lists when those exist, and returns the record as a Map. Returns null when
	 * the map is null, empty or all-null.
	 */
	public static Map useOneData(Map ctx, String rawPath, Map<String,String> kv) {
		if(kv == null || kv.size() == 0) {return null;}
		Iterator<String> itr = kv.keySet().iterator();		
		while(itr.hasNext()) {
			String k = itr.next();
			String v = kv.get(k);
			if(v != null) {
				List relRegionPaths = (List)ctx.get("relative_region_paths");
				if(relRegionPaths != null) {
					relRegionPaths.add(rawPath);
				}
				List relRegionKeys = (List)ctx.get("relative_region_keys");
				if(relRegionKeys != null) {relRegionKeys.add(k);}
				return JsonObject.append(v).toMap();
			}			
		}
		return null;
	}	
	

	public static Map fetchViewDataByMainData(ViewFullInfo vfi, String viewGroupCode, String mainRegionPath, String mainValue) {

		// With execType set to the empty string here, the first branch is taken and the built-in
		// mapping runs.
		String execType = "";
		if(StringUtils.isEmpty(execType) || "BUILTIN".equals(execType)) {
			return fetchViewDataByMainData_BuiltInLogic(vfi, viewGroupCode, mainRegionPath, mainValue);
		}
		else if("MVEL".equals(execType)) {
			return fetchViewDataByMainData_MVEL(vfi, viewGroupCode, mainRegionPath, mainValue);	
		}
		throw new ADFException("unknown execType:"+execType);
		
	}
	/**
	 * Holds the compiled "main();" call; it is filled on first use by fetchViewDataByMainData_MVEL
	 * and then shared by all callers.
	 */
	static Serializable _tmp_compiled = null;
	/**
	 * Resolver factory holding the main() function defined by the static block; it is chained
	 * behind each call's own factory.
	 */
	static VariableResolverFactory _tmp_code_factory = null;
	static {
		// The static block evaluates this script into _tmp_code_factory so that main() is defined.
		// It then runs main() once with empty variables and ignores any exception from that run.
		String code = "import java.util.*;\r\n" + 
				"import java.math.*;\r\n" + 
				"import com.draledor.adf.client.api.*;\r\n" + 
				"import com.draledor.adf.grid.utils.*;\r\n" + 
				"import com.draledor.adf.client.api.query.*;\r\n" + 
				"import com.draledor.adf.grid.view2.common.*;\r\n" + 
				"import com.draledor.adf.grid.view2.common.dommain.*;\r\n" + 
				"import com.draledor.adf.grid.view2.execute.*;\r\n" + 
				"def main() {\r\n" + 
				"LogUtil.getCoreLog().info(\"dummy 1\");\r\n" + 
				"ADFCriteria crtrA = QueryHelper.buildCriteria(\"item\").is(dataMain == null ? \"\" : dataMain[\"item\"])\r\n" + 
				"    .and(\"opco\").is(\"TRAUMA\");\r\n" + 
				"Map kvA = ViewExecuteHelper.queryRegionData(\"/synthes/Product_Master\", crtrA.toQueryString());\r\n" + 
				"Map dataA = vec.useOneData(\"/synthes/Product_Master\", kvA);\r\n" + 
				"\r\n" + 
				"vec.setPKField(\"assetid\", dataMain, \"assetTagId\");\r\n" + 
				"vec.setPKField(\"productsku\", dataMain, \"item\");\r\n" + 
				"vec.setPKField(\"lotNumber\", dataMain, \"lotNumber\");\r\n" + 
				"vec.setField(\"assetid\", dataMain, \"assetTagId\");\r\n" + 
				"vec.setField(\"productsku\", dataMain, \"item\");\r\n" + 
				"vec.setField(\"productname\", dataA, \"description\");\r\n" + 
				"vec.setField(\"configuredquantity\", dataMain, \"quantity\");\r\n" + 
				"LogUtil.getCoreLog().info(\"dummy 2\");\r\n" + 
				"}";

		_tmp_code_factory = new MapVariableResolverFactory();

		try {
			MVEL.eval(code, _tmp_code_factory);	
			
			try {
				VariableResolverFactory factmp = new MapVariableResolverFactory();
				factmp.setNextFactory(_tmp_code_factory);				
			// The probe run uses a throwaway factory chained to the shared one, so the variables
			// it creates do not land in _tmp_code_factory.
			MVEL.eval("main();", new HashMap(), factmp);				
			}
			catch(Exception ex) {}
		}
		catch(Exception e) {
			LogUtil.getCoreLog().error("Failed to eval function:"+e.getMessage());
		}
	}
	/**
	 * Runs the shared main() with vec and dataMain as variables and reads the result from
	 * vec.getResult(). Returns the four-entry map when a view key was produced; otherwise, or on
	 * any exception, it returns an empty map.
	 */
	public static Map fetchViewDataByMainData_MVEL(ViewFullInfo vfi, String viewGroupCode, String mainRegionPath, String mainValue) {				
		try {
			Map ret = new HashMap();
			ViewExecContext vec = new ViewExecContext();			
			VariableResolverFactory factory = new MapVariableResolverFactory();
			Map vars = new HashMap();
			vars.put("vec", vec);
			vars.put("dataMain", JsonObject.append(mainValue).toMap());
			
			// Lazy compile without locking; concurrent first calls may each compile, and the last
			// assignment stays.
			if(_tmp_compiled == null) {
				_tmp_compiled = MVEL.compileExpression("main();");
			}			
			final Serializable compiled = _tmp_compiled;
			// Per-call variables sit in vars and this factory, so only the function definitions
			// are shared across calls.
			factory.setNextFactory(_tmp_code_factory);			 			 
			MVEL.executeExpression(compiled, vars, factory);
						
			Map vecVars = vec.getResult();						
			if(vecVars != null) {
				JsonObject joViewKey = (JsonObject)vecVars.get("view_key");
				JsonObject joViewValue = (JsonObject)vecVars.get("view_value");
				List relRegionPaths = (List)vecVars.get("relative_region_paths");
				List relRegionKeys = (List)vecVars.get("relative_region_keys");
				if(joViewKey == null || joViewKey.toMap()==null || joViewKey.toMap().size()<=0) {
					LogUtil.getCoreLog().debug("no view data found for main path:"+mainRegionPath);
				}
				else {
					// 缺省 view_key 包含 _UNION_CODE_
					vec.setPKField("_UNION_CODE_", viewGroupCode);
					ret.put("view_key", joViewKey);
					ret.put("view_value", joViewValue);
					ret.put("relative_region_paths", relRegionPaths);
					ret.put("relative_region_keys", relRegionKeys);					
					LogUtil.getCoreLog().debug("view_key="+joViewKey+",view_value="+joViewValue+",relative_region_paths="+relRegionPaths+",relative_region_keys="+relRegionKeys);
				}
			}
			else {
				LogUtil.getCoreLog().debug("no view data found for main path:"+mainRegionPath);
			}
			return ret;
		}
		catch(Exception ex) {
			LogUtil.getCoreLog().info("failed to build view data",ex);
		}
		return new HashMap();
	}
	
	
	
	/**
	 * Seeds gotDataMap with the main record under mainRegionPath, so join conditions that
	 * reference the main path read that record without a query. It then maps every column through
	 * mappingData. Returns an empty map when nothing was mapped or when any exception occurs.
	 */
	public static Map fetchViewDataByMainData_BuiltInLogic(ViewFullInfo vfi, String viewGroupCode, String mainRegionPath, String mainValue) {
		try {
			Map ret = new HashMap();
			
			JsonObject joViewKey = JsonObject.create();
			JsonObject joViewValue = JsonObject.create();
			List<String> relRegionPaths = new ArrayList<String>();
			List<String> relRegionKeys = new ArrayList<String>();
			String viewPath = vfi.getViewInfo().getViewPath();

			Map<String, String> gotDataMap = new HashMap<String, String>();
			gotDataMap.put(mainRegionPath, mainValue);
			
			mappingData(vfi, viewGroupCode, gotDataMap, joViewKey, joViewValue, relRegionPaths, relRegionKeys);

			// The four entries are published together, so callers can test "view_key" alone for
			// presence.
			if(joViewValue != null) {
				Map m = joViewValue.toMap();
				if(m != null && m.size()>0) {
					ret.put("view_key", joViewKey);
					ret.put("view_value", joViewValue);
					ret.put("relative_region_paths", relRegionPaths);
					ret.put("relative_region_keys", relRegionKeys);					
				}				
			}

			if(ret.size()>0) {
				LogUtil.getCoreLog().debug("view_key="+joViewKey+",view_value="+joViewValue+",relative_region_paths="+relRegionPaths+",relative_region_keys="+relRegionKeys);
			}
			else {
				LogUtil.getCoreLog().debug("no view data found for main path:"+mainRegionPath);
			}
			return ret;
		}
		catch(Exception ex) {
			LogUtil.getCoreLog().info("failed to build view data",ex);
		}
		return new HashMap();
	}
	
		
	/**
	 * Prints the maps that the depend and code variants of prepareQueryParam produce for one
	 * sample condition string.
	 */
	public static void main(String[] args) {
		Map map = prepareQueryParamForDepend("key.item=/synthes/Asset_BOM.item;\nkey.scode=ASDF");
		Iterator itr = map.keySet().iterator();
		while(itr.hasNext()) {
			Object k = itr.next();
			Object v = map.get(k);
			System.out.println("["+k+","+v+"]");
		}
		Map map1 = prepareQueryParamForCode("key.item=/synthes/Asset_BOM.item;\nkey.scode=ASDF");
		Iterator itr1 = map1.keySet().iterator();
		while(itr1.hasNext()) {
			Object k = itr1.next();
			Object v = map1.get(k);
			System.out.println("["+k+","+v+"]");
		}
	}
	
	
	/**
	 * Turns a condition map into MVEL source that builds an ADFCriteria. For {a=/r/P.c, b=X} with
	 * P aliased A, it gives QueryHelper.buildCriteria("a").is(dataA == null ? "" : dataA["c"])
	 * followed by .and("b").is("X"). The clause order follows HashMap iteration.
	 */
	public static String condMap2CriteriaCode(ViewFullInfo vfi, String viewGroupCode, Map map, Map<String, String> mapRawToAlias) {		
		
		String mainRawPath = vfi.getMainPathByGroupCode(viewGroupCode);
		
		StringBuilder ret = new StringBuilder();
		for(Iterator itr = map.keySet().iterator(); itr.hasNext();) {
			String key = (String)itr.next();
			String val = (String)map.get(key);
			if(StringUtils.isEmpty(val)) {
				val = "";
			}
			val = val.trim();
			if(ret.length() == 0) {
				ret.append("QueryHelper.buildCriteria(\""+key+"\")");
			}
			else {
				ret.append("\n    .and(\""+key+"\")");
			}
			// Values without a dot are literals with quotes escaped. "path.col" values look up the
			// alias of the path, so a reference to the main region becomes dataMain.
			String[] rka = val.split("\\.");
			if(rka.length == 1) {
				val = val.replaceAll("\\\"", "\\\\\"");				
				ret.append(".is(\""+val+"\")");
			}
			else if(rka.length == 2) {
					String alias = mapRawToAlias.get(rka[0]);
					ret.append(".is(data"+alias+" == null ? \"\" : data"+alias+"[\""+rka[1]+"\"])");
			}
		}
		return ret.toString();	
	}	
	/**
	 * Chains every entry into one criteria with equality tests; an empty map returns null.
	 */
	public static ADFCriteria condMap2Criteria(Map map) {
		ADFCriteria ret = null;
		for(Iterator itr = map.keySet().iterator(); itr.hasNext();) {
			Object key = itr.next();
			Object val = map.get(key);
			if(ret == null) {
				ret = QueryHelper.buildCriteria(String.valueOf(key)).is(val);
			}
			else {
				ret = ret.and(String.valueOf(key)).is(val);
			}
		}
		return ret;
	}
	/**
	 * Copies each entry into a new JsonObject, converting keys with String.valueOf.
	 */
	public static com.draledor.adf.client.api.JsonObject condMap2Json(Map map) {
		com.draledor.adf.client.api.JsonObject ret = com.draledor.adf.client.api.JsonObject.create();
		for(Iterator itr = map.keySet().iterator(); itr.hasNext();) {
			Object key = itr.next();
			Object val = map.get(key);
			ret.append(String.valueOf(key), val);
		}
		return ret;
	}
	/**
	 * Returns key-to-JSON records of regionPath whose fields equal those in condMapJson. A
	 * non-local region is asked remotely, and its replies are merged the same way as in
	 * getRemoteResultsAsMergedMap. Local logic views are computed through
	 * fetchLogicViewDataByMatchingObject.
	 */
	public static Map<String, String> queryRegionDataWithCondMap(String regionPath, String condMapJson) {
		//note: fetch data from local region and remote grid
		Region r = RegionHelper.getRegion(regionPath);
		if(r == null) {
				Map<String, String> ret = new HashMap<String, String>();
				String gridId = RegionHelper.getGridIdByRegionPath(regionPath);				
				Pool remotePool = getRemoteGridPool(gridId);
				IRemoteService<ViewExecuteService> irs = IBiz.remote(ViewExecuteService.class);		
				irs
					.withResultCollector(new ListResultCollector()).onServer(remotePool)
					.queryRemoteGridRegionDataWithCondMap(regionPath, condMapJson);
				List<Object> results = (List<Object>)irs.getResultColector().getResult();
				if(results != null) {
					for(Object o : results) {
						if(o instanceof Exception) {
							throw new ADFException((Exception)o);
						}
						if(o instanceof Map) {
							ret.putAll((Map)o);
							continue;
						}
						if(o instanceof List) {
							List olst = (List)o;
							for(Object o2 : olst) {
								if(o2 instanceof Map) {
									ret.putAll((Map)o2);
								}
							}
						}
					}
				}
				return ret;
		}
		if(View2RegionHelper.isLogicViewPath(regionPath)) {
			return fetchLogicViewDataByMatchingObject(regionPath, condMapJson);
		}
		return View2RegionHelper.querySelfGridRegionDataWithCondMap(regionPath, condMapJson);		
	}
	/**
	 * Groups the sample values by view group and raw region, translating view column names to raw
	 * column names. For example, sample {sku=X1}, with sku mapped in group G1 to column item of
	 * /r/P, adds G1 -> /r/P -> {item=X1}. Unknown columns are logged and skipped.
	 */
	private static void _parseMatchingConds(ViewFullInfo vfi, 
			Map mapMatchingSample, 
			Map<String, Map<String, Map<String,String>>> mapConds) {
		
		for(Iterator itr=mapMatchingSample.keySet().iterator();itr.hasNext();) {
			String key = (String)itr.next();
			String val = (String)mapMatchingSample.get(key);
			ViewColumn vc = vfi.getViewColumnByName(key);
			if(vc == null) {
				LogUtil.getCoreLog().warn("Check view definition: ViewColumn not found for key:{}", new Object[]{key});
				continue;
			}
			List<ViewRefRawColumn> lstVrrc = vfi.getViewRefRawColumnsByViewColumnName(key);
			for(ViewRefRawColumn vrrc : lstVrrc) {
				String grpCd = vrrc.getGroupCode();
				String rawPath = vrrc.getRawPath();
				String rawCol = vrrc.getRawColumn();
				Map<String, Map<String,String>> mapG = mapConds.get(grpCd);
				if(mapG == null) {
					mapG = new HashMap<String, Map<String,String>>();
					mapConds.put(grpCd, mapG);
				}
				Map<String,String> mapR = mapG.get(rawPath);
				if(mapR == null) {
					mapR = new HashMap<String,String>();
					mapG.put(rawPath, mapR);								
				}
				// Sample values are cast to String, and a later sample column mapped to the same
				// raw column overwrites the earlier value.
				mapR.put(rawCol, val);
			}								
		}		
	}
	/**
	 * Builds the view row for one main record and returns it as a single entry from key JSON to
	 * value JSON. Returns null when the builder produced no key or value.
	 */
	static Map _processOneLogicViewData(String viewPath, String mainPath, ViewFullInfo vfi, String viewGroupCode, String mainKey, String mainValue) {
		LogUtil.getCoreLog().debug("region main key = "+mainKey+", value = "+mainValue);
		Map fetchRet = fetchViewDataByMainData(vfi, viewGroupCode, mainPath, mainValue);
		
		JsonObject joViewKey = (JsonObject)fetchRet.get("view_key");
		JsonObject joViewValue = (JsonObject)fetchRet.get("view_value");
		if(joViewKey == null || joViewValue == null) {
			return null;
		}
		Map viewData = new HashMap();
		viewData.put(joViewKey.toJson(), joViewValue.toJson());
		return viewData;		
	}
	/**
	 * Matches when any one sample field equals the same field in either the key JSON or the value
	 * JSON, so it is an OR over fields. Sample {a=1,b=2} matches value {a=1,b=9} through a. An
	 * empty sample never matches.
	 */
	static boolean _keyValMatched(String key, String val, Map mapMatchingSample) {
		
		JsonObject joK = JsonObject.append(key);
		JsonObject joV = JsonObject.append(val);
		for(Iterator itrM = mapMatchingSample.keySet().iterator(); itrM.hasNext();) {
			String mk = (String)itrM.next();
			String mv = (String)mapMatchingSample.get(mk);
			String sk = joK.getValue(mk);
			String sv = joV.getValue(mk);
			if((sk!=null && sk.equals(mv)) || (sv!=null && sv.equals(mv))) {
				return true;
			}
		}
		return false;
	}
	/**
	 * Returns null for a null map, so callers must pass a non-null map before calling toJson.
	 */
	static JsonObject map2JsonObject(Map map) {
		if(map == null) {return null;}
		JsonObject jo = JsonObject.create();
		map.forEach((k,v)->{
			jo.append((String)k, v);
		});
		return jo;
	}
	
	/**
	 * Tries to answer a group by querying its main region with the sample values aimed at it.
	 * Returns false only when the group has no main path or the sample has no conditions on the
	 * main region, which sends the caller to the sub-region route. A query that finds nothing
	 * still returns true.
	 */
	private static boolean _fetchLogicViewDataByMainCond(String viewPath, 
			ViewFullInfo vfi, 
			String groupCode,			
			Map<String,Map<String,String>> mapG, 
			Map mapMatchingSample, 
			Map retData
			) {
		String mainPath = vfi.getMainPathByGroupCode(groupCode);
		if(StringUtils.isEmpty(mainPath)) {				
			return false;
		}
		
		Map<String,String> mainConds = mapG.get(mainPath);
		if(mainConds == null || mainConds.size()==0) {
			return false;
		}
		
		String mainCond = vfi.getViewRefRawRegionByPath(mainPath).getJoinCondition();
		Map mapMainCond = null;
		// Constants and "path.col" texts from the main region's own join condition are added to
		// the query. This modifies the map stored in mapConds.
		if(!StringUtils.isEmpty(mainCond)) {
			mapMainCond = prepareQueryParamForCode(mainCond);
			if(mapMainCond != null) {
				mainConds.putAll(mapMainCond);
			}
		}
		JsonObject jo = map2JsonObject(mainConds);
		Map<String,String> kv =  queryRegionDataWithCondMap(mainPath, jo.toJson());
		if(kv == null || kv.size()==0) {
			return true;
		}
		
		Iterator<String> itr = kv.keySet().iterator();
		while(itr.hasNext()) {
			String k = itr.next();
			String v = kv.get(k);
			// Each main record is expanded into a full view row, and only rows that still match
			// the sample are collected into retData.
			Map viewData = _processOneLogicViewData(viewPath, mainPath, vfi, groupCode, k, v);
			if(viewData == null || viewData.size()<=0) {continue;}
			Iterator itrV = viewData.keySet().iterator();
			while(itrV.hasNext()) {
				String vk = (String)itrV.next();
				String vv = (String)viewData.get(vk);
				if(_keyValMatched(vk, vv, mapMatchingSample)) {
					retData.put(vk, vv);
				}
			}	
		}					
		return true;
	}
	/**
	 * 按照匹配条件读取logic view的数据 <br>
	 * 找不到view定义时将引发异常<br>
	 * */	
	public static Map fetchLogicViewDataByMatchingObject(String viewPath, String matchingSample) {
		// Keys and values in retData are the JSON texts of the view key and view value. A row
		// found through several groups is stored once, and its last value wins.
		Map retData = new HashMap();
		ViewFullInfo vfi = ViewInfoHelper.getViewFullInfo(viewPath);
		if(vfi == null) {
			throw new ADFException("bad param: view def not found for viewPath "+viewPath);
		}
		
		JsonObject joMatchingSample = JsonObject.append(matchingSample);
		Map mapMatchingSample = joMatchingSample.toMap();
		Map<String,Map<String,Map<String,String>>> mapConds = new HashMap<String,Map<String,Map<String,String>>>();		
		
		// mapConds maps group code to raw path to raw column to sample value; groups that no
		// sample column touches are skipped below.
		_parseMatchingConds(vfi, mapMatchingSample, mapConds);

		List<ViewGroup> lstVg = vfi.getViewGroups();
		for(ViewGroup vg : lstVg) {
			String grpCd = vg.getCode();
			Map<String,Map<String,String>> mapG = mapConds.get(grpCd);
			if(mapG == null) {continue;}
			
			//query main table directly
			boolean processed = 
					_fetchLogicViewDataByMainCond(viewPath, 
							vfi, 
							grpCd, 							
							mapG, 
							mapMatchingSample, 
							retData							
							);
			
			//query sub table first
			if(!processed) {
				// Fallback route: query each sub-region with its sample values, then derive
				// main-region field values from the rows found, then query the main region with
				// them.
				Map mapMainSample = new HashMap();
				Map mapCondWithMain = new HashMap();
				Map<String,String> gotDataMap = new HashMap<String, String>();
				Map mapCond; 
				String mainPath = vfi.getMainPathByGroupCode(grpCd);
				// Condition values that start with the main path plus a dot point at a main
				// column; their prefix is stripped to get the column name.
				String mainPathDot = mainPath+".";
				final int mainPathDotLen = mainPathDot.length();
				for(Iterator itr = mapG.keySet().iterator(); itr.hasNext();) {
					String rpath = (String)itr.next();
					Map<String,String> conds = mapG.get(rpath);
					ViewRefRawRegion vrrr = vfi.getViewRefRawRegionByPath(rpath);
					if(vrrr == null) {
						LogUtil.getCoreLog().warn("ViewRefRawRegion not found for viewPath={}, path={}", new Object[]{viewPath, rpath});
						continue;
					}
					String cond = vrrr.getJoinCondition();
					mapCond = prepareQueryParamForCode(cond);
					mapCondWithMain.clear();
					// For mainPath /r/M and "key.mid=/r/M.id;key.t=X", mid -> id goes to
					// mapCondWithMain, and t=X is added to the sub-region query conditions.
					mapCond.forEach((k,v)->{
						if(((String)v).startsWith(mainPathDot)) {
							mapCondWithMain.put(k,((String)v).substring(mainPathDotLen));
						}
						else {
							conds.put((String)k, (String)v);
						}
					});
					Map<String,String> rdata = queryRegionDataWithCondMap(rpath, map2JsonObject(conds).toJson());
					if(rdata == null || rdata.size()<=0) {continue;}
					
					for(Iterator itrR = rdata.keySet().iterator();itrR.hasNext();) {
						String k = (String)itrR.next();
						String v = rdata.get(k);
						JsonObject joV = JsonObject.append(v);
						// Each sub row supplies main-column values, such as {mid=7} giving id=7.
						// When several rows come back, the value from the last one iterated stays.
						mapCondWithMain.forEach((k2,v2)->{						
							mapMainSample.put(v2, joV.getValue((String)k2));
						});
					}								
				}
				// If the sub-regions produce nothing, mapMainSample is empty and the main query is
				// sent with an empty condition object.
				Map<String,String> kvMain = queryRegionDataWithCondMap(mainPath, map2JsonObject(mapMainSample).toJson());
				if(kvMain == null || kvMain.size()<=0) {continue;}
				String mc = vfi.getViewRefRawRegionByPath(mainPath).getJoinCondition();
				Map mapMainCond = null;
				if(!StringUtils.isEmpty(mc)) {
					mapMainCond = prepareQueryParamForCode(mc);
				}
				for(Iterator<String> itrMain = kvMain.keySet().iterator();itrMain.hasNext();) {
					String k = itrMain.next();
					String v = kvMain.get(k);
					// Main records must also satisfy at least one field of the main region's own
					// join condition before they are expanded.
					if(mapMainCond != null && !_keyValMatched(k, v, mapMainCond)) {
						continue;
					}
					Map viewData = _processOneLogicViewData(viewPath, mainPath, vfi, grpCd, k, v);
					if(viewData == null || viewData.size()<=0) {continue;}
					Iterator itrV = viewData.keySet().iterator();
					while(itrV.hasNext()) {
						String vk = (String)itrV.next();
						String vv = (String)viewData.get(vk);
						if(_keyValMatched(vk, vv, mapMatchingSample)) {
							retData.put(vk, vv);
						}
					}					
				}					
			}
		}  		
		return retData;
	}
		
	
	/**
	 * Same local-or-remote split as queryRegionDataWithCondMap, but the filter is a query string
	 * such as ADFCriteria.toQueryString() produces. Logic views get no special handling here.
	 */
	public static Map<String, String> queryRegionData(String regionPath, String queryParam) {
		//note: fetch data from local region and remote grid
		Region r = RegionHelper.getRegion(regionPath);
		if(r == null) {
				Map<String, String> ret = new HashMap<String, String>();
				String gridId = RegionHelper.getGridIdByRegionPath(regionPath);				
				Pool remotePool = getRemoteGridPool(gridId);
				IRemoteService<ViewExecuteService> irs = IBiz.remote(ViewExecuteService.class);		
				irs
					.withResultCollector(new ListResultCollector()).onServer(remotePool)
					.queryRemoteGridRegionData(regionPath, queryParam);
				List<Object> results = (List<Object>)irs.getResultColector().getResult();
				if(results != null) {
					for(Object o : results) {
						if(o instanceof Exception) {
							throw new ADFException((Exception)o);
						}
						if(o instanceof Map) {
							ret.putAll((Map)o);
							continue;
						}
						if(o instanceof List) {
							List olst = (List)o;
							for(Object o2 : olst) {
								if(o2 instanceof Map) {
									ret.putAll((Map)o2);
								}
							}
						}
					}
				}
				return ret;
		}
		
		return View2RegionHelper.querySelfGridRegionData(regionPath, queryParam);		
	}
	/**
	 * Fetches the records for the given keys from the region, using the region's own path to find
	 * its grid.
	 */
	public static Map<String, String> getRegionData(String regionPath, Collection<String> dataKeys) {
		return getRegionData(regionPath, dataKeys, null);
	}
	/**
	 * @param viewPathForFindGrid used to find rawPath's grid<br>
	 * */
	public static Map<String, String> getRegionData(String regionPath, Collection<String> dataKeys, String viewPathForFindGrid) {

		Region r = RegionHelper.getRegion(regionPath);
		if(r == null) {
			Map<String, String> ret = new HashMap<String, String>();
			// viewPathForFindGrid lets a caller find the grid by a view path when the raw path
			// itself does not resolve to one. A null grid id or region path is only logged before
			// the remote call is attempted.
			String gridId = RegionHelper.getGridIdByRegionPath((viewPathForFindGrid == null ? regionPath : viewPathForFindGrid));
			if(gridId == null || regionPath == null) {
				LogUtil.getCoreLog().warn("********* bad regionPath={}, gridId={}", new Object[]{regionPath, gridId});
			}
			Pool remotePool = getRemoteGridPool(gridId);
			IRemoteService<ViewExecuteService> irs = IBiz.remote(ViewExecuteService.class);		

			irs
				.withResultCollector(new ListResultCollector()).onServer(remotePool)
				.fetchRemoteGridRegionData(regionPath, dataKeys);
			List<Object> results = (List<Object>)irs.getResultColector().getResult();
			if(results != null) {
				for(Object o : results) {
					if(o instanceof Exception) {
						throw new ADFException((Exception)o);
					}
					if(o instanceof Map) {
						ret.putAll((Map)o);
						continue;
					}
					if(o instanceof List) {
						List olst = (List)o;
						for(Object o2 : olst) {
							if(o2 instanceof Map) {
								ret.putAll((Map)o2);
							}
						}
					}
				}
			}
			return ret;
		}		
		
		return View2RegionHelper.getSelfGridRegionData(regionPath, dataKeys);		
	}
	public static Map<String, String> getRegionData(String regionPath, String dataKey) {
		return getRegionData(regionPath, dataKey, null);
	}
	public static Map<String, String> getRegionData(String regionPath, String dataKey,  String viewPathForFindGrid) {
		return getRegionData(regionPath, Arrays.asList(dataKey), viewPathForFindGrid); 
	}
	/**
	 * Returns null for an empty path. Otherwise it returns the region's attributes, read locally
	 * or merged from the remote reply.
	 */
	public static Map getRegionAttributes(String regionPath) {  
		if(StringUtils.isEmpty(regionPath)) {
			return null;
		}
		Region rr = RegionHelper.getRegion(regionPath);
		if(rr == null) {
			Map<String, String> ret = new HashMap<String, String>();
			String gridId = RegionHelper.getGridIdByRegionPath(regionPath);				
			Pool remotePool = getRemoteGridPool(gridId);
			IRemoteService<ViewExecuteService> irs = IBiz.remote(ViewExecuteService.class);		
			irs
				.withResultCollector(new ListResultCollector()).onServer(remotePool).fetchRemoteRegionAttributes(regionPath);
			List<Object> results = (List<Object>)irs.getResultColector().getResult();
			if(results != null) {
				for(Object o : results) {
					if(o instanceof Exception) {
						throw new ADFException((Exception)o);
					}
					if(o instanceof Map) {
						ret.putAll((Map)o);
						continue;
					}
					if(o instanceof List) {
						List olst = (List)o;
						for(Object o2 : olst) {
							if(o2 instanceof Map) {
								ret.putAll((Map)o2);
							}
						}
					}
				}
			}
			return ret;
		}

		return View2RegionHelper.getRegionAttributes(regionPath);		
	}	
	/**
	 * Writes the records to the region, using the region's own path to find its grid.
	 */
	public static String putRegionData(String regionPath, Map<String, String> regionData) {
		return putRegionData(regionPath, regionData, null);		
	}
	/**
	 * Writes locally when the region is present; otherwise it returns the remote server's reply
	 * text unchanged.
	 */
	public static String putRegionData(String regionPath, Map<String, String> regionData, String viewPathForFindGrid) {
		Region r = RegionHelper.getRegion(regionPath);
		if(r == null) {
			String gridId = RegionHelper.getGridIdByRegionPath((viewPathForFindGrid == null ? regionPath : viewPathForFindGrid));				
			Pool remotePool = getRemoteGridPool(gridId);
			IRemoteService<ViewExecuteService> irs = IBiz.remote(ViewExecuteService.class);		

			String ret = irs.onServer(remotePool).storeRemoteGridRegionData(regionPath, regionData);
			return ret;
		}		
		
		return View2RegionHelper.putSelfGridRegionData(regionPath, regionData);				
	}	
	
	@SuppressWarnings({ "unchecked" })
	public static void addJsonKeyList(List<String> list, String json) {
		// Reads the "keylist" field, which holds JSON text, deserialises it as the same List class
		// as list, and appends every element.
		JsonObject jo = JsonObject.append(json);
		if(jo != null) {
			String skeylist = jo.getValue("keylist");            
			list.addAll((List)JsonUtils.jsonToObject(skeylist, list.getClass()));
		}            		
	}	

	/**
	 * Removes the keys from the region, using the region's own path to find its grid.
	 */
	public static void _removeRegionData(String regionPath, Collection<String> dataKeys) {
		_removeRegionData(regionPath, dataKeys, null);
	}

	/**
	 * A remote reply other than "success" is thrown as ADFException carrying that reply; the local
	 * route returns without a status.
	 */
	public static void _removeRegionData(String regionPath, Collection<String> dataKeys, String viewPathForFindGrid) {

		Region r = RegionHelper.getRegion(regionPath);
		if(r == null) {
			String gridId = RegionHelper.getGridIdByRegionPath((viewPathForFindGrid == null ? regionPath : viewPathForFindGrid));
			Pool remotePool = getRemoteGridPool(gridId);
			IRemoteService<ViewExecuteService> irs = IBiz.remote(ViewExecuteService.class);		

			String ret = irs.onServer(remotePool)
				.removeRemoteGridRegionData(regionPath, dataKeys);
			if(!"success".equals(ret)) {
				throw new ADFException(ret);
			}				
		}		
		else {
			View2RegionHelper.removeSelfGridRegionData(regionPath, dataKeys);
		}		
	}
	
	/**
	 * For the chosen groups, this clears both mapping regions of every raw region: raw to view and
	 * view to raw, by argument order. It then clears the whole view region when groupCode is
	 * empty, or only that group's rows otherwise. Returns "fail" if any step throws, and "success"
	 * otherwise.
	 */
	public static String cleanViewAndMappingData(ViewFullInfo vfi, String groupCode) {
		try {
			StringBuilder sb = new StringBuilder();
			String viewPath = vfi.getViewInfo().getViewPath();
			List<ViewGroup> lstVg = vfi.getViewGroups();
			for(ViewGroup vg : lstVg) {
				// When groupCode is null every group is processed; otherwise only the group whose
				// code equals it.
				if(groupCode != null && !(groupCode == null || (groupCode !=null&&groupCode.equals(vg.getCode())))) {continue;}
				
				List<ViewRefRawRegion> lstVrrr = vfi.getViewRefRawRegionsByGroupCode(vg.getCode());
				if(lstVrrr == null) {continue;}
				for(ViewRefRawRegion vrrr : lstVrrr) {
					String rawPath = vrrr.getRawPath();
					String mappingPath = View2RegionHelper.getMappingRegionPath(rawPath, viewPath);
					String ret = cleanViewMappingRegion(viewPath, mappingPath);
					sb.append(ret+"\n");
					
					mappingPath = View2RegionHelper.getMappingRegionPath(viewPath,rawPath);
					ret = cleanViewMappingRegion(viewPath, mappingPath);
					sb.append(ret+"\n");
				}						
			}
			String ret = "";
			// An empty groupCode means the whole view is rebuilt, so all view data goes; a
			// specific group removes only rows carrying its union code.
			if(StringUtils.isEmpty(groupCode)) {
				ret = cleanViewMappingRegion(viewPath, viewPath);
			}
			else {
				ret = removeViewRegionDataForUnionCode(viewPath, groupCode);
			}
			sb.append(ret+"\n");
			return "success";
		}
		catch(Exception ex){
			LogUtil.getCoreLog().warn("failed to clean view an mapping vfi="+vfi+", unionCode="+groupCode,ex);
			return "fail";
		}	
	}
}
