/*
 * Exposes the PDX-type helper operations as remote methods with the security check enabled, each
 * one delegating directly to RegionPdxTypeRegionHelper. The rebuild and remove operations return
 * the helper's "success" or "fail" string wrapped in a single-element list.
 */
package com.draledor.adf.grid.data.verhist;

import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RemoteService(securityCheckFlag = true, value = RegionPdxTypeRemoteService.SRV_ID)
public class RegionPdxTypeRemoteService {

	public static final String SRV_ID = "com.draledor.adf.grid.data.verhist.RegionPdxTypeRemoteService";
	
	@RemoteMethod
	public List<RegionPdxTypeValue> getAllPdxTypeByRegion(String gridPath) throws Exception {
		return RegionPdxTypeRegionHelper.getAllPdxTypeByRegion(gridPath);
	}
	
	@RemoteMethod
	public Set[] fetchFieldInfoForRegion(String gridPath) throws Exception {
		return RegionPdxTypeRegionHelper.fetchFieldInfoForRegion(gridPath);
	}
	
	@RemoteMethod
	public List<String> rebuildRegionPdxType(String gridPath) throws Exception {
		List<String> list = new ArrayList<String>();
		list.add(RegionPdxTypeRegionHelper.rebuildRegionPdxType(gridPath));
		return list;
	}
	
	@RemoteMethod
	public List<String> removeAllRegionPdxType(String gridPath) throws Exception {
		List<String> list = new ArrayList<String>();
		list.add(RegionPdxTypeRegionHelper.removeRegionPdxType(gridPath));
		return list;
	}
}
