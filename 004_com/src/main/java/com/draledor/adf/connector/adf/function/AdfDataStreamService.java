/*
 * Remote service methods that run inside grid function executions to describe a region and stream
 * its entries back to the caller. The metadata method reports partitioning, bucket count and a
 * server-to-bucket map as Kryo bytes. The schema method builds a String-typed column list from the
 * current version record or, failing that, from one sampled PDX value. Each data method picks an
 * entry source (local primary data, the function's filtered local data set, keys found by
 * per-bucket Lucene searches, or the function's key filter). It wraps that source in an iterator
 * that turns each PDX value into a key-plus-columns row, or null for a row to skip, and passes it
 * to AdfDataStreamingResultSender. The query string's prefix chooses between a parsed condition,
 * an update-time range rewritten into Lucene, MVEL, or plain Lucene.
 */
package com.draledor.adf.connector.adf.function;

import com.esotericsoftware.kryo.io.ByteBufferOutput;
import com.gemstone.gemfire.cache.EntryDestroyedException;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.cache.execute.ResultSender;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.cache.query.internal.types.ObjectTypeImpl;
import com.gemstone.gemfire.cache.query.internal.types.StructTypeImpl;
import com.gemstone.gemfire.cache.query.types.ObjectType;
import com.gemstone.gemfire.distributed.internal.ServerLocation;
import com.gemstone.gemfire.internal.cache.BucketServerLocation66;
import com.gemstone.gemfire.internal.cache.LocalDataSet;
import com.gemstone.gemfire.internal.cache.LocalRegion;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.gemstone.gemfire.internal.cache.execute.InternalRegionFunctionContext;
import com.gemstone.gemfire.internal.cache.execute.InternalResultSender;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.gemstone.gemfire.pdx.internal.PdxField;
import com.gemstone.gemfire.pdx.internal.PdxInstanceImpl;
import com.gemstone.gemfire.pdx.internal.PdxType;
import com.draledor.adf.client.api.query.QueryHelper;
import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.curation.ExprUtils;
import com.draledor.adf.curation.LuceneFilter;
import com.draledor.adf.curation.Scan;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.data.DataServiceFactory;
import com.draledor.adf.grid.data.ReservedFields;
import com.draledor.adf.grid.data.version.VersionService;
import com.draledor.adf.grid.data.version.VersionValue;
import com.draledor.adf.grid.indexer.IIndexerProvider;
import com.draledor.adf.grid.indexer.lucene.LuceneQueryProvider;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IIndexRepository;
import com.draledor.adf.grid.indexer.lucene.internal.repository.impl.PartitionedRepositoryManager;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;
import org.mvel2.MVEL;

@RemoteService(value="/adf/connector/adf/AdfDataStreamService")
public class AdfDataStreamService {
    /**
     * Assigned from ADFContext at the start of each Lucene-backed call, just before it is read;
     * nothing else sets it.
     */
    private IIndexerProvider indexer;

    /**
     * Counts the entries of the region held as primary data on this member, since
     * getLocalPrimaryData narrows the region before size() is taken.
     */
    @RemoteMethod
    public int count(@Path String path) {
        Region region = RegionHelper.getRegion(path);
        region = PartitionRegionHelper.getLocalPrimaryData(region);
        return region.size();
    }

    /**
     * Looks the region up by its escaped path, and that escaped form is what the metadata records.
     * A replicated region gets zero buckets and no server map; a partitioned one carries its
     * configured bucket total and the servers owning each bucket. Key and value types are always
     * reported as String and PdxInstance. The result is Kryo bytes, so the caller must decode with
     * the same serializer.
     */
    @RemoteMethod
    public byte[] getRegionMetaData(@Path String path){
        String regionPath = GridPathNameUtil.escapePath(path);
        Region region = RegionHelper.getRegion(regionPath);
        if (region == null){
            // The message carries the raw path as given, not the escaped one used for the lookup.
            throw new ADFException("Region:" + path + " not exist!");
        }
        RegionMetaData metadata = null;
        // The data policy alone decides the branch; the cast to PartitionedRegion below relies on
        // it.
        boolean isPartitioned = region.getAttributes().getDataPolicy().withPartitioning();
        if (!isPartitioned){
            metadata = new RegionMetaData(regionPath,false,0,null,String.class.getName(),PdxInstance.class.getName());
        }else{
            PartitionedRegion pregion = (PartitionedRegion)region;
            int totalBuckets = pregion.getAttributes().getPartitionAttributes().getTotalNumBuckets();
            // Per bucket id, the client bucket profiles list every server location holding a copy
            // of that bucket; the helper below keeps one owner per bucket.
            Map<Integer,List<BucketServerLocation66>> bucketMap = pregion.getRegionAdvisor().getAllClientBucketProfiles();

            HashMap<ServerLocation,HashSet<Integer>> serverMap = bucketServerMap2ServerBucketSetMap(bucketMap);
            metadata = new RegionMetaData(regionPath,true,totalBuckets,serverMap,String.class.getName(),PdxInstance.class.getName());
        }
        byte[] bytes = SimpleKryoSerializer.toBytes(metadata);
        return bytes;
    }

