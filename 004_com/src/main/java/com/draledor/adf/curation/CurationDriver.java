/*
 * Drives one curation job. Command-line options and a schema/DRL definition are parsed into a
 * CurationContext, and properties are then applied to it. initializeActorSystem sizes each region,
 * copies small regions into the global cache, runs the WAN shuffle and starts a supervisor actor;
 * later execute calls send operation messages to that supervisor, either fire-and-forget or
 * waiting on an Akka ask. Calls must follow that order: command options before loadDefinition,
 * properties before initializeActorSystem, and initialization before any execute method. Region
 * runtime info and counts live in static maps shared by every driver instance.
 */
package com.draledor.adf.curation;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.pattern.AskTimeoutException;
import akka.pattern.Patterns;
import akka.util.Timeout;

import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.CurationLauncher;
import com.draledor.adf.connector.adf.client.DataStreamResultCollector;
import com.draledor.adf.connector.adf.function.DataStreamParam;
import com.draledor.adf.connector.adf.function.PdxKValue;
import com.draledor.adf.connector.adf.function.RegionMetaData;
import com.draledor.adf.curation.actors.CurationRDDSupervisor;
import com.draledor.adf.curation.jmx.JmxManager;
import com.draledor.adf.curation.logic.LogicBuilder;
import com.draledor.adf.curation.schema.CurationSchemaUtil;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.util.Assert;

import scala.concurrent.Await;
import scala.concurrent.Future;
import scala.concurrent.duration.Duration;
import scala.concurrent.duration.FiniteDuration;

public class CurationDriver {

	/**
	 * Each call builds a new driver with its own definition and properties; only the two static
	 * maps are shared between drivers.
	 */
	public final static CurationDriver getInstance() {
		return new CurationDriver();
	}

	/**
	 * Keyed by each region's asKey, filled by planCuration and read through getRegionRuntimeInfo.
	 */
	private final static Map<String, RegionRuntimeInfo> pathToRegionRuntimeInfo = new HashMap<String, RegionRuntimeInfo>();
	/**
	 * Keyed by region path rather than asKey, so two definitions on one path share an entry and
	 * the one planned later wins.
	 */
	private final static Map<String, Integer> pathCountMap = new HashMap<String, Integer>();

	/**
	 * Set by every loadDefinition overload; processProperties and the planning methods dereference
	 * it, so a definition must be loaded first.
	 */
	public CurationContext definition;
	public String qaPaths;
	public String aggregateWay;
	ActorSystem system;
	ActorRef curationSupervisor;
	Properties properties = new Properties();

	private CurationDriver() {
	}

	/**
	 * Only qaPaths is taken, and a command line that yields no parameter object keeps the current
	 * value. Must run before loadDefinition, which passes qaPaths to the schema parser.
	 */
	public void setQaPaths(String[] command) {
		@SuppressWarnings("unchecked")
		CurationLauncher.LauncherParam lParam = CurationUtils
				.parseCommandLine(command, CurationLauncher.LauncherParam.class);
		if (lParam != null) {
			qaPaths = lParam.getQaPaths();
		}
	}

	/**
	 * Like setQaPaths but also sets aggregateWay; both feed the schema parse in loadDefinition.
	 */
	public void setCommandParam(String[] command) {
		@SuppressWarnings("unchecked")
		CurationLauncher.LauncherParam lParam = CurationUtils
				.parseCommandLine(command, CurationLauncher.LauncherParam.class);
		if (lParam != null) {
			qaPaths = lParam.getQaPaths();
			aggregateWay = lParam.getAggregateWay();
		}
	}

	public CurationContext loadDefinition(String schemaFile, String drlFile) {
		return loadDefinition(schemaFile, drlFile, null);
	}

