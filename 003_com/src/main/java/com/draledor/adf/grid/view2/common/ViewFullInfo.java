/*
 * Holds everything known about one view: its base info, its columns, its union groups, and the
 * references linking the view's groups and columns to raw regions and raw columns. Instances are
 * filled through the setters, either by ViewInfoHelper.getViewFullInfo from cached parts or by the
 * built-in sample factory. They are then read through lookup methods that scan those lists in
 * order. Lookups match on exact string equality and either return the first match or collect all
 * matches, and none of them change the lists they read.
 */
package com.draledor.adf.grid.view2.common;

import com.draledor.adf.grid.view2.common.domain.ViewColumn;
import com.draledor.adf.grid.view2.common.domain.ViewColumnType;
import com.draledor.adf.grid.view2.common.domain.ViewGroup;
import com.draledor.adf.grid.view2.common.domain.ViewInfo;
import com.draledor.adf.grid.view2.common.domain.ViewRefRawColumn;
import com.draledor.adf.grid.view2.common.domain.ViewRefRawRegion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ViewFullInfo implements Serializable {

	private static final long serialVersionUID = -8263101626753515032L;

	private ViewInfo viewInfo;

	private List<ViewColumn> viewColumns;

	private List<ViewGroup> viewGroups;

	/**
	 * Region references of every group of the view, concatenated in group order by
	 * getViewFullInfo; path and group lookups return the first matching entry in that order.
	 */
	private List<ViewRefRawRegion> viewRefRawRegions;

	/**
	 * Column references of every group, concatenated in the same group order; lookup by view
	 * column name returns every match rather than only the first.
	 */
	private List<ViewRefRawColumn> viewRefRawColumns;

	public ViewInfo getViewInfo() {
		return viewInfo;
	}

	public void setViewInfo(ViewInfo viewInfo) {
		this.viewInfo = viewInfo;
	}

	/**
	 * A view counts as logical when it does not load data itself, and a missing base info counts
	 * as not logical. The sample view sets load data to true, so for it this returns false.
	 */
	public boolean isLogicView() {
		if (viewInfo == null) {
			return false;
		}
		return !viewInfo.isLoadData();
	}

	public List<ViewColumn> getViewColumns() {
		return viewColumns;
	}

	/**
	 * Returns the first column whose name equals columnName, so with duplicate names the earlier
	 * entry wins. In the sample, "assetid" resolves to the primary STRING column, not the later
	 * non-primary one. An empty string gets no special treatment and is compared like any other
	 * name.
	 */
	public ViewColumn getViewColumnByName(String columnName) {
		if (columnName == null || viewColumns == null) {
			return null;
		}
		for (ViewColumn vc : viewColumns) {
			if (columnName.equals(vc.getColumn())) {
				return vc;
			}
		}
		return null;
	}

	public void setViewColumns(List<ViewColumn> viewColumns) {
		this.viewColumns = viewColumns;
	}

	public List<ViewGroup> getViewGroups() {
		return viewGroups;
	}

	public void setViewGroups(List<ViewGroup> viewGroups) {
		this.viewGroups = viewGroups;
	}

	public List<ViewRefRawRegion> getViewRefRawRegions() {
		return viewRefRawRegions;
	}

	public void setViewRefRawRegions(List<ViewRefRawRegion> viewRefRawRegions) {
		this.viewRefRawRegions = viewRefRawRegions;
	}

	/**
	 * Never returns null: a missing name or a missing list gives a fresh empty list. In the
	 * sample, "productname" yields one reference, and it points at the non-main region.
	 */
	public List<ViewRefRawColumn> getViewRefRawColumnsByViewColumnName(String viewColumnName) {
		List<ViewRefRawColumn> ret = new ArrayList<>();
		if (viewColumnName == null || viewRefRawColumns == null) {
			return ret;
		}
		for (ViewRefRawColumn vrrc : viewRefRawColumns) {
			if (viewColumnName.equals(vrrc.getColumn())) {
				ret.add(vrrc);
			}
		}
		return ret;
	}

	public List<ViewRefRawColumn> getViewRefRawColumns() {
		return viewRefRawColumns;
	}

	public void setViewRefRawColumns(List<ViewRefRawColumn> viewRefRawColumns) {
		this.viewRefRawColumns = viewRefRawColumns;
	}

	/**
	 * Null or empty path, no region list, or a path held by no reference all give null. In the
	 * sample both regions carry group "1", so either raw path returns "1".
	 */
	public String getGroupCodeByRegionPath(String regionPath) {
		if (viewRefRawRegions == null || StringUtils.isEmpty(regionPath)) {
			return null;
		}

		for (ViewRefRawRegion vrrr : viewRefRawRegions) {
			if (regionPath.equals(vrrr.getRawPath())) {
				return vrrr.getGroupCode();
			}
		}
		return null;
	}

	/**
	 * Needs both the group match and the main flag, so a group whose references are all non-main
	 * yields null. In the sample, group "1" resolves to the first region, the only one flagged
	 * main.
	 */
	public String getMainPathByGroupCode(String groupCode) {
		if (viewRefRawRegions == null || StringUtils.isEmpty(groupCode)) {
			return null;
		}
		for (ViewRefRawRegion vrrr : viewRefRawRegions) {
			if (groupCode.equals(vrrr.getGroupCode()) && vrrr.isMain()) {
				return vrrr.getRawPath();
			}
		}
		return null;
	}

	public ViewRefRawRegion getViewRefRawRegionByPath(String path) {
		if (viewRefRawRegions == null || StringUtils.isEmpty(path)) {
			return null;
		}
		for (ViewRefRawRegion vrrr : viewRefRawRegions) {
			if (path.equals(vrrr.getRawPath())) {
				return vrrr;
			}
		}
		return null;
	}

	/**
	 * Returns null for missing input but an empty list when the group simply has no references, so
	 * callers must handle both.
	 */
	public List<ViewRefRawRegion> getViewRefRawRegionsByGroupCode(String groupCode) {
		if (viewRefRawRegions == null || StringUtils.isEmpty(groupCode)) {
			return null;
		}
		List<ViewRefRawRegion> ret = new ArrayList<>();
		for (ViewRefRawRegion vrrr : viewRefRawRegions) {
			if (groupCode.equals(vrrr.getGroupCode())) {
				ret.add(vrrr);
			}
		}
		return ret;
	}

	/**
	 * Same test as getMainPathByGroupCode but keyed by path: true only if a reference with this
	 * exact raw path is flagged main.
	 */
	public boolean isMainRegion(String path) {
		if (viewRefRawRegions == null || StringUtils.isEmpty(path)) {
			return false;
		}
		for (ViewRefRawRegion vrrr : viewRefRawRegions) {
			if (path.equals(vrrr.getRawPath()) && vrrr.isMain()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a fixed example with one group, two regions (one main, and one non-main carrying a
	 * stored join condition) and five column references; ViewInfoHelper returns it in test mode.
	 * Each call builds new objects.
	 */
	public static ViewFullInfo getSampleDataForAssetBOMSearch() {
		ViewFullInfo ret = new ViewFullInfo();

		ViewInfo vi = new ViewInfo();
		vi.setViewPath("/synthes/Asset_BOM_Search");
		vi.setLoadData(true);

		// Some column names appear twice, first as primary and then as non-primary, so name
		// lookups see the primary entry.
		List<ViewColumn> lstVc = new ArrayList<ViewColumn>();
		ViewColumn vc = new ViewColumn();
		vc.setColumn("assetid");
		vc.setPrimary(true);
		vc.setType(ViewColumnType.STRING);
		lstVc.add(vc);
		ViewColumn vc1 = new ViewColumn();
		vc1.setColumn("productsku");
		vc1.setPrimary(true);
		vc1.setType(ViewColumnType.STRING);
		lstVc.add(vc1);
		ViewColumn vc2 = new ViewColumn();
		vc2.setColumn("lotNumber");
		vc2.setPrimary(true);
		vc2.setType(ViewColumnType.LONG);
		lstVc.add(vc2);
		ViewColumn vc3 = new ViewColumn();
		vc3.setColumn("assetid");
		vc3.setPrimary(false);
		vc3.setType(ViewColumnType.STRING);
		lstVc.add(vc3);
		ViewColumn vc4 = new ViewColumn();
		vc4.setColumn("productsku");
		vc4.setPrimary(false);
		vc4.setType(ViewColumnType.STRING);
		lstVc.add(vc4);
		ViewColumn vc5 = new ViewColumn();
		vc5.setColumn("productname");
		vc5.setPrimary(false);
		vc5.setType(ViewColumnType.STRING);
		lstVc.add(vc5);
		ViewColumn vc6 = new ViewColumn();
		vc6.setColumn("configuredquantity");
		vc6.setPrimary(false);
		vc6.setType(ViewColumnType.DOUBLE);
		lstVc.add(vc6);

		List<ViewGroup> lstVg = new ArrayList<>();
		ViewGroup vg = new ViewGroup();
		vg.setCode("1");
		vg.setViewPath("/synthes/Asset_BOM_Search");
		lstVg.add(vg);

		List<ViewRefRawRegion> lstVrrr = new ArrayList<>();
		ViewRefRawRegion vrrr = new ViewRefRawRegion();
		vrrr.setGroupCode("1");
		vrrr.setViewPath("/synthes/Asset_BOM_Search");
		vrrr.setRawPath("/synthes/Asset_BOM");
		vrrr.setMain(true);
		lstVrrr.add(vrrr);

		ViewRefRawRegion vrrr1 = new ViewRefRawRegion();
		vrrr1.setGroupCode("1");
		vrrr1.setViewPath("/synthes/Asset_BOM_Search");
		vrrr1.setRawPath("/synthes/Product_Master");
		vrrr1.setMain(false);
		// The join condition is kept as an opaque string; nothing in this class parses it.
		vrrr1.setJoinCondition("key.item=/synthes/Asset_BOM.item;key.opco=TRAUMA");
		lstVrrr.add(vrrr1);

		List<ViewRefRawColumn> lstVrrc = new ArrayList<>();
		ViewRefRawColumn vrrc = new ViewRefRawColumn();
		vrrc.setGroupCode("1");
		vrrc.setViewPath("/synthes/Asset_BOM_Search");
		vrrc.setColumn("assetid");
		vrrc.setRawPath("/synthes/Asset_BOM");
		vrrc.setRawColumn("assetTagId");
		lstVrrc.add(vrrc);
		ViewRefRawColumn vrrc1 = new ViewRefRawColumn();
		vrrc1.setGroupCode("1");
		vrrc1.setViewPath("/synthes/Asset_BOM_Search");
		vrrc1.setColumn("productsku");
		vrrc1.setRawPath("/synthes/Asset_BOM");
		vrrc1.setRawColumn("item");
		lstVrrc.add(vrrc1);
		ViewRefRawColumn vrrc2 = new ViewRefRawColumn();
		vrrc2.setGroupCode("1");
		vrrc2.setViewPath("/synthes/Asset_BOM_Search");
		vrrc2.setColumn("productname");
		vrrc2.setRawPath("/synthes/Product_Master");
		vrrc2.setRawColumn("description");
		lstVrrc.add(vrrc2);
		ViewRefRawColumn vrrc3 = new ViewRefRawColumn();
		vrrc3.setGroupCode("1");
		vrrc3.setViewPath("/synthes/Asset_BOM_Search");
		vrrc3.setColumn("configuredquantity");
		vrrc3.setRawPath("/synthes/Asset_BOM");
		vrrc3.setRawColumn("quantity");
		lstVrrc.add(vrrc3);
		ViewRefRawColumn vrrc4 = new ViewRefRawColumn();
		vrrc4.setGroupCode("1");
		vrrc4.setViewPath("/synthes/Asset_BOM_Search");
		vrrc4.setColumn("lotNumber");
		vrrc4.setRawPath("/synthes/Asset_BOM");
		vrrc4.setRawColumn("lotNumber");
		lstVrrc.add(vrrc4);

		ret.setViewInfo(vi);
		ret.setViewColumns(lstVc);
		ret.setViewGroups(lstVg);
		ret.setViewRefRawRegions(lstVrrr);
		ret.setViewRefRawColumns(lstVrrc);

		return ret;
	}

}