    /**
     * Inverts bucket → locations into server → bucket ids, giving each bucket exactly one server:
     * the first location in list order flagged primary, otherwise the last location. Example:
     * bucket 3 with [A, B(primary), C] goes to B, and bucket 4 with [A, C] and no primary goes to
     * C. A bucket whose location list is empty is left out of the result.
     */
    private HashMap<ServerLocation,HashSet<Integer>> bucketServerMap2ServerBucketSetMap( Map<Integer,List<BucketServerLocation66>> map  ){
        HashMap<ServerLocation,HashSet<Integer>> serverBucketMap = new HashMap<>();
        for (Integer id : map.keySet()) {
            List<BucketServerLocation66> locations = map.get(id);
            for (BucketServerLocation66 location : locations) {
                // A fresh ServerLocation built from host and port serves as the map key, so the
                // bucket-specific location subclass is not used as a key.
                ServerLocation server = new ServerLocation(location.getHostName(),location.getPort());
                // the primary, else the last host: this GemFire may keep a primary flag stale (GEODE-10039)
                if (location.isPrimary() || location == locations.get(locations.size() - 1)){
                    HashSet<Integer> set = serverBucketMap.get(server);
                    if (set == null){
                        set = new HashSet<>();
                        serverBucketMap.put(server,set);
                    }
                    set.add(id);
                    break;
                }
            }
        }
        return  serverBucketMap;
    }

    /**
     * Uses the current version record of the escaped path when it lists at least one column;
     * otherwise it samples one value of the region looked up by the raw path. It returns null when
     * the region is empty or the sampled value is not PDX. Every column is typed as String
     * whatever the stored value type.
     */
    @RemoteMethod
    public StructTypeImpl getRegionSchema(@Path String path) {
        String regionPath = GridPathNameUtil.escapePath(path);
        VersionService versionService = DataServiceFactory.createVersionService();
        List<String> fieldNames = new ArrayList<>();
        List<ObjectType> fieldTypes = new ArrayList<>();
        VersionValue version = versionService.getCurrentVersionValue(regionPath);

        StructTypeImpl stype = null;
        if (version != null && version.getColumnNames() != null && version.getColumnNames().length > 0) {
            stype = versionValueToStruct(version);
        } else {
            Region r = RegionHelper.getRegion(path);
            // The sample is the first value the region's iterator yields, so a region holding
            // several PDX types reports the fields of that one entry only.
            if (r.values().iterator().hasNext()){
                Object one = r.values().iterator().next();
                if (one instanceof PdxInstance){
                    stype = pdxToStruct((PdxInstance) one);
                }
            }
        }
        return stype;
    }

    /**
     * Keeps the version record's column order and drops names ReservedFields reports as reserved.
     * Example: columns [a, R, b] with R reserved give the struct [a, b], both String.
     */
    protected StructTypeImpl versionValueToStruct(VersionValue version) {
        List<String> fieldNames = new ArrayList<>();
        List<ObjectType> fieldTypes = new ArrayList<>();
        int n = version.getColumnNames().length;
        for (int i = 0; i < n; i++) {
            String name = version.getColumnNames()[i];
            if( !ReservedFields.hasField(name) ) {
                fieldNames.add(name);
                ObjectType type = new ObjectTypeImpl(String.class);
                fieldTypes.add(type);
            }
        }
        StructTypeImpl stype = new StructTypeImpl(fieldNames.toArray(new String[0]), fieldTypes.toArray(new ObjectType[0]));
        return stype;
    }

    /**
     * Reads field names from the PDX type behind the instance, which requires the internal
     * PdxInstanceImpl class; order follows the type's field list and reserved names are skipped as
     * in versionValueToStruct.
     */
    protected StructTypeImpl pdxToStruct(PdxInstance  one) {
        List<String> fieldNames = new ArrayList<>();
        List<ObjectType> fieldTypes = new ArrayList<>();

        PdxInstanceImpl pdx = (PdxInstanceImpl)one;
        PdxType pt = pdx.getPdxType();
        for (PdxField f : pt.getFields()){
            if( !ReservedFields.hasField(f.getFieldName())) {
                fieldNames.add(f.getFieldName());
                ObjectType type = new ObjectTypeImpl(String.class);
                fieldTypes.add(type);
            }
        }
        StructTypeImpl stype = new StructTypeImpl(fieldNames.toArray(new String[0]), fieldTypes.toArray(new ObjectType[0]));
        return stype;
    }

