/*
 * Builds and maintains rows of a view region from rows of a main (raw) region, as helper calls
 * that view rules make through a workarea map. In a workarea, the "main" and "view" lists hold row
 * maps side by side, so index i of each list belongs to the same row. The helpers evaluate MVEL
 * expressions per row to add columns, split rows into groups, copy fields back through the
 * "_ORIGIDX_" marker, and fill view columns from queried raw records. Region access goes through
 * the local ADFService when the path resolves on this node, and through the remote ViewExecRmtImpl
 * proxy otherwise. Fetching stamps "_WAITQRY_<path>" indexes and stores results under the path
 * key; only after that can the fill step read them. Engine runs are started by loading the current
 * ViewExecutionContext first.
 */
package com.draledor.adf.grid.view3.exec;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.management.internal.cli.util.JsonUtil;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.gemstone.gemfire.pdx.internal.PdxInstanceImpl;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.draledor.adf.client.api.ADFCriteria;
import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.client.api.PageResults;
import com.draledor.adf.client.api.query.QueryHelper;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.internal.IAdfServerOperations;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.api.IViewMetaProvider;
import com.draledor.adf.grid.view.common.ViewConstant;
import com.draledor.adf.grid.view.domain.ViewColumnMapping;
import com.draledor.adf.grid.view.domain.ViewExecutionData;
import com.draledor.adf.grid.view.domain.ViewMeta;
import com.draledor.adf.grid.view2.execute.ViewExecuteHelper;
import com.draledor.adf.grid.view3.internal.IViewServerOp;
import com.draledor.adf.grid.view3.parse.antlr.ViewJoinCondition;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.mvel2.MVEL;

/**
 * Every member is static; the only shared mutable state is the trace deadline field further down.
 */
public class ViewRuleExecHelper {
	/**
	 * Walks the entries this node holds as primary for the main region and passes the PdxInstance
	 * values on in batches. Null and non-PDX values are skipped and are not counted. Keys are cast
	 * to String, so a region with other key types throws ClassCastException here.
	 */
	static void drl_IterateMainRegionLoacalPrimaryData(String mainPath) {
		Region<?, ?> r = ViewExecuteHelper.getRegionLocalPrimaryData(mainPath);
		if (r == null) {
			LogUtil.getCoreLog().warn("main region not found:" + mainPath);
			return;
		}

		// With a batch size of 500, 1,203 PDX values give two full batches of 500 inside the loop
		// and a final batch of 203 after it.
		int batchSize = 500;
		List<PdxInstance> lstPdx = new ArrayList();
		Iterator itr=r.entrySet().iterator();
		int counter = 0;
		while(itr.hasNext()){
			Entry ent = (Entry)itr.next();
			String mainKey = (String) ent.getKey();
			Object mainVal = ent.getValue();
			if(mainVal == null ||!(mainVal instanceof PdxInstance)) continue;
			counter++;
			PdxInstance mainPdx = (PdxInstance) mainVal;
			lstPdx.add(mainPdx);
			
			// The counter is reset after each batch, so the modulo test fires exactly when it
			// reaches 500. The same list object is cleared and reused, so a callee that kept the
			// reference would see it emptied.
			if(counter % batchSize==0){
				drl_buildViewByMain(lstPdx);
				lstPdx.clear();
				counter = 0;
			}
		}
		// Sends the partial last batch; when the value count is an exact multiple of 500 the
		// counter is already zero and nothing more is sent.
		if(counter>0)
			drl_buildViewByMain(lstPdx);
	}
	
	static void drl_buildViewByMain(List<PdxInstance> lstPdx){
	}
	
	/**
	 * Checks that the parameters carry data and logs its size. A null data list logs a warning and
	 * returns; any exception is logged and rethrown wrapped in ADFException.
	 */
	public static void drl_buildViewByMain(ViewExecParams vep) {
		try {
			List<ViewExecutionData> data = vep.getData();
			if (data == null) {
				LogUtil.getCoreLog().warn("data of param is null");
				return;
			}
			LogUtil.getCoreLog().info("data size=" + data.size());
		} catch (Exception e) {
			LogUtil.getCoreLog().error("failed to build view data", e);
			throw new ADFException(e);
		}
	}

	/**
	 * Callback form of row classification: it receives one row's main and view maps and returns a
	 * group label, where null means the row joins no group.
	 */
	public interface WaClassifier {
		public String classify(Map main, Map view);
	}

	/**
	 * Single-column form; wraps the name and the expression into one-element arrays.
	 */
	public static void drl_buildNewColumn(Map wa, String newColName, String buildLogic) {
		drl_buildNewColumn(wa, new String[] { newColName }, new String[] { buildLogic });
	}

	/**
	 * For each row, binds "main" and "view" to that row's maps and evaluates every expression in
	 * array order, writing each result into the view map. Because the view map is shared with the
	 * bindings, a later expression in the same call can read a column written by an earlier one.
	 * Null arguments or arrays of different length make the call return without changes.
	 */
	public static void drl_buildNewColumn(Map wa, String[] newColNames, String[] buildLogics) {
		if (wa == null || newColNames == null || buildLogics == null || newColNames.length != buildLogics.length)
			return;

		List lstMainData = (List) (wa.get("main"));
		List lstViewData = (List) (wa.get("view"));
		// The row count comes from the view list, so the main list must hold at least as many
		// entries.
		int cnt = lstViewData.size();
		int colcnt = newColNames.length;
		for (int i = 0; i < cnt; i++) {
			Map main = (Map) lstMainData.get(i);
			Map view = (Map) lstViewData.get(i);
			Map maprow = new HashMap();
			maprow.put("main", main);
			maprow.put("view", view);
			for (int n = 0; n < colcnt; n++) {
				String newColName = newColNames[n];
				String buildLogic = buildLogics[n];
				try {
					Object val = MVEL.eval(buildLogic, maprow);
					view.put(newColName, val);
				} catch (Throwable t) {
					LogUtil.getCoreLog().warn("can NOT eval {} for {}", buildLogic, maprow);
					LogUtil.getCoreLog().warn("can NOT eval", t);
					throw t;
				}
			}
		}
	}

	/**
	 * Single-field form of the copy-back.
	 */
	public static void drl_storeBack(Map wa, String field, Map[] tmpWas) {
		drl_storeBack(wa, new String[] { field }, tmpWas);
	}

	/**
	 * Copies the named fields from the view rows of each temporary workarea back into the master
	 * view rows. The set of stored indexes is shared across the array, so when two temporary
	 * workareas hold the same original row, the one earlier in the array wins.
	 */
	public static void drl_storeBack(Map wa, String[] fields, Map[] tmpWas) {
		if (wa == null)
			return;
		Set<String> storedIdx = new HashSet();
		for (Map tmpWa : tmpWas) {
			drl_storeBack(wa, tmpWa, fields, storedIdx);
		}
	}

	/**
	 * Each temporary view row must carry "_ORIGIDX_" as an Integer index into the master view
	 * list, as stamped by drl_prepareTempWa. For example, temporary rows with indexes 3 and 7
	 * write into master rows 3 and 7. A field missing from the temporary row is written as null.
	 */
	static void drl_storeBack(Map wa, Map tmpWa, String[] fields, Set<String> storedIdx) {
		if (wa == null || tmpWa == null)
			return;

		List lstViewData = (List) (wa.get("view"));
		List lstTmpViewData = (List) (tmpWa.get("view"));
		int cnt = lstTmpViewData.size();
		for (int i = 0; i < cnt; i++) {
			Map tmpView = (Map) lstTmpViewData.get(i);
			// The cast unboxes to int, so a temporary row without "_ORIGIDX_" throws
			// NullPointerException here.
			int origidx = (Integer) tmpView.get("_ORIGIDX_");
			// storedIdx is shared across all temporary workareas, so a row already stored by an
			// earlier workarea is skipped.
			if (storedIdx.contains("" + origidx))
				continue;
			// Indexes are kept in their string form, so 3 is stored as "3".
			storedIdx.add("" + origidx);
			Map view = (Map) lstViewData.get(origidx);
			for (String fld : fields) {
				view.put(fld, tmpView.get(fld));
			}
		}
	}

