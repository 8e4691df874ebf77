/*
 * Coordinates one region's curation run as the parent of its partition actors, a writer and, on
 * request, an aggregator. RegionToPartition must come first: it splits the region's buckets with
 * CurationUtils.doPartition and starts one PartitionActor per partition, and later commands go
 * only to actors already in paritionIdToActor. Completion is tracked through the shared
 * curationStatus. Both AllChunkCrated and ChunkComputed check computed(), and whichever finds it
 * true tells the writer RegionComputed. Only after the writer reports WriteCompleted does the
 * parent get RegionComputed.
 */
package com.draledor.adf.curation.actors.rdd;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.actor.Props;
import akka.japi.Creator;

import com.draledor.adf.connector.adf.function.RegionMetaData;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.CurationOperations;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RegionActor extends AdfAbstractActor {

	public static class RegionInit {
		public final String regionPath;

		public RegionInit(final String regionPath) {
			this.regionPath = regionPath;
		}

	}

	public static class RegionToPartition {

		public RegionToPartition() {

		}

	}

	public static class RegionComputed {
		public final String regionPath;
		public final long totalCost;

		public RegionComputed(final String regionPath, final long totalCost) {
			this.regionPath = regionPath;
			this.totalCost = totalCost;

		}
	}

	public static Props props(final String regionPath, final CurationContext definition) {
		return Props.create(RegionActor.class, (Creator<RegionActor> & Serializable) () -> {
			return new RegionActor(regionPath, definition);
		});
	}

	private final String regionPath;
	private final CurationContext definition;

	public RegionActor(final String regionPath, final CurationContext definition) {
		this.regionPath = regionPath;
		this.definition = definition;
	}

	/**
	 * Keyed by the partition-<id> child name; while it is empty, every forwarded command ends the
	 * region at once with cost 0.
	 */
	private final Map<String, ActorRef> paritionIdToActor = new HashMap<String, ActorRef>();
	private final Set<Integer> readyPartitionIds = new HashSet<Integer>();
	private ActorRef writeActor;
	private long totalCost = 0;
	private long startTime;
	private RegionMetaData regionMetaData;
	private ActorRef aggrActor;

	@Override
	public void preStart() {
		LogUtil.getCoreLog().debug(" {} started", this.regionPath);
	}

	@Override
	public void postStop() {
		this.paritionIdToActor.clear();
		LogUtil.getCoreLog().debug("{} stopped", this.regionPath);
	}

	private void onInitRegion(final RegionInit cmd) {

	}

	/**
	 * Sets startTime, which onChunkComputed measures totalCost from, and creates the writer before
	 * any partition actor, so it exists by the time completion messages arrive.
	 */
	private void onRegionToPartition(final RegionToPartition cmd) {
		this.startTime = System.currentTimeMillis();
		this.definition.curationStatus.mainPath = this.definition.mainPath;
		this.definition.curationStatus.viewPath = this.definition.viewPath;
		this.writeActor = this.getContext().actorOf(WriterActor.props(this.definition));
		this.regionMetaData = this.definition.getRegionRuntimeInfo(this.regionPath).metaData;

		// taskIndex -1 selects the branch that starts an actor for every partition doPartition
		// returns, using serverCounts and partitionPerServer.
		if (this.definition.taskIndex == -1) {
			final List<RegionPartition> partitions = CurationUtils.doPartition(this.regionMetaData,
					this.definition.serverCounts, this.definition.partitionPerServer);
			this.definition.curationStatus.totalPartition = partitions.size();
			LogUtil.getCoreLog().info("Region:{} split to {} partitions", this.regionPath,
					this.definition.curationStatus.totalPartition);
			partitions.forEach(partition -> {
				final String paritionId = "partition-" + partition.partitionId;
				LogUtil.getCoreLog().info("Create partition:{} with bucketIds:{}", paritionId, partition.bucketIds);
				final ActorRef partitionActor = this.getContext().actorOf(
						PartitionActor.props(this.regionPath, partition, this.definition), paritionId);
				this.paritionIdToActor.put(paritionId, partitionActor);
			});
		} else {
			// Task mode: this task only works on the partition at its own index
			final List<RegionPartition> partitions = CurationUtils.doPartition(this.regionMetaData,
					this.definition.totalTasks, 1);
			// totalPartition is set to 1 here even when doPartition returns nothing.
			this.definition.curationStatus.totalPartition = 1;
			// With no partitions, the parent is told at once with totalCost still 0; otherwise
			// taskIndex must be below the list size, or get throws.
			if (partitions.size() == 0) {
				this.getContext().getParent().tell(new RegionComputed(this.regionPath, this.totalCost),
						ActorRef.noSender());
			} else {
				final RegionPartition partition = partitions.get(this.definition.taskIndex);
				LogUtil.getCoreLog().info("Region:{} split to {} partitions, woring:{}", this.regionPath,
						this.definition.curationStatus.totalPartition, partition);

				final String paritionId = "partition-" + partition.partitionId;
				LogUtil.getCoreLog().info("Create partition:{} with bucketIds:{}", paritionId, partition.bucketIds);
				final ActorRef partitionActor = this.getContext().actorOf(
						PartitionActor.props(this.regionPath, partition, this.definition), paritionId);
				this.paritionIdToActor.put(paritionId, partitionActor);
			}

		}

	}

	private void onTopN(final CurationOperations.TopN cmd) {
		sendCommandToBucketActor(cmd);
	}

	private void onFullCreate(final CurationOperations.FullCreate cmd) {
		sendCommandToBucketActor(cmd);
	}

	private void onConditionFullCreate(final CurationOperations.ConditionFullCreate cmd) {
		sendCommandToBucketActor(cmd);
	}

	private void onIntervalDelta(final CurationOperations.IntervalDelta cmd) {
		sendCommandToBucketActor(cmd);
	}

	private void onStreamingDelta(final CurationOperations.StreamingDelta cmd) {
		sendCommandToBucketActor(cmd);
	}

	/**
	 * Each Aggregate creates a new AggregatorActor child for mainPath and hands it the command.
	 */
	private void onAggregate(final CurationOperations.Aggregate cmd) {
		this.aggrActor = this.getContext().actorOf(AggregatorActor.props(this.definition.mainPath, null, this.definition));
		this.aggrActor.tell(cmd, ActorRef.noSender());
	}

	/**
	 * The same command object goes to every partition actor with no sender; partition actors
	 * report back through their parent reference instead.
	 */
	private void sendCommandToBucketActor(final Object cmd) {
		LogUtil.getCoreLog().info("Command:{} send to buckets.", cmd);
		if (this.paritionIdToActor.size() == 0) {
			this.getContext().getParent().tell(new RegionComputed(this.regionPath, 0), ActorRef.noSender());
			return;
		}
		final Iterator<ActorRef> paritionActors = this.paritionIdToActor.values().iterator();
		while (paritionActors.hasNext()) {
			final ActorRef paritionActor = paritionActors.next();
			paritionActor.tell(cmd, ActorRef.noSender());
		}
	}

	/**
	 * The partition is counted in allChunkedPartition before computed() is checked, so that check
	 * includes it.
	 */
	private void onAllChunkCrated(final PartitionActor.AllChunkCrated msg) {
		this.definition.curationStatus.allChunkedPartition.incrementAndGet();
		this.readyPartitionIds.add(msg.partitionId);
		LogUtil.getCoreLog().info("Partition {}-{} create {} chunks", msg.regionPath, msg.partitionId, msg.totalCount);
		// The last partition to be chunked may come after the last chunk is computed, or have no
		// chunks at all; then the writer is started here.
		if (this.definition.curationStatus.computed()) {
			this.writeActor.tell(new RegionComputed(this.regionPath, this.totalCost), ActorRef.noSender());
		}
	}

	/**
	 * chunkComputed records the chunk id and its count before the check, so the last chunk's own
	 * message can find the run complete.
	 */
	private void onChunkComputed(final ChunkActor.ChunkComputed msg) {
		this.definition.curationStatus.chunkComputed(msg.chunkId, msg.count);
		// the time in ms from the partitioning to the last computed chunk
		this.totalCost = System.currentTimeMillis() - this.startTime;
		if (this.definition.curationStatus.computed()) {
			this.writeActor.tell(new RegionComputed(this.regionPath, this.totalCost), ActorRef.noSender());
		}
	}

	/**
	 * Reports totalCost as last set by onChunkComputed, so writing time is not included; it stays
	 * 0 if no chunk was ever computed.
	 */
	private void onWriteCompleted(final ViewWriterActor.WriteCompleted msg) {
		this.getContext().getParent().tell(new RegionComputed(this.regionPath, this.totalCost), ActorRef.noSender());
	}

	/**
	 * Matchers are tried in order and the first match wins, so ConditionFullCreate is tested
	 * before FullCreate; any unmatched message is only logged.
	 */
	@Override
	public AbstractActor.Receive createReceive() {
		return receiveBuilder().match(RegionInit.class, m -> onInitRegion(m))
				.match(RegionToPartition.class, m -> onRegionToPartition(m))
				.match(CurationOperations.TopN.class, (CurationOperations.TopN m) -> onTopN(m))
				.match(CurationOperations.ConditionFullCreate.class, (CurationOperations.ConditionFullCreate m) -> onConditionFullCreate(m))
				.match(CurationOperations.FullCreate.class, m -> onFullCreate(m))
				.match(CurationOperations.IntervalDelta.class, (CurationOperations.IntervalDelta m) -> onIntervalDelta(m))
				.match(CurationOperations.StreamingDelta.class, m -> onStreamingDelta(m))
				.match(CurationOperations.Aggregate.class, m -> onAggregate(m))
				.match(PartitionActor.AllChunkCrated.class, m -> onAllChunkCrated(m))
				.match(ChunkActor.ChunkComputed.class, m -> onChunkComputed(m))
				.match(ViewWriterActor.WriteCompleted.class, m -> onWriteCompleted(m))
				.matchAny(any -> LogUtil.getCoreLog().info("unhandled:{}", any)).build();
	}
}