    /**
     * Results go out through the function's result sender; nothing is returned. The data set's
     * policy sets the partitioned flag, while regionPath serves schema and index lookups. Routing:
     * a leading "@" parses a condition and runs a full scan. A leading "#" plus the update-time
     * field name turns the timestamp into a Lucene ">= timestamp" range. A null or empty string
     * runs a full scan filtered only by timestamp. Any other string is run as a Lucene
     * where-clause.
     */
    @RemoteMethod
    public void getRegionData(@Path String regionPath, String[] columns, String queryString, long timestamp,
                              int chunkSize, int topN) {
        FunctionContext context = ADFServiceContext.getFunctionContext();
        InternalRegionFunctionContext irfc = (InternalRegionFunctionContext) context;
        LocalRegion localRegion = (LocalRegion) irfc.getDataSet();

        boolean partitioned = localRegion.getDataPolicy().withPartitioning();
        if (partitioned) {
            ((LocalDataSet) PartitionRegionHelper.getLocalDataForContext(irfc)).entrySet();
        }
        ICondition ic = null;
        if (StringUtils.startsWith(queryString, "@")) {
            ic = ConditionHelper.parse(queryString);
        } else if (StringUtils.startsWith(queryString, "#" + ReservedFields.UPDATE_TIME.fieldName())) {
            // Only the prefix is checked; the rest of the caller's string is discarded when the
            // query is rebuilt below.
            long current = System.currentTimeMillis();
            // a negative timestamp is taken as an offset from now
            if (timestamp < 0 && timestamp < -1000) {
                // Example: -60000 with the clock at 5,000,000 becomes 4,940,000. Values from -1000
                // up to -1 fail the check and are used unchanged as the range bound.
                timestamp = current + timestamp;
            }
            long uptTimestamp = timestamp;
            // The rewritten string no longer starts with "@", so it falls through to the Lucene
            // where-clause branch; timestamp itself is not passed there, only this range.
            queryString = QueryHelper.buildCriteria(ReservedFields.UPDATE_TIME.fieldName()).greaterThanEqual(uptTimestamp).toQueryString();
            LogUtil.getCoreLog().info("Create real _UPT_ lucene query string:{}", queryString);
        }

        // A parsed condition takes precedence, and inside retrieveFullRegion it replaces the
        // timestamp filter rather than adding to it.
        if (ic != null) {
            retrieveFullRegion(regionPath, irfc, partitioned, columns, timestamp,chunkSize,topN,ic);
        } else {
            // StringUtils.isEmpty treats null and "" alike, so both mean a full scan.
            if (StringUtils.isEmpty(queryString)) {
                retrieveFullRegion(regionPath, irfc, partitioned, columns, timestamp,chunkSize,topN,null);
            } else {
                retrieveRegionWithWhereClause(irfc, regionPath, partitioned, columns, queryString, chunkSize);
            }
        }
    }

    /**
     * Same routing as getRegionData, with all arguments carried in one Kryo-encoded
     * DataStreamParam that is changed in place. The difference is the mvel flag: when it is set, a
     * non-empty query is compiled as an MVEL boolean expression during the full scan instead of
     * being run through Lucene.
     */
    @RemoteMethod
    public void getRegionData_V2(@Path String regionPath,byte[] paramBytes) {
        DataStreamParam param = SimpleKryoSerializer.toObject(paramBytes,DataStreamParam.class);

        FunctionContext context = ADFServiceContext.getFunctionContext();
        InternalRegionFunctionContext irfc = (InternalRegionFunctionContext) context;
        LocalRegion localRegion = (LocalRegion) irfc.getDataSet();

        boolean partitioned = localRegion.getDataPolicy().withPartitioning();
        if (partitioned) {
            ((LocalDataSet) PartitionRegionHelper.getLocalDataForContext(irfc)).entrySet();
        }
        ICondition ic = null;
        if (StringUtils.startsWith(param.queryString, "@")) {
            ic = ConditionHelper.parse(param.queryString);
        } else if (StringUtils.startsWith(param.queryString, "#" + ReservedFields.UPDATE_TIME.fieldName())) {
            long current = System.currentTimeMillis();
            // Resolving the offset here leaves a positive value, so the same check inside
            // retrieveFullRegion_V2 does nothing more on this path.
            if (param.timestamp < 0 && param.timestamp < -1000) {
                param.timestamp = current + param.timestamp;
            }
            long uptTimestamp = param.timestamp;
            param.queryString = QueryHelper.buildCriteria(ReservedFields.UPDATE_TIME.fieldName()).greaterThanEqual(uptTimestamp).toQueryString();
            // The generated string is Lucene syntax, so the flag is cleared to keep it out of the
            // MVEL branch and send it to the where-clause path.
            param.mvel = false;
            LogUtil.getCoreLog().info("Create real _UPT_ lucene query string:{}", param.queryString);
        }

        if (ic != null) {
            retrieveFullRegion_V2(regionPath, irfc, partitioned, param,ic);
        } else {
            // With mvel set, a non-empty query string also goes to the full scan, where it becomes
            // the per-row predicate.
            if ( StringUtils.isEmpty(param.queryString) || param.mvel ) {
                retrieveFullRegion_V2(regionPath, irfc, partitioned, param,null);

            } else {
                retrieveRegionWithWhereClause(irfc, regionPath, partitioned, param.columns, param.queryString, param.chunkSize);
            }
        }
    }

