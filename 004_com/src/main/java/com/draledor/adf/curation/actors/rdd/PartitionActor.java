/*
 * Turns one partition's rows, a set of bucket ids from a RegionPartition, into chunks that
 * ChunkActor children compute. For FullCreate, IntervalDelta and TopN commands from the parent
 * region actor, it picks a query form from the region definition and streams rows through
 * CurationUtils into a consumer; StreamingDelta brings its own iterator instead. splitToChunks
 * cuts the rows into maps of context.chunkSize entries. createChunk registers each chunk with the
 * shared curationStatus, stores its rows in a CurationCache keyed by the new child's path, and
 * then tells the child to compute. When the rows run out, the parent gets AllChunkCrated.
 */
package com.draledor.adf.curation.actors.rdd;

import akka.actor.AbstractActor;
import akka.actor.ActorRef;
import akka.actor.Props;
import akka.japi.Creator;

import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.connector.adf.client.DataStreamResultCollector;
import com.draledor.adf.connector.adf.function.DataStreamParam;
import com.draledor.adf.connector.adf.function.PdxKValue;
import com.draledor.adf.curation.CurationCache;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.CurationOperations;
import com.draledor.adf.curation.CurationRegion;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.curation.RegionDefinition;
import com.draledor.adf.grid.data.ReservedFields;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class PartitionActor extends AdfAbstractActor {

	public static class PartitionComputed {
		public final String regionPath;
		public final int partitionId;
		public final long totalCost;
		public final int totalCount;

		public PartitionComputed(final String regionPath, final int partitionId, final long totalCost,
				final int totalCount) {
			this.regionPath = regionPath;
			this.partitionId = partitionId;
			this.totalCost = totalCost;
			this.totalCount = totalCount;

		}
	}

	/**
	 * Sent to the parent once a partition has finished chunking; totalCount holds the number of
	 * chunks the partition created in splitToChunks, not a row count.
	 */
	public static class AllChunkCrated {
		public final String regionPath;
		public final int partitionId;
		public final int totalCount;

		public AllChunkCrated(final String regionPath, final int partitionId, final int totalCount) {
			this.regionPath = regionPath;
			this.partitionId = partitionId;
			this.totalCount = totalCount;

		}
	}

	/**
	 * Builds Props through a creator lambda, so each new actor is made with this region path,
	 * partition and context.
	 */
	public static Props props(final String regionPath, final RegionPartition partition,
			final CurationContext definition) {
		return Props.create(PartitionActor.class, (Creator<PartitionActor> & Serializable) () -> {
			return new PartitionActor(regionPath, partition, definition);
		});
	}

	private final String regionPath;
	private final RegionPartition partition;
	private final HashSet<Integer> bucketIds;
	private final CurationContext context;

	public PartitionActor(final String regionPath, final RegionPartition partition, final CurationContext context) {
		this.regionPath = regionPath;
		this.partition = partition;
		this.bucketIds = partition.bucketIds;
		this.context = context;
	}

	/**
	 * chunkIndex is a field, not a local, so chunk names keep counting up across every command
	 * this actor handles; the names are also child actor names, which Akka requires to be unique
	 * among live children.
	 */
	private int chunkIndex = 0;
	private int totalCount = 0;
	private long totalCost = 0;
	private long startTime = 0;
	private long endTime = 0;
	private final Set<String> readyChunkIds = new HashSet<String>();

	@Override
	public void preStart() {
		LogUtil.getCoreLog().debug(" {}-{} started", this.regionPath, this.partition.partitionId);
	}

	@Override
	public void postStop() {
		LogUtil.getCoreLog().debug("{}-{} stopped", this.regionPath, this.partition.partitionId);
	}

	/**
	 * Fills a buffer map from the iterator and passes it to createChunk each time its size reaches
	 * a multiple of chunkSize, which must be above zero for the modulo. With chunkSize 3 and 7
	 * rows at chunkIndex 0, chunk-0 gets rows 1-3, chunk-1 gets rows 4-6 and the leftover row goes
	 * to chunk-last-2, so the parent is told 3 chunks. With no rows, no chunk is made and the
	 * parent is still told, with 0.
	 */
	private void splitToChunks(final Iterator<PdxKValue<String, PdxInstance>> rowIterator, final int chunkSize) {
		final Map<String, PdxInstance> chunk = new HashMap<String, PdxInstance>();
		int chunkCount = 0;
		int rowCount = 0;
		final long startMillis = System.currentTimeMillis();
		while (rowIterator.hasNext()) {
			final PdxKValue<String, PdxInstance> kv = rowIterator.next();
			rowCount++;
			this.totalCount++;
			// A row whose key is already in the buffer replaces the earlier value without growing
			// the buffer, so rowCount and totalCount count rows read while chunk sizes count
			// distinct keys.
			chunk.put(kv.key, kv.value);
			if (chunk.size() % chunkSize == 0) {
				final String chunkId = "chunk-" + (this.chunkIndex++);
				// The buffer is copied before it is cleared, so the map handed to createChunk
				// keeps its rows.
				createChunk(chunkId, new HashMap(chunk));
				chunk.clear();
				chunkCount++;
			}
		}
		// The remainder gets a chunk-last- name built from the next index, without advancing
		// chunkIndex.
		if (chunk.size() > 0) {
			createChunk("chunk-last-" + this.chunkIndex, new HashMap(chunk));
			chunk.clear();
			chunkCount++;
		}
		final int chunkCountPerPartition = ((chunkCount > 0) ? chunkCount : 0);
		final long cost = System.currentTimeMillis() - startMillis;
		LogUtil.getCoreLog().info("{} rowCount:{} split to {} chunks for parititon:{} cost:{}", this.regionPath,
				rowCount, chunkCount, this.partition.partitionId, cost);
		// Sent with no sender, only after all of this run's chunks have been registered and
		// started; RegionActor counts these messages in curationStatus.allChunkedPartition.
		this.getContext().getParent().tell(new AllChunkCrated(this.regionPath, this.partition.partitionId,
				chunkCountPerPartition), ActorRef.noSender());
	}

	/**
	 * The order of steps matters. The chunk id is registered in curationStatus first. The child is
	 * then created under the chunk id. Its rows go into the cache region keyed by the child's
	 * address-free path before ChunkCompute is sent, so the data is in place when the child
	 * handles the message.
	 */
	private void createChunk(final String chunkId, final Map<String, PdxInstance> chunk) {
		this.context.curationStatus.newChunkCreated(chunkId);
		final ChunkActor.ChunkCompute msg = new ChunkActor.ChunkCompute(this.regionPath);
		// This actor's parent, the region actor, is passed to the child as a separate reference,
		// along with the chunk id, region path, partition and context.
		final ActorRef chunkActor = this.getContext().actorOf(
				ChunkActor.props(chunkId, this.regionPath, this.partition, this.context, this.getContext().getParent()),
				chunkId);
		final String sessionId = chunkActor.path().toStringWithoutAddress();
		LogUtil.getCoreLog().info("CreateChunk chunkSize:{} sessionId:{}", chunk.size(), sessionId);
		final CurationCache cache = CurationCache.getCacheInstance(sessionId);
		final CurationRegion region = cache.getRegion(this.regionPath);
		region.putAll(chunk);
		chunkActor.tell(msg, ActorRef.noSender());
	}

	/**
	 * Streams at most topN chunks (chunkBytes each) from this partition's buckets; a filter is sent down the MVEL path
	 * only when def.mvel is set, and without a filter no condition is passed.
	 */
	private void onTopN(final CurationOperations.TopN cmd) {
		// The consumer chunks the streamed rows and logs the time measured from this line.
		// cmd.topN fills the argument that onFullCreate sets to -1, and the timestamp argument is
		// -1L in all three branches.
		final long startMillis = System.currentTimeMillis();
		this.startTime = startMillis;
		final RegionDefinition def = this.context.getRegionPathDefinition(this.regionPath);
		final Consumer<DataStreamResultCollector> consumer = collector -> {
			LogUtil.getCoreLog().info("MainRegion {} data shuffle preparing,partitionId:{}", this.regionPath,
					this.partition.partitionId);
			final Iterator<PdxKValue<String, PdxInstance>> it = collector.getResult();
			splitToChunks(it, this.context.chunkSize);
			final long cost = System.currentTimeMillis() - startMillis;
			LogUtil.getCoreLog().info("MainRegion {} data shuffle total cost:{},partitionId:{}", this.regionPath, cost,
					this.partition.partitionId);
		};
		if (StringUtils.isNotEmpty(def.filter) && !def.mvel) {
			CurationUtils.getMainRegionData(def.path, def.columns, def.filter, -1L, this.context.chunkBytes, cmd.topN,
					this.partition.bucketIds, consumer);
		} else if (StringUtils.isNotEmpty(def.filter) && def.mvel) {
			final DataStreamParam param = new DataStreamParam(def.columns, def.filter, def.mvel, -1, this.context.chunkBytes,
					cmd.topN);
			CurationUtils.getMainRegionData_V2(def.path, param, this.partition.bucketIds, -1, consumer);
		} else {
			CurationUtils.getMainRegionData(def.path, def.columns, null, -1L, this.context.chunkBytes, cmd.topN, this.partition.bucketIds,
					consumer);
		}
	}

	/**
	 * Same flow as onTopN, but -1 goes where onTopN passes cmd.topN, and a fourth branch can use
	 * the command's own condition.
	 */
	private void onFullCreate(final CurationOperations.FullCreate cmd) {
		final long startMillis = System.currentTimeMillis();
		this.startTime = startMillis;
		final RegionDefinition def = this.context.getRegionPathDefinition(this.regionPath);
		final Consumer<DataStreamResultCollector> consumer = collector -> {
			LogUtil.getCoreLog().info("MainRegion {} data shuffle preparing,partitionId:{}", this.regionPath,
					this.partition.partitionId);
			final Iterator<PdxKValue<String, PdxInstance>> it = collector.getResult();
			splitToChunks(it, this.context.chunkSize);
			final long cost = System.currentTimeMillis() - startMillis;
			LogUtil.getCoreLog().info("MainRegion {} data shuffle total cost:{},partitionId:{}", this.regionPath, cost,
					this.partition.partitionId);
		};
		// isNotEmpty counts a whitespace-only def.filter as set, and a definition filter always
		// takes precedence over cmd.condition.
		if (StringUtils.isNotEmpty(def.filter) && !def.mvel) {
			CurationUtils.getMainRegionData(def.path, def.columns, def.filter, -1L, this.context.chunkBytes, -1, this.partition.bucketIds,
					consumer);
		} else if (StringUtils.isNotEmpty(def.filter) && def.mvel) {
			final DataStreamParam param = new DataStreamParam(def.columns, def.filter, def.mvel, -1L, this.context.chunkBytes, -1);
			CurationUtils.getMainRegionData_V2(def.path, param, this.partition.bucketIds, -1, consumer);
		} else if(StringUtils.isNotBlank(cmd.condition)){
			CurationUtils.getMainRegionData(def.path, def.columns, cmd.condition, -1L, this.context.chunkBytes, -1, this.partition.bucketIds,
					consumer);
		} else {
			CurationUtils.getMainRegionData(def.path, def.columns, null, -1L, this.context.chunkBytes, -1, this.partition.bucketIds,
				consumer);
		}
	}

	/**
	 * Same branching as onFullCreate, but cmd.timestamp fills the timestamp argument of every call
	 * in place of -1L.
	 */
	private void onIntervalDelta(final CurationOperations.IntervalDelta cmd) {
		final long startMillis = System.currentTimeMillis();
		this.startTime = startMillis;
		final RegionDefinition def = this.context.getRegionPathDefinition(this.regionPath);
		final Consumer<DataStreamResultCollector> consumer = collector -> {
			final Iterator<PdxKValue<String, PdxInstance>> it = collector.getResult();
			splitToChunks(it, this.context.chunkSize);
			final long cost = System.currentTimeMillis() - startMillis;
			LogUtil.getCoreLog().info("delta total cost:{},path:{}", cost, this.regionPath);
		};
		if (StringUtils.isNotEmpty(def.filter) && !def.mvel) {
			CurationUtils.getMainRegionData(def.path, def.columns, def.filter, cmd.timestamp, this.context.chunkBytes, -1,
					this.partition.bucketIds, consumer);
		} else if (StringUtils.isNotEmpty(def.filter) && def.mvel) {
			final DataStreamParam param = new DataStreamParam(def.columns, def.filter, def.mvel, cmd.timestamp,
					this.context.chunkBytes, -1);
			CurationUtils.getMainRegionData_V2(def.path, param, this.partition.bucketIds, -1, consumer);
		} else if (this.context.isUseLucene) {
			final String uptQueryKeyword = "#" + ReservedFields.UPDATE_TIME.fieldName();
			CurationUtils.getMainRegionData(def.path, def.columns, uptQueryKeyword, cmd.timestamp, this.context.chunkBytes, -1,
					this.partition.bucketIds, consumer);
		} else {
			CurationUtils.getMainRegionData(def.path, def.columns, null, cmd.timestamp, this.context.chunkBytes, -1, this.partition.bucketIds,
					consumer);
		}
	}

	/**
	 * Rows arrive in the message itself, so no grid query runs, and the iterator is drained here
	 * while this message is handled.
	 */
	private void onStreamingDelta(final CurationOperations.StreamingDelta cmd) {
		this.context.getRegionPathDefinition(this.regionPath);
		splitToChunks(cmd.iterator, this.context.chunkSize);
	}

	private void sendCommandToBucketActor(final Object cmd) {
		final Map<String, PdxInstance> values = new HashMap<String, PdxInstance>();
		final JsonObject k = JsonObject.create().append("k", "1");
		values.put(k.toJson(), null);
	}

	private void onAggregate(final CurationOperations.Aggregate cmd) {

	}

	/**
	 * Matchers are tried in order; any other message type, Aggregate included, is not matched and
	 * goes to Akka's unhandled handling.
	 */
	@Override
	public AbstractActor.Receive createReceive() {
		return receiveBuilder().match(CurationOperations.FullCreate.class, m -> onFullCreate(m))
				.match(CurationOperations.IntervalDelta.class, (CurationOperations.IntervalDelta m) -> onIntervalDelta(m))
				.match(CurationOperations.StreamingDelta.class, m -> onStreamingDelta(m))
				.match(CurationOperations.TopN.class, (CurationOperations.TopN m) -> onTopN(m)).build();
	}
}
