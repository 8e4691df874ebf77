/*
 * Maintains grid records in the master's GRIDS host region and answers listing and status queries
 * over them. Writes go through RegionGridService, while reads use the inherited region helpers
 * directly; group membership questions go to GroupService, which in turn calls back into putGrid
 * when a group comes online. gridOnline writes the grid record, its group relation and its group
 * entry in that order.
 */
package com.draledor.adf.grid.master.service;

import com.gemstone.gemfire.cache.Region;
import com.google.common.collect.Lists;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.connect.domain.GridInfoAndStatus;
import com.draledor.adf.grid.connect.domain.GridStatus;
import com.draledor.adf.grid.master.domain.RegionGrid;
import com.draledor.adf.grid.master.domain.RegionGridAndGroup;
import com.draledor.adf.grid.master.federal.FederalHostRegionHelper;
import com.draledor.adf.grid.utils.DomainConvertUtil;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GridService extends AbstractHostService {

	@Autowired
	private GroupService groupService;
	@Autowired
	private RegionGridService regionGridService;

	/**
	 * Passes a null record on to updateRegionGrid, whose handling of null decides the outcome.
	 */
	public boolean putGrid(String gridId) {
		return putGrid(gridId, null);
	}

	public boolean putGrid(String gridId, RegionGrid value) {
		return regionGridService.updateRegionGrid(gridId, value);
	}

	/**
	 * Returns the result of the write.
	 */
	public boolean updateGrid(String gridName, GridInfo data) {
		RegionGrid regionGrid = DomainConvertUtil.convertToRegionGrid(data);
		return putGrid(gridName, regionGrid);
	}

	/**
	 * Returns a copy of the key set, so later region changes do not alter the returned list.
	 */
	public List<String> listGridName() {
		String regionName = FederalHostRegionHelper.REGION_NAMES.GRIDS.name();
		Region<String, ?> region = getHostRegion(GridPathNameUtil.formatPathWithoutPrefix(regionName));
		return new ArrayList<String>(region.keySet());
	}

	/**
	 * contains is a null-safe substring test: "_default" or "x_default" returns every grid, while
	 * null or any other name is answered from the GROUP_WITH_GRID relations.
	 */
	public List<String> listGridName(String group) {
		if (StringUtils.contains(group, GroupService.DEFAULT_GROUP_NAME)) {
			return this.listGridName();
		}
		return groupService.queryGroupWithGrid(group);
	}

	public List<RegionGrid> listGridNameByWanArea(String wanArea) {
		String regionName = FederalHostRegionHelper.REGION_NAMES.GRIDS.name();
		Region<String, RegionGrid> region = getHostRegion(GridPathNameUtil.formatPathWithoutPrefix(regionName));
		// Single quotes are doubled to keep the OQL literal closed, so wanArea a'b becomes where
		// wanArea = 'a''b'.
		Set<RegionGrid> selectResults = queryRegion(regionName, "select * from " + region.getFullPath()
				+ " where wanArea = '" + StringUtils.replace(wanArea, "'", "''") + "'", RegionGrid.class);
		return Lists.newArrayList(selectResults);
	}

	public void gridOnline(GridInfo info) {
		RegionGrid regionGrid = DomainConvertUtil.convertToRegionGrid(info);
		// The grid record is keyed by its gridId, while the group relation below is built from the
		// grid name.
		putGrid(regionGrid.getGridId(), regionGrid);
		RegionGridAndGroup groupWithGrid = DomainConvertUtil.generateGroupInfo(info.getGridName(),
				info.getDefaultGroup());
		groupService.putGroupWithGrid(groupWithGrid);
		groupService.putGroup(info.getDefaultGroup());
	}

	public GridInfo getGridData(String gridName) {
		String regionName = FederalHostRegionHelper.REGION_NAMES.GRIDS.name();
		RegionGrid value = getRegionValue(regionName, gridName, RegionGrid.class);
		GridInfo info = DomainConvertUtil.convertToGridInfo(value);
		return info;
	}

	/**
	 * Read, change and write back; a grid with no record is left alone without error.
	 */
	public void setGridStatus(String gridName, GridStatus status) {
		String regionName = FederalHostRegionHelper.REGION_NAMES.GRIDS.name();
		RegionGrid value = getRegionValue(regionName, gridName, RegionGrid.class);
		if (value != null) {
			value.setStatus(status);
			putValue(regionName, gridName, value);
		}

	}

	/**
	 * Returns null for an unknown grid instead of converting a null record.
	 */
	public GridInfoAndStatus getGridAndStatus(String gridName) {
		String regionName = FederalHostRegionHelper.REGION_NAMES.GRIDS.name();
		RegionGrid value = getRegionValue(regionName, gridName, RegionGrid.class);
		if (value == null) {
			return null;
		}
		GridInfo info = DomainConvertUtil.convertToGridInfo(value);
		GridInfoAndStatus data = DomainConvertUtil.generateGridInfoAndStatus(info, value.getStatus());
		LogUtil.getCoreLog().trace("Get grid:{}'s gridInfo and status:{}", gridName, data);
		return data;
	}
}