	public CurationContext loadDefinition(String schemaFile, String drlFile, String aliasFile) {
		// Resources resolve against the thread's context class loader, so the names are classpath
		// paths rather than file-system paths.
		InputStream schemaIn = Thread.currentThread().getContextClassLoader().getResourceAsStream(schemaFile);
		byte[] aliasBytes = null;
		// The alias file is optional: a blank name, a missing resource or a read error all leave
		// aliasBytes null, and the definition is parsed without aliases.
		if (StringUtils.isNotBlank(aliasFile)) {
			InputStream is = Thread.currentThread().getContextClassLoader().getResourceAsStream(aliasFile);
			if (is != null) {
				try {
					aliasBytes = IOUtils.toByteArray(is);
				} catch (Exception e) {
					// log error
					LogUtil.getCoreLog().warn("Failed to get alias bytes,", e);
				} finally {
					IOUtils.closeQuietly(is);
				}
			}
		}

		// The schema stream is closed even when parsing throws, and the exception then propagates
		// to the caller.
		try {
			definition = CurationSchemaUtil.parse(schemaIn, this.qaPaths, aliasBytes, this.aggregateWay);
		} finally {
			IOUtils.closeQuietly(schemaIn);
		}
		// Only the DRL name is stored here; processProperties later builds the rule runner or
		// logic loader from it.
		definition.drlFile = drlFile;
		LogUtil.getCoreLog().info(definition);
		return definition;
	}

	@SuppressWarnings("rawtypes")
	public CurationContext loadDefinition(byte[] xmlBytes, byte[] drlBytes) {
		definition = CurationSchemaUtil.parse(new ByteArrayInputStream(xmlBytes), this.qaPaths, this.aggregateWay);
		// Delegates with no alias bytes; the definition parsed by that overload is the one left in
		// the field and returned.
		return loadDefinition(xmlBytes, drlBytes, null);
	}

	@SuppressWarnings("rawtypes")
	public CurationContext loadDefinition(byte[] xmlBytes, byte[] drlBytes, byte[] aliasBytes) {
		definition = CurationSchemaUtil.parse(new ByteArrayInputStream(xmlBytes), this.qaPaths, aliasBytes,
				this.aggregateWay);
		// When an execution class is named, processProperties uses these bytes in preference to
		// drlFile.
		definition.drlBytes = drlBytes;
		LogUtil.getCoreLog().info(definition);
		return definition;
	}

	public void
			loadPropertyFile(String configFile) {

		// A null configFile loads nothing. A name that is not on the classpath gives a null URL,
		// and the load fails with the same exception as an unreadable file.
		if (configFile != null) {
			Properties prop = new Properties();
			URL url = Thread.currentThread().getContextClassLoader().getResource(configFile);
			if (url == null) {
				throw new UncheckedIOException("Failed to load prop file:" + configFile, new IOException("Resource not found: " + configFile));
			}
			LogUtil.getCoreLog().info("Load prop file from:{}", url.toString());
			try {
				InputStream in = url.openStream();
				prop.load(in);
				// Each entry goes through setProperty, so file values overwrite earlier ones with
				// the same key, and every value stays a String as processProperties expects.
				prop.forEach((k, v) -> {
					setProperty(k.toString(), v);
					LogUtil.getCoreLog().info("{}={}", k, v);
				});
				in.close();
			} catch (IOException e) {
				throw new UncheckedIOException("Failed to load prop file:" + configFile, e);
			}
		}
	}

	/**
	 * processProperties casts the values of its keys to String, so a non-String value under one of
	 * those keys makes it throw ClassCastException.
	 */
	public <T> void setProperty(String property, T value) {
		properties.put(property, value);
	}

	/**
	 * Existing keys are overwritten by the given ones.
	 */
	public <T> void setPropertys(Properties props) {
		properties.putAll(props);
	}

	public Properties getProperties() {
		return properties;
	}

	public void planCuration() {
		planCuration(true);
	}

