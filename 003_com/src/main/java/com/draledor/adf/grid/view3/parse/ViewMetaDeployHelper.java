/*
 * Turns a view's column mappings into an execution plan and a dependency summary. deployViewMeta
 * checks the mapping list and rejects repeated view columns. It sorts each mapping into main,
 * constant, custom, join or unknown lists, then passes those lists to calcMappingSteps,
 * calcMainDependencies and calcSubGroups. It packs the three results, plus the main column map,
 * into a ParsedViewMeta. The recursive dependency walk shares one result set and one list of
 * finished mappings across all of its calls.
 */
package com.draledor.adf.grid.view3.parse;

import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.domain.ViewColumnMapping;
import com.draledor.adf.grid.view.domain.ViewMeta;
import com.draledor.adf.grid.view3.parse.antlr.ViewJoinCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.drools.core.util.StringUtils;

public class ViewMetaDeployHelper {
	
	/**
	 * Throws ADFException on a null meta, on a null or empty column list, or on a repeated view
	 * column.
	 */
	public static ParsedViewMeta deployViewMeta(ViewMeta viewMeta) {
		LogUtil.getCoreLog().info("enter deployViewMeta, viewMeta="+viewMeta);
		if (viewMeta == null) {
			LogUtil.getCoreLog().error("param viewMeta is null");
			throw new ADFException("param viewMeta is null");
		}
		
		List<ViewColumnMapping> lstVCM = viewMeta.getColumns();
		if (lstVCM==null || lstVCM.size()==0) {
			LogUtil.getCoreLog().error("ViewColumnMapping list is null or empty");
			throw new ADFException("ViewColumnMapping list is null or empty");
		}
		
		// NOTE: all core logic should ONLY operate lstVCMWork and NEVER change lstVCM
		List<ViewColumnMapping> lstVCMWork = new ArrayList<ViewColumnMapping>();
		lstVCMWork.addAll(lstVCM); 

		// check unique viewColumn
		// classify different types of ViewColumnMapping
		// extract main's columnMapping
		Map<String, ViewColumnMapping> mapVCM = new HashMap<String, ViewColumnMapping>();
		List<ViewColumnMapping> lstVCMofConst=new ArrayList<ViewColumnMapping>();
		List<ViewColumnMapping> lstVCMofMain=new ArrayList<ViewColumnMapping>();
		List<ViewColumnMapping> lstVCMofJoin=new ArrayList<ViewColumnMapping>();
		List<ViewColumnMapping> lstVCMofCustom=new ArrayList<ViewColumnMapping>();
		List<ViewColumnMapping> lstVCMofUnknown=new ArrayList<ViewColumnMapping>();
		Map<RawCond, List<ViewColumnMapping>> mapCondCols=new HashMap<RawCond, List<ViewColumnMapping>>();
		Map<String, String> mainColMap=new HashMap<String, String>();
		String mainPath = viewMeta.getMainPath();
		for(ViewColumnMapping vcm: lstVCMWork) {
			String viewColumn = vcm.getViewColumn();
			String rawPath= vcm.getRawPath();
			String rawColumn = vcm.getRawColumn();
			String defaultValue = vcm.getDefaultValue();
			String joinCondition = vcm.getJoinCondition();
			String precedingColumns = vcm.getPrecdingColumns();
			
			// The repeat check is case-sensitive because it uses exact map keys.
			if (mapVCM.containsKey(viewColumn)) {
				throw new ADFException("ViewColumnMapping for viewColumn["+viewColumn+"] should be defined only once.");
			}else {
				mapVCM.put(viewColumn, vcm);
			}
			
			// The checks run in order and the first match wins, so a mapping on the main path with
			// no join condition counts as main even if it also has a default value. A main-path
			// mapping that has a join condition falls through to the join test.
			if (mainPath.equals(rawPath) && StringUtils.isEmpty(joinCondition)) {
				// field in main entity
				lstVCMofMain.add(vcm);
				mainColMap.put(viewColumn, rawColumn);
			}
			else if(!StringUtils.isEmpty(defaultValue) && StringUtils.isEmpty(rawPath) && StringUtils.isEmpty(rawColumn) && StringUtils.isEmpty(precedingColumns)) {
				// const value
				lstVCMofConst.add(vcm);
			}
			else if(StringUtils.isEmpty(defaultValue) && StringUtils.isEmpty(rawPath) && StringUtils.isEmpty(rawColumn) && !StringUtils.isEmpty(precedingColumns)) {
				lstVCMofCustom.add(vcm);
			}
			else if(!StringUtils.isEmpty(rawPath) && !StringUtils.isEmpty(rawColumn) && !StringUtils.isEmpty(joinCondition)) {
				lstVCMofJoin.add(vcm);
				// Mappings whose RawCond keys are equal share one list, so every column fetched
				// through the same path and condition is placed in the same step by
				// calcMappingSteps.
				RawCond rc = new RawCond(rawPath, joinCondition);
				List<ViewColumnMapping> cols = mapCondCols.get(rc);
				if (cols==null) {
					cols = new ArrayList<ViewColumnMapping>();
					mapCondCols.put(rc, cols);
				}
				cols.add(vcm);
			}else {
				//unknown
				lstVCMofUnknown.add(vcm);;
			}
		}
		// Unknown mappings are only logged, not rejected, and go into no step or group. A
		// view-prefixed reference to one never becomes ready, so calcMappingSteps then throws.
		if (lstVCMofUnknown.size()>0) {
			LogUtil.getCoreLog().error("Unknown ViewColumnMapping exists:"+lstVCMofUnknown);
		}
		
		// step a - calc mapping step
		List<List<ViewColumnMapping>> steps = calcMappingSteps(lstVCMofConst, lstVCMofMain, mapCondCols, lstVCMofCustom);
		LogUtil.getCoreLog().info(steps);

		// step b - extract all dependencies that 'depend on main columns'
		Map<String, Set<String>> mainDepends = calcMainDependencies(viewMeta, 
				lstVCMofConst, lstVCMofMain, lstVCMofJoin, lstVCMofCustom);
		LogUtil.getCoreLog().info(mainDepends);
		
		// step c - create groups
		Map<String, List<ViewColumnMapping>> subGroups = calcSubGroups(viewMeta, 
				lstVCMofConst, lstVCMofMain, lstVCMofJoin, lstVCMofCustom); 
		LogUtil.getCoreLog().info(subGroups);
		
		ParsedViewMeta pvm = new ParsedViewMeta();
		pvm.setVcmListByStep(steps);
		pvm.setMainDepends(mainDepends);
		pvm.setMainColMap(mainColMap);
		pvm.setSubGroups(subGroups);
		
		return pvm;
	}