	/**
	 * Evaluates the MVEL classifier for each row with "main" and "view" bound, and appends the row
	 * to the workarea named by the resulting label. That workarea is taken from the parameters, or
	 * created there with empty lists. Existing workareas keep their earlier rows, so repeated
	 * calls add up. The row maps are shared rather than copied, so edits made through a group show
	 * in the source workarea. A non-String result fails the cast.
	 */
	public static void drl_classifyWa(ViewExecWorkArea wa, String classifier) {
		if (wa == null)
			return;
		ViewExecParams vep = wa.getVep();

		List lstMainData = (List) (wa.get("main"));
		List lstViewData = (List) (wa.get("view"));
		int cnt = lstViewData.size();
		if (trc())
			LogUtil.getCoreLog().info("classify workarea by {}, input data count={}", classifier, cnt);

		// Holds the labels seen, used only for the trace summary at the end.
		Set<String> setCls = new HashSet();
		for (int i = 0; i < cnt; i++) {
			Map main = (Map) lstMainData.get(i);
			Map view = (Map) lstViewData.get(i);
			Map mapcls = new HashMap();
			mapcls.put("main", main);
			mapcls.put("view", view);

			String cls = null;
			try {
				cls = (String) MVEL.eval(classifier, mapcls);
			} catch (Throwable t) {
				LogUtil.getCoreLog().warn("can NOT eval {} for {}", classifier, mapcls);
				LogUtil.getCoreLog().warn("can NOT eval", t);
				throw t;
			}
			// Rows whose classifier yields null are left out of every group.
			if (cls == null)
				continue;
			setCls.add(cls);
			ViewExecWorkArea submap = vep.getWorkArea(cls);

			// A first-seen label gets a new workarea with empty "main" and "view" lists, so the
			// appends below always find both lists.
			if (submap == null) {
				submap = vep.newWorkArea(cls);
				submap.put("main", new ArrayList());
				submap.put("view", new ArrayList());
			}

			List lstSubMain = (List) (submap.get("main"));
			List lstSubView = (List) (submap.get("view"));
			lstSubMain.add(main);
			lstSubView.add(view);
		}

		// The summary lists label and row count pairs, for example "A=3,B=5,".
		if (trc()) {
			StringBuilder sb = new StringBuilder();
			for (String cls : setCls) {
				Map submap = vep.getWorkArea(cls);
				List lstSubMain = (List) (submap.get("main"));

				sb.append("" + cls + "=" + lstSubMain.size() + ",");
			}
			LogUtil.getCoreLog().info("classify result: {}", sb.toString());
		}
	}

	/**
	 * Same grouping as the MVEL form but driven by a Java callback. Groups are returned in a new
	 * map keyed by label, each holding "main" and "view" lists, instead of being stored in the
	 * parameters. A null workarea gives an empty map.
	 */
	public static Map drl_classifyWa(Map wa, WaClassifier classifier) {
		Map map = new HashMap();
		if (wa == null)
			return map;
		List lstMainData = (List) (wa.get("main"));
		List lstViewData = (List) (wa.get("view"));
		int cnt = lstViewData.size();
		for (int i = 0; i < cnt; i++) {
			Map main = (Map) lstMainData.get(i);
			Map view = (Map) lstViewData.get(i);
			String cls = classifier.classify(main, view);
			if (cls == null)
				continue;
			Map submap = (Map) map.get(cls);
			if (submap == null) {
				submap = new HashMap();
				submap.put("main", new ArrayList());
				submap.put("view", new ArrayList());
				map.put(cls, submap);
			}
			List lstSubMain = (List) (submap.get("main"));
			List lstSubView = (List) (submap.get("view"));
			lstSubMain.add(main);
			lstSubView.add(view);
		}
		return map;
	}

	/**
	 * Deletes view records whose "_MAINKEY_" equals a key of the incoming data. Keys are OR-ed
	 * into one criteria per 500 keys; the matching view records are queried and then removed by
	 * their own keys. Empty or null data throws ADFException.
	 */
	public static void drl_removeViewDataByMainData(ViewExecParams vep) {
		List<ViewExecutionData> data = vep.getData();
		if (data == null || data.size() == 0) {
			LogUtil.getCoreLog().warn("data in vep is null or empty:{}", vep);
			throw new ADFException("data is null or empty");
		}
		ViewMeta meta = vep.getViewMeta();
		String viewPath = meta.getViewPath();

		ADFService adfService = ADFContext.getBean(ADFService.class);

		int bulklimit = 500;
		ADFCriteria crtr = null;
		int cc = data.size();
		for (int i = 0; i < cc; i++) {
			ViewExecutionData ved = data.get(i);

			if (crtr == null) {
				crtr = QueryHelper.buildCriteria("_MAINKEY_").is(ved.getKey());
			} else {
				ADFCriteria crtrOr = QueryHelper.buildCriteria("_MAINKEY_").is(ved.getKey());
				crtr.or(crtrOr);
			}

			// With 1,200 keys, queries run after keys 500 and 1,000 inside the loop, and the
			// remaining 200 are handled after it.
			if ((i + 1) % bulklimit == 0) {
				String queryString = crtr.toQueryString();
				List<Entry<String, String>> recs = queryLocalOrRemoteData(viewPath, queryString);

				removeByKeys(viewPath, getKeySet(recs));
				// Clearing the criteria makes the next key start a fresh OR chain instead of
				// growing the previous one.
				crtr = null;
			}
		}
		if (crtr != null) {
			String queryString = crtr.toQueryString();
			List<Entry<String, String>> recs = queryLocalOrRemoteData(viewPath, queryString);

			removeByKeys(viewPath, getKeySet(recs));
		}
	}

	/**
	 * When the region resolves on this node, asks for page 1 with page size 1 and returns the
	 * total count reported by the page. Otherwise it asks a server hosting the path for the count.
	 */
	static long queryLocalOrRemoteDataCount(String regionPath, String queryString) {
		long ret = 0;
		if (RegionHelper.getRegion(regionPath) != null) {
			ADFService adfService = ADFContext.getBean(ADFService.class);
			PageResults<String> pr = adfService.onPath(regionPath).queryPage(queryString, 1, 1);
			return pr.getTotalCount();
		} else {
			IRemoteService<ViewExecRmtImpl> irs = IBiz.remote(ViewExecRmtImpl.class);
			ret = irs.onServer(regionPath).queryDataCount(regionPath, queryString);
		}
		return ret;
	}

	/**
	 * The local branch caps the result at 10,000 entries through useLimit; the remote branch
	 * passes no limit from here.
	 */
	static List<Entry<String, String>> queryLocalOrRemoteData(String regionPath, String queryString) {
		List<Entry<String, String>> recs = new ArrayList();
		if (RegionHelper.getRegion(regionPath) != null) {
			ADFService adfService = ADFContext.getBean(ADFService.class);
			recs = adfService.onPath(regionPath).useLimit(10000).queryForEntries(queryString);
		} else {
			IRemoteService<ViewExecRmtImpl> irs = IBiz.remote(ViewExecRmtImpl.class);
			recs = irs.onServer(regionPath).queryForEntries(regionPath, queryString);
		}
		return recs;
	}

	/**
	 * Collects the record keys; duplicate keys collapse into one.
	 */
	static Set<String> getKeySet(Collection<Entry<String, String>> recs) {
		Set<String> keys = new HashSet();
		for (Entry<String, String> ent : recs) {
			keys.add(ent.getKey());
		}
		return keys;
	}

	/**
	 * Locally, removes the keys one at a time and counts only removals that return true. Remotely,
	 * it returns the count reported by the server. Either way the count is logged.
	 */
	public static int removeByKeys(String regionPath, Collection<String> keys) {
		int ret = 0;
		if (RegionHelper.getRegion(regionPath) != null) {
			ADFService adfService = (ADFService) (ADFContext.getBean(ADFService.class));
			for (String key : keys) {
				boolean b = adfService.onPath(regionPath).remove(key);

				if (b)
					ret++;
			}
		} else {
			IRemoteService<ViewExecRmtImpl> irs = IBiz.remote(ViewExecRmtImpl.class);
			ret = irs.onServer(regionPath).removeByKeys(regionPath, keys);
		}
		LogUtil.getCoreLog().info("{} records removed from {}", ret, regionPath);
		return ret;
	}

	/**
	 * Writes the whole map with one putAll locally, or through the remote proxy when the region is
	 * not on this node, then logs the entry count.
	 */
	public static void putData(String regionPath, Map data) {
		if (RegionHelper.getRegion(regionPath) != null) {
			ADFService adfService = (ADFService) (ADFContext.getBean(ADFService.class));
			adfService.onPath(regionPath).putAll(data);
		} else {
			IRemoteService<ViewExecRmtImpl> irs = IBiz.remote(ViewExecRmtImpl.class);
			irs.onServer(regionPath).putData(regionPath, data);
		}
		LogUtil.getCoreLog().info("{} records put into {}", data.size(), regionPath);
	}

	/**
	 * Updates view columns from incoming main records. When the view region is local, each entry
	 * becomes a map with "_KEY_" added and goes through the bulk update, whose results replace the
	 * workarea "view" list. Otherwise the values are converted to maps and sent to a server of the
	 * view path together with the view path and union code. Empty or null data throws
	 * ADFException.
	 */
	public static void drl_updateViewColsByMainData(ViewExecParams vep, Map<String, String> mapColName) {
		List<ViewExecutionData> data = vep.getData();
		if (data == null || data.size() == 0) {
			LogUtil.getCoreLog().warn("data in vep is null or empty:{}", vep);
			throw new ADFException("data is null or empty");
		}
		ViewMeta meta = vep.getViewMeta();
		String viewPath = meta.getViewPath();

		if (RegionHelper.getRegion(viewPath) != null) {
			List lstMainData = new ArrayList();
			for (ViewExecutionData ved : data) {
				Object key = ved.getKey();
				Object val = ved.getValue();
				Map map = ved2map(key, val);
				lstMainData.add(map);
			}
			ViewRuleExecHelper.updateViewColsByMainData(vep, lstMainData, mapColName);
		} else {
			IRemoteService<ViewExecRmtImpl> irs = IBiz.remote(ViewExecRmtImpl.class);
			List datato = convertVal2Map(data);
			irs.onServer(viewPath).updateViewColsByMainData(viewPath, meta.getUnionCode(),
					datato);
		}
	}