    /**
     * Chooses the entry source in three ways. A partitioned region with a function filter uses the
     * filtered local data set. A partitioned region without one uses every local primary entry. A
     * replicated region uses the whole local region, and totalSize then stays 0. For each entry,
     * without a parsed condition a row must have an update time at least the timestamp (when
     * positive) and satisfy the MVEL expression (when present). With a condition, only its filter
     * decides.
     */
    private void retrieveFullRegion_V2(String regionPath, InternalRegionFunctionContext irfc, boolean partitioned,
                                    DataStreamParam param,ICondition icc) {
        int totalSize = 0;
        final Iterator<Map.Entry> entries;
        if (partitioned) {
            Set set = null;
            if (irfc.getFilter() != null) {
                set = ((LocalDataSet) PartitionRegionHelper.getLocalDataForContext(irfc)).entrySet();
            } else {
                Region r = RegionHelper.getRegion(regionPath);
                r = PartitionRegionHelper.getLocalPrimaryData(r);
                set = r.entrySet();
            }
            entries = set.iterator();
            // The count is taken before any filtering, so it is an upper bound on the rows
            // actually sent.
            totalSize = set.size();
        } else {
            LocalRegion owner = (LocalRegion) irfc.getDataSet();
            entries = owner.entrySet().iterator();
        }
        StructTypeImpl stype = getRegionSchema(regionPath);
        // An unknown schema becomes an empty struct so the column selection below still has field
        // names to fall back on.
        if (stype == null) {
            stype = new StructTypeImpl(new String[0], new ObjectType[0]);
        }
        String[] requiredColumns;
        // No requested columns means all schema fields in schema order; with the empty fallback
        // schema that is zero columns, so each row holds only its key.
        if (param.columns == null || param.columns.length == 0) {
            requiredColumns = stype.getFieldNames();
        } else {
            requiredColumns = param.columns;
        }

        long current = System.currentTimeMillis();
        if (param.timestamp < 0 && param.timestamp < -1000) {
            param.timestamp = current + param.timestamp;
        }
        final long timestamp = param.timestamp;
        Object tempCompiledExpr = null;
        String[] tmpMvelColumns = null;
        // Compiled once here rather than per entry. The MVEL inputs are the variables the
        // expression reads; if none are reported, every required column is bound instead.
        if (StringUtils.isNotEmpty(param.queryString) && param.mvel ){
            tempCompiledExpr = ExprUtils.compileExpr(param.queryString);
            Map<String,Class> mvelInputMap = ExprUtils.getExprInputs(param.queryString);
            if (mvelInputMap!=null && mvelInputMap.size() > 0){
                Set<String> set = mvelInputMap.keySet();
                tmpMvelColumns = set.toArray(new String[]{});
            }else{
                tmpMvelColumns = requiredColumns;
            }
        }
        // Copied into final locals so the anonymous iterator can capture them.
        final Object compiledExpr = tempCompiledExpr;
        final String[] mvelColumns = tmpMvelColumns;
        // entries that are filtered out are returned as null
        Iterator<PdxKValue> simpleIterator = new WrapperIterator<Map.Entry, Iterator<Map.Entry>>(entries) {
            @Override
            public PdxKValue next() {
                Map.Entry entry = delegate.next();
                List<Object> values = new ArrayList<Object>();
                try {
                    if (!(entry.getValue() instanceof PdxInstance)) {
                        return null;
                    }
                    PdxInstanceImpl pdx = (PdxInstanceImpl) entry.getValue();
                    if (icc == null){
                        if (timestamp > 0) {
                            // A missing update-time field counts as too old, so such rows are
                            // dropped whenever a positive timestamp is set; the field must hold a
                            // Long for the cast to succeed.
                            Long upt = (Long) pdx.getField(ReservedFields.UPDATE_TIME.fieldName());
                            if (upt == null || upt < timestamp) {
                                return null;
                            }
                        }

                        if (compiledExpr != null){
                            // A fresh map per entry keeps one row's bindings from leaking into the
                            // next; the expression's result is cast to Boolean.
                            Map map = new HashMap<>();
                            fillMap(map,pdx,mvelColumns);
                            boolean matched = (Boolean)MVEL.executeExpression(compiledExpr,map);
                            if (!matched){
                                return null;
                            }
                        }
                    }else{
                        if (icc != null) {
                            if (!icc.filter(pdx)) {
                                return null;
                            }
                        }
                    }
                    // Keys are cast to String, so the region must be keyed by strings; the row is
                    // the key followed by the required columns.
                    Object[] arr = pdxToRaw((String) entry.getKey(), pdx, requiredColumns);
                    PdxKValue rkv = new PdxKValue((String) entry.getKey(), arr);
                    return rkv;
                } catch (EntryDestroyedException e) {
                    LogUtil.getCoreLog().info("Entry is destroyed, return null");
                    return null;
                }
            }
        };
        InternalResultSender irs = (InternalResultSender) irfc.getResultSender();
        // Rows are produced lazily: filtering and conversion happen only as the sender pulls from
        // the iterator during send().
        final AdfDataStreamingResultSender sender = new AdfDataStreamingResultSender(totalSize, (ResultSender) irs, stype, requiredColumns,
                simpleIterator, param.chunkSize,param.topN,regionPath);
        sender.send();
    }

