/*
 * Runs a group-by aggregation over the primary data this member holds for a partitioned region and
 * streams the merged groups out. aggregate deserializes the AggregatorParam and compiles its field
 * expressions. It then turns each selected record into an AggregateItem, either through a Lucene
 * key lookup or through an MVEL filter over all values; both paths return items sorted by group
 * columns. A single pass over that list merges each run of equal items and sends each finished
 * group to an AggregatorStream, followed by lastSend. The stream is the one set by setStreamClass
 * if there is one, otherwise one backed by the current function context's result sender.
 */
package com.draledor.adf.connector.adf.function;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.curation.ExprUtils;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.indexer.IIndexerProvider;
import com.draledor.adf.grid.indexer.lucene.internal.repository.impl.PartitionedRepositoryManager;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.mvel2.MVEL;

/**
 * RemoteService that groups and aggregates the local primary data of a region
 * and streams the results to the client.
 */
@RemoteService(value = "/adf/connector/adf/AggregatorService")
public class AggregatorService {
	/**
	 * Prints each group to standard output, for running without a client.
	 */
	public class LocalStream implements AggregatorStream {

		@Override
		public void send(AggregateItem x) {
			System.out.println(">>" + x.map);
		}

		@Override
		public void lastSend() {

		}

	}

	/**
	 * Mutable holder so that lambdas can change a count.
	 */
	class Counter {
		public int intValue;
		public long longValue;
	}
	/**
	 * Passes each group and the final end signal straight to the chunking sender.
	 */
	public class ServerToClientStream implements AggregatorStream {

		AggrStreamingResultSender sender;

		public ServerToClientStream(AggrStreamingResultSender sender) {
			this.sender = sender;
		}

		@Override
		public void send(AggregateItem aggregateItem) {
			sender.send(aggregateItem);
		}

		@Override
		public void lastSend() {
			sender.lastSend();
		}

	}
	/**
	 * When non-null, aggregate sends groups here instead of to the client.
	 */
	AggregatorStream localStream = null;

	public void setStreamClass(AggregatorStream streamInst) {
		this.localStream = streamInst;
	}

	/**
	 * Bucket repositories are searched in parallel, and their hits merge into a concurrent sorted
	 * set, which also drops duplicate keys. Each key is then read from local primary data and
	 * turned into an item. No MVEL filter runs on this path.
	 */
	List<AggregateItem> filterWithLucene(AggregatorParam param, String regionPath, String filter,
			Region<String, PdxInstance> localPrimaryData) {
		IIndexerProvider indexer = ADFContext.getBean(IIndexerProvider.class);
		PartitionedRepositoryManager mgr = (PartitionedRepositoryManager) (Object) indexer.getRepositoryManager(regionPath);
		long l01 = System.currentTimeMillis();
		ConcurrentSkipListSet<String> allKeys = new ConcurrentSkipListSet<String>();
		mgr.getAllRepositories().parallelStream().forEach(repo -> {
			List<String> subKeys = LuceneUtils.findKeysOnBucket(repo, filter);
			if (subKeys != null)
				allKeys.addAll(subKeys);
		});
		String[] allColumns = param.fieldMap.keySet().toArray(new String[] {});
		String[] groupByColumns = param.groupByNames.toArray(new String[] {});
		List<AggregateItem> sortedList = allKeys.parallelStream().map(key -> {
			PdxInstance pdx = localPrimaryData.get(key);
			AggregateItem cv = new AggregateItem();
			cv.groupColumns = groupByColumns;
			cv.columns = allColumns;
			cv.fromPdx(pdx, param);
			return cv;
		}).sorted().collect(Collectors.toList());
		return sortedList;
	}

