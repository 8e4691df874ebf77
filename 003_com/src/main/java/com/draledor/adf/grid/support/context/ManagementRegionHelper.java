/*
 * Gives static access to a meta region named MANAGEMENT that holds member JMX and grid settings.
 * Values are keyed by the string names of MGM_KEYS, or by free-form keys through
 * writeMemberJmxConfig. The region is looked up on first use and cached in the singleton.
 * makeGridInfo combines the jmx_host value from that region with ADFConfigHelper settings to build
 * a GridInfo.
 */
package com.draledor.adf.grid.support.context;

import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.support.system.ADFConfigHelper.ITEMS;
import com.draledor.adf.grid.utils.LogUtil;

/**
 * for member jmx config
 */
public final class ManagementRegionHelper {
	public enum MGM_KEYS {
		jmx_host,
		jmx_rmi_port,
		as_master_grid,
		http_plugin_host,
		http_plugin_port,
		jmx_http_port,
		db_url,
		role_jmx_manager,
		grid_id,
		group
	}

	private static final String MGM_REGION_NAME = "MANAGEMENT";
	private static final ManagementRegionHelper inst = new ManagementRegionHelper();
	private Region<?, ?> configRegion;

	private ManagementRegionHelper() {

	}

	private static final Region getConfigRegion() {
		// The lookup is repeated on every call until it returns a non-null region.
		if (inst.configRegion == null) {
			inst.configRegion = RegionHelper.getMetaRegion(MGM_REGION_NAME);
		}
		return inst.configRegion;
	}
	
	
	public static final void writeMemberJmxConfig(String key,Object value) {
		getConfigRegion().put(key, value);
		LogUtil.getCoreLog().debug("Member jmx config writed,key:{},value:{}",key,value);
	}
	
	
	public static final void setValue(MGM_KEYS key,Object value) {
		// Uses the enum name as the key, so an entry written by writeMemberJmxConfig with the
		// string "jmx_host" is read by getValue(MGM_KEYS.jmx_host).
		getConfigRegion().put(key.name(), value);
	}

	public static final boolean containsKey(MGM_KEYS key) {
		return getConfigRegion().containsKey(key.name());
	}

	public static final Object getValue(MGM_KEYS key) {
		return getConfigRegion().get(key.name());
	}
	
	public static GridInfo makeGridInfo(){
		String wanArea = ADFConfigHelper.getProperty(ITEMS.SYSTEM_WAN_AREA);
		
		//from ManagementRegionHelper
		String jmxHost = (String)getValue(MGM_KEYS.jmx_host);
		//from ADFConfigHelper
		String gridName = ADFConfigHelper.getConfig(ITEMS.SYSTEM_GRIDNAME);
		String group = ADFConfigHelper.getConfig(ITEMS.SYSTEM_NAME);
		String locators = ADFConfigHelper.getConfig(ITEMS.LOCATORS);
		// Throws NumberFormatException when the port setting is missing or not numeric.
		int jmxManagerPort = Integer.parseInt(ADFConfigHelper.getConfig(ITEMS.JMX_MANAGER_PORT));
		
		GridInfo info = new GridInfo(gridName);
		info.setJmxAddress(jmxHost);
		info.setDefaultGroup(group);
		info.setDefaultGroup(group);
		info.setLocators(locators);
		info.setJmxManagerPort(jmxManagerPort);
		info.setMaster(ADFConfigHelper.getBoolean(ITEMS.AS_MASTER_GRID));
		// wanArea is read first but checked only after the other fields are set. A null wan area
		// throws ADFException, so no GridInfo is returned.
		if(wanArea==null){
			throw new ADFException("cannot find wanArea:" + wanArea + " ,wan area can not be null.");
		}
		info.setWanArea(wanArea);
		

		return info;
	}
}
