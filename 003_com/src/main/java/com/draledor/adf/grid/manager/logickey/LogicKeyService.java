/*
 * Stores and reads region entries addressed by a JSON key string whose fields are matched through
 * a Lucene index rather than by exact key equality. localGet turns the key's fields into a
 * conjunctive query and picks the index repository for the key's bucket or for the replicated
 * region. It then maps each hit back to a LogicKey. Writes outside a full load overwrite every
 * matching entry, or create one new LogicKey entry when nothing matches. Reads return the first
 * match, and removal deletes all matches. A FULL_LOAD callback argument skips the index lookup on
 * writes.
 */
package com.draledor.adf.grid.manager.logickey;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.internal.cache.BucketRegion;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.ADFCriteria;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.client.api.query.QueryHelper;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.indexer.IIndexerProvider;
import com.draledor.adf.grid.indexer.lucene.LuceneQueryProvider;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IIndexRepository;
import com.draledor.adf.grid.indexer.lucene.internal.repository.impl.PartitionedRepositoryManager;
import com.draledor.adf.grid.indexer.lucene.internal.repository.impl.ReplicatedRepositoryManager;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.query.criteria.ADFCriteriaImpl;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.search.Query;
import org.springframework.beans.factory.annotation.Autowired;

@RemoteService(securityCheckFlag = false, value = "_logic_key_service")
public class LogicKeyService {
    /**
     * Callback-argument key; its value's string form is read as a boolean, so "true" in any letter
     * case turns on full-load mode.
     */
    private static final String FULL_LOAD = "FULL_LOAD";

