/*
 * Describes one block of an index matrix: the set of per-bucket BlockIndex entries, the min and
 * max sort bounds, and the block's own number. createStartIndex merges bucket entries into the
 * set, creating it on first use. toData and fromData move the set, both bounds and the number
 * through GemFire's DataSerializer in one fixed order.
 */
package com.draledor.adf.grid.query.lucene;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;
import java.util.Map;

public class IndexMatrixBlock implements DataSerializable {

	private static final long serialVersionUID = 4470244344370442987L;
	private HashSet<BlockIndex> indexes;
	private SortAfter min;
	private SortAfter max;
	private int blockIndex;

	/**
	 * Package-private and not written by toData, so a block rebuilt by fromData holds 0 here.
	 */
	long timestamp;

	public IndexMatrixBlock() {
		super();
	}

	public IndexMatrixBlock(int blockIndex) {
		this();
		this.blockIndex = blockIndex;
	}

	/**
	 * 根据分桶索引创建初始矩阵行
	 */
	public void createStartIndex(final Map<Integer, BlockIndex> indexByBucket) {
		if (indexes == null) {
			indexes = new HashSet<BlockIndex>();
		}
		// Only the map's values are kept. BlockIndex hashes by bucket but compares by identity, so
		// two distinct objects for bucket 3 both stay in the set.
		indexes.addAll(indexByBucket.values());
	}

	public HashSet<BlockIndex> getIndexes() {
		return indexes;
	}

	public void setIndexes(HashSet<BlockIndex> indexes) {
		this.indexes = indexes;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		// The order must match fromData: set, min, max, then block number.
		DataSerializer.writeHashSet(indexes, out);
		DataSerializer.writeObject(min, out);
		DataSerializer.writeObject(max, out);
		DataSerializer.writePrimitiveInt(blockIndex, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException,
			ClassNotFoundException {
		indexes = DataSerializer.readHashSet(in);
		min = DataSerializer.readObject(in);
		max = DataSerializer.readObject(in);
		blockIndex = DataSerializer.readPrimitiveInt(in);

	}

	public int getBlockIndex() {
		return blockIndex;
	}

	public void setBlockIndex(int blockIndex) {
		this.blockIndex = blockIndex;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public SortAfter getMin() {
		return min;
	}

	public void setMin(Object[] sortValue) {
		// Wraps the raw sort values in a fresh SortAfter, whereas the SortAfter overload stores
		// the given object as is.
		this.min = new SortAfter();
		this.min.setSortValue(sortValue);
	}
	
	public void  setMax(Object[] sortValue){
		this.max = new SortAfter();
		this.max.setSortValue(sortValue);
	}


	public void setMin(SortAfter min) {
		this.min = min;
	}

	public SortAfter getMax() {
		return max;
	}

	public void setMax(SortAfter max) {
		this.max = max;
	}

	@Override
	public String toString() {
		return "IndexMatrixBlock [indexes=" + indexes + ", min=" + min
				+ ", max=" + max + ", blockIndex=" + blockIndex + "]";
	}

}
