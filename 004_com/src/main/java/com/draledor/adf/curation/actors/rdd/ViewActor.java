/*
 * Gates a session's view computation on readiness messages, then runs every entry of the main
 * region through the view logic and queues the results for writing. DataArrived and
 * IndexActor.IndexReady messages each add a region path to their own set. Once both sets hold
 * exactly the expected number of paths, doViewCompute runs either a batched logic processor or a
 * view builder and pushes each ViewResultItem to CurationCache.getWriteQueueV2(). It then clears
 * the session cache and local repository, reports counts and timings to the curation status, and
 * tells the parent ViewComputed.
 */
package com.draledor.adf.curation.actors.rdd;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.japi.Creator;

import com.gemstone.gemfire.cache.Operation;
import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.curation.Counter;
import com.draledor.adf.curation.CurationCache;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.CurationPdxInstance;
import com.draledor.adf.curation.CurationSession;
import com.draledor.adf.curation.actors.remote.CurationViewBuilderImpl;
import com.draledor.adf.grid.client.api.impl.RawDataValueImpl;
import com.draledor.adf.curation.indexer.LocalRepository;
import com.draledor.adf.curation.logic.RawDataEvent;
import com.draledor.adf.curation.logic.RawDataEventImpl;
import com.draledor.adf.curation.logic.ViewResultBuilder;
import com.draledor.adf.curation.logic.ViewResultItem;
import com.draledor.adf.grid.client.api.impl.RawDataImpl;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.builder.IViewBuilder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.commons.lang3.StringUtils;

/**
 * Computes views once all related regions and their indexes are ready. One main key may be connected with multiple
 * view keys, so the logic supports multiple outputs.
 */
public class ViewActor extends AdfAbstractActor {

	private final String sessionId;
	private final String regionPath;
	private final CurationContext definition;

	public static <K, V> Props props(String sessionId, String regionPath, CurationContext definition) {
		// The lambda is cast to both Creator and Serializable so the resulting Props stays
		// serializable; it captures only the three constructor arguments.
		return Props.create(ViewActor.class, (Creator<ViewActor> & Serializable) () -> {
			return new ViewActor(sessionId, regionPath, definition);
		});
	}

	// ~~~~~~~~ For akka interactive
	/**
	 * Notify VIEW completed to master actor
	 */
	public static class ViewComputed {
	}

	/**
	 * When data ready in memory, notify view actor
	 */
	public static class DataArrived {
		public final String regionPath;
		/**
		 * Row count reported by the sender; it is only logged, and readiness depends on the path
		 * alone.
		 */
		public final int count;

		public DataArrived(String regionPath, int count) {
			super();
			this.regionPath = regionPath;
			this.count = count;
		}
	}

	// ~~~~~~~~ For Akka interactive end

	private Set<String> readyRegion = new ConcurrentSkipListSet<>();
	private Set<String> readyIndex = new ConcurrentSkipListSet<>();
	private final int regionCount;

	public ViewActor(String sessionId, String regionPath, CurationContext definition) {
		this.sessionId = sessionId;
		this.regionPath = regionPath;
		this.definition = definition;
		CurationSession.setCacheId(sessionId);
		// Number of distinct paths each set must reach: one less than the context's total region
		// count, so a total of 4 means three paths must report both data and index.
		regionCount = definition.getTotalRegionCount() - 1;
	}

	private boolean readyToGo() {
		// Uses exact equality, and the sets drop duplicate paths, so a repeated message for one
		// path never counts twice; with regionCount 2, data from {a} and indexes from {a,b},
		// nothing runs until b's data arrives.
		boolean ready = readyRegion.size() == regionCount && readyIndex.size() == regionCount;
		LogUtil.getCoreLog().debug("Check relation ready, region:{} vs {} index:{} vs {} {}", readyRegion.size(),
				regionCount, readyIndex.size(), regionCount, readyRegion);
		return readyRegion.size() == regionCount && readyIndex.size() == regionCount;
	}

	private void onDataArrived(DataArrived msg) {
		readyRegion.add(msg.regionPath);
		CurationSession.setCacheId(sessionId);
		CurationCache cache = CurationCache.getCacheInstance(sessionId);
		cache.getRegion(msg.regionPath);

		LogUtil.getCoreLog().info("onDataArrived:{} size:{} arrived:{} sessionId:{} ", msg.regionPath, msg.count,
				readyRegion, sessionId);

		if (readyToGo()) {
			doViewCompute();
		}
	}

	private void onIndexReady(IndexActor.IndexReady msg) {
		readyIndex.add(msg.regionPath);
		LogUtil.getCoreLog().info("onIndexReady:{} size;{} arrived:{} sessionId:{} ", msg.regionPath, msg.count,
				readyRegion, sessionId);

		// Either message kind can be the last one needed, so both handlers run the same check.
		if (readyToGo()) {
			doViewCompute();
		}
	}

	private static final String FAIL_PATH_KEY = "_FAIL_PATH_";

