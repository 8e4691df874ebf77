/*
 * Akka actor that, on a FullCreate message, fills a session-cache region for one relation with the
 * rows of the related region that match its parent region's rows, and then walks down the relation
 * tree. processRelation first picks the parent rows: the session region, or a global region
 * narrowed through the grandparent. It then pulls matching rows either by batched Lucene queries
 * or by primary-key, foreign-key or serialized-scan lookups. It tells the view actor the row count
 * and starts an IndexActor. Regions already cached globally skip the pull and are reported ready
 * at once. For each sub-relation a child RelationActor is created and sent FullCreate, so each
 * level starts only after its parent's pull has returned.
 */
package com.draledor.adf.curation.actors.rdd;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.actor.Props;
import akka.japi.Creator;

import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.connector.adf.client.DataStreamResultCollector;
import com.draledor.adf.connector.adf.function.PdxKValue;
import com.draledor.adf.connector.adf.function.SimpleKryoSerializer;
import com.draledor.adf.connector.adf.function.WanShuffleParam;
import com.draledor.adf.curation.Counter;
import com.draledor.adf.curation.CurationCache;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.CurationOperations;
import com.draledor.adf.curation.CurationPdxInstance;
import com.draledor.adf.curation.CurationRegion;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.curation.LuceneFilter;
import com.draledor.adf.curation.RegionDefinition;
import com.draledor.adf.curation.RegionRuntimeInfo;
import com.draledor.adf.curation.Scan;
import com.draledor.adf.curation.WanShuffleUtils;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.mvel2.MVEL;

/**
 * 处理关系。同级关系全部处理完毕，通知监发出数据到达事件，指定期间将会创建索引
 */
public class RelationActor extends AdfAbstractActor {


    /**
     * Selects the session cache instance used for every region lookup here, and is handed
     * unchanged to each child RelationActor and IndexActor.
     */
    private final String sessionId;

    private final String regionPath;

    private final CurationContext definition;

    /**
     * Receives the DataArrived and IndexReady notices, and is passed on to child RelationActors
     * and IndexActors so the whole tree reports to the same view.
     */
    private final ActorRef viewActor;

    private final boolean isPrimaryKey;

    private final CurationContext.RelationDefinition relation;

    /**
     * Region whose rows drive the lookup; processGlobalParentRegion reads this field, while
     * processRelation takes the parent as an argument.
     */
    private final RegionDefinition parent;

    /**
     * The creator is cast to Serializable so Props can rebuild the actor with the same five
     * constructor arguments.
     */
    public static Props props(String sessionId, RegionDefinition parent, CurationContext.RelationDefinition relation, CurationContext definition, ActorRef viewActor) {
        return Props.create(RelationActor.class, (Creator & Serializable) () -> new RelationActor(sessionId, parent, relation, definition, viewActor));
    }

    public RelationActor(String sessionId, RegionDefinition parent, CurationContext.RelationDefinition relation, CurationContext definition, ActorRef viewActor) {
        this.sessionId = sessionId;
        this.parent = parent;
        this.regionPath = relation.path;
        this.relation = relation;
        this.definition = definition;
        this.viewActor = viewActor;
        this.isPrimaryKey = relation.isPrimary;


    }

    /**
     * Both the target definition and its runtime info are looked up by relation.asKey, so that key
     * must be known to the context before the message arrives; a null runtime info fails on the
     * first globalCached check.
     */
    private void onFullCreate(CurationOperations.FullCreate msg) {
        RegionDefinition regionDefinition = definition.getRegionPathDefinition(relation.asKey);
        RegionRuntimeInfo runtimeInfo = definition.getRegionRuntimeInfo(relation.asKey);
        LogUtil.getCoreLog().debug("{} data shuffling start,sessonId:{}", relation.asKey, sessionId);
        processRelation(parent, regionDefinition, relation, runtimeInfo);
        LogUtil.getCoreLog().debug("{} data shuffling end,sessonId:{}", relation.asKey, sessionId);

    }