	/**
	 * For each region definition, latency measures the total-count query alone, not the metadata
	 * fetch. With withMeta, serverCount is the number of entries in the server bucket map. Results
	 * replace any earlier entry for the same asKey or path in the static maps.
	 */
	public void planCuration(boolean withMeta) {
		definition.regionDefineIterator().forEachRemaining(def -> {
			LogUtil.getCoreLog().info("Path:{} runtime info fetching", def.path);
			long l0 = System.currentTimeMillis();
			int totalCount = CurationUtils.getTotalCount(def.path);

			long latency = System.currentTimeMillis() - l0;
			RegionRuntimeInfo runtimeInfo = new RegionRuntimeInfo();
			if (withMeta) {
				RegionMetaData metaData = CurationUtils.getRegionMetaData(def.path);
				runtimeInfo.serverCount = metaData.getServerBucketMap().size();
				runtimeInfo.metaData = metaData;
			}
			runtimeInfo.latency = latency;
			runtimeInfo.path = def.path;
			runtimeInfo.totalCount = totalCount;
			runtimeInfo.asKey = def.asKey;

			addRegionRuntimeInfo(runtimeInfo);

			LogUtil.getCoreLog().info("Path:{} runtime info fetched:{}", runtimeInfo.path, runtimeInfo);
		});
	}

	public void executeGlobalCache() {
		executeGlobalCache(false);
	}

	/**
	 * Decides per region whether it is copied whole into the global cache; with simulate true the
	 * decision is made and logged but no data is loaded.
	 */
	public void executeGlobalCache(boolean simulate) {

		definition.regionDefineIterator().forEachRemaining(def -> {
			long l0 = System.currentTimeMillis();
			RegionRuntimeInfo runtimeInfo = definition.getRegionRuntimeInfo(def.asKey);
			// Key point: Aggregator always not full key mapping
			if ((def.aggregatorParam == null || def.aggregatorParam.fieldMap == null
					|| def.aggregatorParam.fieldMap.size() == 0) && !definition.viewPath.equals(def.asKey)) {
				// Only regions without an aggregator field map, and other than the view itself,
				// reach this point.
				CurationContext.RelationDefinition rel = definition.getRelationDefinition(def);
				// Relation exists but has no expression: fall back to the global cache
				if (!runtimeInfo.globalCached && rel != null && StringUtils.isEmpty(rel.expression)) {
					LogUtil.getCoreLog().info(
							"Special case when relation exist but expression is null, try to use global cache. Path:{}-{} ",
							def.asKey, rel.path);
					runtimeInfo.globalCached = true;
				}

				// The main path is never cached by size. Any other region not already flagged is
				// cached when globalThreshold is positive and its total count is below it.
				// Example: threshold 10000 with count 3000 gives true, count 10000 gives false,
				// and threshold 0 never caches by size.
				if (!definition.mainPath.equals(def.asKey) && !runtimeInfo.globalCached) {
					runtimeInfo.globalCached = definition.globalThreshold > 0
							&& runtimeInfo.totalCount < definition.globalThreshold;
				}
				if (rel != null) {
					LogUtil.getCoreLog().info("{}-{} runtime:{} vs threshold:{} pk:{} result:{}", def.asKey, rel.path,
							runtimeInfo.totalCount, definition.globalThreshold, rel.isPrimary, runtimeInfo.globalCached);
				}
				if (!simulate && runtimeInfo.globalCached) {
					globalCacheRegionData(definition, def);
				}

			}
		});
	}