	/**
	 * Takes the data list, view meta and raw path from the current execution context, converts the
	 * values to plain maps, and calls processDataUpdateForSub on every server hosting the view
	 * path. Timing starts before the call and is reported in the finally block.
	 */
	public static void sendSubUpdDataToViewServers() {
		ViewExecutionContext context = ViewExecutionContext.currentContext();
		List<ViewExecutionData> lstVed = context.getDataList();

		List datato = ViewRuleExecHelper.convertVal2Map(lstVed);
		ViewMeta meta = context.getViewMeta();
		String viewPath = meta.getViewPath();
		String unionCode = meta.getUnionCode();
		String rawPath = context.getRawPath();
		try {
			LogUtil.startTimer();
			LogUtil.getCoreLog().info("before send to view servers. viewPath={}, union={}, rawPath={}, datato size={}",
					viewPath, unionCode, rawPath, datato==null?null:datato.size());
			IRemoteService<ViewExecRmtImpl> irs = IBiz.remote(ViewExecRmtImpl.class);
			((ViewExecRmtImpl) (irs.onServers(viewPath))).processDataUpdateForSub(viewPath, meta.getUnionCode(),
					context.getRawPath(), datato);
		}catch(Exception e){
			// Failures are logged but not rethrown, so the caller returns normally. Each element
			// of the sent list is logged with its class to help trace the failure.
			LogUtil.getCoreLog().error("failed", e);
			if(datato==null){
				LogUtil.getCoreLog().info("datato is null");
			}else{
				if(datato.isEmpty()){
					LogUtil.getCoreLog().info("datato is empty");
					// Returning here still runs the finally block, so the timing line is logged in
					// every case.
					return;
				}
				int cnt=datato.size();
				for(int i=0;i<cnt;i++){
					Object o=datato.get(i);
					LogUtil.getCoreLog().info("datato[{}] class={}, {}", i, o==null?null:o.getClass().getName(), o);
				}
			}
		} finally {
			LogUtil.getCoreLog().info("after send to view servers. viewPath={}, union={}, rawPath={}, cost={}",
					viewPath, unionCode, rawPath, LogUtil.cost());
		}
	}

	/**
	 * Receiving side of the call above. It resolves the view meta by path and union code, loads
	 * the current context with that meta, the raw path, the data list and mode "U", and then runs
	 * the engine. The engine call takes no arguments, so the context must be filled before it.
	 */
	public static void processDataUpdateForSub(String viewPath, String unionCode, String rawPath, List data) {
		ViewExecutionContext context = ViewExecutionContext.currentContext();
		ViewMeta meta = ViewRuleExecHelper.getViewMeta(viewPath, unionCode);
		context.setViewMeta(meta);
		context.setRawPath(rawPath);
		context.setDataList(data);
		context.setMode("U");

		ViewExecutionEngine.getInstance().excute();
	}

	/**
	 * Rebuilds each entry with the same key and with its new and old values converted to plain
	 * maps; null values stay null. A null list returns null.
	 */
	public static List convertVal2Map(List<ViewExecutionData> data) {
		if (data == null)
			return null;
		List datato = new ArrayList();

		for (ViewExecutionData ved : data) {
			Object key = ved.getKey();
			Object val = ved.getValue();
			Object valold = ved.getOldValue();
			if (val != null)
				val = ved2map(val);
			if (valold != null)
				valold = ved2map(valold);
			datato.add(new ViewExecutionData(key, val, valold));
		}
		return datato;
	}

	/**
	 * If the union-group region is not present on this node, scans the metas from
	 * IViewMetaProvider and takes the first one whose union code matches; otherwise asks
	 * IViewServerOp. No match throws ADFException. In the first branch the union code must be
	 * non-null, since equals is called on it.
	 */
	public static ViewMeta getViewMeta(String viewPath, String unionCode) {
		ViewMeta meta = null;

		if (RegionHelper.getRegion(ViewConstant.VIEW_UNIONGROUP) == null) {
			IViewMetaProvider metaProvider = ADFContext.getBean(IViewMetaProvider.class);
			List<ViewMeta> metas = metaProvider.getViewMeta(viewPath);
			for (ViewMeta vm : metas) {
				if (unionCode.equals(vm.getUnionCode())) {
					meta = vm;
					break;
				}
			}
		} else {
			IViewServerOp viewServerOp = ADFContext.getBean(IViewServerOp.class);
			meta = viewServerOp.getViewMeta(viewPath, unionCode);
		}
		if (meta == null) {
			LogUtil.getCoreLog().error("ViewMeta not found for viewpath={}, unioncode={}", viewPath, unionCode);
			throw new ADFException("ViewMeta not found");
		}

		return meta;
	}

	/**
	 * Resolves the meta, points the current context at the meta's main path with the given rows
	 * and mode "U", logs the parameters the context builds, and runs the engine.
	 */
	@SuppressWarnings("unchecked")
	public static void updateViewColsByMainData(String viewPath, String unionCode, List lstMainData) {
		ViewMeta meta = getViewMeta(viewPath, unionCode);

		ViewExecutionEngine vee = ViewExecutionEngine.getInstance();
		ViewExecutionContext vec = ViewExecutionContext.currentContext();
		vec.setRawPath(meta.getMainPath());
		vec.setViewMeta(meta);
		vec.setDataList(lstMainData);
		vec.setMode("U");
		LogUtil.getCoreLog().info("about to execute rule, data size={}", lstMainData.size());
		LogUtil.getCoreLog().info("about to execute rule, vep={}", vec.buildVep());
		vee.excute();

	}

	/**
	 * Feeds the main rows in bulks of 500, for example 1,100 rows as 500, 500 and 100, collecting
	 * updated view rows into one list. That list then replaces the workarea "view" list. It holds
	 * one map per matching view record rather than one per main row, so it need not line up index
	 * by index with "main".
	 */
	static void updateViewColsByMainData(ViewExecParams vep, List lstMainData, Map<String, String> mapColName) {
		ViewMeta meta = vep.getViewMeta();
		List lstViewData = new ArrayList();

		int bulklimit = 500;
		int cc = lstMainData.size();
		List lstOneBulk = new ArrayList();
		for (int i = 0; i < cc; i++) {
			lstOneBulk.add(lstMainData.get(i));
			if ((i + 1) % bulklimit == 0) {
				updateViewColsByMainDataOneBulk(meta, lstOneBulk, mapColName, lstViewData);
				lstOneBulk.clear();
			}
		}
		if (lstOneBulk.size() > 0)
			updateViewColsByMainDataOneBulk(meta, lstOneBulk, mapColName, lstViewData);

		LogUtil.getCoreLog().info("put view data into working area, size={}",
				(lstViewData == null) ? 0 : lstViewData.size());
		vep.getWa().put("view", lstViewData);
	}

	/**
	 * Indexes the bulk's main rows by "_KEY_" and ORs a "_MAINKEY_" criteria for each one, so the
	 * list must be non-empty. Then it queries the view region through the local ADFService. For
	 * every view record found, each view column in the mapping gets the value of the mapped main
	 * column from the row whose key equals the record's "_MAINKEY_". With the mapping
	 * {"vName":"name"}, a record whose main key is "k1" gets vName set to row k1's name.
	 */
	@SuppressWarnings("unchecked")
	static void updateViewColsByMainDataOneBulk(ViewMeta meta, List lstMainData, Map<String, String> mapColName,
			List lstViewData) {
		String viewPath = meta.getViewPath();

		String mainPath = meta.getMainPath();
		ADFCriteria crtr = null;
		Map mapMainData = new HashMap();
		for (Iterator itr = lstMainData.iterator(); itr.hasNext();) {
			Map rec = (Map) itr.next();
			String k = (String) rec.get("_KEY_");

			mapMainData.put(k, rec);

			ADFCriteria crtrOr = QueryHelper.buildCriteria("_MAINKEY_").is(k);
			if (crtr == null)
				crtr = crtrOr;
			else
				crtr.or(crtrOr);
		}
		String queryString = crtr.toQueryString();
		ADFService adfService = ADFContext.getBean(ADFService.class);
		List<Entry<String, String>> viewRecs = adfService.onPath(viewPath).queryForEntries(queryString);

		for (Entry<String, String> rec : viewRecs) {
			String vk = rec.getKey();
			String vv = rec.getValue();
			JsonObject jov = JsonObject.append(vv);
			String mainkey = jov.getValue("_MAINKEY_");

			for (Entry<String, String> col : mapColName.entrySet()) {
				String viewcol = col.getKey();
				String maincol = col.getValue();
				// The query selects only records whose main key is in this bulk, so this lookup
				// finds the matching row.
				Map maindata = (Map) mapMainData.get(mainkey);
				jov.append(viewcol, maindata.get(maincol));
			}
			// The updated record goes through JSON and back, so the view list receives a plain
			// map.
			lstViewData.add(JsonUtil.jsonToMap(jov.toJson()));
		}
	}