    /**
     * 处理单个关系，如果关系已经被处理过，不会重新计算。子关系也会得到相同的处理过程
     */
    private void processRelation(RegionDefinition parent, RegionDefinition current, CurationContext.RelationDefinition relation, RegionRuntimeInfo rtm) {
        // A globally cached relation already holds its rows, so only the notifications in the else
        // branch are sent for it.
        if (!rtm.globalCached) {
            try {
                CurationCache cache = CurationCache.getCacheInstance(sessionId);
                CurationRegion parentRegion;
                RegionRuntimeInfo parentRtm = definition.getRegionRuntimeInfo(parent.asKey);
                // A global parent is first narrowed to the rows this session reaches through its
                // grandparent before it is used as the join source.
                if (parentRtm.globalCached) {
                    parentRegion = processGlobalParentRegion(sessionId);
                } else {
                    parentRegion = cache.getRegion(parent.asKey);
                }

                long startTime = System.currentTimeMillis();
                CurationRegion relRegion = cache.getRegion(relation.asKey);
                // Drains each result collector from the scan path: entries with a null key or
                // value are logged and dropped, and a key already in the target region keeps its
                // first value. After draining, it reports the region size to the view and starts a
                // new IndexActor, doing both on every call.
                Consumer<ResultCollector> consumer = (ResultCollector collector) -> {
                    Iterator<PdxKValue<String, PdxInstance>> it = (Iterator<PdxKValue<String, PdxInstance>>) collector.getResult();
                    while (it.hasNext()) {
                        PdxKValue<String, PdxInstance> e = it.next();
                        if (e == null || e.key == null || e.value == null) {
                            LogUtil.getCoreLog().debug("PdxKValue is error: e:{}, e.key:{}  e.value:{} path:{},{},{}", e, e == null ? null : e.key, e == null ? null : e.value, parent.path, current.path, relation.path);

                            continue;
                        }
                        // First value wins; a key that arrives again does not overwrite the stored
                        // row.
                        if (!relRegion.containsKey(e.key)) {
                            relRegion.put(e.key, e.value);
                        }
                    }


                    int totalCount = relRegion.size();
                    LogUtil.getCoreLog().info("Non-global relation for {}.{} count:{}", current.path, relation.path, totalCount);
                    viewActor.tell(new ViewActor.DataArrived(relation.asKey, totalCount), ActorRef.noSender());
                    ActorRef indexerActor = getContext().actorOf(IndexActor.props(relation.asKey, definition, viewActor, sessionId));
                    indexerActor.tell(new IndexActor.BuildIndex(), ActorRef.noSender());

                };
                int valueBytes = -1;
                // Lucene is forced when the relation's runtime count is above ten million and the
                // global threshold is below it; for example, totalCount 12,000,000 with
                // globalThreshold 5,000,000 turns it on.
                final int maxBucketRecords = 10_000_000;
                boolean useLucene = definition.isShuffledLucene();
                RegionRuntimeInfo runtimeInfo = definition.getRegionRuntimeInfo(relation.asKey);
                if (runtimeInfo.totalCount > maxBucketRecords && definition.globalThreshold < maxBucketRecords) {
                    useLucene = true;
                }
                // Primary-key relations, and relations whose shuffle key needs WAN shuffling,
                // always take the scan path, overriding both the setting and the size rule above.
                if (relation.isPrimary || definition.wanShuffleNeed.contains(relation.shuffleKey)) {
                    useLucene = false;
                }
                if (useLucene)
                    valueBytes = luceneQueryRelationData(parentRegion, current, relation, rtm, consumer);
                else {
                    valueBytes = scanRelationData(parentRegion, current, relation, rtm, consumer);

                }
                long cost = System.currentTimeMillis() - startTime;

                // Records the final region size, the elapsed time and the byte total from the
                // chosen path; the total is zero on the WAN foreign-key path and when no parent
                // keys were found.
                definition.curationStatus.shuffleComputed(relRegion.size(), cost, valueBytes);
                LogUtil.getCoreLog().info("Relation data shuffled {}.{} cost:{} sessionId:{} ", parent.path, current.path, cost, sessionId);
            } catch (Exception e) {
                LogUtil.getCoreLog().error("Shuffle error happend:{}, throw to supervisor.", sessionId, e);
                // Any failure is logged and rethrown as ADFException carrying the parent, current
                // and relation paths, so the actor's supervisor decides what happens next.
                throw new ADFException("Parent:" + parent.path + " " + current.path + " " + relation.path, e);
            }

        } else {
            //全局直接通知
            int totalCount = CurationCache.getGlobalCacheInstance().getRegion(current.asKey).size();
            viewActor.tell(new ViewActor.DataArrived(relation.asKey, totalCount), ActorRef.noSender());
            viewActor.tell(new IndexActor.IndexReady(relation.asKey, totalCount), ActorRef.noSender());

        }
        // Sub-relations are started on both branches, after this level's pull has returned.
        if (current.pathToRelations.size() > 0) {

            LogUtil.getCoreLog().debug("Processing sub relations,current region:{} relationSize:{}", current.path, current.pathToRelations.size());

            processSubRelations(current, rtm);

            LogUtil.getCoreLog().debug("Complete sub relations,current region:{} relationSize:{}", current.path, current.pathToRelations.size());

        }

    }

