/*
 * Remote service that manages views: it records which regions feed a view and which of them are
 * main regions, maps each main region to a rule file, stores and checks rule content, reports and
 * removes view metadata, and builds or rebuilds view records. Metadata and rule logic live in
 * ViewMetaHelper and the view meta region. A build resolves the rule path, takes a builder from
 * ViewBuilderFactory's cache and runs it over the main region. Uploading rule content stores it,
 * checks it by creating a runner, and then clears cached builders on every member through
 * clearLogicCache. The metadata has to be present before fullCreate is called with an empty rule
 * path.
 */
package com.draledor.adf.grid.view.builder;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteResults;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.indexer.IIndexerProvider;
import com.draledor.adf.grid.indexer.lucene.LuceneQueryProvider;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IIndexRepository;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IRepositoryManager;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.ViewMetaHelper;
import com.draledor.adf.grid.view.ViewRegionHelper;
import com.draledor.adf.grid.view.domain.ViewJoin;
import com.draledor.adf.grid.view.domain.ViewLogicValue;
import com.draledor.adf.grid.view.domain.ViewMetaInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.search.Query;

@RemoteService(securityCheckFlag = true)
public class BuildViewService {

	/**
	 * Full create a new view from main region
	 * 
	 * @param mainRegionFullPath
	 *           full path of the main region, can be a single region or multi-sharding region, for GemFire, only
	 *           partition region can be use as a drive region.
	 * @param viewFullPath
	 *           full path of the view region, can be a single region or multi-sharding region.
	 * @param drlFilePath
	 *           rule file used to calculate each records of the view; looked up from the view meta when empty.
	 * @return the build result message or the error message.
	 */
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	public List<String> fullCreate(String mainRegionFullPath, String viewFullPath, String drlFilePath) {
		
		LogUtil.getCoreLog().debug("buildView called on {} with params: {}, {}, {}", mainRegionFullPath, viewFullPath, drlFilePath);

		try {

			// A null or empty rule path falls back to the one stored for this view and main-region
			// pair by addDrlMapping; rebuildView depends on this because it passes "".
			if (StringUtils.isEmpty(drlFilePath)) {
				drlFilePath = ViewMetaHelper.getDrlFilepath(viewFullPath, mainRegionFullPath);
				
				if (StringUtils.isEmpty(drlFilePath)) {
					// The catch below turns this into the single-element message list, so the
					// caller gets text rather than an exception.
					throw new ADFException("no drlFilePath found by mainRegionFullPath:" + mainRegionFullPath
							+ " ,viewFullPath:" + viewFullPath);
				}
			}
			
			// Reuses the cached builder for this main and view pair when the cached rule path
			// matches, ignoring case; otherwise a new builder is created and cached.
			IViewBuilder vb = ViewBuilderFactory.createBuilder(mainRegionFullPath, viewFullPath, drlFilePath);
			// The builder created by the factory returns "process:" plus the number of main
			// entries it iterated, e.g. "process:12000".
			String msg = vb.fullCreate();
			return Arrays.asList(msg);

		} catch (ADFException e) {
			// Only ADFException is caught here; any other runtime exception reaches the remote
			// caller.
			LogUtil.getCoreLog().error(e.getMessage(), e);
			return Arrays.asList(e.getMessage());
		}

	}

	/**
	 * add view with the drl file of each main region
	 * 
	 * @param viewFullPath
	 *           full region path of the view, e.g shco/customer_view
	 * @param mainFullPaths
	 *           all the full region path to be joined when calculate each records of view, the region can be a single
	 *           region or a multi-sharding region.
	 * @param regionFullPaths
	 *           all the region paths of the view
	 * @param drlFilePaths
	 *           drl file of each main region, in the order of mainFullPaths
	 * @return result message
	 */
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	public List<String> addViewMetaWithDrlFile(String viewFullPath, String[] mainFullPaths, String[] regionFullPaths, String[] drlFilePaths) {
		
		// All three arrays must be non-null and non-empty before any metadata is written.
		if (StringUtils.isEmpty(viewFullPath) || mainFullPaths == null || mainFullPaths.length < 1
				|| regionFullPaths == null || regionFullPaths.length < 1
				|| drlFilePaths == null || drlFilePaths.length < 1
				) {
			return Arrays.asList("parameter is invalidate");
		}
		
		// Rule files pair with main regions by index, so the lengths must match, e.g. mains {a, b}
		// with files {x, y} give a→x and b→y.
		if (mainFullPaths.length != drlFilePaths.length) {
			return Arrays.asList("mainFullPaths.length must equals with drlFilePaths.length");
		}
		
		// Metadata is written first; if it fails, no rule mapping is written and the metadata
		// error text is returned unchanged.
		String metaResult = addViewMeta(viewFullPath, mainFullPaths, regionFullPaths);
		if (!"success".equals(metaResult)) {
			return Arrays.asList(metaResult);
		}
		
		for (int i = 0; i < mainFullPaths.length; i++) {
			String mainRegionFullPath = mainFullPaths[i];
			String drlFilePath = drlFilePaths[i];
			ViewMetaHelper.addDrlMapping(viewFullPath, mainRegionFullPath, drlFilePath);
		}

		return Arrays.asList("success");
		
	}
	