	/**
	 * Group keys are JSON strings built from mapping fields. Join mappings with the same raw path
	 * and condition share a group. Each custom mapping gets its own group because its key includes
	 * its view column, which deployViewMeta has already made unique. Constant and main mappings
	 * are not grouped.
	 */
	private static Map<String, List<ViewColumnMapping>> calcSubGroups(ViewMeta viewMeta, 
			List<ViewColumnMapping> lstVCMofConst, List<ViewColumnMapping> lstVCMofMain, 
			List<ViewColumnMapping> lstVCMofJoin, List<ViewColumnMapping> lstVCMofCustom) {
		Map<String, List<ViewColumnMapping>> mapVcmGrps = new HashMap<String, List<ViewColumnMapping>>();
		
		for(ViewColumnMapping vcm: lstVCMofJoin) {
			JsonObject jok=JsonObject.create();
			String cond = vcm.getJoinCondition();
			jok.append("type", "join")
				.append("rawpath", vcm.getRawPath())
				.append("cond", cond);
			String mapk=jok.toJson();
			List<ViewColumnMapping> lst = mapVcmGrps.get(mapk);
			if (lst==null) {
				lst = new ArrayList<ViewColumnMapping>();
				mapVcmGrps.put(mapk, lst);
				
				// debug
				ViewJoinCondition vjc = new ViewJoinCondition(cond);
				List<String> condcols = vjc.getCondColumns();
				System.out.println(""+jok.toJson()+","+condcols);
			}
			lst.add(vcm);
		}
		for(ViewColumnMapping vcm: lstVCMofCustom) {
			JsonObject jok=JsonObject.create();
			jok.append("type", "cust")
				.append("precols", vcm.getPrecdingColumns())
				.append("viewcol", vcm.getViewColumn());
			String mapk = jok.toJson();
			List<ViewColumnMapping> lst = mapVcmGrps.get(mapk);
			if (lst==null) {
				lst = new ArrayList<ViewColumnMapping>();
				mapVcmGrps.put(mapk, lst);
			}
			lst.add(vcm);
		}
		
		return mapVcmGrps;
	}