    /**
     * Returns the whole global parent region unless three things hold: the parent relation has an
     * expression, its first non-empty joinPath names a grandparent, and that grandparent is not
     * globally cached. Only then does it build a new CurationRegion, not taken from any cache,
     * holding the global parent rows that match the grandparent's session rows.
     */
    private CurationRegion processGlobalParentRegion(String sessionId) {
        CurationCache cache = CurationCache.getCacheInstance(sessionId);
        CurationCache globalCache = CurationCache.getGlobalCacheInstance();
        CurationRegion globalParentRegion = globalCache.getRegion(parent.asKey);
        // Looked up in the context-wide pathToRelations by the parent's key, so the parent must
        // itself be a relation target or the expression read below throws.
        CurationContext.RelationDefinition parentRelation = definition.pathToRelations.get(parent.asKey);
        if (StringUtils.isEmpty(parentRelation.expression)) {
            return globalParentRegion;
        }
        Map<String, CurationContext.RelationExpression> expressionMap = CurationContext.RelationDefinition.toRelationExpressions(parentRelation.expression);
        // Only the first expression entry with a non-empty joinPath is taken as the grandparent
        // path.
        String grandParentPath = expressionMap.values().stream().filter(v -> StringUtils.isNotEmpty(v.joinPath)).findFirst().map(v -> v.joinPath).orElse(null);
        if (StringUtils.isEmpty(grandParentPath)) {
            return globalParentRegion;
        }
        RegionRuntimeInfo grandParentRtm = definition.getRegionRuntimeInfo(grandParentPath);
        if (grandParentRtm.globalCached) {
            return globalParentRegion;
        }
        CurationRegion subParentRegion = new CurationRegion();
        CurationRegion grandparentRegion = cache.getRegion(grandParentPath);
        Scan scan = toScan(grandparentRegion, parentRelation);
        // For a primary-key parent relation, the scan values are fetched as keys from the global
        // region and null keys or values are skipped. Otherwise every global row is tested with
        // containsPdx, which is a full pass over the global region.
        if (parentRelation.isPrimary) {
            Map<String, PdxInstance> map = globalParentRegion.getAll(scan.values);
            if (map != null && map.size() > 0) {
                map.forEach((k, v) -> {
                    if (k != null && v != null)
                        subParentRegion.put(k, v);
                });
            }
        } else {
            Iterator<Map.Entry<String, PdxInstance>> it = globalParentRegion.entrySet().iterator();
            it.forEachRemaining(entry -> {
                if (entry != null && entry.getValue() instanceof PdxInstance) {
                    PdxInstance pdx = entry.getValue();
                    boolean passed = scan.containsPdx(pdx);
                    if (passed) {
                        subParentRegion.put(entry.getKey(), entry.getValue());
                    }
                }
            });
        }
        return subParentRegion;
    }