	/**
	 * add view
	 * 
	 * @param viewFullPath
	 *           full region path of the view, e.g shco/customer_view
	 * @param mainFullPaths
	 *           all the full region path to be joined when calculate each records of view, the region can be a single
	 *           region or a multi-sharding region.
	 * @param regionFullPaths
	 *           all the region paths of the view
	 * @return result message
	 */
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	public String addViewMeta(String viewFullPath, String[] mainFullPaths, String[] regionFullPaths) {
		if (StringUtils.isEmpty(viewFullPath) || mainFullPaths == null || mainFullPaths.length < 1
				|| regionFullPaths == null || regionFullPaths.length < 1) {
			return "parameter is invalidate";
		}

		// A set gives constant-time membership checks below; duplicate main paths collapse.
		HashSet<String> mainSet = new HashSet<String>();
		for (String path : mainFullPaths) {
			mainSet.add(path);
		}

		// Each view region is stored with its main flag, e.g. regions {a, b, c} with mains {a}
		// store a=true, b=false, c=false; a main path missing from regionFullPaths is not recorded
		// here.
		for (String regionFullPath : regionFullPaths) {
			try {
				boolean is_main = mainSet.contains(regionFullPath);

				ViewMetaHelper.addMeta(viewFullPath, regionFullPath, is_main);
			}
			catch (Exception e) {
				LogUtil.getCoreLog().error("add view meta error:{}", e);
				// The first failure stops the loop and returns its message; regions written before
				// it remain stored.
				return e.getMessage();
			}
		}
		return "success";

	}

	/**
	 * add join with view table
	 * 
	 * @param viewFullPath
	 * @param joins
	 * @return result message
	 */
	@RemoteMethod
	public String addJoins(String viewFullPath, List<ViewJoin> joins) {
		if (StringUtils.isEmpty(viewFullPath) || joins == null || joins.isEmpty()) {
			return "parameter is invalidate";
		}

		// The join list is passed on as given, with no check of its entries.
		ViewMetaHelper.addJoins(viewFullPath, joins);
		return "success";
	}

	/**
	 * upload drl file contet
	 * 
	 * @param drlFileName
	 * @param content
	 * @return result message
	 */
	@RemoteMethod
	public List<String> uploadDrlFileContent(String drlFileName, byte[] content) {
		if (content == null || StringUtils.isEmpty(drlFileName)) {
			return Arrays.asList("param error");
		}

		ViewLogicValue vlvOrig = null;
		try {
			// The bytes are decoded with the platform default charset; the value kept from this
			// call is what the catch block writes back.
			vlvOrig = ViewMetaHelper.setDrlViewLogic(drlFileName, new String(content));

			// creating a runner validates the uploaded rules
			new ViewRuleRunner(drlFileName);
		} catch (RuntimeException e) {
			// Only RuntimeException is handled: the stored logic is put back when the earlier call
			// returned a value, and removed otherwise.
			if (vlvOrig != null) {
				ViewMetaHelper.setViewLogicValue(drlFileName, vlvOrig);
			} else {
				ViewMetaHelper.removeViewLogic(drlFileName);
			}
			LogUtil.getCoreLog().info("Create ViewRuleRunner error:", e);
			return Arrays.asList("Create ViewRuleRunner error:" + e.getMessage());
		}

		// This runs only after the content passes the check, so every member drops builders made
		// with the old rules and creates new ones on their next build.
		IRemoteService<BuildViewService> irs = IBiz.remote(BuildViewService.class);
		irs.onMembers().clearLogicCache(drlFileName);
		
		LogUtil.getCoreLog().info("Uploaded drl file [" + drlFileName + "]");
		return Arrays.asList("success");

	}

	@RemoteMethod
	public String clearLogicCache(String logicId) {
		// Removes every cached builder whose rule path equals logicId, ignoring case; an empty id
		// does nothing.
		ViewBuilderFactory.clearDrlCache(logicId);
		LogUtil.getCoreLog().info("Cleared logic cache for [" + logicId + "]");
		return "success";
	}

	@RemoteMethod
	public String setViewLogicAsClass(String id) {
		// Registers the id as logic of type "class" instead of "drl", so listDrlLogics does not
		// return it.
		ViewMetaHelper.setViewLogic(id, "class", id, null);
		return "success";
	}

