/*
 * Names the host-side regions and turns a region name into its path under the "_HOST" prefix.
 * getRegionPathWithPrefix returns the joined path after GridPathNameUtil.escapePath. getRegion
 * joins the same two parts without escaping and looks the region up through RegionHelper.
 */
package com.draledor.adf.grid.master.federal;

import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.manager.RegionHelper;

public class FederalHostRegionHelper {
	private static final String PATH_SEPARATOR = "/";

    private static final String HOST_REGION_PREFIX = "_HOST";
    
	/**
	 * Each constant names one host region; the comments above groups of constants describe what
	 * that region holds.
	 */
	public static enum REGION_NAMES{
		REGIONS,
		GRIDS,
		
		//RemoteService通讯需要的用户权限
		USER_ROLES,
		USER_ROLE_GROUPS,
		
		//RemoteService的数据结构
		REMOTE_SERVICES,
		
		//Manager User 映射关系
		MANAGER_USER,
		
		//Region授权信息
		REGION_PRIVILEGES,
		
		//Grid授权信息
		GRID_PRIVILEGES,
		
		//RemoteService授权信息
		REMOTE_SERVICE_PRIVILEGES,
		
		//Object对象存放
		OBJECTS_CATEGORY,
		OBJECTS_GROUP,
		
		//用户组授权到Grid
		GROUP_WITH_GRID,
		//用户组授权到Region
		GROUP_WITH_REGION,
		//用户组授权到RemoteService
		GROUP_WITH_RS,
		
		//存放用户组权限
		GROUP_PRIVILEGES,
		
		//存放用户会话
		SESSION,
		
		//存放数据库的COLUMN特殊授权
		COLUMN_MASK,
		COLUMN_PRIVILEGES,
		
		RESTAPI_RESULT,
		OBJECTS_SOURCES,
		GROUP_MAPPING
	}
	
	/**
	 * Example: regionName "GRIDS" gives "_HOST/GRIDS" before escaping; what escapePath then
	 * changes is decided in GridPathNameUtil.
	 */
	public static String getRegionPathWithPrefix(String regionName) {
        String fullPath = GridPathNameUtil.escapePath(HOST_REGION_PREFIX
                + PATH_SEPARATOR + regionName);
        return fullPath;
    }

    /**
     * Builds the same "_HOST/" + regionName path but unescaped, so "SESSION" is looked up as
     * "_HOST/SESSION"; K and V are chosen by the caller and are not checked here.
     */
    public static <K, V> Region<K, V> getRegion(String regionName) {
        String fullPath = HOST_REGION_PREFIX + PATH_SEPARATOR + regionName;
        return RegionHelper.<K, V>getRegion(fullPath);
    }
}
