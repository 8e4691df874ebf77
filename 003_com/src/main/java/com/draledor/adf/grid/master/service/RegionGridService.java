/*
 * Reads and writes grid records kept in the GRIDS host region, keyed by grid identity.
 */
package com.draledor.adf.grid.master.service;

import com.draledor.adf.grid.connect.domain.GridStatus;
import com.draledor.adf.grid.master.domain.RegionGrid;
import com.draledor.adf.grid.master.federal.FederalHostRegionHelper;
import com.draledor.adf.grid.utils.LogUtil;

import org.springframework.stereotype.Component;

/**
 * The service to manage GRIDs
 */
@Component
public class RegionGridService extends AbstractHostService {

	public RegionGridService() {
	}

	/**
	 * Stores the record under the key and always returns true. When neither a stored nor a new
	 * value exists, an offline placeholder with the key as its grid id is stored. When both exist,
	 * the new value keeps the stored creation time and status, so callers cannot change the status
	 * through this method.
	 */
	public boolean updateRegionGrid(String indentityKey, RegionGrid value) {

		String regionName = FederalHostRegionHelper.REGION_NAMES.GRIDS.name();
		RegionGrid oldValue = this.getRegionValue(regionName, indentityKey, RegionGrid.class);

		if (oldValue == null && value == null) {
			value = new RegionGrid();
			value.setGridId(indentityKey);
			value.setStatus(GridStatus.offline);
		}else if( (value != null && oldValue != null)) {
			value.setCreateTime(oldValue.getCreateTime());
			value.setStatus(oldValue.getStatus());
		}

		this.putValue(regionName, indentityKey, value);
		LogUtil.getCoreLog().info("Set {}={} on region:{}", indentityKey, value, regionName);
		return true;
	}

	public RegionGrid getRegionGrid(String identityKey) {

		String regionName = FederalHostRegionHelper.REGION_NAMES.GRIDS.name();
		RegionGrid regionGrid = this.getRegionValue(regionName, identityKey, RegionGrid.class);

		return regionGrid;
	}
}
