package com.draledor.adf.grid.indexer.lucene.internal.distributed;

import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.draledor.adf.grid.indexer.lucene.AdfLuceneHelper;
import com.draledor.adf.grid.query.lucene.BlockIndex;
import com.draledor.adf.grid.query.lucene.IndexMatrixBlock;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Merges the TopEntriesCollectors the members send into the best param.getLimit() entries,
 * best first, adding up totalHits and start. An exception a member sends is kept instead
 * (isExcptionOccured, getIndexException) and thrown by getResult.
 *
 * Given a block index, the merged entries are also cut into blocks of LuceneParam.BLOCK_SIZE
 * (getBlockColl): each block knows its first and last sort values and, per member (the lowest
 * bucket id of its hits), how many of its entries came from there. The entries start at block 0
 * when the query had no "after" position, else at the given block. A last block that is not full
 * is left out unless the query found fewer hits than it asked for.
 */
public class TopEntriesFunctionCollector implements ResultCollector<Object, TopEntriesCollector> {

	private final LuceneParam param;
	private final int blockIndex;
	private final List<TopEntriesCollector> results = new ArrayList<TopEntriesCollector>();
	private Throwable indexException;

	public TopEntriesFunctionCollector(LuceneParam param) {
		this(param, -1);
	}

	public TopEntriesFunctionCollector(LuceneParam param, int blockIndex) {
		this.param = param;
		this.blockIndex = blockIndex;
	}

	@Override
	public synchronized void addResult(DistributedMember memberID, Object resultOfSingleExecution) {
		if (resultOfSingleExecution instanceof Throwable) {
			LogUtil.getCoreLog().error("Lucene query failed on member {}", memberID, resultOfSingleExecution);
			indexException = (Throwable) resultOfSingleExecution;
		} else if (resultOfSingleExecution != null) {
			results.add((TopEntriesCollector) resultOfSingleExecution);
		}
	}

	@Override
	public TopEntriesCollector getResult() throws FunctionException {
		return aggregateResults();
	}

	@Override
	public TopEntriesCollector getResult(long timeout, TimeUnit unit) throws FunctionException {
		return aggregateResults();
	}

	@Override
	public void endResults() {
	}

	@Override
	public synchronized void clearResults() {
		results.clear();
		indexException = null;
	}

	public boolean isExcptionOccured() {
		return indexException != null;
	}

	public Throwable getIndexException() {
		return indexException;
	}

	private synchronized TopEntriesCollector aggregateResults() {
		if (indexException != null) {
			throw new FunctionException(indexException);
		}
		SortValue[] sort = AdfLuceneHelper.constructQueueSortCriteria(param.getPath(), param.getOrderBys(),
				param.isSpatialOp(), param.getSortOrder());
		TopEntriesCollector merged = TopEntriesCollectorManager.merge(String.valueOf(param.getPath()), results, sort,
				param.getLimit());
		if (blockIndex >= 0) {
			merged.setBlockColl(buildBlocks(merged.getEntries()));
		}
		return merged;
	}

	private List<IndexMatrixBlock> buildBlocks(List<TopEntry> entries) {
		List<IndexMatrixBlock> blocks = new ArrayList<IndexMatrixBlock>();
		int firstBlock = param.getAfter() == null ? LuceneParam.FIRST_BLOCK : blockIndex;
		boolean allHits = entries.size() < param.getLimit();
		for (int from = 0; from < entries.size(); from += LuceneParam.BLOCK_SIZE) {
			int to = Math.min(from + LuceneParam.BLOCK_SIZE, entries.size());
			if (to - from < LuceneParam.BLOCK_SIZE && !allHits) {
				break;
			}
			int index = firstBlock + from / LuceneParam.BLOCK_SIZE;
			Map<Integer, BlockIndex> byMember = new LinkedHashMap<Integer, BlockIndex>();
			for (TopEntry entry : entries.subList(from, to)) {
				BlockIndex bi = byMember.get(entry.getMinBucketId());
				if (bi == null) {
					bi = new BlockIndex();
					bi.setBucketId(entry.getMinBucketId());
					bi.setBlockIndex(index);
					byMember.put(entry.getMinBucketId(), bi);
				}
				bi.increaseHitCount();
			}
			IndexMatrixBlock block = new IndexMatrixBlock(index);
			block.setIndexes(new HashSet<BlockIndex>());
			block.createStartIndex(byMember);
			block.setMin(entries.get(from).getSortValue());
			block.setMax(entries.get(to - 1).getSortValue());
			blocks.add(block);
		}
		return blocks;
	}
}