	/**
	 * Streams the region's rows from the grid in chunks of chunkBytes and puts each key/value into
	 * the global cache region named by asKey. It then builds the global index and records the
	 * region size and index cost in curationStatus.
	 */
	@SuppressWarnings("unchecked")
	private void globalCacheRegionData(CurationContext context, RegionDefinition def) {
		long l0 = System.currentTimeMillis();
		CurationCache cache = CurationCache.getGlobalCacheInstance();
		CurationRegion<String, PdxInstance> region = cache.getRegion(def.asKey);
		Consumer<DataStreamResultCollector> consumer = collector -> {
			Iterator<PdxKValue<String, PdxInstance>> it = collector.getResult();
			it.forEachRemaining(entry -> {
				PdxInstance instance = region.put(entry.key, entry.value);
			});
		};

		int valueBytes = 0;
		String query = null;
		// A blank filter is passed as a null query, so the whole region is fetched.
		if (StringUtils.isNotBlank(def.filter)) {
			query = def.filter;
		}

		// MVEL definitions use the V2 call, which takes its options as one DataStreamParam.
		if (def.mvel) {
			DataStreamParam param = new DataStreamParam(def.columns, query, def.mvel, -1, definition.chunkBytes, -1);
			valueBytes = CurationUtils.getMainRegionData_V2(def.path, param, null, -1, consumer);
		} else {
			valueBytes = CurationUtils.getMainRegionData(def.path, def.columns, query, -1, definition.chunkBytes, -1,
					null, consumer);
		}
		long indexCost = CurationUtils.buildGlobalIndex(def.asKey);
		context.curationStatus.indexComputed(region.size(), indexCost);

		// The logged cost runs from the start of the method, so it includes the index build as
		// well as the transfer.
		long shuffleCost = System.currentTimeMillis() - l0;

		LogUtil.getCoreLog().info("Region:{} size:{} cached in global cache, asKey:{},cost:{} bytes:{}.", def.path,
				region.size(), def.asKey, shuffleCost, valueBytes);
	}

	/**
	 * Looks up by asKey, since that is the key addRegionRuntimeInfo stores under.
	 */
	public final static RegionRuntimeInfo getRegionRuntimeInfo(String path) {
		return pathToRegionRuntimeInfo.get(path);
	}

	public final static Integer getRegionCount(String path) {
		return pathCountMap.get(path);
	}

	private void addRegionRuntimeInfo(RegionRuntimeInfo rtm) {
		pathToRegionRuntimeInfo.put(rtm.asKey, rtm);
		pathCountMap.put(rtm.path, rtm.totalCount);
	}

	/**
	 * Copies tuning values from properties into the definition and builds the rule engine, so it
	 * must run after loadDefinition. Numbers go through NumberUtils.toInt, so an unparseable value
	 * such as "abc" becomes 0 rather than failing. Absent keys leave the definition's existing
	 * values.
	 */
	public void processProperties() {
		String globalThreshold = (String) properties.get("globalThreshold");
		if (globalThreshold != null) {
			definition.globalThreshold = NumberUtils.toInt(globalThreshold);
		}

		String maxRunningChunk = (String) properties.get(CurationProperties.MaxRunningChunk);
		if (maxRunningChunk != null) {
			definition.maxRunningChunk = NumberUtils.toInt(maxRunningChunk);
		}

		String partitionPerServer = (String) properties.get(CurationProperties.PartitionPerServer);
		if (partitionPerServer != null) {
			definition.partitionPerServer = NumberUtils.toInt(partitionPerServer);
		}

		String lentencyThreshold = (String) properties.get(CurationProperties.LatencyThreshold);
		if (lentencyThreshold != null) {
			definition.latencyThreshold = NumberUtils.toInt(lentencyThreshold);
		}

		String shuffleBatch = (String) properties.get("wirteChunkBatch");
		if (shuffleBatch != null) {
			definition.wirteChunkBatch = NumberUtils.toInt(shuffleBatch);
		}

		// Built after maxRunningChunk is read, so a configured value reaches the status object
		// that JMX later publishes.
		definition.curationStatus = new CurationContext.CurationStatus(definition.maxRunningChunk);

		if (StringUtils.isEmpty(definition.drlFile) && definition.drlBytes == null) {
			LogUtil.getCoreLog().warn("Drl file param is blank,make sure this is aggregator or someting is wrong");
		} else {
			// With no execution class, rules go through the DRL runner. Otherwise a logic
			// processor is built from the logic jar: the DRL bytes, or the classpath resource that
			// a definition loaded by name (the launcher) names as its DRL file.
			if (StringUtils.isEmpty(definition.executionClassName)) {
				definition.viewEngine = new CurationViewRuleRunner(definition.drlFile, definition.drlBytes);
			} else {
				definition.logicLoader = LogicBuilder.createLoader(definition.viewPath, definition.drlBytes != null
						? definition.drlBytes : CurationUtils.loadClassPathResource(definition.drlFile));
				definition.logicProcessor = LogicBuilder.createProcessor(definition.logicLoader,
						definition.executionClassName);
			}
		}

		// Defaults to "lucene" when the key is absent.
		definition.relationShuffleType = properties.getProperty("relation-shuffle-type", "lucene");

		String exitWithEnterKey = (String) properties.get(CurationProperties.ExitWithEnterKey);
		if (exitWithEnterKey != null) {
			definition.exitWithEnterKey = Boolean.parseBoolean(exitWithEnterKey);
		}

		String aggrStreamResultCollectorClassName = (String) properties
				.get(CurationProperties.AggrStreamResultCollectorClassName);
		if (!StringUtils.isEmpty(aggrStreamResultCollectorClassName)) {
			definition.aggrStreamResultCollectorClassName = aggrStreamResultCollectorClassName;
		}

		String chunkBytes = (String) properties.get(CurationProperties.ChunkBytes);
		if (chunkBytes != null) {
			definition.chunkBytes = NumberUtils.toInt(chunkBytes);
		}
	}