	/**
	 * The 'data' set holds the raw column of every main mapping. The 'cond' set collects main
	 * columns that joins and customs reach, either directly through main-prefixed names or through
	 * view-prefixed names followed down to main mappings. Example: a join whose preceding columns
	 * are main.id and view.code, where code is a main mapping on raw column CODE, puts id and CODE
	 * into 'cond'.
	 */
	private static Map<String, Set<String>> calcMainDependencies(ViewMeta viewMeta, List<ViewColumnMapping> lstVCMofConst,
			List<ViewColumnMapping> lstVCMofMain, List<ViewColumnMapping> lstVCMofJoin,
			List<ViewColumnMapping> lstVCMofCustom) {
		// View-prefixed references are resolved against the meta's full column list, not against
		// the classified lists.
		List<ViewColumnMapping> lstVCM = viewMeta.getColumns();
		Map<String, Set<String>> ret = new HashMap<String, Set<String>>();
		
		Set<String> dataRelCols=new HashSet<String>(); 
		Set<String> condRelCols=new HashSet<String>();
		
		// Shared by every walk, so a mapping that is already finished is not expanded again.
		List<ViewColumnMapping> lstCalced=new ArrayList<ViewColumnMapping>();
		
		for(ViewColumnMapping vcm: lstVCMofMain) {
			dataRelCols.add(vcm.getRawColumn());
		}
		for(ViewColumnMapping vcm: lstVCMofJoin) {
			getFinalDependsOnMain(vcm, lstVCM, lstVCMofConst, lstVCMofMain, lstVCMofJoin, lstVCMofCustom, condRelCols, lstCalced);
		}
		for(ViewColumnMapping vcm: lstVCMofCustom) {
			getFinalDependsOnMain(vcm, lstVCM, lstVCMofConst, lstVCMofMain, lstVCMofJoin, lstVCMofCustom, condRelCols, lstCalced);
		}
		ret.put("data", dataRelCols);
		ret.put("cond", condRelCols);
		return ret;
	}
	
	/**
	 * A join expands the preceding columns of its parsed condition, and a custom mapping expands
	 * its comma-separated preceding columns. A main mapping adds its own raw column, while a
	 * constant or unknown mapping adds nothing.
	 */
	private static void getFinalDependsOnMain(ViewColumnMapping vcm, List<ViewColumnMapping> lstVCM, 
			List<ViewColumnMapping> lstVCMofConst, List<ViewColumnMapping> lstVCMofMain,
			List<ViewColumnMapping> lstVCMofJoin, List<ViewColumnMapping> lstVCMofCustom, 
			Set<String> depends, List<ViewColumnMapping> lstCalced) {
		
		if (lstCalced.contains(vcm)){
			return;
		}
		
		if (lstVCMofJoin.contains(vcm)) {
			String sjc = vcm.getJoinCondition();
			ViewJoinCondition vjc= new ViewJoinCondition(sjc); 
			List<String> precedingCols = vjc.getPrecedingColumns();
			for(String col: precedingCols) {
				// main.xx -> to main
				// view.xx -> to the referenced view column
				getFinalDependsOnMainRecur(col, lstVCM, lstVCMofConst, lstVCMofMain, lstVCMofJoin, lstVCMofCustom, depends, lstCalced);
			}
		}
		else if (lstVCMofCustom.contains(vcm)) {
			String spc = vcm.getPrecdingColumns();
			String[] pcs = spc.split(",");
			for(String pc: pcs) {
				String col=pc.trim();
				getFinalDependsOnMainRecur(col, lstVCM, lstVCMofConst, lstVCMofMain, lstVCMofJoin, lstVCMofCustom, depends, lstCalced);
			}
		}
		else if (lstVCMofMain.contains(vcm)) {
			depends.add(vcm.getRawColumn());
		}
		
		// The mapping is marked finished only after all of its references have been walked.
		lstCalced.add(vcm);
	}

	/**
	 * Prefixes match in any case, but the name after the five-character prefix keeps its case, so
	 * MAIN.Id adds Id. A view name is matched case-insensitively and only the first match is
	 * followed. A name with neither prefix, or with no matching view column, adds nothing.
	 */
	private static void getFinalDependsOnMainRecur(String col, List<ViewColumnMapping> lstVCM, 
			List<ViewColumnMapping> lstVCMofConst, List<ViewColumnMapping> lstVCMofMain,
			List<ViewColumnMapping> lstVCMofJoin, List<ViewColumnMapping> lstVCMofCustom, 
			Set<String> depends, List<ViewColumnMapping> lstCalced) {
		String lowercol = col.toLowerCase();
		if (lowercol.startsWith("main.")) {
			depends.add(col.substring(5)); 
		}else if(lowercol.startsWith("view.")) {
			String vcolname=col.substring(5);
			for(ViewColumnMapping m: lstVCM) {
				if (vcolname.equalsIgnoreCase(m.getViewColumn())) {
					getFinalDependsOnMain(m, lstVCM, lstVCMofConst, lstVCMofMain, lstVCMofJoin, lstVCMofCustom, depends,
							lstCalced);
					break;
				}
			}
		}
	}

