/*
 * Implements region operations on a GemFire cache. Keyed access goes through
 * RegionHelper.getRegion, and OQL runs on the cache's query service. Where-clause queries first
 * ask the injected indexer for matching keys, then bulk-read those keys from the region. Every
 * read path except queryForEntryList converts values through object2T, which turns PDX instances
 * and query structs into JSON text, or into the requested class by way of JSON. Failed or empty
 * queries return null, but getAll returns an empty list.
 */
package com.draledor.adf.grid.internal.impl;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.query.FunctionDomainException;
import com.gemstone.gemfire.cache.query.NameResolutionException;
import com.gemstone.gemfire.cache.query.Query;
import com.gemstone.gemfire.cache.query.QueryInvocationTargetException;
import com.gemstone.gemfire.cache.query.QueryService;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.query.Struct;
import com.gemstone.gemfire.cache.query.TypeMismatchException;
import com.gemstone.gemfire.cache.query.internal.StructImpl;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.indexer.IIndexerProvider;
import com.draledor.adf.grid.internal.IAdfServerOperations;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AdfServerOperationsImpl implements IAdfServerOperations {

    /**
     * Given a location, a where clause and an optional orderBy, returns the matching keys; only
     * the two index-driven query methods use it.
     */
    @Autowired
    private IIndexerProvider indexer;

    @Override
    public <T> T get(String location, Object key, Class<T> tClass) {

        Region region = RegionHelper.getRegion(location);

        Object o = region.get(key);

        return object2T(o, tClass);

    }

    @Override
    public <T> List<T> getAll(String location, Class<T> tClass) {

        Region region = RegionHelper.getRegion(location);
        List<T> resultList = new ArrayList<>();

        if (!region.isEmpty()) {

            // Each key is read with its own region.get. A value that object2T cannot convert, or
            // one removed in the meantime, adds a null element instead of being skipped.
            region.keySet().forEach(k -> {
                Object o = region.get(k);
                resultList.add(object2T(o, tClass));
            });

        }

        return resultList;
    }

    @Override
    public void put(String location, Object key, Object val) {

        Region region = RegionHelper.getRegion(location);
        region.put(key, val);

    }

    @Override
    public void remove(String location, Object key) {
        Region region = RegionHelper.getRegion(location);
        region.remove(key);
    }

    @Override
    public void removeAll(String location, Collection<?> keys) {
        Region region = RegionHelper.getRegion(location);
        region.removeAll(keys);
    }

    @Override
    public <T> List<T> oqlQuery(String location, String queryString, Object[] args, Class<T> tClass) {

        // The query runs on the cache-wide query service, so the region it reads is the one named
        // inside queryString.
        GemFireCacheImpl cache =  GemFireCacheImpl.getInstance();
        QueryService queryService = cache.getQueryService();
        Query query = queryService.newQuery(queryString);

        SelectResults results = null;

        // A null or zero-length args array runs the query unbound; otherwise args fill the
        // positional parameters in order.
        if (args == null || args.length == 0) {

            try {

                results = (SelectResults) query.execute();


            } catch (FunctionDomainException | TypeMismatchException | NameResolutionException | QueryInvocationTargetException e) {

                LogUtil.getCoreLog().error("region query error:", e);
                // Query errors are logged and reported as null instead of being thrown.
                return null;
            }

        } else {

            try {

                results = (SelectResults) query.execute(args);

            } catch (FunctionDomainException | TypeMismatchException | NameResolutionException | QueryInvocationTargetException e) {

                LogUtil.getCoreLog().error("region query error:", e);
                return null;
            }

        }


        List<Object> l = (List<Object>) results.asList();

        // An empty result also returns null, not an empty list.
        if (l == null || l.isEmpty()) return null;

        List<T> resultList = new ArrayList<>();

        l.forEach(o -> resultList.add(object2T(o, tClass)));

        return resultList;

    }

    @Override
    public <T> List<T> queryForList(String location, String queryString, String orderBy, Class<T> tClass) {

        Set<String> keys = indexer.query(location, queryString, orderBy);

        // No matching keys gives null and skips the region read.
        if (keys == null || keys.isEmpty()) return null;

        Region<String,PdxInstance> region = RegionHelper.getRegion(location);

        List<T> resultList = new ArrayList<>();

        // One bulk getAll fetches every matched value instead of making a get call for each key.
        Map<String, PdxInstance> values = region.getAll(keys);

        // Results follow the iteration order of the indexer's key set.
        keys.forEach(k -> {
            PdxInstance v = values.get(k);
            // the index may still find an entry just removed from the region
            if (v != null) {
                resultList.add(object2T(v, tClass));
            }
        });

        return resultList;
    }

    @Override
    public List<Map.Entry<String, String>> queryForEntryList(String location, String queryString, String orderBy) {

        Set<String> keys = indexer.query(location, queryString, orderBy);

        if (keys == null || keys.isEmpty()) return null;

        Region<String,PdxInstance> region = RegionHelper.getRegion(location);

        List<Map.Entry<String, String>> resultList = new ArrayList<>();

        // Here the order is that of the map getAll returns, and values go straight to JSON without
        // object2T.
        region.getAll(keys).forEach((k,v) -> {
            // the index may still find an entry just removed from the region
            if (v != null) {
                resultList.add(new AbstractMap.SimpleEntry<>(k, PdxUtils.toJson(v)));
            }
        });

        return resultList;

    }

    /**
     * Converts one stored value to tClass, or returns null when the value is null or of an
     * unhandled kind. For PDX and Struct values, any tClass that String is assignable to, such as
     * String or Object, receives the JSON text itself. Any other class is built from that JSON by
     * JsonUtils.
     */
    private <T> T object2T(Object o, Class<T> tClass) {

        if (o == null) {
            return null;
        }

        if (o instanceof PdxInstance) {

            if (tClass.isAssignableFrom(String.class)) {
                return (T) PdxUtils.toJson(o);
            } else {
                return JsonUtils.jsonToObject(PdxUtils.toJson(o), tClass);
            }


        }

        // A plain value that is already of the requested type is returned as is, for example an
        // Integer requested as Integer.
        if (tClass.isInstance(o)) {
            return (T) o;
        }

        if (o instanceof Struct) {

            StructImpl struct = (StructImpl) o;
            JsonObject jsonObj = JsonObject.create();

            // Each struct field becomes a JSON property of the same name, so a select of id and
            // name yields an object with those two keys.
            Arrays.stream(struct.getFieldNames()).forEach(f -> jsonObj.append(f, struct.get(f)));

            if (tClass.isAssignableFrom(String.class)) {
                return (T) jsonObj.toJson();
            } else {
                return JsonUtils.jsonToObject(jsonObj.toJson(), tClass);
            }


        }

        // Any other mismatch gives null, for example an Integer value requested as String.
        return null;
    }



}