    /**
     * 将关系链向下推动，递归生成，下级数据关联
     */
    private void processSubRelations(RegionDefinition current, RegionRuntimeInfo rtm) {

        CurationCache.getGlobalCacheInstance();
        Iterator<String> relationNameIterator = current.pathToRelations.keySet().iterator();
        while (relationNameIterator.hasNext()) {
            String name = relationNameIterator.next();
            CurationContext.RelationDefinition relation = current.pathToRelations.get(name);
            // Each child is created under this actor with current as its parent, so the recursion
            // follows the relation tree, and this actor is the sender of each FullCreate.
            ActorRef relationActor = getContext().actorOf(props(sessionId, current, relation, definition, viewActor));
            relationActor.tell(new CurationOperations.FullCreate(), getSelf());
        }

    }

    /**
     * 在远端执行Lucene查询
     */
    private int luceneQueryRelationData(CurationRegion parentRegion, RegionDefinition current, CurationContext.RelationDefinition relation, RegionRuntimeInfo rtm, Consumer consumer) {


        // Sends the parent's join values to the related region as Lucene queries, at most 1020
        // distinct value tuples per query, and fills the session region itself. DataArrived and
        // the IndexActor come once after all batches, not once per result.
        LuceneFilter filter = new LuceneFilter();

        Map<String, CurationContext.RelationExpression> expressions = relation.toRelationExpressions();
        StringBuilder pattern = new StringBuilder();
        Counter cct = new Counter();
        List<String> columns = new ArrayList<>();
        // An expression with no fixed text becomes a numbered placeholder bound to its joinColumn
        // in iteration order, while a fixed text is quoted literally. For example, key a with
        // column x and key b with text 1 give a:"{0}" AND b:"1" AND with columns [x].
        expressions.forEach((k, v) -> {
            if (StringUtils.isEmpty(v.textValue)) {
                pattern.append(k).append(":\"{" + cct.intCount + "}\" AND ");
                columns.add(v.joinColumn);
                cct.intCount++;
            } else {
                pattern.append(k).append(":\"" + v.textValue + "\" AND ");
            }
        });

        ConcurrentHashMap<String, Object[]> map = new ConcurrentHashMap<>();
        Iterator<Map.Entry<String, PdxInstance>> parentData = parentRegion.entrySet().iterator();
        while (parentData.hasNext()) {
            Map.Entry<String, PdxInstance> e = parentData.next();
            // Each parent row gives one tuple in placeholder order, with null fields sent as an
            // empty string. The @@-joined string of the values keys the map, so rows with equal
            // join values are queried once; values 7 and null give key 7@@ and tuple {7, ""}.
            Object[] vv = new Object[columns.size()];
            StringBuilder keyBuilder = new StringBuilder();
            for (int i = 0; i < columns.size(); i++) {
                Object fieldValue = e.getValue().getField(columns.get(i));
                if (i > 0) {
                    keyBuilder.append("@@");
                }
                if (fieldValue != null) {
                    vv[i] = fieldValue;
                    keyBuilder.append(fieldValue.toString());
                } else {
                    vv[i] = "";
                }
            }
            map.put(keyBuilder.toString(), vv);
        }

        // Cutting the last four characters removes the trailing AND and its space; with no
        // expressions the end index is negative and substring throws.
        filter.pattern = " ( " + pattern.substring(0, pattern.length() - 4) + " ) ";
        int valueBytes = 0;
        int maxWildCardSize = 1020;
        CurationCache cache = CurationCache.getCacheInstance(sessionId);
        CurationRegion relRegion = cache.getRegion(relation.asKey);
        // Applies the same drain rules as the scan-path consumer, dropping bad entries and keeping
        // first values, but only logs the size; notification happens after the batch loop.
        Consumer<DataStreamResultCollector> simpleConsumer = (DataStreamResultCollector collector) -> {
            Iterator<PdxKValue<String, PdxInstance>> it = collector.getResult();
            while (it.hasNext()) {
                PdxKValue<String, PdxInstance> e = it.next();
                if (e == null || e.key == null || e.value == null) {
                    LogUtil.getCoreLog().debug("PdxKValue is error: e:{}, e.key:{}  e.value:{} path:{},{},{}", e, e == null ? null : e.key, e == null ? null : e.value, parent.path, current.path, relation.path);

                    continue;
                }
                if (!relRegion.containsKey(e.key)) {
                    relRegion.put(e.key, e.value);
                }
            }


            int totalCount = relRegion.size();
            LogUtil.getCoreLog().info("Non-global relation for {}.{} count:{}", current.path, relation.path, totalCount);


        };
        List<Object[]> list = new ArrayList<>();
        Iterator<Object[]> it = map.values().iterator();
        while (it.hasNext()) {
            Object[] item = it.next();
            list.add(item);
            // A batch is sent as soon as it reaches 1020 tuples, and byte totals are summed. With
            // 2500 distinct tuples the queries carry 1020, then 1020, and the remaining 460 after
            // the loop.
            if (list.size() % maxWildCardSize == 0) {
                filter.values = list.toArray(new Object[0][]);
                valueBytes = valueBytes + CurationUtils.getRegionDataByQuery(current.path, current.columns, filter, definition.chunkBytes, simpleConsumer);
                list.clear();
            }
        }
        if (list.size() > 0) {
            filter.values = list.toArray(new Object[0][]);
            valueBytes = valueBytes + CurationUtils.getRegionDataByQuery(current.path, current.columns, filter, definition.chunkBytes, simpleConsumer);
        }

        int totalCount = relRegion.size();
        viewActor.tell(new ViewActor.DataArrived(relation.asKey, totalCount), ActorRef.noSender());

        ActorRef indexerActor = getContext().actorOf(IndexActor.props(relation.asKey, definition, viewActor, sessionId));
        indexerActor.tell(new IndexActor.BuildIndex(), ActorRef.noSender());


        return valueBytes;
    }

