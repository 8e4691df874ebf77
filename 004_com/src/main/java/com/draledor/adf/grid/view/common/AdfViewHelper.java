/*
 * Static helpers for reading grid data in two ways: OQL queries run through the query service of
 * the grid that owns a region path, and key lookups and JSQL queries handed to LocalQuery and
 * CurationRawDataHelper. The OQL methods are stacked: oqlQueryForObject calls oqlQueryForList,
 * which calls oqlQuery. Each passes a null from below straight up, so a failed query and an empty
 * result both reach callers of the object form as null. The queryFor and max methods return
 * key/value entries whose values are text or, for maxRec and queryForMap, maps. The class has no
 * fields, so no state is kept between calls.
 */
package com.draledor.adf.grid.view.common;

import com.gemstone.gemfire.cache.query.FunctionDomainException;
import com.gemstone.gemfire.cache.query.NameResolutionException;
import com.gemstone.gemfire.cache.query.Query;
import com.gemstone.gemfire.cache.query.QueryInvocationTargetException;
import com.gemstone.gemfire.cache.query.QueryService;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.query.TypeMismatchException;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.client.api.remote.RawDataValue;
import com.draledor.adf.curation.LocalQuery;
import com.draledor.adf.curation.actors.remote.CurationRawDataHelper;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.manager.MultipleUserSupporter;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class AdfViewHelper {
    /**
     * Returns the first row of the OQL result, or null if the query failed or matched nothing. A
     * PdxInstance row is converted to a map by PdxUtils; any other row is returned as the query
     * produced it.
     */
    public static Object oqlQueryForObject(String regionPath, String oql, Object[] args) {
        List<Object> list = oqlQueryForList(regionPath, oql, args);
        if (list == null || list.isEmpty()) {
            return null;
        }

        Object result = list.get(0);
        if (result instanceof PdxInstance) {
            return PdxUtils.pdxToMap((PdxInstance) result);
        }
        return result;
    }

    /**
     * Turns the SelectResults into a List. A null here means oqlQuery caught and logged a query
     * exception, while a query that matched nothing still returns a list.
     */
    public static List<Object> oqlQueryForList(String regionPath, String oql, Object[] args) {
        SelectResults bag = oqlQuery(regionPath, oql, args);
        if (bag == null) {
            return null;
        }

        return bag.asList();
    }

    /**
     * The query service is taken from the grid that owns the region path, so the OQL runs against
     * that grid. Query exceptions are logged and turned into null rather than rethrown.
     */
    public static SelectResults oqlQuery(String regionPath, String oql, Object[] args) {
        // The grid id is resolved from the region path, and that grid's region service supplies
        // the QueryService, so the same OQL text runs on different grids depending on regionPath.
        String gridId = RegionHelper.getGridIdByRegionPath(regionPath);
        QueryService queryService = MultipleUserSupporter.getRegionService(gridId).getQueryService();
        Query query = queryService.newQuery(oql);
        // A null array and a zero-length array both take the no-argument execute. Only the four
        // query exceptions are caught; anything else thrown by execute, or by the SelectResults
        // cast, reaches the caller.
        if (args == null || args.length == 0) {
            try {
                return (SelectResults) query.execute();
            } catch (FunctionDomainException | TypeMismatchException | NameResolutionException
                    | QueryInvocationTargetException e) {
                LogUtil.getCoreLog().error("region query error:", e);
                return null;
            }
        }
        try {
            // Positional bind parameters in the OQL, $1, $2 and so on, take their values from args
            // in array order.
            return (SelectResults) query.execute(args);
        } catch (FunctionDomainException | TypeMismatchException | NameResolutionException
                | QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error("region query error:", e);

            return null;
        }
    }


    public static Map.Entry<String, String> queryForObject(String basePath, String jsql, String sort) {
        return LocalQuery.queryForObject(basePath, jsql, null);
    }

    public static Map.Entry<String, Map<String, Object>> queryForMap(String basePath, String jsql) {
        return LocalQuery.queryForMap(basePath, jsql);
    }

    /**
     * This is the shortest overload, with no field and no row limit. It reaches LocalQuery through
     * the String-field overload, which the cast selects.
     */
    public static List<Map.Entry<String, String>> queryForList(String basePath, String jsql) {
        return queryForList(basePath, jsql, (String) null);
    }

    /**
     * Limits the result to top rows and selects no particular field.
     */
    public static List<Map.Entry<String, String>> queryForList(String basePath, String jsql, int top) {
        return queryForList(basePath, jsql, null, top);
    }

    public static List<Map.Entry<String, String>> queryForList(String basePath, String jsql, String field) {
        return LocalQuery.queryForList(basePath, jsql, field);
    }


    public static List<Map.Entry<String, String>> queryForList(String basePath, String jsql, String field, int top) {
        return LocalQuery.queryForList(basePath, jsql, field, top);
    }

    public static List<Map.Entry<String, String>> queryForList(String basePath, String jsql, String field, int top,
            String orderBys) {
        return LocalQuery.queryForList(basePath, jsql, field, top, orderBys);
    }

    /**
     * Looks up one record by key and returns a single field as text via toString. Null comes back
     * when the key has no record, when the record lacks the field, and when the field holds null.
     */
    public static String get(String basePath, String key, String field) {
        Map<String, Object> map = get(basePath, key);
        if (map == null) {
            return null;
        }

        Object value = map.get(field);
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    public static Map<String, Object> get(String basePath, String key) {
        // Returns the record as a map, or null when fetchByKey finds nothing for the key.
        RawDataValue value = CurationRawDataHelper.getInstance().fetchByKey(basePath, key);
        if (value == null) {
            return null;
        }

        return value.toMap();
    }

    /**
     * The sort column is also the returned field, so max(p, q, "amount") orders by "amount desc"
     * and asks for field "amount".
     */
    public static Map.Entry<String, String> max(String basePath, String jsql, String sort) {
        return max(basePath, jsql, sort, sort);
    }

    public static Map.Entry<String, Map<String, Object>> maxRec(String basePath, String jsql, String sort) {
        // Fetches one row ordered by sort descending, with no field selected, so the entry value
        // is the whole record, which JsonObject below turns into a map. For sort "updateTime" the
        // order string is "updateTime desc".
        List<Map.Entry<String, String>> list = LocalQuery.queryForList(basePath, jsql, null, 1, sort + " desc");
        if (list == null || list.isEmpty()) {
            return null;
        }

        Map.Entry<String, String> entry = list.get(0);
        if (entry == null) {
            return null;
        }

        String value = entry.getValue();
        // A missing or empty value yields null rather than an empty map.
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        JsonObject jo = JsonObject.append(value);
        // A one-entry map is used only to build the Map.Entry that pairs the row key with its
        // parsed fields.
        Map<String, Map<String, Object>> m = new HashMap<>();
        m.put(entry.getKey(), jo.toMap());

        return m.entrySet().iterator().next();
    }

    public static Map.Entry<String, String> max(String basePath, String jsql, String sort, String field) {
        // Unlike maxRec, this passes field as the field argument; the order is still "<sort> desc"
        // with a limit of 1.
        List<Map.Entry<String, String>> list = LocalQuery.queryForList(basePath, jsql, field, 1, sort + " desc");
        if (list == null || list.size() == 0) {
            return null;
        }
        Map.Entry<String, String> entry = list.get(0);
        if (entry == null) {
            return null;
        }
        String value = entry.getValue();
        // An empty value is reported as no result, the same as when no row is found.
        if (StringUtils.isEmpty(value)) {
            return null;
        }
        // The single-entry map again serves only to produce a Map.Entry of key and value.
        Map<String, String> m = new HashMap<>();
        m.put(entry.getKey(), value);

        return m.entrySet().iterator().next();
    }
}
