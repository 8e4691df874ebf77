/*
 * Puts one key and value into the region found by name. It throws ServerOperationException when
 * RegionHelper finds no region for that name.
 */
package com.draledor.adf.grid.plugin.core;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.client.ServerOperationException;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.manager.RegionHelper;

@RemoteService
public class PutDataFunction {
@RemoteMethod
public void putData(String regionName,String key,Object value){
	Region r = RegionHelper.getRegion(regionName);
	if(r!=null){
		r.put(key,value);
	}else{
		throw new ServerOperationException("region not exist.["+regionName+"]");
	}
}
}