	/**
	 * Builds the steps in layers. Each round places every pending join group and custom mapping
	 * whose view-prefixed columns all appear in an earlier step. Main-prefixed columns never make
	 * anything wait. Example: a join needing view.code, where code is in step 0, lands in step 1,
	 * and a custom needing that join's view column lands in step 2.
	 */
	private static List<List<ViewColumnMapping>> calcMappingSteps(List<ViewColumnMapping> lstVCMofConst,
			List<ViewColumnMapping> lstVCMofMain, Map<RawCond, List<ViewColumnMapping>> mapCondCols, List<ViewColumnMapping> lstVCMofCustom) {
		List<RawCond> lstTodoJoins=new ArrayList<RawCond>();
		for(RawCond rc: mapCondCols.keySet()) {
			String cond = rc.cond;
			ViewJoinCondition vjc = new ViewJoinCondition(cond);
			// Each condition is parsed once and cached on its key, then reused in every round.
			rc.viewJoinCondition=vjc;
			lstTodoJoins.add(rc);
		}
		
		List<ViewColumnMapping> lstTodoCusts = new ArrayList<ViewColumnMapping>();
		lstTodoCusts.addAll(lstVCMofCustom);
		
		int stepIndi=0;
		List<List<ViewColumnMapping>> steps = new ArrayList<List<ViewColumnMapping>>();
		List<ViewColumnMapping> step0 = new ArrayList<ViewColumnMapping>();
		step0.addAll(lstVCMofConst);
		step0.addAll(lstVCMofMain);
		steps.add(step0);
		
		
		while(true) {
			// The loop stops only when everything is placed.
			if (lstTodoJoins.isEmpty() && lstTodoCusts.isEmpty()) {
				break;
			}
			
			List<ViewColumnMapping> prevStep = steps.get(stepIndi);
			stepIndi++;
			
			List<ViewColumnMapping> curStep = new ArrayList<ViewColumnMapping>();
			steps.add(curStep);
			
			List<RawCond> lstDoneJoins = new ArrayList<RawCond>();
			for(RawCond rc: lstTodoJoins) {
				boolean canBeDone=true;
				ViewJoinCondition vjc = rc.viewJoinCondition;
				
				for (String col: vjc.getPrecedingColumns()) {
					if (!col.toLowerCase().startsWith("view.")) {
						continue;
					}
					boolean hit=false;
					
					// Only strictly earlier steps count, so two items placed in the same round
					// cannot satisfy each other.
					hit=isColReady(steps, stepIndi, col.substring(5));
					
					if(!hit) {
						canBeDone=false;
						break;
					}
					
				}
				if (canBeDone) {
					lstDoneJoins.add(rc);
					List<ViewColumnMapping> vcms = mapCondCols.get(rc);
					curStep.addAll(vcms);
				}
			}
			if (lstDoneJoins.size()>0) {
				// Removal waits until after the loop so the list is not changed while it is being
				// iterated.
				lstTodoJoins.removeAll(lstDoneJoins);
			}
			
			List<ViewColumnMapping> lstDoneCusts = new ArrayList<ViewColumnMapping>();
			for(ViewColumnMapping vcm: lstTodoCusts) {
				boolean canBeDone=true;
				String spc = vcm.getPrecdingColumns();
				if (StringUtils.isEmpty(spc)) {
					LogUtil.getCoreLog().warn("getPrecdingColumns is empty for {}",vcm);
					// A custom mapping skipped here is never marked done and stays pending, so it
					// ends in the throw below.
					continue;
				}
				
				String[] pcs = spc.split(",");
				for(String pc: pcs) {
					String col=pc.trim();
					if (col.toLowerCase().startsWith("view.")) {
						boolean hit=false;
						hit=isColReady(steps, stepIndi, col.substring(5));
						
						if(!hit) {
							canBeDone=false;
							break;
						}
					}
				}
				if (canBeDone) {
					lstDoneCusts.add(vcm);
					curStep.add(vcm);
				}
			}
			if (lstDoneCusts.size()>0) {
				lstTodoCusts.removeAll(lstDoneCusts);
			}
			
			// A round with no progress means the remaining items wait on view columns that no step
			// will ever hold. Without this throw the loop would never end.
			if (lstDoneJoins.size() == 0 && lstDoneCusts.size() == 0) {
				throw new ADFException("can not prepare step for "+lstTodoJoins+","+lstTodoCusts);
			}
		}
		
		return steps;
	}

	/**
	 * Scans steps 0 to stepIndi-1 and compares view column names case-sensitively, unlike the
	 * case-insensitive lookup in getFinalDependsOnMainRecur.
	 */
	private static boolean isColReady(List<List<ViewColumnMapping>> steps, int stepIndi, String fldName) {
		boolean ret=false;
		// check if fldName is ready, that means it has been applied in prev step.
		for(int n=0; n<stepIndi; n++) {
			List<ViewColumnMapping> stepn = steps.get(n);
			for(ViewColumnMapping vcm: stepn) {
				if (vcm.getViewColumn().equals(fldName)) {
					ret=true;
					break;
				}
			}
		}
		return ret;
	}
	
}