	/**
	 * Counts how many times each key occurs. Every occurrence of a repeated key goes to the
	 * fixed-order list in input order; single-occurrence entries are sorted into create (new
	 * only), update (both) or delete (old only) lists. Every entry also gets its mode set on the
	 * same object. For keys [a,b,a], both a entries go to the fixed-order list and b goes to one
	 * of the three lists. A single entry with neither value lands in no list and gets no mode.
	 */
	public static void splitDataAsCUD(List<ViewExecutionData> lstVed, List<ViewExecutionData> lstVedC,
			List<ViewExecutionData> lstVedU, List<ViewExecutionData> lstVedD, List<ViewExecutionData> lstFixOdr) {
		List<ViewExecutionData> lstTmp = new ArrayList(lstVed);
		List<ViewExecutionData> lstCanCat = new ArrayList();
		Map<Object, Integer> keycnt = new HashMap();
		for (ViewExecutionData ved : lstTmp) {
			Object k = ved.getKey();
			keycnt.put(k, keycnt.containsKey(k) ? keycnt.get(k) + 1 : 1);
		}
		for (ViewExecutionData ved : lstTmp) {
			Object k = ved.getKey();
			if (keycnt.get(k) > 1)
				lstFixOdr.add(ved);
			else
				lstCanCat.add(ved);
		}

		for (ViewExecutionData ved : lstCanCat) {
			Object v = ved.getValue();
			Object oldv = ved.getOldValue();
			if (v != null && oldv == null) {
				lstVedC.add(ved);
				ved.setMode("C");
			} else if (v != null && oldv != null) {
				lstVedU.add(ved);
				ved.setMode("U");
			} else if (v == null && oldv != null) {
				lstVedD.add(ved);
				ved.setMode("D");
			}
		}
		for (ViewExecutionData ved : lstFixOdr) {
			Object v = ved.getValue();
			Object oldv = ved.getOldValue();
			if (v != null && oldv == null) {
				ved.setMode("C");
			} else if (v != null && oldv != null) {
				ved.setMode("U");
			} else if (v == null && oldv != null) {
				ved.setMode("D");
			}
		}
	}

