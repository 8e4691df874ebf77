/*
 * Drives one curation run as the parent actor. StartCuration creates the main region, view region
 * and relation-delta child actors; operation commands are then forwarded to the main region actor,
 * and RegionComputed or any child exception ends the run. Ending the run writes timings into the
 * shared CurationContext status, answers the last requester with "true" or "false", terminates the
 * whole actor system, logs a tab-separated statistics row and clears the global caches.
 * StartCuration must arrive before any forwarded command, because forwarding reads
 * mainRegionActor, which stays null until then.
 */
package com.draledor.adf.curation.actors;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.actor.OneForOneStrategy;
import akka.actor.Props;
import akka.actor.SupervisorStrategy;
import akka.japi.pf.DeciderBuilder;

import com.draledor.adf.curation.CurationCache;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.CurationOperations;
import com.draledor.adf.curation.RegionDefinition;
import com.draledor.adf.curation.actors.rdd.RegionActor;
import com.draledor.adf.curation.actors.rdd.RelationDeltaActor;
import com.draledor.adf.curation.indexer.LocalRepository;
import com.draledor.adf.grid.utils.DateUtil;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import scala.concurrent.duration.Duration;

public class CurationRDDSupervisor extends AbstractActor {

    /**
     * Any Exception thrown by a child is routed to onException, which marks the run failed, closes
     * it and rethrows from the decider rather than returning a directive.
     */
    private SupervisorStrategy strategy = new OneForOneStrategy(1, Duration.create("1 minute"),
            DeciderBuilder.match(Exception.class, e -> onException(e)).build());

    public SupervisorStrategy supervisorStrategy() {
        return strategy;
    }

    public static Props props(final CurationContext definition) {
        return Props.create(CurationRDDSupervisor.class, () -> new CurationRDDSupervisor(definition));
    }

    /**
     * Variant that records an executor reference; the single-argument constructor leaves it null.
     */
    public static Props props(final CurationContext definition, final ActorRef executor) {
        return Props.create(CurationRDDSupervisor.class, () -> new CurationRDDSupervisor(definition, executor));
    }

    private final CurationContext definition;
    private final ActorRef executor;
    private final Map<Integer, ActorRef> bucketIdToActor = new HashMap<>();
    private final Map<ActorRef, Integer> actorToBucketId = new HashMap<>();
    private ActorRef mainRegionActor;
    private ActorRef viewRegionActor;
    private ActorRef relationDeltaActor;

    public static class StartCuration {
    }

    /**
     * Wall-clock millis set at StartCuration and at close; their difference becomes
     * curationStatus.totalCost.
     */
    private long curationStartTime;
    private long curationEndTime;

    public CurationRDDSupervisor(CurationContext definition) {
        this.definition = definition;
        executor = null;
    }

    public CurationRDDSupervisor(CurationContext definition, ActorRef executor) {
        this.definition = definition;
        this.executor = executor;
    }

    @Override
    public void preStart() {
        LogUtil.getCoreLog().info("{} started", this.getClass().getSimpleName());
    }

    @Override
    public void postStop() {
        LogUtil.getCoreLog().info("{} stopped", this.getClass().getSimpleName());
    }

    /**
     * Records the start time both in millis and as formatted text, then creates three watched
     * children. Only the main region actor is sent RegionToPartition here; the view region actor
     * is created and sent nothing. The view definition's metaData is copied from its runtime info
     * so it is set before the view is used. Any exception during setup closes the run as failed.
     */
    private void onCurationStart(StartCuration msg) {
        try {
            this.curationStartTime = System.currentTimeMillis();
            this.definition.curationStatus.curationStartTime  = DateUtil.format(new Date(), "dd/MM/yyyy HH:mm:ss.SSS");

            // Paths become actor names with '/' replaced by '-', since Akka forbids '/' in an
            // actor name; a path "/orders" names the actor "-orders".
            String mainRegionPath = definition.mainPath;
            String viewPath = definition.viewPath;


            // create MainRegion Actor
            mainRegionActor = getContext().actorOf(RegionActor.props(mainRegionPath, definition), mainRegionPath.replace('/', '-'));
            getContext().watch(mainRegionActor);
            mainRegionActor.tell(new RegionActor.RegionToPartition(), getSelf());
            LogUtil.getCoreLog().info("Main region created :{}", mainRegionPath);


            // create View Actor
            viewRegionActor = getContext().actorOf(RegionActor.props(viewPath, definition), viewPath.replace('/', '-'));
            getContext().watch(viewRegionActor);
            RegionDefinition viewDef = definition.getRegionPathDefinition(viewPath);
            viewDef.metaData = definition.getRegionRuntimeInfo(viewPath).metaData; //make sure view metaData is inited
            LogUtil.getCoreLog().info("View region created :{}", viewPath);

            // create delta actor
            relationDeltaActor = getContext().actorOf(RelationDeltaActor.props(definition, mainRegionActor));

        } catch (Exception e) {
            LogUtil.getCoreLog().error("", e);
            doCloseWithExcption();
        }
    }

    /**
     * Remembers the sender so doClose can answer it; each forward overwrites it, so only the
     * latest command's sender is answered. forward keeps that original sender, so the main region
     * actor's own replies go straight to it.
     */
    private void fowardToMainRegion(Object cmd) {
        requester = getSender();
        mainRegionActor.forward(cmd, getContext());
    }

    /**
     * The sender of the operation, answered with the run's success ("true"/"false") when it ends.
     */
    private ActorRef requester;

