/*
 * Singleton that pushes object metadata for grids, remote services and regions to the local
 * security service. It also keeps a process-wide map of region names to their status. updateRegion
 * applies a region change locally. updateRegionByFunction can apply it locally as well, then
 * always sends it to a server member as a function call.
 */
package com.draledor.adf.grid.manager.register;

import com.gemstone.gemfire.cache.client.NoAvailableServersException;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.draledor.adf.grid.common.GemfireUtil;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.master.domain.ValidStatus;
import com.draledor.adf.grid.security.data.GridObjectType;
import com.draledor.adf.grid.security.manager.SecurityLocalService;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.data.gemfire.function.execution.GemfireOnMemberFunctionTemplate;

public class LocalRegisterManager {
	private static LocalRegisterManager INST = new LocalRegisterManager();
	/**
	 * singleton instance
	 */
	public static LocalRegisterManager getInstance() {
		return INST;
	}

	/**
	 * Captured at construction. While it is null, updateObject fetches it again on each call.
	 */
	private SecurityLocalService securityRs = SecurityLocalService.getInstance();

	public void updateObject(String objName, GridObjectType type, ValidStatus valid) {
		if(securityRs == null) {
			securityRs = SecurityLocalService.getInstance();
		}
		if(securityRs != null) {
			securityRs.updateObjectsMetaFromLocal(objName, type, valid);
		}else {
			// Without the security service the update is logged and the caller is told it failed,
			// so it can be retried.
			LogUtil.getCoreLog().warn("obj:{} not reg", objName);
			throw new IllegalStateException("security service not available, obj: " + objName);
		}
	}

	/**
	 * useQueue is only logged; the update is applied directly.
	 */
	public void updateGridObject(String gridId, boolean useQueue) {
		LogUtil.getCoreLog().debug("register grid objects .gridId: {}, useQueue:{}", gridId, useQueue);
		updateObject(gridId, GridObjectType.GRID, ValidStatus.VALID);
	}

	/**
	 * As with grids, useQueue is only logged and the update runs immediately.
	 */
	public void updateRemoteService(String serviceName, ValidStatus valid, boolean useQueue) {
		LogUtil.getCoreLog().debug("register remote service .serviceName: {}, useQueue:{}", serviceName, useQueue);
		updateObject(serviceName, GridObjectType.REMOTE_SERVICE, valid);
	}

	// ///////////////////////////////// local region path ///////////////////////////////
	private static final Map<String, ValidStatus> regionPaths = new ConcurrentHashMap<>();

	/**
	 * The map is static, so every caller sees the same entries. The result is a sorted copy: keys
	 * {"b","a"} give ["a","b"], and editing the list does not touch the map.
	 */
	public List<String> listLogicRegions() {
		List<String> list = new ArrayList<String>(regionPaths.keySet());
		Collections.sort(list);
		return list;
	}

	public void registerRegion(String regionName, ValidStatus valid) {
		regionPaths.put(regionName, valid);
	}

	/**
	 * The escaped path is used for the normal-region check and the security update, but the map
	 * key is the name as given. Regions that fail the check are ignored entirely, and useQueue is
	 * unused.
	 */
	public void updateRegion(String regionName, ValidStatus valid, boolean useQueue) {
		String fullPath = GridPathNameUtil.escapePath(regionName);
		if (RegionHelper.isNormalRegion(fullPath)) {
			registerRegion(regionName, valid);
			updateObject(fullPath, GridObjectType.REGION, valid);
		}
	}

	public void updateRegionByFunction(final String regionName, final ValidStatus valid, boolean useFunction) {
		LogUtil.getCoreLog().debug("register region path .regionName: {}, useFunction:{}", regionName, useFunction);
        // The member is looked up before the optional local update. If none is found, the
        // exception is thrown after the local update has already been applied.
        DistributedMember member = GemfireUtil.getAnyMemberOnServerSide();
        if (!useFunction) {
            updateRegion(regionName, valid, false);
        }
		if(member != null) {
			GemfireOnMemberFunctionTemplate functionTemplate = new GemfireOnMemberFunctionTemplate(member);
			// The unescaped region name and the status are sent as the function arguments.
			functionTemplate.executeAndExtract("SecurityMemberFunction.updateObjectMetaByKey", regionName, valid);
		} else {
			throw new NoAvailableServersException("no members found.");
		}

	}

}
