/*
 * Runs one streaming aggregation over a region path when sent Aggregate. The handler reads the
 * path's RegionDefinition and runtime info from the shared CurationContext, publishes path,
 * columns and group-by into aggrStatus, chooses the filter and hands a consumer to
 * AggregateUtils.aggregator. The consumer drains the collector's row iterator and turns each row
 * into a ViewResultItem keyed on the key fields or group-by names. Each item is appended to
 * CurationCache's shared write queue; the consumer then ends that queue and logs the collector's
 * counters.
 */
package com.draledor.adf.curation.actors.rdd;

import akka.actor.Props;

import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.connector.adf.client.AggrStreamResultCollector;
import com.draledor.adf.connector.adf.function.AggregatorParam;
import com.draledor.adf.curation.AggregateUtils;
import com.draledor.adf.curation.CurationCache;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.CurationOperations;
import com.draledor.adf.curation.RegionDefinition;
import com.draledor.adf.curation.RegionRuntimeInfo;
import com.draledor.adf.curation.logic.ViewResultBuilder;
import com.draledor.adf.curation.logic.ViewResultItem;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.mvel2.MVEL;

public class AggregatorActor extends AdfAbstractActor {

    public static Props props(final String regionPath,
                              final RegionPartition partition,
                              final CurationContext definition) {
        return Props.create(AggregatorActor.class, () -> new AggregatorActor(regionPath, partition, definition));
    }

    private final String regionPath;
    private final CurationContext context;
    private final RegionPartition partition;

    public AggregatorActor(final String regionPath,
                           final RegionPartition partition,
                           final CurationContext context) {
        this.regionPath = regionPath;
        this.context = context;
        this.partition = partition;
    }

    private int chunkIndex = 0;
    /**
     * Counts rows queued over this actor's whole life and is never reset between Aggregate
     * commands.
     */
    private int totalCount = 0;
    private long totalCost = 0;
    private long startTime = 0;
    private long endTime = 0;
    private final Set<String> readyChunkIds = new HashSet<>();

    private void doTransformAndWrite(final Iterator<AggrStreamResultCollector.ClientAggregateItem> rowIterator,
                                     final int chunkSize,
                                     final RegionDefinition regionDefinition,
                                     final AggregatorParam param) {
        final Map<String, ViewResultItem> chunkValues = new HashMap<>();

        int chunkCount = 0, rowCount = 0;
        long start = System.currentTimeMillis();

        while (rowIterator.hasNext()) {

            AggrStreamResultCollector.ClientAggregateItem kv = rowIterator.next();

            // Null rows and rows without a map are skipped and not counted.
            if (kv == null || kv.map == null) {
                continue;
            }

            // When a compiled select expression exists, it is run with the row map supplying its
            // variables.
            if (param.compiledSelectExpr != null) {
                Object r = MVEL.executeExpression(param.compiledSelectExpr, kv.map);
            }

            JsonObject key = JsonObject.create();

            // Key fields take precedence; only when none are configured is the key built from the
            // group-by names. Values are appended in list order, so keyFields [region, day] on row
            // {region:"east", day:3, sum:9} give a key holding only region and day.
            if (param.keyFields.size() > 0) {
                param.keyFields.forEach(name -> key.append(name, kv.map.get(name)));
            } else {
                param.groupByNames.forEach(name -> key.append(name, kv.map.get(name)));
            }

            // The key goes in as JSON text alongside the full row map, so the item carries every
            // column.
            ViewResultItem item = ViewResultBuilder.newResultItem(key.toJson(), kv.map);

            CurationCache.getWriteQueueV2().add(item);
            rowCount++;
            totalCount++;

        }
        // Reached once per call after the last row, even when every row was skipped or the
        // iterator was empty.
        CurationCache.endWriteQueue();
    }

    /**
     * Publishes the path, columns and group-by to aggrStatus, takes any override filter, then
     * starts the streaming aggregation with the consumer below.
     */
    private void onAggregate(final CurationOperations.Aggregate cmd) {
        // start is captured by the consumer, so its logged cost runs from message receipt through
        // the whole transform and write.
        long start = System.currentTimeMillis();
        this.startTime = start;

        final RegionDefinition def = this.context.getRegionPathDefinition(this.regionPath);
        RegionRuntimeInfo runtime = this.context.getRegionRuntimeInfo(this.regionPath);
        final AggregatorParam param = def.aggregatorParam;

        final Consumer<com.draledor.adf.connector.adf.client.AggrStreamResultCollector> consumer = collector -> {
            LogUtil.getCoreLog().info("Aggregate on path {} starting", this.regionPath);

            final Iterator<AggrStreamResultCollector.ClientAggregateItem> it = collector.getResult();

            doTransformAndWrite(it, this.context.chunkSize, def, param);
            long cost  = System.currentTimeMillis() - start;
            LogUtil.getCoreLog().info("Aggregate on path {} total cost:{},receivedCount:{},receivedBytes:{},aggerateCount:{},popCount:{}",
                    this.regionPath, cost,collector.getReceivedCount(), collector.getReceivedBytes(),collector.getAggregateCount(),collector.getQueuePopCount());
        };

        this.context.aggrStatus.path = regionPath;
        this.context.aggrStatus.columns = def.aggregatorParam.fieldMap.keySet().toString();
        this.context.aggrStatus.groupBy =def.aggregatorParam.groupByNames.toString();

        // A non-blank filter on the command replaces def.filter for this aggregate only; the shared
        // definition keeps its own.
        String filter = def.filter;
        if(StringUtils.isNotBlank(cmd.filter)){
            filter = cmd.filter;
            LogUtil.getCoreLog().info("Change aggregate filter from {} to {}", def.filter, filter);
        }

        // The context's chunkBytes, runtime.serverCount and the collector class name are passed
        // straight through; the consumer runs whenever aggregator delivers its collector.
        AggregateUtils.aggregator(def.path, def.aggregatorParam, this.context.chunkBytes, cmd.topN, filter,
                runtime.serverCount, consumer,
                this.context.aggrStatus, this.context.aggrStreamResultCollectorClassName);

    }


    @Override
    public Receive createReceive() {
        return receiveBuilder()
                .match(CurationOperations.Aggregate.class, msg -> onAggregate(msg))
                .build();
    }
}