	@RemoteMethod
	public List<String> listViewRegions(String filter) {
		List<String> ret = new ArrayList<String>();
		Set<String> vrs = ViewMetaHelper.getViewNames();
		// A null name set gives an empty list rather than null.
		if (vrs != null) {
			// With no filter every view name is returned; otherwise the match is a case-sensitive
			// substring, e.g. "cust" matches "shco/customer_view"; null names are skipped.
			if (StringUtils.isEmpty(filter)) {
				ret.addAll(vrs);
			} else {
				for (String r : vrs) {
					if (r != null && r.indexOf(filter) >= 0) {
						ret.add(r);
					}
				}
			}
		}
		return ret;
	}

	@RemoteMethod
	public Map<String, ViewMetaInfo> listViewRegionsWithMeta(String filter) {
		Map<String, ViewMetaInfo> ret = new HashMap<String, ViewMetaInfo>();
		// getViewMetaInfo throws for any listed view that has no region map, which aborts the
		// whole listing.
		List<String> vrs = listViewRegions(filter);
		for (String vr : vrs) {
			ret.put(vr, getViewMetaInfo(vr));
		}
		return ret;
	}

	@RemoteMethod
	public ViewMetaInfo getViewMetaInfo(String viewFullPath) {
		ViewMetaInfo vmi = new ViewMetaInfo();
		vmi.setViewRegionPath(viewFullPath);

		// Maps each region path of the view to true when it is a main region.
		Map<String, Boolean> rpm = ViewMetaHelper.getRegionPathList(viewFullPath);
		if (rpm == null) {
			throw new ADFException("Relative path not found. path:" + viewFullPath);
		}

		List<String> mainRs = new ArrayList<String>();
		List<String> relRs = new ArrayList<String>();
		List<String> logicIds = new ArrayList<String>();
		for (String r : rpm.keySet()) {
			Boolean ismain = rpm.get(r);
			String drlFilePath = null;
			if (ismain) {
				mainRs.add(r);
				// Logic ids follow the order of mainRs, one rule path per main region, and are
				// null where no mapping exists.
				drlFilePath = ViewMetaHelper.getDrlFilepath(viewFullPath, r);
				logicIds.add(drlFilePath);
			} else {
				relRs.add(r);
			}
		}

		vmi.setMainRegionPaths(mainRs);
		vmi.setRelativeRegionPaths(relRs);
		vmi.setViewLogicIds(logicIds);
		return vmi;
	}

	@RemoteMethod
	public String removeViewMeta(String viewFullPath) {
		LogUtil.getCoreLog().debug("About to remove View Meta for {}", viewFullPath);
		// Checking the region map first returns NOTFOUND for an unknown view instead of the
		// exception getViewMetaInfo would throw.
		ViewMetaInfo vmi = ViewMetaHelper.getRegionPathList(viewFullPath) == null ? null : getViewMetaInfo(viewFullPath);
		if (vmi == null) {
			LogUtil.getCoreLog().debug("View Meta NOTFOUND for {}", viewFullPath);
			return "NOTFOUND";
		}
		// The meta region holds several keys per view: the view path, view + "_main", view + main
		// + "_drl" (e.g. "shco/customer_view" + "shco/customer" + "_drl"), a view set under each
		// region path, and the global "view_full_path_list".
		Region r = ViewRegionHelper.getViewMetaRegion();
		r.remove(viewFullPath);
		r.remove(viewFullPath + "_main");

		List<String> mainRs = vmi.getMainRegionPaths();
		for (String p : mainRs) {
			r.remove(viewFullPath + p + "_drl");
			@SuppressWarnings("unchecked")
			Set<String> mainViews = (Set<String>) r.get(p);
			if (mainViews != null) {
				mainViews.remove(viewFullPath);
				if (mainViews.size() == 0) {
					r.remove(p);
				} else {
					r.put(p, mainViews);
				}
			}
		}

		List<String> relRs = vmi.getRelativeRegionPaths();
		for (String p : relRs) {
			@SuppressWarnings("unchecked")
			Set<String> relViews = (Set<String>) r.get(p);
			if (relViews != null) {
				relViews.remove(viewFullPath);
				if (relViews.size() == 0) {
					r.remove(p);
				} else {
					r.put(p, relViews);
				}
			}
		}

		@SuppressWarnings("unchecked")
		Set<String> allv = (Set<String>) r.get("view_full_path_list");
		if (allv != null) {
			allv.remove(viewFullPath);
			if (allv.size() == 0) {
				r.remove("view_full_path_list");
			} else {
				r.put("view_full_path_list", allv);
			}
		}

		LogUtil.getCoreLog().info("View Meta removed for {}", viewFullPath);

		return "success";
	}

	@RemoteMethod
	public List<ViewLogicValue> listDrlLogics(String filter) {
		// Lists rule logics without their content.
		return listDrlLogics(filter, false);
	}