	/**
	 * 程序无法判断expr语法是否正确,写错字母可能导致没有过滤函数。
	 */
	List<AggregateItem> filterWithMVEL(AggregatorParam param, String regionPath, String filter,
			Region<String, PdxInstance> localPrimaryData) {
		// Compiled only when enableMVEL is set, and aggregate calls this method only in that case.
		Object compiledFilter = null;
		if (param.enableMVEL) {
			compiledFilter = ExprUtils.compileExpr(filter);
		}
		Object filterCompiledExpr = compiledFilter;
		String[] allColumns = param.fieldMap.keySet().toArray(new String[] {});
		String[] groupByColumns = param.groupByNames.toArray(new String[] {});
		Counter counter=new Counter();
		// Error logging stops once this has counted down from 30 to zero.
		counter.intValue=30;
		// Records are converted in parallel, and the sorted step puts the resulting list in group
		// order however the records were processed.
		List<AggregateItem> sortedList = localPrimaryData.values().parallelStream().map(pdx -> {
			AggregateItem cv = new AggregateItem();
			cv.groupColumns = groupByColumns;
			cv.columns = allColumns;
			cv.fromPdx(pdx, param);
			return cv;
		}).filter(f -> {
			// An empty filter, or one that did not compile, keeps every item.
			if (StringUtils.isEmpty(filter) || filterCompiledExpr == null)
				return true;
			try {
				// A null result rejects the item; a result that is not Boolean raises
				// ClassCastException, which is handled below.
				Boolean bl = (Boolean) MVEL.executeExpression(filterCompiledExpr, f.map);
				return bl != null ? bl.booleanValue() : false;
			} catch (Exception e) {
				// An item the filter fails on does not match; only the first errors are logged.
				if (counter.intValue > 0)
					LogUtil.getCoreLog().error("Filter expression {},count:{},value:{}", filter,counter.intValue, f.map, e);
				synchronized (counter) {
					counter.intValue--;
				}
				return false;
			}
		}).sorted().collect(Collectors.toList());
		return sortedList;
	}
	@RemoteMethod
	public void testGroupBy(String regionPath, byte[] bytes, int chunkSize,int topN,String filter) {
		AggregatorParam param = SimpleKryoSerializer.toObject(bytes, AggregatorParam.class);
		String[] groupByColumns = param.groupByNames.toArray(new String[] {});
		Region<String, PdxInstance> r = RegionHelper.getRegion(regionPath);
		Region<String, PdxInstance> localPrimaryData = PartitionRegionHelper.getLocalPrimaryData(r);
		HashSet<String> groupBys=new HashSet<String>();
		localPrimaryData.values().forEach(e->{
			JsonObject js=JsonObject.create();
			for(String col:groupByColumns) {
				js.append(col, e.getField(col));
			}
			groupBys.add(js.toJson());
		});
		LogUtil.getCoreLog().info("key size on server is:{}",groupBys.size());
	}
	@RemoteMethod
	public void aggregate(String regionPath, byte[] bytes, int chunkSize,int topN,String filter) {
		AggregatorParam param = SimpleKryoSerializer.toObject(bytes, AggregatorParam.class);

		String[] allColumns = param.fieldMap.keySet().toArray(new String[] {});
		String[] groupByColumns = param.groupByNames.toArray(new String[] {});

		Map<String, Serializable> compiledFields = null;
		if (param.enableMVEL) {
			// Must run before filtering, because fromPdx executes these compiled expressions for
			// each record.
			compiledFields = ExprUtils.buildServerExpr(param);
		}
		param.compiledExprs = compiledFields;
		long l0 = System.currentTimeMillis();
		Region<String, PdxInstance> r = RegionHelper.getRegion(regionPath);
		Region<String, PdxInstance> localPrimaryData = PartitionRegionHelper.getLocalPrimaryData(r);
		int localSize = localPrimaryData.size();
		LogUtil.getCoreLog().info("Starting aggregate on path:{} dataSize:{}", regionPath, localSize);
		List<AggregateItem> sortedList =null;
		// With MVEL disabled compiledExprs is null, so items carry only raw field values.
		if (!param.enableMVEL) {
			sortedList = filterWithLucene(param, regionPath, filter, localPrimaryData);
		} else {
			sortedList = filterWithMVEL(param, regionPath, filter, localPrimaryData);
		}
		long l1 = System.currentTimeMillis();
		LogUtil.getCoreLog().info("Data sorted on path:{} use{} total:{} queued:{} cost:{}", regionPath,
				param.enableMVEL ? "MVEL" : "Lucene", localSize, sortedList.size(), (l1 - l0));
		AggregatorStream stream = localStream;
		
		if (stream == null) {
		 
			// Only available inside a function execution; setting localStream avoids needing it.
			FunctionContext context=ADFServiceContext.getFunctionContext();
			AggrStreamingResultSender sender = new AggrStreamingResultSender(context.getResultSender(),
					sortedList.size(), l1,regionPath,allColumns,chunkSize,topN);
			stream = new ServerToClientStream(sender);
		}
		// An empty result still calls lastSend so the receiver sees the end of the stream.
		if (sortedList == null || sortedList.size() == 0) {
			LogUtil.getCoreLog().error("No item found.{},{}", regionPath, filter);
			stream.lastSend();
			return;
		}

		// items are sorted by the group columns, so equal groups are adjacent
		Iterator<AggregateItem> iterator = sortedList.iterator();
		// Merging starts from the first item. For sorted groups A, A, B, the second A merges into
		// the first, that group is sent when B arrives, and B is sent after the loop.
		AggregateItem prev = iterator.next();
		if (prev == null) {
			stream.lastSend();
			return;
		}
		boolean hasLeft = true;
		long l2 = System.currentTimeMillis();
		int count = 0;
		final AggregateItem prev0=prev;
		if(param.enableDebug) {
			param.fieldMap.keySet().forEach(n->System.out.print(n+"\t"));
			System.out.println("");
			param.fieldMap.keySet().forEach(n->System.out.print(prev0.map.get(n)+"\t"));
			System.out.println("");
		}
		while (iterator.hasNext()) {
			AggregateItem current = iterator.next();
			if(param.enableDebug) {
				param.fieldMap.keySet().forEach(n->System.out.print(current.map.get(n)+"\t"));
				System.out.println("");
			}
			// compareTo looks only at group columns. Non-group values of equal items are combined
			// by aggerate or kept from the first item.
			if (current.compareTo(prev) == 0) {
				prev.aggerate(current, param);
				hasLeft = true;
			} else {
				stream.send(prev);
				prev = current;
				hasLeft = false;
				count++;
			}
		}
		// The last group never meets a differing item, so it is sent here, before lastSend ends
		// the stream.
		stream.send(prev);
		stream.lastSend();
		long l3 = System.currentTimeMillis();
	}

}