    /**
     * Builds a Scan over relation.path whose columns are the keys of the first expression, then
     * feeds every parent row through every expression map. Expressions are read only when
     * relation.expression is set, and the first one must exist, since list.get(0) throws on an
     * empty list.
     */
    Scan toScan(CurationRegion parentRegion, CurationContext.RelationDefinition relation) {


        List<Map<String, CurationContext.RelationExpression>> list = new ArrayList<>();
        if (relation.expression != null) {

            relation.expressions.forEach(expr -> {
                Map<String, CurationContext.RelationExpression> map = CurationContext.RelationDefinition.toRelationExpressions(expr);
                list.add(map);
            });
        }

        Scan scan = new Scan(relation.path, list.get(0).keySet().toArray(new String[0]));
        Iterator<Map.Entry<String, PdxInstance>> parentData = parentRegion.entrySet().iterator();
        while (parentData.hasNext()) {
            Map.Entry<String, PdxInstance> e = parentData.next();

            list.forEach(map -> {
                scan.addValue(e.getValue(), map, relation.isPrimary);
            });
        }


        return scan;
    }

    /**
     * Produces one foreign-key string per parent row and expression, and the set drops repeats.
     * Each fk column is taken from the parent row's joinColumn field, or from the expression's
     * fixed text when joinColumn is empty. An expression lacking any of param.fkColumns aborts
     * with ADFException naming the parent region and row key.
     */
    Set<String> toRelationFKeys(CurationRegion parentRegion, CurationContext.RelationDefinition relation, WanShuffleParam param) {
        List<Map<String, CurationContext.RelationExpression>> list = new ArrayList<>();
        relation.expressions.forEach(expr -> {
            Map<String, CurationContext.RelationExpression> map = CurationContext.RelationDefinition.toRelationExpressions(expr);
            list.add(map);
        });

        String[] fkColumns = param.fkColumns;
        Set<String> filter = new HashSet<>();
        Iterator<Map.Entry<String, PdxInstance>> parentData = parentRegion.entrySet().iterator();
        while (parentData.hasNext()) {
            Map.Entry<String, PdxInstance> e = parentData.next();

            list.forEach(map -> {
                Map fkMap = new HashMap();
                for(String fk:fkColumns){
                    CurationContext.RelationExpression expr = map.get(fk);
                    if(expr==null){
                        throw new ADFException("Parent:" + parentRegion.getFullPath()+ " "+e.getKey());
                    }
                    if(!StringUtils.isEmpty(expr.joinColumn)){
                        Object v = e.getValue().getField(expr.joinColumn);

                        fkMap.put(fk,v);

                    }else{
                        fkMap.put(fk, expr.textValue);
                    }
                }

                String fkValue = WanShuffleUtils.pdxToFK(fkMap, fkColumns);
                filter.add(fkValue);
            });
        }
        return filter;
    }


