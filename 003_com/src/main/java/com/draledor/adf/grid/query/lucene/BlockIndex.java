/*
 * Holds one bucket's position in an index matrix: bucket id, hit count and block index. GemFire's
 * DataSerializer writes and reads them as three ints in that order.
 */
package com.draledor.adf.grid.query.lucene;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class BlockIndex implements DataSerializable {

	private static final long serialVersionUID = 2902310007307413682L;
	private int bucketId;

	private int hitCount;

	private int blockIndex;

	/**
	 * The hash is the bucket id alone and equals is not overridden, so a hash set still keeps
	 * apart two objects that have the same bucket.
	 */
	@Override
	public int hashCode() {
		return bucketId;
	}

	public int getBucketId() {
		return bucketId;
	}

	public void setBucketId(int bucketId) {
		this.bucketId = bucketId;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		// The field order here must match fromData exactly, since the stream carries no field
		// names.
		DataSerializer.writePrimitiveInt(bucketId, out);
		DataSerializer.writePrimitiveInt(hitCount, out);
		DataSerializer.writePrimitiveInt(blockIndex, out);

	}

	@Override
	public void fromData(DataInput in) throws IOException,
			ClassNotFoundException {
		bucketId = DataSerializer.readPrimitiveInt(in);
		hitCount = DataSerializer.readPrimitiveInt(in);
		blockIndex = DataSerializer.readPrimitiveInt(in);

	}

	public int getBlockIndex() {
		return blockIndex;
	}

	public void setBlockIndex(int blockIndex) {
		this.blockIndex = blockIndex;
	}

	@Override
	public String toString() {
		return "BlockIndex [bucketId=" + bucketId + ", hitCount=" + hitCount
				+ ", blockIndex=" + blockIndex + "]";
	}

	public int getHitCount() {
		return hitCount;
	}

	public void setHitCount(int hitCount) {
		this.hitCount = hitCount;
	}

	public void increaseHitCount() {
		this.hitCount++;
	}
}
