/*
 * Exposes region reads, writes, removals and index queries as remote methods. get, getAll and
 * queryForList delegate to the injected IAdfServerOperations. put, putAll and remove look the
 * region up through RegionHelper and write to it directly.
 */
package com.draledor.adf.grid.internal;

import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.manager.RegionHelper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

@RemoteService(securityCheckFlag = true, value = "RegionOpService")
public class RegionOpService {

    @Autowired
    private IAdfServerOperations serverOp;

    @RemoteMethod
    public <T> T get(String location, Class<T> tClass, String key) {
        // The remote signature takes the class before the key, but serverOp.get expects the key
        // first, so the arguments are reordered here.
        return serverOp.get(location, key, tClass);
    }

    @RemoteMethod
    public <T> List<T> getAll(String location, Class<T> tClass) {
        return serverOp.getAll(location, tClass);
    }

    @RemoteMethod
    public void put(String location, String key, Object val) {
        Region region = RegionHelper.getRegion(location);
        region.put(key, val);
    }

    @RemoteMethod
    public void putAll(String location, Set keys, Map m) {
        Region region = RegionHelper.getRegion(location);
        region.putAll(m);
    }

    @RemoteMethod
    public void remove(String location, String key) {
        Region region = RegionHelper.getRegion(location);
        region.remove(key);
    }

    @RemoteMethod
    public <T> List<T> queryForList(String location, Class<T> tClass, String queryString) {
        // The query string becomes the where clause, and no orderBy is given.
        return serverOp.queryForList(location, queryString, null, tClass);
    }
}