	public void initializeActorSystem() {
		initializeActorSystem(null);
	}

	public void initializeActorSystem(ActorRef executor) {
		initializeActorSystem(executor, true);
	}

	/**
	 * Properties are processed first because the JMX status registration needs curationStatus.
	 * Region planning, global caching and the WAN shuffle then all finish before the actor system
	 * exists.
	 */
	public void initializeActorSystem(ActorRef executor, boolean doShuffle) {
		processProperties();

		// A missing port property parses to 0 through NumberUtils.toInt.
		int port = NumberUtils.toInt(getProperties().getProperty("jmx-port"));
		int htmlPort = NumberUtils.toInt(getProperties().getProperty("jmx-html-port"));
		JmxManager.startJMX(port, htmlPort);
		JmxManager.registerCurationStatusBean();
		JmxManager.updateStatus(definition.curationStatus, definition.aggrStatus, definition.shuffleStatus);

		planCuration();
		executeGlobalCache();
		CurationWanDriver wanDriver = new CurationWanDriver();
		wanDriver.analyzeAndShuffle(definition, doShuffle);

		// The actor system is named after the view path with slashes removed; for example,
		// "/views/orders" becomes "viewsorders".
		String name = definition.viewPath.replaceAll("/", "");
		system = ActorSystem.create(name);
		// Create top level supervisor
		curationSupervisor = system.actorOf(CurationRDDSupervisor.props(definition, executor), "curation-supervisor");

		// Start the calculation
		curationSupervisor.tell(new CurationRDDSupervisor.StartCuration(), curationSupervisor);
	}

	/**
	 * Any positive waitSeconds selects a blocking ask with a fixed 180-hour timeout and prints the
	 * String reply; zero or less just sends the command. Returns false on a timeout or any
	 * exception, including a non-String reply; otherwise it returns the definition's
	 * curationSuccess flag.
	 */
	@SuppressWarnings("unused")
	public boolean executeCommand(Object command, int waitSeconds) {
		try {

			if (waitSeconds > 0) {
				Timeout timeout = new Timeout(FiniteDuration.create(180, TimeUnit.HOURS));

				Future<Object> future = Patterns.ask(curationSupervisor, command, timeout);
				String result = (String) Await.result(future, timeout.duration());
				System.out.println(result);
			} else {

				curationSupervisor.tell(command, ActorRef.noSender());
			}
		} catch (AskTimeoutException e) {
			LogUtil.getCoreLog().warn("Timeout when execute command:{}", command, e);
			return false;
		} catch (Exception e) {
			LogUtil.getCoreLog().error("Exception when execute command:{}", command, e);
			return false;
		}

		return definition.curationSuccess;
	}

	public void executeFullCreate() {
		executeFullCreate(false);
	}