	/**
	 * Builder mode: each main entry is wrapped as a RawDataImpl under the main path and passed to
	 * processOne, whose map goes from output key to value. The counter counts main rows that
	 * produced any output, not the number of outputs.
	 */
	private void executionDrool(Region<String, CurationPdxInstance> mainRegion, Counter counter) {
		IViewBuilder builder = new CurationViewBuilderImpl(definition.mainPath, definition.viewPath,
				definition.viewEngine);
		mainRegion.entrySet().forEach(entry -> {
			RawDataImpl raw = new RawDataImpl();
			raw.setPath(definition.mainPath);
			raw.setKey(entry.getKey());
			RawDataValueImpl v = new RawDataValueImpl(entry.getValue());
			raw.setValue(v);
			// process the row
			Map<String, Object> processed = builder.processOne(raw, new HashMap<>());
			// main->view phase 1
			if (processed != null && processed.size() > 0) {
				counter.count++;
				processed.entrySet().iterator().forEachRemaining(item -> {
					// A JsonObject value marks failure data. Without a _FAIL_PATH_ value it is
					// queued with an empty key and the true flag; otherwise it is queued under
					// that path and the item key, with the marker removed from the value map.
					if (item.getValue() instanceof JsonObject) {
						// failure data
						JsonObject errValue = (JsonObject) item.getValue();
						if (StringUtils.isEmpty(errValue.getValue(FAIL_PATH_KEY))) {
							ViewResultItem vi = ViewResultBuilder.newResultItem("", errValue.toMap(), true);
							CurationCache.getWriteQueueV2().add(vi);
						} else {
							String failPath = errValue.getValue(FAIL_PATH_KEY);
							Map<String, Object> value = errValue.toMap();
							value.remove(FAIL_PATH_KEY);

							ViewResultItem vi = ViewResultBuilder.newResultItem(failPath, item.getKey(), value, false);
							CurationCache.getWriteQueueV2().add(vi);
						}

					} else {
						// normal data
						String key = item.getKey();
						Map<String, Object> value = (Map<String, Object>) item.getValue();
						// main->view phase 2
						ViewResultItem vi = ViewResultBuilder.newResultItem(key, value);
						CurationCache.getWriteQueueV2().add(vi);
					}
				});
			}
		});

	}

	/**
	 * Logic-processor mode: main entries become CREATE events and go to the processor in batches
	 * of executionBatchSize, so batch size 100 and 250 entries give calls of 100, 100 and 50. The
	 * counter adds the number of result items.
	 */
	private void executionJava(Region<String, CurationPdxInstance> mainRegion, Counter counter) {
		List<RawDataEvent> events = new ArrayList<>();
		mainRegion.entrySet().forEach(entry -> {
			RawDataValueImpl v = new RawDataValueImpl(entry.getValue());
			RawDataEventImpl event = new RawDataEventImpl(entry.getKey(), v, Operation.CREATE);
			events.add(event);
			if (events.size() >= definition.executionBatchSize) {
				// A copy is passed because the buffer is cleared and reused right after the call.
				List<ViewResultItem> batchResult = definition.logicProcessor.process(new ArrayList<>(events));
				counter.count += batchResult.size();
				events.clear();
				batchResult.stream().forEach(vi -> {
					CurationCache.getWriteQueueV2().add(vi);
				});
			}
		});

		// Flushes the remainder smaller than a full batch; skipped when the entry count is an
		// exact multiple of the batch size.
		if (events.size() > 0) {
			List<ViewResultItem> result = definition.logicProcessor.process(new ArrayList<>(events));
			counter.count += result.size();
			events.clear();
			result.stream().forEach(vi -> {
				CurationCache.getWriteQueueV2().add(vi);
			});
		}
	}

	private void doViewCompute() {

		CurationSession.setCacheId(sessionId);
		CurationCache cache = CurationCache.getCacheInstance(sessionId);
		Region<String, CurationPdxInstance> mainRegion = cache.getRegion(definition.mainPath);

		LogUtil.getCoreLog().debug("Start view compute,main:{}/{}  view:{} sessionId:{} mode:{}", definition.mainPath,
				mainRegion.size(), regionPath, sessionId, definition.executionClassName);
		long startMillis = System.currentTimeMillis();
		Counter counter = new Counter();

		// A non-empty execution class name selects the logic processor; otherwise the view builder
		// runs.
		if (!StringUtils.isEmpty(definition.executionClassName)) {
			this.executionJava(mainRegion, counter);
		} else {
			this.executionDrool(mainRegion, counter);
		}
		long executedMillis = System.currentTimeMillis();

		// clear the data
		cache.clear();
		// Clearing comes only after every result is queued, since both modes read the main region
		// from this cache.
		LocalRepository localRepository = LocalRepository.getInstance(sessionId);
		localRepository.clear();
		long clearedMillis = System.currentTimeMillis();

		// The second span is measured from the start, so it covers execution plus clearing.
		definition.curationStatus.viewComputed((int) counter.count, executedMillis - startMillis,
				clearedMillis - startMillis);
		getContext().getParent().tell(new ViewComputed(), ActorRef.noSender());
	}

	@Override
	public Receive createReceive() {
		return receiveBuilder().match(DataArrived.class, msg -> this.onDataArrived(msg))
				.match(IndexActor.IndexReady.class, msg -> this.onIndexReady(msg)).build();
	}

	@Override
	public void postStop() throws Exception {
		super.postStop();
		LogUtil.getCoreLog().info("View actor stopped,sessionId:{}", sessionId);
		// Stopping discards whatever is still in the V2 write queue.
		CurationCache.getWriteQueueV2().clear();
	}

}
