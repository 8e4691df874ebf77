package com.draledor.adf.grid.utils;

import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.connect.domain.GridInfoAndStatus;
import com.draledor.adf.grid.connect.domain.GridStatus;
import com.draledor.adf.grid.master.domain.ObjectsGroup;
import com.draledor.adf.grid.master.domain.RegionGrid;
import com.draledor.adf.grid.master.domain.RegionGridAndGroup;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.support.context.ManagementRegionHelper;

/**
 * Conversions between a grid's own description (GridInfo) and the master grid's records.
 */
public class DomainConvertUtil {

	/**
	 * This grid's GridInfo, from its settings and the MANAGEMENT region
	 * (ManagementRegionHelper.makeGridInfo).
	 */
	public static GridInfo makeGridInfo() {
		return ManagementRegionHelper.makeGridInfo();
	}

	/**
	 * Null for null. The record has no status yet; the grid reports it separately.
	 */
	public static RegionGrid convertToRegionGrid(GridInfo info) {
		if (info == null) {
			return null;
		}
		RegionGrid grid = new RegionGrid();
		grid.setGridId(info.getGridName());
		grid.setLocators(info.getLocators());
		grid.setWanArea(info.getWanArea());
		return grid;
	}

	/**
	 * Null for null.
	 */
	public static GridInfo convertToGridInfo(RegionGrid grid) {
		if (grid == null) {
			return null;
		}
		GridInfo info = new GridInfo(grid.getGridId(), grid.getLocators());
		info.setWanArea(grid.getWanArea());
		return info;
	}

	/**
	 * The grid as a member of the group; a grid's default group is named after the group.
	 */
	public static RegionGridAndGroup generateGroupInfo(String gridName, String groupName) {
		RegionGridAndGroup relation = new RegionGridAndGroup();
		relation.setGridId(gridName);
		relation.setGroupId(groupName);
		return relation;
	}

	public static GridInfoAndStatus generateGridInfoAndStatus(GridInfo info, GridStatus status) {
		return new GridInfoAndStatus(info, status);
	}

	/**
	 * The grid's default group, in the default category, named and keyed by its name.
	 */
	public static ObjectsGroup convertToGroupFromGridInfo(GridInfo info) {
		ObjectsGroup group = new ObjectsGroup();
		group.setGroupId(info.getDefaultGroup());
		group.setGroupName(info.getDefaultGroup());
		group.setCategoryId(SecUtils.DEFAULT_GROUP);
		return group;
	}
}