    /**
     * Marks the shared context failed before closing, so the requester receives "false".
     */
    private void doCloseWithExcption() {
        this.definition.curationSuccess = false;
        doClose();
    }

    /**
     * Shared by the success and failure paths; curationSuccess must already be set, because it is
     * both logged and sent to the requester.
     */
    private void doClose() {

        this.curationEndTime = System.currentTimeMillis();
        this.definition.curationStatus.curationEndTime = DateUtil.format(new Date(), "dd/MM/yyyy HH:mm:ss.SSS");
        this.definition.curationStatus.totalCost = (this.curationEndTime - this.curationStartTime);
        LogUtil.getCoreLog().info("Computing finished success:{}, cost:{} count:{} regionWrites:{} chunks:{} kafkaWrites:{}(include one end message)",
                this.definition.curationSuccess, this.curationEndTime - this.curationStartTime, this.definition.curationStatus.totalCount.get()
                , this.definition.curationStatus.totalWrites.get(), this.definition.curationStatus.totalChunk.get(), this.definition.curationStatus.kafkaWrites.get());


        // No reply when no command was ever forwarded (requester is null) or when the sender was
        // dead letters.
        if (requester != null && requester != getContext().system().deadLetters()) {
            requester.tell(String.valueOf(this.definition.curationSuccess), getSelf());
        }
        getContext().system().terminate();
        LogUtil.getCoreLog().info("Computing system terminated. Success:{}", this.definition.curationSuccess);

        CurationContext.CurationStatus st = this.definition.curationStatus;
        long rc = st.ruleCost.get();
        // A non-positive cost is replaced by -1 so the per-second rate below never divides by
        // zero; totalCount 500 with ruleCost 0 gives 500*1000/-1 = -500000, a negative rate
        // instead of an exception, while the array still prints the raw cost.
        rc = rc > 0 ? rc : -1;
        long wc = (st.writeCost.get());
        wc = wc > 0 ? wc : -1;
        Object[] stats = new Object[]{st.indexCost.get(), st.viewCost.get(), st.ruleCost.get(), st.totalCount.get(),
                st.totalCount.get() * 1000 / rc, st.shuffleCost.get(), st.shuffleCount.get(), st.shuffleBytes.get(),
                st.writeCost.get(), st.totalWrites.get(), st.totalWrites.get() * 1000 / wc, st.writeBytes.get(), st.failWriteCost.get(), st.failDataWrites.get()};
        String header = "IndexCost\tViewCost\tRuleCost\tTotalCount\tRuleTps\tshfCost\tshfCount\tshfBytes\tWriteCost\tWriteCount\tWriteTps\tWriteBytes\tFailWriteCost\tFailWriteCount\n";
        LogUtil.getCoreLog().info(header);
        // List.toString gives "[a, b, ...]" and each comma becomes a tab, so [12, 34] prints as
        // "[12\t 34]", bracketed and with a space after each tab, under the header's fourteen
        // columns.
        String status = Arrays.asList(stats).toString().replace(',', '\t');
        LogUtil.getCoreLog().info(status);

        //clear global
        CurationCache.clearGlobal();
        LocalRepository.getGlobalCacheInstance().clear();

        // The loader and processor are nulled whether or not close() succeeds; an IOException is
        // logged.
        if(this.definition.logicLoader != null){
            try {
                this.definition.logicLoader.close();
            } catch (IOException e) {
                LogUtil.getCoreLog().error("Failed to close logic loader.", e);
            } finally {
                this.definition.logicLoader = null;
                this.definition.logicProcessor = null;
            }
        }
    }


    /**
     * The main region reporting RegionComputed ends the run as successful.
     */
    private void onRegionComputed(RegionActor.RegionComputed msg) {
        this.definition.curationSuccess = true;
        doClose();

    }

    /**
     * Sent with no sender, so anything the delta actor replies goes to dead letters.
     */
    private void onRelationInterval(final CurationOperations.RelationInterval cmd){
        relationDeltaActor.tell(cmd, ActorRef.noSender());
    }


    /**
     * Six operation types are forwarded unchanged to the main region actor; RegionComputed closes
     * the run and RelationInterval goes to the delta actor.
     */
    @Override
    public Receive createReceive() {
        return receiveBuilder()
                .match(StartCuration.class, msg -> onCurationStart(msg))
                .match(CurationOperations.TopN.class, msg -> fowardToMainRegion(msg))
                .match(CurationOperations.ConditionFullCreate.class, msg -> fowardToMainRegion(msg))
                .match(CurationOperations.FullCreate.class, msg -> fowardToMainRegion(msg))
                .match(CurationOperations.IntervalDelta.class, msg -> fowardToMainRegion(msg))
                .match(CurationOperations.StreamingDelta.class, msg -> fowardToMainRegion(msg))
                .match(RegionActor.RegionComputed.class, msg -> onRegionComputed(msg))
                .match(CurationOperations.RelationInterval.class, msg -> onRelationInterval(msg))
                .match(CurationOperations.Aggregate.class, msg -> fowardToMainRegion(msg))
                .build();
    }

    /**
     * Called from the supervisor decider: it logs, closes the run as failed (which also terminates
     * the actor system) and rethrows the original exception.
     */
    private SupervisorStrategy.Directive onException(Exception exception) throws Exception {
        LogUtil.getCoreLog().error("Curation exception.", exception);
        doCloseWithExcption();
        throw exception;
    }

}