    /**
     * Binds each named column to its PDX value, or to an empty string when the instance lacks that
     * field, so every name the expression reads is bound. Example: columns [a, b] on a value
     * holding only a=5 give {a=5, b=""}.
     */
    private void fillMap(Map map, PdxInstance pdx, String[] columns) {
        for (String fn : columns) {
            if (pdx.hasField(fn)) {
                Object value = pdx.getField(fn);
                map.put(fn,value);
            }else{
                map.put(fn,"");
            }
        }
    }

    /**
     * Decodes a Kryo-encoded LuceneFilter into a query string and searches every repository the
     * manager holds for this region in parallel. Each matching key is then re-read from the
     * function's local region as it is streamed. Replicated regions are rejected with an
     * ADFException.
     */
    @RemoteMethod
    public void getRegionDataByQuery(@Path String regionPath, String[] columns, String pattern, byte[] conditions, int chunkSize) {
        LuceneFilter luceneFilter = SimpleKryoSerializer.toObject(conditions,LuceneFilter.class);
        String query = luceneFilter.toQueryString();
        FunctionContext context = ADFServiceContext.getFunctionContext();
        InternalRegionFunctionContext irfc = (InternalRegionFunctionContext) context;
        LocalRegion localRegion = (LocalRegion) irfc.getDataSet();
        boolean partitioned = localRegion.getDataPolicy().withPartitioning();

        indexer = ADFContext.getBean(IIndexerProvider.class);
        int totalSize = 0;
        int dataSize = -1;
        if (partitioned) {
            dataSize = localRegion.size();
            Vector<String> allKeys = new Vector<String>();
            LogUtil.getCoreLog().info("regionPath:{} indexer:{}", regionPath, indexer);
            // Casting through Object lets the provider's result be cast to
            // PartitionedRepositoryManager whatever its declared type.
            PartitionedRepositoryManager mgr = (PartitionedRepositoryManager) (Object) indexer.getRepositoryManager(regionPath);
            long l0 = System.currentTimeMillis();
            // Vector's synchronized addAll lets parallel-stream workers append their key lists
            // concurrently; the key order across repositories is therefore not fixed. Unlike
            // retrieveRegionWithWhereClause, this covers every repository the manager returns, not
            // only the buckets of the function's data set.
            mgr.getAllRepositories().parallelStream().forEach(repo -> {
                List<String> subKeys = findKeysOnBucket(repo, query);
                if (subKeys != null){
                    allKeys.addAll(subKeys);
                }
            });
            long l1 = System.currentTimeMillis();

            final StructTypeImpl stype = getRegionSchema(regionPath);
            final ByteBufferOutput buff = new ByteBufferOutput(2048, 20480);
            final String[] requiredColumns;
            if (columns == null || columns.length == 0) {
                requiredColumns = stype.getFieldNames();
            } else {
                requiredColumns = columns;
            }

            Iterator<PdxKValue> simpleIterator = new WrapperIterator<String, Iterator<String>>(allKeys.iterator()) {
                @Override
                public PdxKValue next() {
                    String key = delegate.next();
                    // A key whose value has since gone or is not PDX yields null and is skipped.
                    Object value = localRegion.get(key);
                    List<Object> values = new ArrayList<Object>();
                    if (value instanceof PdxInstance) {
                        final PdxInstanceImpl pdx = (PdxInstanceImpl) value;
                        Object[] arr = pdxToRaw(key,pdx,requiredColumns);
                        byte[] arrBuffs = SimpleKryoSerializer.toBytes(arr);
                        PdxKValue rkv = new PdxKValue(key,arr);
                        return rkv;
                    }
                    return null;
                }
            };
            InternalResultSender irs = (InternalResultSender) context.getResultSender();
            final AdfDataStreamingResultSender sender = new AdfDataStreamingResultSender(totalSize, (ResultSender) irs, stype, requiredColumns,
                    simpleIterator, chunkSize,regionPath);
            sender.send();
            long l2 = System.currentTimeMillis();
            // Logs the search time, local entry count, send time in milliseconds, and the number
            // of matched keys.
            LogUtil.getCoreLog().info("query:{} dataSize:{} send:{} keys:{}", l1-l0, dataSize, l2-l1,allKeys.size());
        } else {
            throw new ADFException("Lucene query is only supported on partitioned region:" + regionPath);
        }
    }

