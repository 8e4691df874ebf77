package com.draledor.adf.grid.indexer.lucene.internal.filesystem;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.UUID;

/**
 * Key of one chunk of a file's bytes: the file's id and the chunk's number from 0. The id is
 * kept as its two longs, so GemFire's reflective sizing of keys stays inside this class.
 */
public class ChunkKey implements DataSerializable {

	private static final long serialVersionUID = -2402373462380736617L;

	private long fileIdHigh;
	private long fileIdLow;
	private int chunkId;

	public ChunkKey() {
	}

	public ChunkKey(UUID fileId, int chunkId) {
		this.fileIdHigh = fileId.getMostSignificantBits();
		this.fileIdLow = fileId.getLeastSignificantBits();
		this.chunkId = chunkId;
	}

	@Override
	public int hashCode() {
		return 31 * (int) (fileIdHigh ^ (fileIdHigh >>> 32) ^ fileIdLow ^ (fileIdLow >>> 32)) + chunkId;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ChunkKey)) {
			return false;
		}
		ChunkKey other = (ChunkKey) obj;
		return chunkId == other.chunkId && fileIdHigh == other.fileIdHigh && fileIdLow == other.fileIdLow;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializer.writePrimitiveLong(fileIdHigh, out);
		DataSerializer.writePrimitiveLong(fileIdLow, out);
		DataSerializer.writePrimitiveInt(chunkId, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		fileIdHigh = DataSerializer.readPrimitiveLong(in);
		fileIdLow = DataSerializer.readPrimitiveLong(in);
		chunkId = DataSerializer.readPrimitiveInt(in);
	}
}
