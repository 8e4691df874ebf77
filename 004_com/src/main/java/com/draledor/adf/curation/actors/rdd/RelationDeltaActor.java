/*
 * Akka actor that turns changes in relation regions into deltas of the main region. On
 * RelationInterval it streams each named path's relation rows, using cmd.timestamp, and cuts the
 * stream into chunks of definition.chunkSize. For each chunk it queries the main region for rows
 * whose join columns equal the changed rows' values. Each query result is wrapped in a
 * StreamingDelta and sent to regionActor.
 */
package com.draledor.adf.curation.actors.rdd;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.actor.Props;

import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.connector.adf.client.DataStreamResultCollector;
import com.draledor.adf.connector.adf.function.PdxKValue;
import com.draledor.adf.curation.Counter;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.CurationOperations;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.curation.LuceneFilter;
import com.draledor.adf.curation.RegionDefinition;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Relation 主数据增量
 */
public class RelationDeltaActor<K, V> extends AdfAbstractActor {


    private final CurationContext definition;

    private final ActorRef regionActor;


    /**
     * Props are built reflectively from the class and the two arguments, so the constructor
     * signature must keep matching them.
     */
    public static  <K, V> Props props(CurationContext definition, ActorRef regionActor) {
        return Props.create(RelationDeltaActor.class, definition, regionActor);
    }

    public RelationDeltaActor(CurationContext definition, ActorRef regionActor) {
        this.regionActor = regionActor;
        this.definition = definition;
    }

    /**
     * For each path with both a relation and a region definition, streams the main-region data
     * changed since cmd.timestamp and passes the results to processRelationStream.
     */
    private void onRelationInterval(CurationOperations.RelationInterval cmd) {
        // A command with no path list does no work.
        if (cmd.paths == null)
            return;
        RegionDefinition mainDef = definition.getRegionPathDefinition(definition.mainPath);
        // A path lacking either a relation on the main definition or its own region definition is
        // logged and skipped; the other paths still run.
        for (String path : cmd.paths) {
            CurationContext.RelationDefinition relation = mainDef.pathToRelations.get(path);
            if (relation == null) {
                LogUtil.getCoreLog().warn("No relation define found for :{}", path);
                continue;
            }

            RegionDefinition def = definition.getRegionPathDefinition(path);
            if (def == null) {
                LogUtil.getCoreLog().warn("No region define found for :{}", path);
                continue;
            }

            Consumer<DataStreamResultCollector> consumer = (DataStreamResultCollector collector) -> {
                LogUtil.getCoreLog().info("Relation {} data shuffle preparing,timestamp:{}", path, cmd.timestamp);
                Iterator<PdxKValue<String, PdxInstance>> it = collector.getResult();
                // 处理结果流
                processRelationStream(mainDef, def, it);
            };
            CurationUtils.getMainRegionData(path, def.columns, null, cmd.timestamp, definition.chunkBytes, null, consumer);

        }


    }

    /**
     * Buffers rows and hands a copy to processChunk at each multiple of chunkSize; chunkSize must
     * be positive, since zero makes the modulo throw. With chunkSize 500 and 1200 rows, chunks of
     * 500 and 500 go inside the loop and 200 after it.
     */
    private void processRelationStream(RegionDefinition mainDef, RegionDefinition def, Iterator<PdxKValue<String, PdxInstance>> it) {
        List<PdxKValue<String, PdxInstance>> list = new ArrayList<>();
        it.forEachRemaining(e -> {
            list.add(e);
            if (list.size() % definition.chunkSize == 0) {
                List<PdxKValue<String, PdxInstance>> tmp = new ArrayList<>(list);
                processChunk(mainDef, def, tmp.iterator());
                list.clear();
            }
        });
        if (list.size() > 0) {
            processChunk(mainDef, def, list.iterator());
        }
    }

    private void processChunk(RegionDefinition mainDef, RegionDefinition def, Iterator<PdxKValue<String, PdxInstance>> it) {

        // Each expression's column is read from the changed relation row and matched against the
        // main region's joinColumn, using unquoted numbered placeholders joined by lowercase and.
        CurationContext.RelationDefinition relation = mainDef.pathToRelations.get(def.path);
        Map<String, CurationContext.RelationExpression> expressions = relation.toRelationExpressions();
        StringBuilder pattern = new StringBuilder();
        Counter cct = new Counter();
        List<String> columns = new ArrayList<>();
        expressions.forEach((k, v) -> {
            pattern.append(v.joinColumn).append(":{" + cct.intCount + "} and ");
            columns.add(v.column);
            cct.intCount++;
        });

        List<Object[]> values = new ArrayList<>();

        while (it.hasNext()) {
            PdxKValue<String, PdxInstance> kv = it.next();
            Object[] vv = new Object[columns.size()];
            boolean complete = true;
            for (int i = 0; i < columns.size(); i++) {
                Object v = kv.value.getField(columns.get(i));
                // A row with a null field cannot be joined and is skipped. Values are trimmed before being matched.
                if (v == null) {
                    complete = false;
                    break;
                }
                vv[i] = v.toString().trim();
            }
            if (complete)
                values.add(vv);
        }
        if (values.isEmpty())
            return;

        LuceneFilter filter = new LuceneFilter();


        // Removing four characters drops the final and with its space, so at least one expression
        // is required.
        filter.pattern = " ( " + pattern.substring(0, pattern.length() - 4) + " ) ";
        filter.values = values.toArray(new Object[0][]);
        // Each result iterator becomes one StreamingDelta for the main path, sent to regionActor
        // with no sender.
        Consumer<DataStreamResultCollector> consumer = (DataStreamResultCollector collector) -> {
            Iterator<PdxKValue<String, PdxInstance>> mainIt = collector.getResult();
            CurationOperations.StreamingDelta delta = new CurationOperations.StreamingDelta(mainDef.path, mainIt);

            regionActor.tell(delta, ActorRef.noSender());
        };
        CurationUtils.getRegionDataByQuery(mainDef.path, mainDef.columns, filter, definition.chunkBytes, consumer);


    }

    @Override
    public  AbstractActor.Receive createReceive() {
        return receiveBuilder()
                .match(CurationOperations.RelationInterval.class, msg -> onRelationInterval(msg))
                .build();
    }
}
