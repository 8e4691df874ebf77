/*
 * Manages groups in the master's OBJECTS_GROUP host region and the group-to-grid relations in
 * GROUP_WITH_GRID. Group entries and relations are written through putValue, relations are found
 * or deleted by OQL conditions on groupId, and removing a group clears its relations before the
 * group entry itself. groupOnline calls GridService.putGrid while GridService calls back here for
 * group listings, so the two components depend on each other.
 */
package com.draledor.adf.grid.master.service;

import com.gemstone.gemfire.cache.Region;
import com.google.common.collect.Lists;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.master.domain.ObjectsGroup;
import com.draledor.adf.grid.master.domain.RegionGrid;
import com.draledor.adf.grid.master.domain.RegionGridAndGroup;
import com.draledor.adf.grid.master.domain.RegionPath;
import com.draledor.adf.grid.master.federal.FederalHostRegionHelper;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.utils.DomainConvertUtil;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class GroupService extends AbstractHostService {

	@Autowired
	private GridService gridService;
	/**
	 * GridService.listGridName treats any group name containing this text as meaning all grids.
	 */
	public static final String DEFAULT_GROUP_NAME = "_default";

	/**
	 * Builds a fresh entry with the default category and stores it under the key the entry
	 * generates, replacing any existing one; it always returns true.
	 */
	public boolean putGroup(String groupName) {
		String regionName = FederalHostRegionHelper.REGION_NAMES.OBJECTS_GROUP.name();
		ObjectsGroup value = new ObjectsGroup();
		value.setGroupName(groupName);
		value.setCategoryId(SecUtils.DEFAULT_GROUP);
		putValue(regionName, value.genarateKey(), value);
		return true;
	}

	public boolean putGroup(String groupId, ObjectsGroup value) {
		if (value == null) {
			return false;
		}
		String regionName = FederalHostRegionHelper.REGION_NAMES.OBJECTS_GROUP.name();
		ObjectsGroup oldValue = getRegionValue(regionName, groupId, ObjectsGroup.class);
		// Only when an earlier entry exists is its create time carried over and the category reset
		// to the default; a new entry is stored with the fields it arrived with.
		if (oldValue != null && oldValue instanceof ObjectsGroup) {
			value.setCreateTime(oldValue.getCreateTime());
			value.setCategoryId(SecUtils.DEFAULT_GROUP);
		}
		putValue(regionName, groupId, value);
		LogUtil.getCoreLog().debug("Set group info:{} with groupId:{}", value, groupId);
		return true;
	}

	/**
	 * 保存 Group和GridId的关系
	 */
	public boolean putGroupWithGrid(RegionGridAndGroup relationShip) {
		String regionName = FederalHostRegionHelper.REGION_NAMES.GROUP_WITH_GRID.name();
		// A null relation throws, whereas putGroup returns false for a null group.
		if (relationShip == null) {
			throw new ADFException("putGroupWithGrid error,region:" + regionName + " relation is null");
		}
		putValue(regionName, relationShip.genarateKey(), relationShip);
		LogUtil.getCoreLog().info("Set relationship between group and grid:{}", relationShip);
		return true;
	}

	public boolean removeGroup(String groupId) {
		String regionName = FederalHostRegionHelper.REGION_NAMES.GROUP_WITH_GRID.name();
		Region<String, RegionPath> region = getHostRegion(GridPathNameUtil.formatPathWithoutPrefix(regionName));
		// Relations are found by their groupId field with single quotes doubled; if the key query
		// fails it throws, and neither the relations nor the group entry is removed.
		List<String> regionKeys = this.getKeysAllFromRegion(regionName,
				"groupId = '" + StringUtils.replace(groupId, "'", "''") + "'");
		region.removeAll(regionKeys);
		regionName = FederalHostRegionHelper.REGION_NAMES.OBJECTS_GROUP.name();
		region = getHostRegion(GridPathNameUtil.formatPathWithoutPrefix(regionName));
		region.remove(groupId);
		return true;
	}

	/**
	 * 获取GROUP_WITH_GRID 包含的gridId列表
	 */
	public List<String> queryGroupWithGrid(String groupName) {
		String regionName = FederalHostRegionHelper.REGION_NAMES.GROUP_WITH_GRID.name();
		Region region = getHostRegion(regionName);
		LogUtil.getCoreLog().debug("Get region of {} is {}", regionName, region);
		if (region == null) {
			LogUtil.getCoreLog().error("Get region of {} is null, return null", regionName);
			return new ArrayList<>();
		}
		// Quotes in groupName are doubled, so a'b is matched as groupId='a''b'; the result order
		// follows the iteration order of the returned set.
		String queryString = "select gridId from " + region.getFullPath() + " where groupId='"
				+ StringUtils.replace(groupName, "'", "''") + "'";
		Set<String> selectResults = queryRegion(regionName, queryString, String.class);
		Iterator<String> it = selectResults.iterator();
		List<String> result = new ArrayList<String>();
		while (it.hasNext()) {
			String value = it.next();
			result.add(value);
		}
		return result;
	}

	public List<String> listGroupName() {
		String regionName = FederalHostRegionHelper.REGION_NAMES.OBJECTS_GROUP.name();
		Region<String, ObjectsGroup> region = getHostRegion(GridPathNameUtil.formatPathWithoutPrefix(regionName));
		Collection<ObjectsGroup> groups = region.values();
		List<String> groupNames = Lists.newArrayList();
		for (ObjectsGroup group : groups) {
			groupNames.add(group.getGroupName());
		}
		return groupNames;
	}

	/**
	 * With data present, the converted group is stored under the group name taken from data.
	 */
	public boolean updateGroup(String groupName, GridInfo data) {
		if (data == null) {
			this.putGroup(groupName);
		} else {
			ObjectsGroup group = DomainConvertUtil.convertToGroupFromGridInfo(data);
			this.putGroup(group.getGroupName(), group);
		}
		return true;
	}

	/**
	 * Same three writes as GridService.gridOnline, but here the grid record is keyed by grid name
	 * rather than grid id.
	 */
	public void groupOnline(GridInfo info) {
		if (info == null) {
			return;
		}
		String groupName = info.getDefaultGroup();
		String gridName = info.getGridName();
		RegionGrid regionGrid = DomainConvertUtil.convertToRegionGrid(info);
		gridService.putGrid(gridName, regionGrid);
		RegionGridAndGroup groupWithGrid = DomainConvertUtil.generateGroupInfo(gridName, groupName);
		putGroupWithGrid(groupWithGrid);
		putGroup(groupName);
	}
}
