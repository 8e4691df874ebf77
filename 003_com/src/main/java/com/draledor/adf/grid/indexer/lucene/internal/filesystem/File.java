package com.draledor.adf.grid.indexer.lucene.internal.filesystem;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.UUID;

/**
 * One index file kept in a region: its name, length and how many chunks hold its bytes. The
 * chunks are keyed by the file's id (ChunkKey), so a rename keeps them. The id is kept as its two
 * longs, so GemFire's reflective sizing stays inside this class.
 */
public class File implements DataSerializable {

	private static final long serialVersionUID = 4936286227394364839L;

	private String name;
	private long length;
	private int chunks;
	private long idHigh;
	private long idLow;

	public File() {
	}

	public File(String name) {
		this.name = name;
		UUID id = UUID.randomUUID();
		this.idHigh = id.getMostSignificantBits();
		this.idLow = id.getLeastSignificantBits();
	}

	/**
	 * The same file under another name.
	 */
	public File rename(String newName) {
		File f = new File();
		f.name = newName;
		f.length = length;
		f.chunks = chunks;
		f.idHigh = idHigh;
		f.idLow = idLow;
		return f;
	}

	public String getName() {
		return name;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public int getChunks() {
		return chunks;
	}

	public void setChunks(int chunks) {
		this.chunks = chunks;
	}

	public UUID getId() {
		return new UUID(idHigh, idLow);
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeString(name, out);
		DataSerializer.writePrimitiveLong(length, out);
		DataSerializer.writePrimitiveInt(chunks, out);
		DataSerializer.writePrimitiveLong(idHigh, out);
		DataSerializer.writePrimitiveLong(idLow, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		name = DataSerializer.readString(in);
		length = DataSerializer.readPrimitiveLong(in);
		chunks = DataSerializer.readPrimitiveInt(in);
		idHigh = DataSerializer.readPrimitiveLong(in);
		idLow = DataSerializer.readPrimitiveLong(in);
	}
}