	/**
	 * Compares the old and new maps, both with "_KEY_" added, using Guava Maps.difference, and
	 * gathers every key that differs or exists on one side only. The result is 2 if any such key
	 * is a condition column, otherwise 1 if any is a data column, otherwise 0. For example, old
	 * {a:1,b:2} and new {a:1,b:3} with condition [a] and data [b] give 1; with condition [b] they
	 * give 2.
	 */
	static int judgeChangeMode(ViewExecutionData ved, List<String> datacols, List<String> condcols) {
		int ret = 0;
		Object key = ved.getKey();
		Object val = ved.getValue();
		Object valOld = ved.getOldValue();
		Map map = ved2map(key, val);
		Map mapOld = ved2map(key, valOld);
		MapDifference md = Maps.difference(mapOld, map);
		if (md.areEqual())
			return 0;
		Map dif = md.entriesDiffering();
		Map lonly = md.entriesOnlyOnLeft();
		Map ronly = md.entriesOnlyOnRight();
		Set allChgKeys = new HashSet();
		allChgKeys.addAll(dif.keySet());
		allChgKeys.addAll(lonly.keySet());
		allChgKeys.addAll(ronly.keySet());
		boolean hitcond = false;
		for (Object k : allChgKeys) {
			if (condcols.contains(k)) {
				ret = 2;
				hitcond = true;
				break;
			}
		}
		if (!hitcond) {
			for (Object k : allChgKeys) {
				if (datacols.contains(k)) {
					ret = 1;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Sub-update path. Changed raw records are sequenced into create, update and delete steps, and
	 * a query and a verify expression are built per step from the join condition. Matching view
	 * records are then queried on this node only and updated in the workarea with change tracking.
	 * Finally the main keys behind every changed view record are collected and recreated on the
	 * servers of the main path. The view and raw column arrays pair up by position.
	 */
	public static void drl_prepareSUTargetData(ViewExecParams vep, String rawPath, String cond, String[] viewcols,
			String[] rawcols) {
		List<ViewExecutionData> lstVed = vep.getData();
		if (lstVed == null || lstVed.isEmpty())
			return;
		ViewJoinCondition vjc = new ViewJoinCondition(cond);
		List<String> datacols = Arrays.asList(rawcols);
		List<String> condcols = vjc.getCondColumns();

		List<ViewExecutionData> lstVedSeq = new ArrayList();
		List<ViewExecutionData> lstOldVedSeq = new ArrayList();
		// 按照顺序生产带有更新类型的sub和oldSub集合。
		prepareSUTargetDataMakeSeq(lstVed, datacols, condcols, lstVedSeq, lstOldVedSeq);

		String viewPath = vep.getViewPath();
		ViewExecWorkArea wa = vep.getWa();

		List<String> lstQryCond = new ArrayList();
		List<String> lstVrfyExpr = new ArrayList();
		prepareSUTargetDataConds(vep, vjc, lstVedSeq, lstOldVedSeq, lstQryCond, lstVrfyExpr, datacols, condcols);

		wa.put("_query_cond_", lstQryCond);
		wa.put("_verify_expr_", lstVrfyExpr);

		// Passing true routes the query through this node's server operations instead of the local
		// or remote choice.
		drl_FCFetchDataByCondDoQuery(wa, viewPath, cond, true);

		drl_prepareViewDataFromQueryResultForSubUpdate(wa, viewcols, viewPath, rawcols);
		vep.setSkipCallback(true);// 把subupdate的结果写到view路径之前所作的动作全部跳过。

		// The view-key list only gains keys whose view record had at least one changed column, so
		// an empty list means nothing needs to be recreated.
		List lstViewKey = (List) wa.get("viewkey");
		if (lstViewKey == null || lstViewKey.size() == 0) {
			LogUtil.getCoreLog().info("no viewkey list in workarea.");
			return;
		}

		Set<String> setMainKeys = findMainKeysByViewKeys(viewPath, lstViewKey);
		if (setMainKeys == null || setMainKeys.size() == 0) {
			LogUtil.getCoreLog().info("no main key to be recreated from workarea.");
			return;
		}

		String mainPath = vep.getMainPath();
		ViewMeta meta = vep.getViewMeta();
		IRemoteService<ViewExecRmtImpl> irs = IBiz.remote(ViewExecRmtImpl.class);
		// Each server hosting the main path receives the whole key set; reCreateByMain skips keys
		// it does not hold as primary.
		irs.onServers(mainPath).reCreateByMain(mainPath, meta, setMainKeys);
	}

	/**
	 * Fetches the given view records from the region, which must resolve on this node, converts
	 * each to a map, and collects its "_MAINKEY_". Records with an empty or missing main key are
	 * logged and skipped, and duplicates collapse into one key.
	 */
	public static Set<String> findMainKeysByViewKeys(String viewPath, List lstViewKey) {
		Set<String> ret = new HashSet();
		Region r = RegionHelper.getRegion(viewPath);
		Map<String, Object> map = r.getAll(lstViewKey);
		for (Object v : map.values()) {
			Map m = ved2map(v);
			String mainkey = (String) m.get("_MAINKEY_");
			if (StringUtils.isEmpty(mainkey)) {
				LogUtil.getCoreLog().warn("main key got is empty for view data: {}", m);
				continue;
			}
			ret.add(mainkey);
		}
		return ret;
	}

	/**
	 * Reruns view creation for the given main keys in mode "C", in batches of 200. For example,
	 * 450 keys present locally run as 200, 200 and 50. Keys missing from the region are skipped
	 * and do not count toward a batch.
	 */
	public static void reCreateByMain(String mainPath, ViewMeta viewMeta, Set<String> mainkeys) {
		ViewExecutionEngine vee = ViewExecutionEngine.getInstance();
		Region r = RegionHelper.getRegion(mainPath);
		if (r == null) {
			LogUtil.getCoreLog().warn("Main region not found: {}", mainPath);
			return;
		}

		// For a partitioned region only this node's primary data is searched, so when every
		// hosting server gets the same key set, each key is handled where its primary copy lives.
		if (PartitionRegionHelper.isPartitionedRegion(r)) {
			r = PartitionRegionHelper.getLocalPrimaryData(r);
		}

		int bulkSizeLimit = 200;
		int counter = 0;
		List<ViewExecutionData> data = new ArrayList();
		for (String mainkey : mainkeys) {
			if (!r.containsKey(mainkey))
				continue;
			counter++;
			Entry<Object, Object> ent = r.getEntry(mainkey);

			ViewExecutionData ved = newViewExecutionData(ent);
			data.add(ved);
			if (counter % bulkSizeLimit == 0) {
				ViewExecutionContext vec = ViewExecutionContext.currentContext();
				vec.setRawPath(mainPath);
				vec.setViewMeta(viewMeta);
				vec.setDataList(data);
				vec.setMode("C");
				LogUtil.getCoreLog().info("about to execute rule, data size={}", data.size());
				vee.excute();
				data.clear();
				counter = 0;
			}
		}
		// A zero counter means nothing is left after the last full batch, or that no key was found
		// at all.
		if (counter == 0)
			return;
		ViewExecutionContext vec = ViewExecutionContext.currentContext();
		vec.setRawPath(mainPath);
		vec.setViewMeta(viewMeta);
		vec.setDataList(data);
		vec.setMode("C");
		LogUtil.getCoreLog().info("about to execute rule, data size={}", data.size());
		vee.excute();

	}

	/**
	 * For each sequenced step i, builds the sub map from the new sequence, adding its mode, and
	 * the old-sub map from the old sequence at the same index. Both sequences must therefore be
	 * the same length. It then fills the join condition's query and verify templates with that
	 * step's condition column values. Constant joins become the match-all "*:*" and "1==1". Each
	 * sub row records the index of its query under "_WAITQRY_<viewPath>".
	 */
	private static void prepareSUTargetDataConds(ViewExecParams vep, ViewJoinCondition vjc,
			List<ViewExecutionData> lstVedSeq, List<ViewExecutionData> lstOldVedSeq, List<String> lstQryCond,
			List<String> lstVrfyExpr, List<String> datacols, List<String> condcols) {
		ViewExecWorkArea wa = vep.getWa();
		String viewPath = vep.getViewPath();
		String queryCond = vjc.getQueryCondForSubUpdate();
		String vrfyExpr = vjc.getVrfyExprForSubUpdate();
		Map<String, List<String>> condCol2viewCol = vjc.getCondCol2viewCol();

		List lstSubData = new ArrayList();
		wa.put("sub", lstSubData);
		List lstOldSubData = new ArrayList();
		wa.put("oldsub", lstOldSubData);

		// 使用sub列表中数据内容重新生成查询表达式，维护查询表达式集合。
		int datacnt = lstVedSeq.size();
		for (int i = 0; i < datacnt; i++) {
			ViewExecutionData vedSub = lstVedSeq.get(i);
			Object kSub = vedSub.getKey();
			Object vSub = vedSub.getValue();
			String mode = (String) vedSub.getOldValue();// 再次借助了oldVal的对象来传递了mode的含义。

			String qryCnd2b = queryCond;
			String vrfyExpr2b = vrfyExpr;

			Map subdata = ved2map(kSub, vSub);
			subdata.put("_UPDMOD_", mode);// 在sub中加入C or U or D...标记

			ViewExecutionData vedOldSub = lstOldVedSeq.get(i);
			Object kOldSub = vedOldSub.getKey();
			Object vOldSub = vedOldSub.getValue();

			Map oldSubdata = ved2map(kOldSub, vOldSub);

			lstOldSubData.add(oldSubdata);

			List<String> relcols_all = new ArrayList();
			for (String condcol : condcols) {
				String data2b = (String) subdata.get(condcol);
				List<String> relcols = (List<String>) condCol2viewCol.get(condcol);
				// A null condition value replaces each "relcol:sub.col" placeholder with a
				// parenthesised is-null query on that view column. Backslashes are doubled because
				// replaceAll treats them as escapes in the replacement.
				if (data2b == null) {
					if (relcols != null) {
						for (String relcol : relcols) {
							String qdata2b = "(" + QueryHelper.buildCriteria(relcol).isNull().toQueryString() + ")";
							qryCnd2b = qryCnd2b.replaceAll(Pattern.quote(relcol + ":sub." + condcol),
									qdata2b.replaceAll("\\\\", "\\\\\\\\"));
						}
					}
				} else {
					// A non-null value replaces every "sub.col" with the criteria literal built
					// for that value; quoteReplacement keeps any "$" or "\" in it literal. Values
					// are cast to String, so a non-String column value fails here.
					String qdata2b = QueryHelper.buildCriteria().is(data2b).toQueryString();
					qryCnd2b = qryCnd2b.replaceAll(Pattern.quote("sub." + condcol), Matcher.quoteReplacement(qdata2b));
				}
				// The verify template receives the value as an escaped, double-quoted string
				// literal, or the bare word null when the value is null.
				vrfyExpr2b = vrfyExpr2b.replaceAll(Pattern.quote("sub." + condcol),
						data2b == null ? "null" : Matcher.quoteReplacement("\"" + escapeCondPara(data2b) + "\""));
			}
			List<String> constJoinsQryCond = vjc.getConstJoinsQryCond();
			if (constJoinsQryCond != null) {
				for (String s : constJoinsQryCond)
					qryCnd2b = qryCnd2b.replaceAll(Pattern.quote(s), "*:*");
			}

			List<String> constJoinsVrfyExpr = vjc.getConstJoinsVrfyExpr();
			if (constJoinsVrfyExpr != null) {
				for (String s : constJoinsVrfyExpr)
					vrfyExpr2b = vrfyExpr2b.replaceAll(Pattern.quote(s), "1==1");
			}

			// 为子数据准备的查询的编录：
			int qn = lstQryCond.indexOf(qryCnd2b);
			// Identical query strings share one index, and the verify expression kept is the one
			// from the first step that produced the query. Three subs with the same condition
			// value all get index 0 when they come first.
			if (qn == -1) {
				lstQryCond.add(qryCnd2b);
				lstVrfyExpr.add(vrfyExpr2b);
				qn = lstQryCond.size() - 1;
			}
			// 在子数据中设置waitquery的号码。用以在获得查询结果时累加汇总子数据。
			subdata.put("_WAITQRY_" + viewPath, qn);

			// Subs are appended in step order, so index i of "sub" and index i of "oldsub" always
			// describe the same step.
			lstSubData.add(subdata);
		}
	}

	/**
	 * Turns each change into one or two steps, placed in both sequences at the same position, with
	 * the mode string stored in the old-value slot. A create puts the new value in both sequences.
	 * A data-only update puts the new value in the first sequence and the old value in the second.
	 * A record with neither value is only logged.
	 */
	private static void prepareSUTargetDataMakeSeq(List<ViewExecutionData> lstVed, List<String> datacols,
			List<String> condcols, List<ViewExecutionData> lstVedSeq, List<ViewExecutionData> lstOldVedSeq) {

		for (ViewExecutionData ved : lstVed) {
			Object k = ved.getKey();
			Object v = ved.getValue();
			Object oldv = ved.getOldValue();
			if (v != null && oldv == null) {
				lstVedSeq.add(new ViewExecutionData(k, v, "C"));
				lstOldVedSeq.add(new ViewExecutionData(k, v, "C"));
			} else if (v != null && oldv != null) {
				int cm = judgeChangeMode(ved, datacols, condcols);// 0:nochange,1.data-Changed,2.cond-changed
				if (cm == 0) {
					;
				} else if (cm == 1) {
					lstVedSeq.add(new ViewExecutionData(k, v, "U"));
					lstOldVedSeq.add(new ViewExecutionData(k, oldv, "U"));
				} else {
					// A condition change is split into a delete of the old value followed by a
					// create of the new value, so the old join target is processed before the new
					// one.
					lstVedSeq.add(new ViewExecutionData(k, oldv, "D"));
					lstOldVedSeq.add(new ViewExecutionData(k, oldv, "D"));
					lstVedSeq.add(new ViewExecutionData(k, v, "C"));
					lstOldVedSeq.add(new ViewExecutionData(k, v, "C"));
				}
			} else if (v == null && oldv != null) {
				lstVedSeq.add(new ViewExecutionData(k, oldv, "D"));
				lstOldVedSeq.add(new ViewExecutionData(k, oldv, "D"));
			} else {
				LogUtil.getCoreLog().warn("do not know how to deal with data {}", ved);
			}
		}
	}

	/**
	 * Splits changed records by which columns changed: a record goes to the condition list if any
	 * changed key is a condition-related column, otherwise to the data list if any is a
	 * data-related column, otherwise to neither. Both lists are stored in the workarea and
	 * returned as [data, condition]. Each entry needs both a new and an old value, since ved2map
	 * rejects null with ADFException.
	 */
	public static List<List<ViewExecutionData>> drl_prepareFUTargetData(ViewExecParams vep, Set<String> dataRelCols,
			Set<String> condRelCols) {
		List<ViewExecutionData> data = vep.getData();
		if (data == null || data.size() == 0) {
			LogUtil.getCoreLog().warn("data in vep is null or empty:{}", vep);
			throw new ADFException("data is null or empty");
		}

		List<ViewExecutionData> lst4Data = new ArrayList();

		List<ViewExecutionData> lst4Cond = new ArrayList();

		for (ViewExecutionData ved : data) {
			Object key = ved.getKey();
			Object val = ved.getValue();
			Object valOld = ved.getOldValue();
			Map map = ved2map(key, val);
			Map mapOld = ved2map(key, valOld);
			MapDifference md = Maps.difference(mapOld, map);
			if (md.areEqual())
				continue;
			Map dif = md.entriesDiffering();
			Map lonly = md.entriesOnlyOnLeft();
			Map ronly = md.entriesOnlyOnRight();
			Set allChgKeys = new HashSet();
			allChgKeys.addAll(dif.keySet());
			allChgKeys.addAll(lonly.keySet());
			allChgKeys.addAll(ronly.keySet());
			// 以上程序结束后，allChgKeys将会列出
			// map中所有与mapOld内容不同的key

			boolean hitcond = false;
			for (Object k : allChgKeys) {
				if (condRelCols.contains(k)) {
					lst4Cond.add(ved);
					hitcond = true;
					break;
				}
			}
			if (hitcond)
				continue;
			for (Object k : allChgKeys) {
				if (dataRelCols.contains(k)) {
					lst4Data.add(ved);
					break;
				}
			}

		}
		LogUtil.getCoreLog().info("lst4Data count={}, lst4Cond count={}", lst4Data.size(), lst4Cond.size());
		vep.getWa().put("lst4Data", lst4Data);
		vep.getWa().put("lst4Cond", lst4Cond);
		List<List<ViewExecutionData>> ret = new ArrayList();
		ret.add(lst4Data);
		ret.add(lst4Cond);
		return ret;
	}

	/**
	 * Creates the aligned "main" and "view" lists that the fetch and fill steps rely on. Each view
	 * row starts with "_MAINKEY_" set to the record key, "_source_path_" copied when it is
	 * non-empty, and every mapped view column set to its default value. Empty or null data throws
	 * ADFException.
	 */
	public static void drl_prepareFCInitialWorkarea(ViewExecParams vep) {
		List<ViewExecutionData> data = vep.getData();
		if (data == null || data.size() == 0) {
			LogUtil.getCoreLog().warn("data in vep is null or empty:{}", vep);
			throw new ADFException("data is null or empty");
		}
		ViewMeta meta = vep.getViewMeta();
		List lstMainData = new ArrayList();
		List lstViewData = new ArrayList();
		for (ViewExecutionData ved : data) {
			Object key = ved.getKey();
			Object val = ved.getValue();
			Map map = ved2map(key, val);
			lstMainData.add(map);

			Map mapView = new HashMap();
			mapView.put("_MAINKEY_", key);
			String _source_path_ = (String) map.get("_source_path_");
			if (!StringUtils.isEmpty(_source_path_))
				mapView.put("_source_path_", _source_path_);
			for (ViewColumnMapping vcm : meta.getColumns()) {
				mapView.put(vcm.getViewColumn(), vcm.getDefaultValue());
			}
			lstViewData.add(mapView);
		}

		vep.getWa().put("main", lstMainData);
		vep.getWa().put("view", lstViewData);
	}

	/**
	 * Adds "_KEY_" after conversion, so it overrides any "_KEY_" field carried in the value.
	 */
	private static Map ved2map(Object key, Object val) {
		Map map = ved2map(val);
		map.put("_KEY_", key);
		return map;
	}

	/**
	 * Accepts a JsonObject, a PdxInstance (through its JSON form), a Map (copied into a new map)
	 * or a JSON String; any other value, null included, throws ADFException. The result is always
	 * a new HashMap, so callers can add keys without touching the source.
	 */
	private static Map ved2map(Object val) {
		Map map = new HashMap();
		if (val instanceof JsonObject) {
			map.putAll(((JsonObject) val).toMap());
		} else if (val instanceof PdxInstance) {
			String js = PdxUtils.toJson((PdxInstance) val);
			map.putAll(JsonObject.append(js).toMap());
		} else if (val instanceof Map) {
			map.putAll((Map) val);
		} else if (val instanceof String) {
			JsonObject jo = JsonObject.append((String) val);
			map.putAll(jo.toMap());
		} else {
			LogUtil.getCoreLog().warn("unrecognized data entry: value={}", val);
			throw new ADFException("unrecognized data entry");
		}
		return map;
	}

	/**
	 * Copies every row in full, with no filter.
	 */
	public static ViewExecWorkArea drl_prepareTempWa(ViewExecWorkArea wa) {
		return drl_prepareTempWa(wa, null, null, null);
	}

	/**
	 * Copies full rows, keeping only those for which the MVEL filter is true.
	 */
	public static ViewExecWorkArea drl_prepareTempWa(ViewExecWorkArea wa, String filter) {
		return drl_prepareTempWa(wa, null, null, filter);
	}

	/**
	 * Builds a new workarea from the rows that pass the filter. Each row's main and view maps are
	 * copied in full, or only for the listed keys, where absent keys become null. The copies are
	 * shallow. Both copies are stamped with the row's original index so drl_storeBack can write
	 * results back. For example, a filter keeping rows 0 and 2 of 3 gives temporary rows with
	 * "_ORIGIDX_" 0 and 2.
	 */
	public static ViewExecWorkArea drl_prepareTempWa(ViewExecWorkArea wa, String[] mainKeys, String[] viewKeys,
			String filter) {
		ViewExecWorkArea waTmp = new ViewExecWorkArea();

		List lstMainData = (List) wa.get("main");
		List lstViewData = (List) wa.get("view");
		int cnt = lstViewData.size();

		List lstMainTmp = new ArrayList();
		List lstViewTmp = new ArrayList();
		for (int i = 0; i < cnt; i++) {
			Map main = (Map) lstMainData.get(i);
			Map view = (Map) lstViewData.get(i);
			if (filter != null) {
				Map maprow = new HashMap();
				maprow.put("main", main);
				maprow.put("view", view);
				try {
					// The filter sees the original row maps, not the copies; a failing filter is
					// logged and rethrown, which ends the whole copy.
					if (!MVEL.evalToBoolean(filter, maprow)) {
						continue;
					}
				} catch (Throwable t) {
					LogUtil.getCoreLog().warn("can NOT eval {} for {}", filter, maprow);
					LogUtil.getCoreLog().warn("can NOT eval", t);
					throw t;
				}
			}

			Map mainTmp = new HashMap();
			Map viewTmp = new HashMap();

			if (mainKeys == null || mainKeys.length == 0) {
				mainTmp.putAll(main);
			} else {
				for (String key : mainKeys) {
					mainTmp.put(key, main.get(key));
				}
			}
			// Stamped after copying, so it overrides any "_ORIGIDX_" already present in the source
			// row.
			mainTmp.put("_ORIGIDX_", i);
			lstMainTmp.add(mainTmp);

			if (viewKeys == null || viewKeys.length == 0) {
				viewTmp.putAll(view);
			} else {
				for (String key : viewKeys) {
					viewTmp.put(key, view.get(key));
				}
			}
			viewTmp.put("_ORIGIDX_", i);
			lstViewTmp.add(viewTmp);
		}

		waTmp.put("main", lstMainTmp);
		waTmp.put("view", lstViewTmp);
		return waTmp;
	}

	public static void drl_FCFetchAndPrepareView(Map wa, String rawPath, String cond, String viewCol, String rawCol) {
		if (wa == null)
			return;
		drl_FCFetchAndPrepareView(wa, rawPath, cond, new String[] { viewCol }, new String[] { rawCol });
	}

	/**
	 * Fetches matching raw records for every row, then fills the view columns from them; the two
	 * steps share results through the workarea entry keyed by the raw path.
	 */
	public static void drl_FCFetchAndPrepareView(Map wa, String rawPath, String cond, String[] viewCols,
			String[] rawCols) {
		if (wa == null)
			return;

		drl_FCFetchDataByCond(wa, rawPath, cond);

		drl_prepareViewDataFromQueryResult(wa, viewCols, rawPath, rawCols);
	}

	/**
	 * 为当前wa中的每个record设置一个waitqry_ <raw-path> etc. 指向实际执行查询的表达式。
	 * 在wa中，设置_query_cond_ 为列表，指向的就是此集合。
	 * 这样，相同的查询指令将会被存为一条。
	 * 
	 * @param wa
	 * @param rawPath
	 * @param cond
	 */
	public static void drl_FCFetchDataByCond(Map wa, String rawPath, String cond) {
		if (wa == null)
			return;

		List lstMainData = (List) wa.get("main");
		List lstViewData = (List) wa.get("view");
		ViewJoinCondition vjc = new ViewJoinCondition(cond);
		// Preceding columns must start with "view." or "main."; any other prefix throws
		// ADFException partway through the rows.
		List<String> precedingColumns = vjc.getPrecedingColumns();
		String queryCond = vjc.getQueryCond();
		String vrfyExpr = vjc.getVerifyExpression();
		Map<String, List<String>> preCol2viewCol = vjc.getPreCol2viewCol();

		List<String> lstQryCond = new ArrayList();
		List<String> lstVrfyExpr = new ArrayList();

		int datacnt = lstViewData.size();

		// 在每个viewdata中设置_WAITQRY_<rawpath>=<n>，n是lstQryCond中针对此查询的表达式的序号。
		for (int i = 0; i < datacnt; i++) {
			// viewdata的数量和maindata是相等的。相同的下标指向对应的数据。
			String qryCnd2b = queryCond;
			String vrfyExpr2b = vrfyExpr;

			Map maindata = (Map) lstMainData.get(i);
			Map viewdata = (Map) lstViewData.get(i);

			List<String> relcols_all = new ArrayList();
			for (String precol : precedingColumns) {
				String data2b = "";
				if (precol.startsWith("view.")) {
					data2b = (String) viewdata.get(precol.substring(5));
				} else if (precol.startsWith("main.")) {
					data2b = (String) maindata.get(precol.substring(5));
				} else {
					throw new ADFException("Unknown preceding column: " + precol);
				}
				// data2b 根据 precol，即可参考数据前序列，到主数据或视觉数据中提取相应的内容。
				if (data2b == null) {
					// The mapping must have an entry for every preceding column that can be null;
					// each "relcol:precol" occurrence becomes a parenthesised is-null query on
					// that view column.
					List<String> relcols = preCol2viewCol.get(precol);
					for (String relcol : relcols) {
						String qdata2b = "(" + QueryHelper.buildCriteria(relcol).isNull().toQueryString() + ")";
						qryCnd2b = qryCnd2b.replaceAll(Pattern.quote(relcol + ":" + precol),
								qdata2b.replaceAll("\\\\", "\\\\\\\\"));
					}
				} else {
					String qdata2b = QueryHelper.buildCriteria().is(data2b).toQueryString();
					// Every occurrence of the preceding column name becomes the criteria literal
					// for its value, so rows with equal values produce equal strings and share one
					// query index below.
					qryCnd2b = qryCnd2b.replaceAll(Pattern.quote(precol), Matcher.quoteReplacement(qdata2b));
				}
				// The verify template gets the value escaped and double-quoted, or null, so
				// results can be checked record by record in MVEL.
				vrfyExpr2b = vrfyExpr2b.replaceAll(Pattern.quote(precol),
						data2b == null ? "null" : Matcher.quoteReplacement("\"" + escapeCondPara(data2b) + "\""));
			}

			// 为数据准备的查询的编录：
			int qn = lstQryCond.indexOf(qryCnd2b);
			if (qn == -1) {
				lstQryCond.add(qryCnd2b);
				lstVrfyExpr.add(vrfyExpr2b);
				qn = lstQryCond.size() - 1;
			}
			// qn 是同样的表达式的序号，并不一定最后一个号码。

			// 在viewdata中设置waitqry的号码。用以之后获得查询结果时填行view内容。
			viewdata.put("_WAITQRY_" + rawPath, qn);
		}
		// 设置并执行查询指令，准备一个workarea属性： rawPath ， 每个元素对应一次查询的结果。

		wa.put("_query_cond_", lstQryCond);
		// Both lists are stored before the query step reads them back by name; that step also
		// replaces any earlier result list stored under the raw path.
		wa.put("_verify_expr_", lstVrfyExpr);
		drl_FCFetchDataByCondDoQuery(wa, rawPath, cond, false);
	}

	/**
	 * Queries the raw data region with one bulk of conditions and stores the
	 * records that pass each verify expression into the workarea under rawPath.
	 * 
	 * @param wa
	 * @param rawPath
	 * @param cond
	 * @param lstBulkConds
	 * @param lstBulkExprs
	 * @param selfNode
	 */
	static void drl_FCFetchDataByCondDoQueryOneBulk(Map wa, String rawPath, String cond, List<String> lstBulkConds,
			List<String> lstBulkExprs, boolean selfNode) {
		if (trc()) {
			LogUtil.getCoreLog().info("bulk size={}, cond={}", lstBulkConds.size(), cond);
		}
		// The result list must already be stored under the raw path, as
		// drl_FCFetchDataByCondDoQuery does before the first bulk.
		List<List<Entry<String, Map>>> lstResult = (List) (wa.get(rawPath));
		String queryString = String.join(" OR ", lstBulkConds.toArray(new String[0]));
		if (trc())
			LogUtil.getCoreLog().info("query from {} where {}", rawPath, queryString);
		List<Entry<String, String>> recs = new ArrayList();
		if (selfNode) {
			recs = querySelfNodeData(rawPath, queryString);
		} else
			recs = queryLocalOrRemoteData(rawPath, queryString);// 通过queryString到指定region中进行查询。
		if (trc())
			LogUtil.getCoreLog().info("query return size={}", recs.size());
		// Adds one result list per verify expression, in condition order even when it stays empty.
		// This keeps result index n matched to query index n across bulks.
		for (String vrfyExpr : lstBulkExprs) { // 对每个条件进行分别执行
			List<Entry<String, Map>> results = new ArrayList();
			lstResult.add(results);// 查询结果集中的每一个索引的内容。其中还是列表。因为其中一个条件的查询结果可能是0条，1条或多条。

			for (Entry<String, String> rec : recs) { // 对查询结果采用vrfyExpr进行评估。

				String k = rec.getKey();
				String v = rec.getValue();

				// Record fields become top-level MVEL variables here, unlike the "main"/"view"
				// bindings used elsewhere.
				Map m = JsonUtil.jsonToMap(v);

				try {
					Boolean b = MVEL.evalToBoolean(vrfyExpr, m);
					if (b) {
						results.add(new SimpleEntry(k, m));
					}
				} catch (Throwable t) {
					LogUtil.getCoreLog().warn("can NOT eval {} for {}", vrfyExpr, m);
					LogUtil.getCoreLog().warn("can NOT eval", t);
					throw t;
				}
			}
		}
	}

	/**
	 * Queries through this node's server operations and turns a null result into an empty list, so
	 * callers can iterate without a null check.
	 */
	static List<Entry<String, String>> querySelfNodeData(String regionPath, String queryString) {
		List<Entry<String, String>> recs = null;
		IAdfServerOperations serverOp = ADFContext.getBean(IAdfServerOperations.class);
		recs = serverOp.queryForEntryList(regionPath, queryString);
		if (recs == null)
			recs = new ArrayList();
		return recs;
	}

	/**
	 * Deadline in epoch milliseconds for extra info logging. The initial -1 keeps tracing off,
	 * since the current time is always greater.
	 */
	static long trace_time_limit = -1;

	/**
	 * Turns tracing on for delta milliseconds from now; setTraceTimer(60000) gives one minute of
	 * trace logging.
	 */
	public static void setTraceTimer(long delta) {
		trace_time_limit = System.currentTimeMillis() + delta;
	}

	static boolean trc() {
		return System.currentTimeMillis() < trace_time_limit;
	}

	/**
	 * Starts a fresh result list under the raw path and sends the stored conditions in bulks of
	 * 100, each wrapped in parentheses. For example, 250 conditions go as 100, 100 and 50, giving
	 * result lists 0 to 249 in condition order. The condition and verify lists must have the same
	 * length.
	 */
	static void drl_FCFetchDataByCondDoQuery(Map wa, String rawPath, String cond, boolean selfNode) {
		List<String> lstQryCond = (List<String>) wa.get("_query_cond_");
		List<String> lstVrfyExpr = (List<String>) wa.get("_verify_expr_");

		List<List<Entry<String, Map>>> lstResult = new ArrayList();
		wa.put(rawPath, lstResult);

		int bulklimit = 100;
		int cc = lstQryCond.size();
		List<String> lstBulkConds = new ArrayList();
		List<String> lstBulkVrfyExprs = new ArrayList();
		for (int i = 0; i < cc; i++) {
			// Parentheses keep each condition's own operators grouped once the bulk is joined with
			// OR.
			lstBulkConds.add("(" + lstQryCond.get(i) + ")");
			lstBulkVrfyExprs.add(lstVrfyExpr.get(i));
			if ((i + 1) % bulklimit == 0) {
				drl_FCFetchDataByCondDoQueryOneBulk(wa, rawPath, cond, lstBulkConds, lstBulkVrfyExprs, selfNode);
				lstBulkConds.clear();
				lstBulkVrfyExprs.clear();
			}
		}
		if (lstBulkConds.size() > 0)
			drl_FCFetchDataByCondDoQueryOneBulk(wa, rawPath, cond, lstBulkConds, lstBulkVrfyExprs, selfNode);

	}

	/**
	 * Only logs the tracked view changes, one line per column and one per change row of key,
	 * queried map and updated map. It needs the change map that the sub-update fill step stores.
	 */
	static void tryChainedUpdate(ViewExecParams vep) {
		ViewExecWorkArea wa = vep.getWa();
		Map<String, List<List>> mapViewChgSts = (Map<String, List<List>>) wa.get("map_view_chg_sts");
		for (Entry<String, List<List>> ent : mapViewChgSts.entrySet()) {
			String colName = ent.getKey();
			List<List> lst = ent.getValue();
			LogUtil.getCoreLog().info("col name=[{}], list size=[{}]", colName, lst.size());
			for (List row : lst) {
				LogUtil.getCoreLog().info("row key=[{}], old data=[{}], new data=[{}]", row.get(0), row.get(1),
						row.get(2));
			}
		}
	}

	/**
	 * Here "view" holds Entry(viewKey, map) items found through the parallel "viewkey" list, not
	 * plain row maps. For each sub, the view records returned by its query are updated column by
	 * column by mode. D nulls the view column when the old raw value was non-null. U writes the
	 * new value when it differs from the old. C always writes. Each change is recorded under the
	 * view column as [key, queried map, updated map].
	 */
	static void drl_prepareViewDataFromQueryResultForSubUpdate(Map wa, String[] viewCols, String viewPath,
			String[] rawCols) {

		List lstViewData = (List) wa.get("view");
		if (lstViewData == null) {
			lstViewData = new ArrayList();
			wa.put("view", lstViewData);
		}

		List lstViewKey = (List) wa.get("viewkey");
		if (lstViewKey == null) {
			lstViewKey = new ArrayList();
			wa.put("viewkey", lstViewKey);
		}

		Map<String, List<List>> mapViewChgSts = (Map<String, List<List>>) wa.get("map_view_chg_sts");
		if (mapViewChgSts == null) {
			mapViewChgSts = new HashMap();
			wa.put("map_view_chg_sts", mapViewChgSts);
		}

		List lstSubData = (List) wa.get("sub");
		List lstOldSubData = (List) wa.get("oldsub");
		List<List<Entry<String, Map>>> lstResult = (List<List<Entry<String, Map>>>) wa.get(viewPath);
		if (lstResult == null)
			return;

		int datacnt = lstSubData.size();

		for (int i = 0; i < datacnt; i++) {
			Map subdata = (Map) lstSubData.get(i);
			Map oldsubdata = (Map) lstOldSubData.get(i);
			int qn = (Integer) subdata.get("_WAITQRY_" + viewPath);
			String mode = (String) subdata.get("_UPDMOD_");// C,U,D
			List<Entry<String, Map>> lst = lstResult.get(qn);

			if (lst != null) {
				for (Entry<String, Map> ent : lst) {
					String key = ent.getKey();
					Map map = ent.getValue();
					Map map2 = null;// 这是取viewdata中对应的并且是最终的map

					int colcnt = viewCols.length;

					// A record already touched by an earlier sub is updated in place, so several
					// subs hitting the same view record add up in one map.
					int idx = lstViewKey.indexOf(key);
					if (idx < 0) {
						// A first-seen record starts from an empty map, so it holds only the
						// columns changed here. With mode U, old 5 and new 7 set the column to 7;
						// old 5 and new 5 leave the map empty.
						map2 = new HashMap();
					} else {
						map2 = ((Entry<String, Map>) lstViewData.get(idx)).getValue();
					}
					Entry<String, Map> newEntry = new SimpleEntry(key, map2);
					boolean chgFound = false;
					for (int n = 0; n < colcnt; n++) {
						boolean thisColChanged = false;
						String viewColName = viewCols[n];
						String rawColName = rawCols[n];
						// 根据更新模式判断该列是否变化
						Object rawColOldVal = oldsubdata.get(rawColName);
						if ("D".equals(mode)) {
							// 将map2中的对应列置为null
							if (!Objects.equals(rawColOldVal, null)) {
								thisColChanged = true;
								map2.put(viewColName, null);
							}
						} else if ("U".equals(mode)) {
							// 用sub中的对应列覆盖map2中的对应列；
							Object newVal = subdata.get(rawColName);
							if (!Objects.equals(rawColOldVal, newVal)) {
								thisColChanged = true;
								map2.put(viewColName, newVal);
							}
						} else if ("C".equals(mode)) {
							// 用sub中的对应列覆盖map2中的对应列；
							Object newVal = subdata.get(rawCols[n]);
							thisColChanged = true;
							map2.put(viewColName, newVal);
						}
						if (thisColChanged) {
							chgFound = true;
							List lstvcs = mapViewChgSts.get(viewColName);
							if (lstvcs == null) {
								lstvcs = new ArrayList();
								mapViewChgSts.put(viewColName, lstvcs);
							}
							List row = new ArrayList();
							row.add(key);// key
							row.add(map);// old value/map
							row.add(map2);// new value/map2
							lstvcs.add(row);
						}
					}
					// New records are kept only when a column changed, which keeps "viewkey"
					// limited to records that need recreating.
					if (idx < 0 && chgFound) {
						lstViewData.add(newEntry);
						lstViewKey.add(key);
					}
				}
			}
			// The marker is removed once the sub has been processed.
			subdata.remove("_WAITQRY_" + viewPath);
		}
	}

	/**
	 * using the _WAITQRY_xxx in view data to get data and fill in views
	 * 
	 * @param wa
	 * @param viewCols
	 * @param rawPath
	 * @param rawCols
	 */
	public static void drl_prepareViewDataFromQueryResult(Map wa, String[] viewCols, String rawPath, String[] rawCols) {
		if (wa == null)
			return;
		drl_prepareViewDataFromQueryResult(wa, viewCols, rawPath, rawCols, 0, 0);
	}

	/**
	 * Each view row must carry "_WAITQRY_<rawPath>" from drl_FCFetchDataByCond. No matching record
	 * sets the listed view columns to null. One or more matches copy the paired raw columns from
	 * the first match by position. With view [vName], raw [name] and two matches, vName takes the
	 * first match's name.
	 */
	public static void drl_prepareViewDataFromQueryResult(Map wa, String[] viewCols, String rawPath, String[] rawCols,
			int notFoundAction, int multipleFoundAction) {
		List lstViewData = (List) wa.get("view");
		List<List<Entry<String, Map>>> lstResult = (List<List<Entry<String, Map>>>) wa.get(rawPath);
		if (lstResult == null)
			return;

		int datacnt = lstViewData.size();
		for (int i = 0; i < datacnt; i++) {
			Map viewdata = (Map) lstViewData.get(i);
			int qn = (Integer) viewdata.get("_WAITQRY_" + rawPath);
			List<Entry<String, Map>> lst = lstResult.get(qn);
			if (lst == null || lst.size() == 0) {
				for (String vcol : viewCols) {
					viewdata.put(vcol, null);
				}
			} else if (lst.size() == 1) {
				Entry<String, Map> ent = lst.get(0);
				Map data = ent.getValue();
				int colcnt = viewCols.length;
				for (int n = 0; n < colcnt; n++) {
					viewdata.put(viewCols[n], data.get(rawCols[n]));
				}
			} else {
				Entry<String, Map> ent = lst.get(0);
				Map data = ent.getValue();
				int colcnt = viewCols.length;
				for (int n = 0; n < colcnt; n++) {
					viewdata.put(viewCols[n], data.get(rawCols[n]));
				}
			}
			// Removing the marker means each stamped row is filled once per fetch.
			viewdata.remove("_WAITQRY_" + rawPath);
		}

	}

	/**
	 * this method is just try to escape condition parameter, and to handle
	 * back-slash , quots . a kind of the escapement. replacing "\" with "\\"
	 * and """ with "\""。
	 * 
	 * @param para
	 * @return
	 */
	public static String escapeCondPara(String para) {
		// Null and empty input come back unchanged.
		if (StringUtils.isEmpty(para))
			return para;

		// Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
		// are not doubled again: a"b becomes a\"b and a\b becomes a\\b.
		return para.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\\\"");
	}

	/**
	 * Prints the Guava difference of two sample maps: b differs, e exists only on the left and d
	 * only on the right, while c, null on both sides, counts as equal.
	 */
	public static void main(String[] args) throws Exception {
		Map left = new HashMap();
		left.put("a", "1");
		left.put("b", "2");
		left.put("c", null);
		left.put("e", "4");

		Map right = new HashMap();
		right.put("a", "1");
		right.put("b", "B");
		right.put("c", null);
		right.put("d", "4");
		System.out.println(Maps.difference(left, right));

	}

	/**
	 * Wraps a region entry as execution data with the same key and a JsonObject value.
	 * PdxInstanceImpl and Map values go through JSON, and String values are parsed as JSON, with a
	 * parse failure only logged. Other values, or a failed parse, log a warning and return null; a
	 * null entry also returns null. No old value is set.
	 */
	public static ViewExecutionData newViewExecutionData(Entry<Object, Object> ent) {
		if (ent == null)
			return null;
		Object k = ent.getKey();
		Object v = ent.getValue();

		JsonObject jov = null;

		if (v instanceof PdxInstanceImpl) {
			PdxInstanceImpl pdx = (PdxInstanceImpl) v;
			jov = JsonObject.append(PdxUtils.toJson(pdx));
		} else if (v instanceof Map) {
			jov = JsonObject.append(JsonUtils.objectToJson(v));
		} else if (v instanceof String) {
			try {
				jov = JsonObject.append((String) v);
			} catch (Exception e) {
				LogUtil.getCoreLog().warn("not recognized String data key:{}, value:{}", k, v);
			}
		}
		if (jov == null) {
			LogUtil.getCoreLog().warn("not recognized data key:{}, value:{}", k, v);
			return null;
		}

		ViewExecutionData ret = new ViewExecutionData(k, jov);

		return ret;
	}
}
