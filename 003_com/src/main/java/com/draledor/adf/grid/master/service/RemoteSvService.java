/*
 * Keeps remote service records in the REMOTE_SERVICES host region, keyed by a name built from the
 * grid id and the service name. Registration only adds records, removal is by that key, and
 * listing queries by grid id.
 */
package com.draledor.adf.grid.master.service;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.query.FunctionDomainException;
import com.gemstone.gemfire.cache.query.NameResolutionException;
import com.gemstone.gemfire.cache.query.QueryInvocationTargetException;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.query.TypeMismatchException;
import com.google.common.collect.Lists;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.master.domain.RemoteService;
import com.draledor.adf.grid.master.federal.FederalHostRegionHelper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class RemoteSvService extends AbstractHostService {

	/**
	 * Delegates to addRemoteService, so registering and adding behave the same.
	 */
	public boolean registerRemoteService(RemoteService data) {

		return this.addRemoteService(data);
	}

	/**
	 * The first record stored under a key stays; later registrations with the same grid and
	 * service name are ignored and still report true.
	 */
	public boolean addRemoteService(RemoteService data) {

		String serviceNameFull = GridPathNameUtil.formatRemoteNameWithPrefix(data.getGridId(), data.getServiceName());

		String regionManagerPath = FederalHostRegionHelper.REGION_NAMES.REMOTE_SERVICES.name();
		Region region = getHostRegion(GridPathNameUtil.formatPathWithoutPrefix(regionManagerPath));

		if (!region.containsKey(serviceNameFull)) {
			region.put(serviceNameFull, data);
		}

		return true;
	}

	/**
	 * identityKey must be the prefixed full name used when adding, since that is the region key.
	 */
	public boolean removeRemoteService(String identityKey) {

		String regionManagerPath = FederalHostRegionHelper.REGION_NAMES.REMOTE_SERVICES.name();
		Region region = getHostRegion(GridPathNameUtil.formatPathWithoutPrefix(regionManagerPath));
		region.remove(identityKey);

		return true;
	}
	
    /**
     * Returns an empty list when the grid has no services or the query fails.
     */
    public List<RemoteService> listRemoteServiceByGridId(String gridId) {
        
        String regionManagerPath = FederalHostRegionHelper.REGION_NAMES.REMOTE_SERVICES.name();
        Region region = getHostRegion(GridPathNameUtil.formatPathWithoutPrefix(regionManagerPath));
        List<RemoteService> results = Lists.newArrayList();
        SelectResults<RemoteService> remotes = null ;
        try {
             remotes = region.query(" gridId = '"+StringUtils.replace(gridId, "'", "''")+"'");
        } catch (FunctionDomainException | TypeMismatchException | NameResolutionException | QueryInvocationTargetException e) {
               log.error("", e);
        }
        
        if( remotes != null && !remotes.isEmpty() )
        for( RemoteService remote : remotes ){
                results.add(remote);
        }
        
        return results;
    }
}