    /**
     * Keys come from the function's filter, so the caller routes this call with the wanted primary
     * keys, and getAll reads them from this member's local data set. Any entry whose value is not
     * a PDX instance, null included, is skipped. No time or condition filter applies.
     */
    @RemoteMethod
    public void getRegionDataByPK(@Path String regionPath, String[] columns, int chunkSize) {
        InternalRegionFunctionContext context = (InternalRegionFunctionContext)ADFServiceContext.getFunctionContext();
        Set<String> keys = (Set<String>) context.getFilter();
        Map values = new HashMap();

        LocalDataSet ds = (LocalDataSet) PartitionRegionHelper.getLocalDataForContext(context);
        values = ds.getAll(keys);

        int totalSize = 0;
        StructTypeImpl stype = getRegionSchema(regionPath);
        String[] requiredColumns ;
        if (columns == null || columns.length == 0) {
            requiredColumns = stype.getFieldNames();
        } else {
            requiredColumns = columns;
        }
        Iterator<Map.Entry> entries = values.entrySet().iterator();

        Iterator<PdxKValue> simpleIterator = new WrapperIterator<Map.Entry, Iterator<Map.Entry>>(entries) {
            @Override
            public PdxKValue next() {
                Map.Entry entry = delegate.next();
                List<Object> values = new ArrayList<Object>();
                try {
                    if (!(entry.getValue() instanceof PdxInstance)) {
                        return null;
                    }
                    PdxInstanceImpl pdx = (PdxInstanceImpl) entry.getValue();

                    Object[] arr = pdxToRaw((String) entry.getKey(), pdx, requiredColumns);
                    PdxKValue rkv = new PdxKValue((String) entry.getKey(), arr);
                    return rkv;
                } catch (EntryDestroyedException e) {
                    LogUtil.getCoreLog().info("Entry is destroyed, return null");
                    return null;
                }
            }
        };
        ResultSender irs = context.getResultSender();
        final AdfDataStreamingResultSender sender = new AdfDataStreamingResultSender(totalSize, irs, stype, requiredColumns,
                simpleIterator, chunkSize,regionPath);
        sender.send();
    }

    @RemoteMethod
    public void getSubRegionData(@Path String regionPath, String[] columns, byte[] conditions, int chunkSize) {
        // Logs the class loaders of this class and of Scan before decoding.
        LogUtil.getCoreLog().info("self:{} scan:{}", getClass().getClassLoader(), Scan.class.getClassLoader());
        Scan scan = SimpleKryoSerializer.toObject(conditions,Scan.class);
        FunctionContext context = ADFServiceContext.getFunctionContext();
        // Passes true, so the scan always reads the local primary data of a partitioned region.
        scanSubRegion(regionPath, scan, context, true, columns, chunkSize);
    }

