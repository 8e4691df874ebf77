/*
 * Handles one chunk of a region within its own session. The actor creates a ViewActor child and
 * uses its own actor path as the session id, which selects the per-session CurationCache that
 * holds the chunk's data. ChunkCompute reports the chunk's size to the view actor and starts one
 * RelationActor for each relation of the region. When the view actor answers ViewComputed, the
 * chunk's size is reported to the region actor as ChunkComputed.
 */
package com.draledor.adf.curation.actors.rdd;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.curation.CurationCache;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.CurationOperations;
import com.draledor.adf.curation.CurationRegion;
import com.draledor.adf.curation.RegionDefinition;
import com.draledor.adf.curation.Scan;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Iterator;

public class ChunkActor<K, V> extends AdfAbstractActor {

    public static <K, V> Props props(final String chunkId, final String regionPath, final RegionPartition partition,
                                     final CurationContext definition, final ActorRef regionActor) {
        return Props.create(ChunkActor.class, () -> new ChunkActor<K, V>(chunkId, regionPath, partition, definition, regionActor));
    }

    /**
     * Names the region path read from the session cache; the actor's own regionPath is what gets
     * reported to the view actor.
     */
    public static class ChunkCompute  {
        public final String regionPath;

        public ChunkCompute(final String regionPath) {
            this.regionPath = regionPath;
        }
    }
    public static class ChunkComputed {
        public final String name;
        public final String chunkId;
        /**
         * Entry count of the chunk region when ChunkCompute ran.
         */
        public int count;

        public ChunkComputed(final String name, final String chunkId, final int count) {
            this.name = name;
            this.chunkId = chunkId;
            this.count = count;
        }
    }

    private final String chunkId;
    private final String sessionId;
    private final String regionPath;
    private final RegionPartition partition;
    private final CurationContext definition;
    private final ActorRef viewActor;
    private final ActorRef regionActor;
    private int chunkCount;

    public ChunkActor(final String chunkId, final String regionPath,
                      final RegionPartition partition, final CurationContext definition, final ActorRef regionActor) {

        this.regionActor = regionActor;
        this.chunkId = chunkId;
        // getSelf is available during construction; each chunk actor has a distinct path, so each
        // one gets its own session cache.
        this.sessionId = getSelf().path().toStringWithoutAddress();
        this.regionPath = regionPath;
        this.partition = partition;
        this.definition = definition;
        this.viewActor = getContext().actorOf(ViewActor.props(sessionId, definition.viewPath, definition));

    }


    private void onChunkCompute(final ChunkCompute msg) {


        CurationCache cache = CurationCache.getCacheInstance(sessionId);
        CurationRegion<String, PdxInstance> region = cache.getRegion(msg.regionPath);
        CurationRegion<String, Scan> scanRegion = cache.getScanRegion();

        // Stored for the ChunkComputed reply, which is sent only later, on ViewComputed; it stays
        // zero until ChunkCompute has run.
        this.chunkCount = region.size();
        LogUtil.getCoreLog().info("Chunk build on :{} chunk.size:{} sessionId:{}", msg.regionPath, region.size(), sessionId);

        // The view actor is told both that data arrived and that the index is ready, with the same
        // size and no sender; no IndexActor is started for this chunk here.
        this.viewActor.tell(new ViewActor.DataArrived(this.regionPath, region.size()), ActorRef.noSender());
        this.viewActor.tell(new IndexActor.IndexReady(this.regionPath, region.size()), ActorRef.noSender());

        RegionDefinition current = definition.getRegionPathDefinition(this.regionPath);

        // process relation
        processRelation(current, region, scanRegion);

    }


    private void processRelation(final RegionDefinition current,
                                 final CurationRegion<String, PdxInstance> region,
                                 final CurationRegion<String, Scan> scanRegion) {

        // A region with no relations starts no relation actors and returns early.
        if (current.pathToRelations.size() == 0) {
            LogUtil.getCoreLog().info("{} no relations.", current.path);
            return;
        }
        CurationCache globalCache = CurationCache.getGlobalCacheInstance();

        Iterator<String> relationNameIterator = current.pathToRelations.keySet().iterator();
        while (relationNameIterator.hasNext()) {
            String name = relationNameIterator.next();
            CurationContext.RelationDefinition relation = current.pathToRelations.get(name);
            LogUtil.getCoreLog().info("Create relation:{} for {}", relation.asKey,current.path);
            ActorRef relationActor = getContext().actorOf(RelationActor.props(sessionId, current, relation,
                    this.definition,
                    this.viewActor
            ));

            // Passing getSelf as sender lets each relation actor reply to this chunk; every
            // relation gets its own FullCreate.
            relationActor.tell(new CurationOperations.FullCreate(), getSelf());
        }
    }


    private void onViewComputed(final ViewActor.ViewComputed msg) {
        LogUtil.getCoreLog().info("Chunk computed:{} ", getSelf().path().toStringWithoutAddress());
        // Reports this actor's name, its chunk id and the count taken at ChunkCompute time.
        this.regionActor.tell(new ChunkComputed(getSelf().path().name(), chunkId, this.chunkCount), ActorRef.noSender());
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder()
                .match(ChunkCompute.class, msg -> onChunkCompute(msg))
                .match(ViewActor.ViewComputed.class, msg -> onViewComputed(msg))
                .build();
    }
}
