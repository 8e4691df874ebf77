/*
 * Builds a local index for one region path of one session when sent BuildIndex. The session id
 * selects both the LocalRepository and the CurationCache, so the repository indexes the region
 * entries held for that session. Afterwards the entry count and elapsed time go into the shared
 * curation status, and IndexReady is sent to the view actor.
 */
package com.draledor.adf.curation.actors.rdd;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.curation.CurationCache;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.CurationRegion;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.curation.indexer.LocalRepository;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IIndexRepository;

public class IndexActor extends AdfAbstractActor {

    public static Props props(final String regionPath, final CurationContext definition, final ActorRef viewActor, final String sessionId) {
        return Props.create(IndexActor.class, () -> new IndexActor(regionPath, definition, viewActor, sessionId));
    }

    private final String regionPath;
    private final CurationContext definition;
    private final ActorRef viewActor;
    private final String sessionId;

    public static class BuildIndex {

    }

    /**
     * Tells the view actor which region's index is ready and how many entries it covers.
     */
    public static class IndexReady {
        public final int count;
        public final String regionPath;

        public IndexReady(final String regionPath, final int count) {
            this.regionPath = regionPath;
            this.count = count;
        }
    }

    public IndexActor(final String regionPath, final CurationContext definition, final ActorRef viewActor,
                      final String sessionId) {
        this.regionPath = regionPath;
        this.definition = definition;
        this.viewActor = viewActor;
        this.sessionId = sessionId;
    }

    private void onBuildIndex(final BuildIndex msg) {

        long start = System.currentTimeMillis();

        LocalRepository localRepo = LocalRepository.getInstance(sessionId);
        CurationCache cache = CurationCache.getCacheInstance(sessionId);
        CurationRegion<String, PdxInstance> region = cache.getRegion(this.regionPath);
        IIndexRepository indexer = localRepo.getRepository(this.regionPath);
        // The index is built inside the handler, so the measured cost covers the whole build.
        CurationUtils.buildIndex(indexer, region);

        long cost = System.currentTimeMillis() - start;
        this.definition.curationStatus.indexComputed(region.size(), cost);
        // Sent with no sender, so the view actor cannot reply to this actor.
        this.viewActor.tell(new IndexReady(this.regionPath, region.size()), ActorRef.noSender());
    }

    @Override
    public Receive createReceive() {
        return receiveBuilder()
                .match(BuildIndex.class, msg -> onBuildIndex(msg))
                .build();
    }
}