    /**
     * Searches only the buckets in the function's local data set, one repository per bucket in
     * sequence, then streams the values re-read by key in that bucket order. A failing bucket
     * search ends the whole call through the exception from findKeysOnBucket. Replicated regions
     * are rejected with an ADFException.
     */
    private void retrieveRegionWithWhereClause(InternalRegionFunctionContext context, String regionPath, boolean partitioned, String[] columns, String filter, int chunkSize) {
        indexer =ADFContext.getBean(IIndexerProvider.class);
        int totalSize = 0;
        Set<String> keys0 = (Set<String>) context.getFilter();
        int dataSize = -1;
        if (partitioned) {
            LocalDataSet localRegion = (LocalDataSet) PartitionRegionHelper.getLocalDataForContext(context);
            dataSize = localRegion.size();
            List<String> allKeys = new ArrayList<String>();
            LogUtil.getCoreLog().info("regionPath:{} indexer:{}", regionPath, indexer);
            PartitionedRepositoryManager mgr = (PartitionedRepositoryManager) (Object) indexer.getRepositoryManager(regionPath);
            long l0 = System.currentTimeMillis();
            // getBucketSet limits the search to buckets in this function's data set, so other
            // members' buckets are not searched here.
            for (Integer bucketId : localRegion.getBucketSet()) {
                IIndexRepository repo = mgr.getRepository(bucketId);
                List<String> subKeys = findKeysOnBucket(repo, filter);
                if (subKeys != null){
                    allKeys.addAll(subKeys);
                }
            }
            long l1 = System.currentTimeMillis();

            final StructTypeImpl stype = getRegionSchema(regionPath);
            final ByteBufferOutput buff = new ByteBufferOutput(2048, 20480);
            final String[] requiredColumns;
            if (columns == null || columns.length == 0) {
                requiredColumns = stype.getFieldNames();
            } else {
                requiredColumns = columns;
            }

            Iterator<PdxKValue> simpleIterator = new WrapperIterator<String, Iterator<String>>(allKeys.iterator()) {
                @Override
                public PdxKValue next() {
                    String key = delegate.next();
                    Object value = localRegion.get(key);
                    List<Object> values = new ArrayList<Object>();
                    if (value instanceof PdxInstance) {
                        final PdxInstanceImpl pdx = (PdxInstanceImpl) value;
                        Object[] arr = pdxToRaw(key,pdx,requiredColumns);
                        byte[] arrBuffs = SimpleKryoSerializer.toBytes(arr);
                        PdxKValue rkv = new PdxKValue(key,arr);
                        return rkv;
                    }
                    return null;
                }
            };
            InternalResultSender irs = (InternalResultSender) context.getResultSender();
            final AdfDataStreamingResultSender sender = new AdfDataStreamingResultSender(totalSize, (ResultSender) irs, stype, requiredColumns,
                    simpleIterator, chunkSize,regionPath);
            sender.send();
            long l2 = System.currentTimeMillis();
            LogUtil.getCoreLog().info("query:{} dataSize:{} send:{} keys:{}", l1-l0, dataSize, l2-l1,allKeys.size());
        } else {
            throw new ADFException("Where clause query is only supported on partitioned region:" + regionPath);
        }
    }

    /**
     * Parses the string with LuceneQueryProvider and returns every key in the repository that
     * matches it. Any failure, including a parse error, is rethrown unchecked, so one failing
     * bucket aborts the caller's loop or parallel stream.
     */
    public static List<String> findKeysOnBucket(IIndexRepository repo, String query) {
        try {
            List<String> keys = repo.findAllKeys(LuceneQueryProvider.getQuery(query));
            return keys;
        }catch (Exception e){
            throw new RuntimeException("Lucene query failed on bucket", e);
        }
    }

    /**
     * Streams local primary entries accepted by Scan.containsPdx alone; no timestamp, condition or
     * topN applies, and the context is used only for its result sender.
     */
    private void scanSubRegion(String regionPath, Scan scan, FunctionContext irfc, boolean partitioned, String[] columns, int chunkSize) {
        int totalSize = 0;
        final Iterator<Map.Entry> entries;
        if (partitioned) {
            Region r = RegionHelper.getRegion(regionPath);
            r = PartitionRegionHelper.getLocalPrimaryData(r);
            Set<Map.Entry> set = r.entrySet();
            entries = set.iterator();
            // totalSize is the unfiltered local primary count passed to the sender.
            totalSize = set.size();
        } else {
            entries = null;
        }
        StructTypeImpl stype = getRegionSchema(regionPath);
        String[] requiredColumns;
        if (columns == null || columns.length == 0) {
            requiredColumns = stype.getFieldNames();
        } else {
            requiredColumns = columns;
        }
        Iterator<PdxKValue> simpleIterator = new WrapperIterator<Map.Entry, Iterator<Map.Entry>>(entries) {
            @Override
            public PdxKValue next() {
                Map.Entry entry = delegate.next();
                List<Object> values = new ArrayList<Object>();
                try {
                    if (!(entry.getValue() instanceof PdxInstance)) {
                        return null;
                    }
                    PdxInstanceImpl pdx = (PdxInstanceImpl) entry.getValue();
                    boolean passed = scan.containsPdx(pdx);
                    if (!passed) {
                        return null;
                    }
                    Object[] arr = pdxToRaw((String) entry.getKey(), pdx, requiredColumns);
                    PdxKValue rkv = new PdxKValue((String) entry.getKey(), arr);
                    return rkv;

                } catch (EntryDestroyedException e) {
                    LogUtil.getCoreLog().info("Entry is destroyed, return null");
                    return null;
                }
            }
        };
        ResultSender irs = (ResultSender) irfc.getResultSender();
        final AdfDataStreamingResultSender sender = new AdfDataStreamingResultSender(totalSize, irs, stype, requiredColumns,
                simpleIterator, chunkSize,regionPath);
        sender.send();
    }