    /**
     * Supplies the per-region repository managers that localGet searches.
     */
    @Autowired
    private IIndexerProvider indexer;

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
    public void put(String path, String key, PdxInstance valuePdx, Map<String, Object> callBackArgs) {
        Region region = RegionHelper.getRegion(path);
        // In full-load mode the index is not consulted, so the value goes under a fresh LogicKey
        // even if matching entries already exist.
        if (isFullLoad(callBackArgs)) {
            region.put(LogicKeyHelper.buildLogicKey(key), valuePdx, callBackArgs);
        } else {
            List<LogicKey> keyList = localGet(path, key);
            if (keyList == null || keyList.isEmpty()) {
                region.put(LogicKeyHelper.buildLogicKey(key), valuePdx, callBackArgs);
            } else {
                // Every matching entry keeps its own key and receives the same value in one
                // putAll; for example, two hits mean both entries get valuePdx.
                Map<LogicKey, PdxInstance> m = new HashMap<>();
                keyList.forEach(k -> {
                    m.put(k, valuePdx);
                });
                region.putAll(m, callBackArgs);
            }
        }
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
    public void putAll(String path, Set<String> keys, Map<String, PdxInstance> valMap, Map<String, Object> callBackArgs) {
        Region region = RegionHelper.getRegion(path);
        // A null or empty key set or a null value map makes this a no-op. Only value-map entries
        // whose key is also in keys are written.
        if (keys != null && keys.size() > 0 && valMap != null) {
            Map<LogicKey, PdxInstance> lkMap = new HashMap<>();

            if (isFullLoad(callBackArgs)) {
                valMap.forEach((k, v) -> {
                    if (keys.contains(k)) lkMap.put(LogicKeyHelper.buildLogicKey(k), v);
                });
            } else {
                valMap.forEach((k, v) -> {
                    if (keys.contains(k)) {
                        // Each key runs its own index query, so n keys cost n searches.
                        List<LogicKey> keyList = localGet(path, k);
                        if (keyList == null || keyList.isEmpty()) {
                            lkMap.put(LogicKeyHelper.buildLogicKey(k), v);
                        } else {
                            keyList.forEach(key -> lkMap.put(key, v));
                        }
                    }
                });
            }

            // All collected entries go out in one putAll; a key listed in keys but absent from
            // valMap is simply skipped.
            region.putAll(lkMap, callBackArgs);
        }

    }

    /**
     * Example: a FULL_LOAD value of "TRUE" or Boolean.TRUE gives true; "yes", a missing entry or a
     * null map give false.
     */
    private boolean isFullLoad(Map<String, Object> callBackArgs) {
        if (callBackArgs != null) {
            Object fullLoad = callBackArgs.get(FULL_LOAD);
            return fullLoad != null && Boolean.valueOf(fullLoad.toString()).booleanValue();
        } else {
            return false;
        }
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
    public Object get(String path, String key) {
        // Several entries may match; only the first hit in the list returned by the repository is
        // read.
        List<LogicKey> keyList = localGet(path, key);
        if (keyList == null || keyList.isEmpty()) {
            return null;
        }
        return RegionHelper.getRegion(path).get(keyList.get(0));
    }

    /**
     * Returns null, never an empty list, for a blank key, an unparsable or empty query or no hits;
     * a failed search throws an UncheckedIOException.
     */
    private List<LogicKey> localGet(String path, String key) {
        if (StringUtils.isNotBlank(key)) {
            // The key is parsed as a JSON object, and each field becomes one clause of the query.
            JsonObject keyObj = JsonObject.append(key);
            ADFCriteria cr = null;
            Object value = null;
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, Object> entry : keyObj.toMap().entrySet()) {
                value = entry.getValue();
                // A null or empty field value becomes a parenthesized is-null criterion instead of
                // a phrase match.
                if (value == null || StringUtils.isEmpty(value.toString())) {
                    cr = new ADFCriteriaImpl(entry.getKey()).isNull();
                    // Clauses are joined with AND, so an entry must match every field of the key.
                    if (sb.length() > 0) {
                        sb.append(" AND ");
                    }
                    sb.append("(" + cr.toQueryString() + ")");
                } else {
                    if (sb.length() > 0) {
                        sb.append(" AND ");
                    }
                    // Backslashes are escaped before quotes so the backslashes added for quotes
                    // are not doubled; for example, field name with value a"b gives name:"a\"b".
                    sb.append(entry.getKey()).append(":\"")
                            .append(value.toString().replace("\\", "\\\\").replace("\"", "\\\"")).append("\"");
                }
            }
            Query query = null;
            if (sb.length() > 0) {
                // The joined clauses are passed as keywords to the query helper and parsed into a
                // Lucene Query; a parse failure is logged and yields null.
                String qryStr = QueryHelper.buildCriteria().keywords(sb.toString()).toQueryString();
                try {
                    query = LuceneQueryProvider.getQuery(qryStr);
                } catch (QueryNodeException e) {
                    LogUtil.getCoreLog().error("", e);
                    return null;
                }
            }

            Region<?, ?> region = RegionHelper.getRegion(path);
            IIndexRepository ir = null;
            if (PartitionRegionHelper.isPartitionedRegion(region)) {
                PartitionedRegion pr = (PartitionedRegion) region;
                // For a partitioned region, the bucket is found from the raw key string, and only
                // that bucket's repository is searched. Matching entries stored in other buckets
                // are therefore not found.
                BucketRegion br = pr.getBucketRegion(key);
                PartitionedRepositoryManager prm = (PartitionedRepositoryManager) indexer.getRepositoryManager(path);
                ir = prm.getRepository(br.getId());
            } else {
                // Non-partitioned regions use the single repository of the replicated manager.
                ReplicatedRepositoryManager rrm = (ReplicatedRepositoryManager) indexer.getRepositoryManager(path);
                ir = rrm.getRepository();
            }

            List<String> keys = null;
            // A key JSON with no fields leaves the query null, which ends here with null after the
            // repository has been looked up.
            if (query == null) {
                return null;
            }
            try {
                // An IOException is logged and rethrown unchecked.
                keys = ir.findAllKeys(query);
            } catch (IOException e) {
                LogUtil.getCoreLog().error("logic key query error:", e);
                throw new UncheckedIOException(e);
            }
            // Each hit is a JSON string that is deserialized back into the LogicKey type used as
            // the region key by the write methods.
            if (keys != null && keys.size() > 0) {
                List<LogicKey> keyList = new ArrayList<>();
                keys.forEach(k -> {
                    keyList.add(JsonUtils.jsonToObject(k, LogicKey.class));
                });
                return keyList;
            }
        }
        return null;
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
    public Map<String, Object> getAll(String path, Set<String> keys) {
        // Keys with no match or a null stored value are left out of the result. A null or empty
        // key set returns null rather than an empty map.
        if (keys != null && keys.size() > 0) {
            Map<String, Object> m = new HashMap<>();
            keys.forEach(k -> {
                Object o = get(path, k);
                if (o != null) {
                    m.put(k, o);
                }
            });
            return m;
        }
        return null;
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
    public void remove(String path, String key) {
        List<LogicKey> keyList = localGet(path, key);
        if (keyList == null || keyList.isEmpty()) {
            return;
        }
        // All matching entries are removed in one call.
        RegionHelper.getRegion(path).removeAll(keyList);
    }
}