    /**
     * Runs the compiled MVEL expression once per parent row, with the row's fields as variables
     * plus the one shared set bound as keys; whatever the expression adds to that set across all
     * rows is returned as primary keys. Each parent value must be a CurationPdxInstance or the
     * cast throws.
     */
    Set<String> toMVELScan(CurationContext.RelationDefinition relation, CurationRegion parentRegion) {


        Set<String> keys = new HashSet<>();
        Iterator<Map.Entry<String, PdxInstance>> parentData = parentRegion.entrySet().iterator();
        while (parentData.hasNext()) {
            Map.Entry<String, PdxInstance> e = parentData.next();
            CurationPdxInstance cpdx = (CurationPdxInstance) e.getValue();
            Map<String, Object> map = cpdx.toMap();
            map.put("keys",keys);
            MVEL.executeExpression(relation.compiledExpr, map);
        }


        return keys;
    }

    /***
     * 采用简单扫描方式
     */
    private int scanRelationData(CurationRegion parentRegion, RegionDefinition current, CurationContext.RelationDefinition relation, RegionRuntimeInfo rtm, Consumer consumer) {
        // Picks the lookup by relation kind: primary keys from MVEL or a Scan, foreign keys for
        // WAN-shuffled relations, or else the whole Scan serialized with Kryo. hasFilter turns
        // false when the parent yields nothing to look up.
        int valueBytes = 0;
        boolean hasFilter = true;
        if (relation.isPrimary) {

            if (relation.mvel) {
                Set<String> pkeys = toMVELScan(relation, parentRegion);
                // No keys means no query; the zero-count notices are sent below instead.
                if (pkeys == null || pkeys.size() == 0) {
                    hasFilter = false;
                } else {

                    valueBytes = CurationUtils.getSubRegionDataByPK(current.path, current.columns, pkeys, definition.chunkBytes, consumer);
                }

            } else {
                Scan scan = toScan(parentRegion, relation);
                if (scan == null || scan.values == null || scan.values.size() == 0) {
                    hasFilter = false;
                } else {

                    valueBytes = CurationUtils.getSubRegionDataByPK(current.path, current.columns, scan.values, definition.chunkBytes, consumer);
                }
            }


        } else {
            if (definition.wanShuffleNeed.contains(relation.shuffleKey)) {

                WanShuffleParam param = definition.wanShuffleParamMap.get(current.asKey);
                Set<String> fkeys = toRelationFKeys(parentRegion, relation, param);
                if (fkeys == null || fkeys.size() == 0) {
                    hasFilter = false;
                } else {

                    // This call's return value is not used, so valueBytes stays 0 on the WAN path.
                    WanShuffleUtils.getSubRegionDataByFK(relation.shuffleKey, param, fkeys, consumer);
                }
            } else {

                Scan scan = toScan(parentRegion, relation);
                // Here only a null Scan skips the query; a Scan with no values is still serialized
                // and sent.
                if (scan == null) {
                    hasFilter = false;
                } else {

                    byte[] bytes = SimpleKryoSerializer.toBytes(scan);
                    valueBytes = CurationUtils.getSubRegionData(current.path, current.columns, bytes, definition.chunkBytes, consumer);
                }
            }


        }
        // With nothing queried the consumer never runs, so both DataArrived and IndexReady are
        // sent here with a count of zero.
        if (!hasFilter) {
            int totalCount = 0;
            LogUtil.getCoreLog().warn("Relation {} scan computed without parent data ", relation.asKey);
            viewActor.tell(new ViewActor.DataArrived(relation.asKey, totalCount), ActorRef.noSender());
            viewActor.tell(new IndexActor.IndexReady(relation.asKey, totalCount), ActorRef.noSender());

        }
        return valueBytes;

    }

    @Override
    public AbstractActor.Receive createReceive() {
        return receiveBuilder()
                .match(CurationOperations.FullCreate.class, msg -> onFullCreate(msg))
                .build();
    }
}