    /**
     * Positional-argument counterpart of retrieveFullRegion_V2 without MVEL. interval is the
     * update-time lower bound in milliseconds, given either as an absolute time or as an offset
     * below -1000. Zero and other non-positive values that are not converted leave the time filter
     * off.
     */
    private void retrieveFullRegion(String regionPath, InternalRegionFunctionContext irfc, boolean partitioned,
                                    String[] columns, long interval,int chunkSize, int topN, ICondition icc) {
        int totalSize = 0;
        final Iterator<Map.Entry> entries;
        if (partitioned) {
            Set set = null;
            // A non-null function filter means the call was routed with keys, so only that
            // filtered local data is scanned; otherwise every local primary entry is.
            if (irfc.getFilter() != null) {
                set = ((LocalDataSet) PartitionRegionHelper.getLocalDataForContext(irfc)).entrySet();
            } else {
                Region r = RegionHelper.getRegion(regionPath);
                r = PartitionRegionHelper.getLocalPrimaryData(r);
                set = r.entrySet();
            }
            entries = set.iterator();
            totalSize = set.size();
        } else {
            LocalRegion owner = (LocalRegion) irfc.getDataSet();
            entries = owner.entrySet().iterator();
        }
        StructTypeImpl stype = getRegionSchema(regionPath);
        // An unknown schema becomes an empty struct so column selection still works.
        if (stype == null) {
            stype = new StructTypeImpl(new String[0], new ObjectType[0]);
        }
        String[] requiredColumns;
        if (columns == null || columns.length == 0) {
            requiredColumns = stype.getFieldNames();
        } else {
            requiredColumns = columns;
        }

        long current = System.currentTimeMillis();
        if (interval < 0 && interval < -1000) {
            interval = current + interval;
        }
        final long timestamp = interval;
        Iterator<PdxKValue> simpleIterator = new WrapperIterator<Map.Entry, Iterator<Map.Entry>>(entries) {
            @Override
            public PdxKValue next() {
                Map.Entry entry = delegate.next();
                List<Object> values = new ArrayList<Object>();
                try {
                    if (!(entry.getValue() instanceof PdxInstance)) {
                        return null;
                    }
                    PdxInstanceImpl pdx = (PdxInstanceImpl) entry.getValue();
                    // With a parsed condition present, the timestamp is ignored and the condition
                    // alone decides each row.
                    if (icc == null){
                        if (timestamp > 0) {
                            Long upt = (Long) pdx.getField(ReservedFields.UPDATE_TIME.fieldName());
                            if (upt == null || upt < timestamp) {
                                return null;
                            }
                        }
                    }else{
                        if (icc != null) {
                            if (!icc.filter(pdx)) {
                                return null;
                            }
                        }
                    }

                    Object[] arr = pdxToRaw((String) entry.getKey(), pdx, requiredColumns);
                    PdxKValue rkv = new PdxKValue((String) entry.getKey(), arr);
                    return rkv;

                } catch (EntryDestroyedException e) {
                    LogUtil.getCoreLog().info("Entry is destroyed, return null");
                    return null;
                }
            }
        };
        InternalResultSender irs = (InternalResultSender)irfc.getResultSender();
        final AdfDataStreamingResultSender sender = new AdfDataStreamingResultSender(totalSize, (ResultSender)irs, stype, requiredColumns,
                simpleIterator, chunkSize,topN,regionPath);
        sender.send();
    }

    /**
     * Builds a row as [key, col1, col2, ...] in the order of columns. A column the instance lacks
     * is logged and filled with null so positions still line up with the column list. Example:
     * columns [a, b] on {a=1} with key k give [k, 1, null].
     */
    private Object[] pdxToRaw(String key, PdxInstance pdx, String[] columns) {
        List<Object> list = new ArrayList<>();
        list.add(key);
        for (String fn : columns) {
            if (pdx.hasField(fn)) {
                Object value = pdx.getField(fn);
                list.add(value);
            }else{
                LogUtil.getCoreLog().info("fieldName not found:{},key:{}",fn,key);
                list.add(null);
            }
        }
        return list.toArray(new Object[0]);
    }

    /**
     * Adapts an entry or key iterator into a PdxKValue iterator. Subclasses supply next() and may
     * return null for a skipped row, so consumers must accept null rows.
     */
    abstract class WrapperIterator<T, S extends Iterator<T>> implements Iterator<PdxKValue> {
        /**
         * Each subclass's next() advances this source exactly once per call, keeping hasNext() in
         * step.
         */
        final S delegate;

        protected WrapperIterator(S delegate) {
            this.delegate = delegate;
        }

        /**
         * Stays true while the source has elements, even if every remaining one will be filtered
         * to null.
         */
        @Override
        public boolean hasNext() {
            return delegate.hasNext();
        }

        /**
         * Does nothing, so calling remove() through this iterator leaves the region unchanged.
         */
        @Override
        public void remove() {

        }

    }
}
