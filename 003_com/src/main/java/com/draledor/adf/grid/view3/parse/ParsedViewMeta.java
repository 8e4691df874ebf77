/*
 * Holds the outputs of deploying a view's column mappings: mappings grouped into ordered steps,
 * the raw main columns the view depends on, the view-to-raw map for main-entity columns, and
 * groups of join and custom mappings.
 */
package com.draledor.adf.grid.view3.parse;

import com.draledor.adf.grid.view.domain.ViewColumnMapping;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class ParsedViewMeta {
	/**
	 * Index 0 holds constant and main-entity mappings. Each later index holds join and custom
	 * mappings whose view-prefixed preceding columns all appear at a lower index.
	 */
	List<List<ViewColumnMapping>> vcmListByStep;
	Map<String, Set<String>> mainDepends; // { 'data':[rawcol1, rawcol2], 'cond':[rawcol3] }
																			// extract all dependencies that 'depend on main columns'
	Map<String, String> mainColMap; // {'vcol': 'rcol'}
	Map<String, List<ViewColumnMapping>> subGroups; // { subgroup1: [vcm...], subgroup2: [vcm...] }
	public List<List<ViewColumnMapping>> getVcmListByStep() {
		return vcmListByStep;
	}
	public void setVcmListByStep(List<List<ViewColumnMapping>> vcmListByStep) {
		this.vcmListByStep = vcmListByStep;
	}
	public Map<String, Set<String>> getMainDepends() {
		return mainDepends;
	}
	public void setMainDepends(Map<String, Set<String>> mainDepends) {
		this.mainDepends = mainDepends;
	}
	public Map<String, String> getMainColMap() {
		return mainColMap;
	}
	public void setMainColMap(Map<String, String> mainColMap) {
		this.mainColMap = mainColMap;
	}
	public Map<String, List<ViewColumnMapping>> getSubGroups() {
		return subGroups;
	}
	public void setSubGroups(Map<String, List<ViewColumnMapping>> subGroups) {
		this.subGroups = subGroups;
	}
	
}