	@RemoteMethod
	public List<ViewLogicValue> listDrlLogics(String filter, boolean withLogicContent) {
		// Only logic of type "drl" is listed, so ids registered through setViewLogicAsClass are
		// left out.
		return ViewMetaHelper.listViewLogic("drl", filter, withLogicContent);
	}

	@RemoteMethod
	public ViewLogicValue getViewLogicById(String id) {
		return ViewMetaHelper.getViewLogic(id);
	}

	@RemoteMethod
	public String removeViewLogic(String id) {
		// Returns "success" whether or not an entry existed.
		ViewLogicValue v = ViewMetaHelper.removeViewLogic(id);
		if (v != null) {
			LogUtil.getCoreLog().debug("View logic removed: id={}", id);
		}
		return "success";
	}

	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	public IRemoteResults<Boolean> addTriggerFields(String regionFullPath, String[] fields) {
		return IBiz.toRemoteResults(ViewMetaHelper.addTriggerFields(regionFullPath, fields));
	}

	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	public boolean removeTriggerFields(String regionFullPath, String[] fields) {
		return ViewMetaHelper.removeTriggerFields(regionFullPath, fields);
	}

	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	public boolean removeAllTriggerFields(String regionFullPath) {
		return ViewMetaHelper.removeAllTriggerFields(regionFullPath);
	}

	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	public HashSet<String> getTriggerFields(String regionFullPath) {
		return ViewMetaHelper.getTriggerFields(regionFullPath);
	}

	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	public boolean isMain(String viewFullPath, String regionFullPath) {
		return ViewMetaHelper.isMain(viewFullPath, regionFullPath);
	}

	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	public String getDrlFilepath(String viewFullPath, String mainRegionFullPath) {
		return ViewMetaHelper.getDrlFilepath(viewFullPath, mainRegionFullPath);
	}

	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	public Set<String> getViewPathList(String regionPath) {
		return ViewMetaHelper.getViewPathList(regionPath);
	}

	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	public Map<String, Boolean> getRegionPathList(String viewFullPath) {
		return ViewMetaHelper.getRegionPathList(viewFullPath);
	}

	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	public Set<String> getMainRegion(String viewFullPath) {
		return ViewMetaHelper.getMainRegion(viewFullPath);
	}

	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
	public Set<String> getViewNames() {
		return ViewMetaHelper.getViewNames();
	}

	@SuppressWarnings("unchecked")
	@RemoteMethod
	public void rebuildView(String viewFullPath, String condition, String mainRegionPath) {
		Region viewRegion = RegionHelper.getRegion(viewFullPath);
		List<String> keys = null;
		Query query = null;

		try {
			// The condition is parsed into a Lucene query; a parse error is logged, and then
			// nothing is deleted or rebuilt.
			query = LuceneQueryProvider.getQuery(condition);
		}
		catch (QueryNodeException e) {
			LogUtil.getCoreLog().error("veiw rebuid get query error!!!", e);
			return;
		}

		// Each index repository of the view region is searched with the same query to find the
		// view keys to delete.
		IRepositoryManager rm = ADFContext.getBean(IIndexerProvider.class).getRepositoryManager(viewFullPath);
		Collection<IIndexRepository> irs = rm.getAllRepositories();

		// remove the view records matching the condition, then build them again
		if (PartitionRegionHelper.isPartitionedRegion(viewRegion)) {
			PartitionedRegion pr = (PartitionedRegion) viewRegion;
			if (irs != null) {
				for (IIndexRepository ir : rm.getAllRepositories()) {
					try {
						keys = ir.findAllKeys(query);
						// For a partitioned view region, removal and index cleanup run only when
						// the query matched keys.
						if (keys != null && !keys.isEmpty()) {
							LogUtil.getCoreLog().info("key size {}!!!", keys.size());
							// Region entries are removed first, and then the index entries for the
							// same query are deleted and committed in that repository.
							pr.removeAll(keys);
							ir.delete(query);
							ir.commit();
						}
					}
					catch (IOException e) {
						// An I/O error in one repository is logged; the loop moves to the next
						// repository and the build below still runs.
						LogUtil.getCoreLog().error("veiw rebuid clear data error!!!", e);
					}
				}
			}
		}
		else {
			if (irs != null) {
				for (IIndexRepository ir : rm.getAllRepositories()) {
					try {
						keys = ir.findAllKeys(query);
						// For a non-partitioned view region, keys are removed and the index is
						// cleaned without checking whether any matched.
						viewRegion.removeAll(keys);
						ir.delete(query);
						ir.commit();
					}
					catch (IOException e) {
						LogUtil.getCoreLog().error("veiw rebuid clear data error!!!", e);
					}

				}
			}
		}

		// The empty rule path makes fullCreate use the stored mapping; the build runs over every
		// main entry held locally, not only over the deleted ones.
		fullCreate(mainRegionPath, viewFullPath, "");
	}
}