	/**
	 * With waitResult the call blocks up to 600 seconds for the supervisor's reply, which is
	 * discarded. Any failure, including the timeout, is only logged at info level with its
	 * message.
	 */
	public void executeFullCreate(boolean waitResult) {
		Assert.notNull(system, "ActorSystem not initialized");
		try {
			if (waitResult) {

				Timeout timeout = new Timeout(Duration.create(600, "seconds"));
				Future<Object> future = Patterns.ask(curationSupervisor, new CurationOperations.FullCreate(), timeout);
				String s = (String) Await.result(future, timeout.duration());

			} else {
				curationSupervisor.tell(new CurationOperations.FullCreate(), ActorRef.noSender());
			}
		} catch (Exception e) {
			LogUtil.getCoreLog().info(e.getMessage());
		}
	}

	public void executeConditionFullCreate(String condition) {
		executeConditionFullCreate(condition, false);
	}

	/**
	 * Works like executeFullCreate, but the FullCreate message carries the condition.
	 */
	public void executeConditionFullCreate(String condition, boolean waitResult) {
		Assert.notNull(system, "ActorSystem not initialized");
		try {
			if (waitResult) {

				Timeout timeout = new Timeout(Duration.create(600, "seconds"));
				Future<Object> future = Patterns.ask(curationSupervisor, new CurationOperations.FullCreate(condition),
						timeout);
				String s = (String) Await.result(future, timeout.duration());

			} else {
				curationSupervisor.tell(new CurationOperations.FullCreate(condition), ActorRef.noSender());
			}
		} catch (Exception e) {
			LogUtil.getCoreLog().info(e.getMessage());
		}
	}

	/**
	 * Fire-and-forget; exceptions from sending are printed, not rethrown.
	 */
	public void executeTopN(int topN) {
		Assert.notNull(system, "ActorSystem not initialized");
		try {
			curationSupervisor.tell(new CurationOperations.TopN(topN), ActorRef.noSender());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fire-and-forget; exceptions are printed and swallowed, so a call made before
	 * initializeActorSystem shows only a printed NullPointerException.
	 */
	public void executeIntervalCreate(long timestamp) {
		try {
			curationSupervisor.tell(new CurationOperations.IntervalDelta(timestamp), ActorRef.noSender());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The paths array is handed to the message as is.
	 */
	public void executeRelationIntervalCreate(long timestamp, String[] paths) {
		try {
			curationSupervisor.tell(new CurationOperations.RelationInterval<>(timestamp, paths), ActorRef.noSender());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void executeGroupBy(int topN) {
		executeGroupBy(topN, false);
	}

	public void executeGroupBy(int topN, boolean waitResult) {
		// Passes an empty filter, which Aggregate keeps as "".
		executeGroupBy(topN, waitResult, "");
	}

	/**
	 * Sends Aggregate with interval -1. Waiting works as in executeFullCreate: up to 600 seconds,
	 * with the reply discarded.
	 */
	public void executeGroupBy(int topN, boolean waitResult, String filter) {
		Assert.notNull(system, "ActorSystem not initialized");
		try {
			if (waitResult) {

				Timeout timeout = new Timeout(Duration.create(600, "seconds"));
				Future<Object> future = Patterns.ask(curationSupervisor,
						new CurationOperations.Aggregate(topN, -1, filter), timeout);
				String s = (String) Await.result(future, timeout.duration());

			} else {
				curationSupervisor.tell(new CurationOperations.Aggregate(topN, -1, filter), ActorRef.noSender());
			}
		} catch (Exception e) {
			LogUtil.getCoreLog().info(e.getMessage());
		}
	}

	/**
	 * A missing actor system is skipped but termination is still logged; Akka's terminate returns
	 * at once without waiting for actors to stop.
	 */
	public void stopAll() {
		if (system != null)
			system.terminate();

		LogUtil.getCoreLog().info("ActorSystem terminated.");
	}

	public void waitForComplete() {
	}
}
