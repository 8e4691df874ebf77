/*
 * Implements a Lucene directory on top of two GemFire regions, one holding file metadata and one
 * holding byte chunks. Writers come in through createOutput or createTempOutput, which claim the
 * name with putIfAbsent and return a RegionIndexOutput. That output buffers bytes, puts each full
 * chunk as it fills, and puts the File again with its length and chunk count on close. Readers get
 * a RegionIndexInput, which fetches chunks by file id and number on demand and caches the last
 * one. Chunks are keyed by id rather than name, so rename only rewrites the file entry, and
 * deleteFile removes chunks 0 to getChunks()-1.
 */
package com.draledor.adf.grid.indexer.lucene.internal.directory;

import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.grid.indexer.lucene.internal.filesystem.ChunkKey;
import com.draledor.adf.grid.indexer.lucene.internal.filesystem.File;
import com.draledor.adf.grid.indexer.lucene.internal.filesystem.FileSystemStats;

import java.io.EOFException;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.NoSuchFileException;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.CRC32;

import org.apache.lucene.index.IndexFileNames;
import org.apache.lucene.store.BaseDirectory;
import org.apache.lucene.store.IOContext;
import org.apache.lucene.store.IndexInput;
import org.apache.lucene.store.IndexOutput;
import org.apache.lucene.store.SingleInstanceLockFactory;

/**
 * A Lucene directory kept in two regions (or two buckets of them): the file region maps each file
 * name to its File, the chunk region holds the file's bytes in chunks of CHUNK_SIZE, keyed by the
 * file's id and the chunk number. A file's chunks are written as the output fills them and the
 * File is written again with its length when the output closes.
 */
public class RegionDirectory extends BaseDirectory {

	/**
	 * Bytes per chunk; every chunk but a file's last is full.
	 */
	static final int CHUNK_SIZE = 1024 * 1024;

	private final Region<String, File> fileRegion;
	private final Region<ChunkKey, byte[]> chunkRegion;
	private final FileSystemStats stats;
	/**
	 * Each createTempOutput attempt takes the next value and writes it in base 36, so names made
	 * by one directory instance differ.
	 */
	private final AtomicLong nextTempFileCounter = new AtomicLong();

	public RegionDirectory(Region<String, File> fileRegion, Region<ChunkKey, byte[]> chunkRegion, FileSystemStats stats) {
		// SingleInstanceLockFactory keeps its locks in memory for this directory instance.
		super(new SingleInstanceLockFactory());
		this.fileRegion = fileRegion;
		this.chunkRegion = chunkRegion;
		this.stats = stats;
	}

	@Override
	public String[] listAll() throws IOException {
		ensureOpen();
		String[] names = fileRegion.keySet().toArray(new String[0]);
		// Sorted because Lucene's Directory contract asks listAll for names in String order.
		Arrays.sort(names);
		return names;
	}

	@Override
	public void deleteFile(String name) throws IOException {
		ensureOpen();
		// The File is removed first, so a missing name throws before any chunk is touched.
		File file = fileRegion.remove(name);
		if (file == null) {
			throw new NoSuchFileException(name);
		}
		for (int i = 0; i < file.getChunks(); i++) {
			chunkRegion.remove(new ChunkKey(file.getId(), i));
		}
		stats.incFileDeletes();
	}

	@Override
	public long fileLength(String name) throws IOException {
		ensureOpen();
		return getFile(name).getLength();
	}

	@Override
	public IndexOutput createOutput(String name, IOContext context) throws IOException {
		ensureOpen();
		IndexOutput out = createFile(name);
		if (out == null) {
			throw new FileAlreadyExistsException(name);
		}
		return out;
	}

	@Override
	public IndexOutput createTempOutput(String prefix, String suffix, IOContext context) throws IOException {
		ensureOpen();
		while (true) {
			// Loops until putIfAbsent succeeds. For example, prefix a, suffix b and counter 37
			// give a_b_11.tmp, since 37 is 11 in base 36.
			String name = IndexFileNames.segmentFileName(prefix,
					suffix + "_" + Long.toString(nextTempFileCounter.getAndIncrement(), Character.MAX_RADIX), "tmp");
			IndexOutput out = createFile(name);
			if (out != null) {
				return out;
			}
		}
	}

	/**
	 * Null when a file of that name exists.
	 */
	private IndexOutput createFile(String name) {
		// A new File gets a fresh random id and has length 0 and 0 chunks until its output closes.
		File file = new File(name);
		// putIfAbsent makes claiming the name atomic, and the zero-length File is visible at once.
		if (fileRegion.putIfAbsent(name, file) != null) {
			return null;
		}
		stats.incFileCreates();
		return new RegionIndexOutput(name, file);
	}

	/**
	 * The regions keep what is written; there is nothing more to flush.
	 */
	@Override
	public void sync(Collection<String> names) throws IOException {
		ensureOpen();
	}

	@Override
	public void syncMetaData() throws IOException {
		// Like sync, this only checks that the directory is open.
		ensureOpen();
	}

	@Override
	public void rename(String source, String dest) throws IOException {
		ensureOpen();
		File file = getFile(source);
		// The File is put under dest before source is removed, so at no point is it under neither
		// name. An existing dest entry is replaced, and the chunks stay keyed by the unchanged id.
		fileRegion.put(dest, file.rename(dest));
		fileRegion.remove(source);
	}

	@Override
	public IndexInput openInput(String name, IOContext context) throws IOException {
		ensureOpen();
		File file = getFile(name);
		// The input covers the whole file, from 0 to the length read from the File at open.
		return new RegionIndexInput("RegionIndexInput(name=" + name + ")", file, 0, file.getLength());
	}

	@Override
	public void close() throws IOException {
		// Only the first close releases the statistics; later calls do nothing.
		if (isOpen) {
			isOpen = false;
			stats.close();
		}
	}

	private File getFile(String name) throws NoSuchFileException {
		File file = fileRegion.get(name);
		if (file == null) {
			throw new NoSuchFileException(name);
		}
		return file;
	}

	private class RegionIndexOutput extends IndexOutput {
		private final File file;
		private final CRC32 crc = new CRC32();
		/**
		 * Starts at 1024 bytes and doubles, so a small file never allocates a full chunk.
		 */
		private byte[] buffer = new byte[1024];
		private int bufferPos;
		/**
		 * Number of the next chunk to put; after close it is the file's chunk count.
		 */
		private int chunk;
		/**
		 * Total bytes written, which is also the file pointer.
		 */
		private long length;
		private boolean closed;

		RegionIndexOutput(String name, File file) {
			super("RegionIndexOutput(name=" + name + ")", name);
			this.file = file;
		}

		@Override
		public void writeByte(byte b) throws IOException {
			makeRoom();
			buffer[bufferPos++] = b;
			crc.update(b);
			length++;
		}

		@Override
		public void writeBytes(byte[] b, int offset, int len) throws IOException {
			// CRC and length cover the whole range up front. The loop then copies at most the
			// buffer's free space per pass.
			crc.update(b, offset, len);
			length += len;
			while (len > 0) {
				makeRoom();
				// Example: a 1024-byte buffer with 1000 used and len 100. The first pass copies
				// 24, makeRoom doubles the buffer to 2048, and the second pass copies 76.
				int n = Math.min(len, buffer.length - bufferPos);
				System.arraycopy(b, offset, buffer, bufferPos, n);
				bufferPos += n;
				offset += n;
				len -= n;
			}
		}

		/**
		 * The buffer grows up to one chunk; a full chunk goes to the chunk region.
		 */
		private void makeRoom() {
			if (bufferPos < buffer.length) {
				return;
			}
			if (buffer.length < CHUNK_SIZE) {
				// Goes 1024, 2048 and so on up to 1048576 after ten doublings; copyOf keeps the
				// bytes already buffered.
				buffer = Arrays.copyOf(buffer, Math.min(buffer.length * 2, CHUNK_SIZE));
			} else {
				writeChunk();
				// A new array is needed because the region now holds the old one.
				buffer = new byte[CHUNK_SIZE];
			}
		}

		/**
		 * The region keeps the array given to it, so the buffer is not written to afterwards.
		 */
		private void writeChunk() {
			// Called from makeRoom, the buffer is always a full CHUNK_SIZE. Only the call from
			// close can see a partly filled buffer, which is trimmed to bufferPos.
			byte[] bytes = bufferPos == buffer.length ? buffer : Arrays.copyOf(buffer, bufferPos);
			chunkRegion.put(new ChunkKey(file.getId(), chunk++), bytes);
			stats.incWrittenBytes(bufferPos);
			bufferPos = 0;
		}

		@Override
		public void close() throws IOException {
			if (closed) {
				return;
			}
			closed = true;
			// An empty file puts no chunk and ends with 0 chunks.
			if (bufferPos > 0) {
				writeChunk();
			}
			buffer = null;
			file.setLength(length);
			file.setChunks(chunk);
			// All chunks are put before this, so a reader that sees the new length can find its
			// chunks.
			fileRegion.put(file.getName(), file);
		}

		@Override
		public long getFilePointer() {
			return length;
		}

		@Override
		public long getChecksum() throws IOException {
			return crc.getValue();
		}
	}

	/**
	 * Reads length bytes of a file from offset on; a slice is another such view of the same file.
	 */
	private class RegionIndexInput extends IndexInput {
		private final File file;
		private final long offset;
		private final long length;
		private long pos;
		/**
		 * -1 means no chunk is cached yet; chunk numbers start at 0.
		 */
		private int chunkId = -1;
		private byte[] chunk;

		RegionIndexInput(String resourceDescription, File file, long offset, long length) {
			super(resourceDescription);
			this.file = file;
			this.offset = offset;
			this.length = length;
		}

		@Override
		public byte readByte() throws IOException {
			if (pos >= length) {
				throw new EOFException("read past EOF: " + this);
			}
			// pos is relative to this input, and abs is the position in the file. Example: offset
			// 1048570 and pos 10 give abs 1048580, which is byte 4 of chunk 1.
			long abs = offset + pos;
			loadChunk((int) (abs / CHUNK_SIZE));
			pos++;
			return chunk[(int) (abs % CHUNK_SIZE)];
		}

		@Override
		public void readBytes(byte[] b, int off, int len) throws IOException {
			// The whole range is checked before copying, so a read past the end copies nothing.
			if (pos + len > length) {
				throw new EOFException("read past EOF: " + this);
			}
			while (len > 0) {
				long abs = offset + pos;
				loadChunk((int) (abs / CHUNK_SIZE));
				int inChunk = (int) (abs % CHUNK_SIZE);
				// Copies up to the end of the cached chunk; a read that crosses into the next
				// chunk loads it on the next pass.
				int n = Math.min(len, chunk.length - inChunk);
				System.arraycopy(chunk, inChunk, b, off, n);
				pos += n;
				off += n;
				len -= n;
			}
		}

		private void loadChunk(int id) throws IOException {
			// Only one chunk is cached, so reading back and forth across a chunk boundary fetches
			// from the region each time.
			if (id == chunkId) {
				return;
			}
			byte[] bytes = chunkRegion.get(new ChunkKey(file.getId(), id));
			if (bytes == null) {
				throw new IOException("Chunk " + id + " of " + file.getName() + " is missing");
			}
			// Counts the whole fetched chunk, not the bytes the caller asked for.
			stats.incReadBytes(bytes.length);
			chunk = bytes;
			chunkId = id;
		}

		@Override
		public void seek(long pos) throws IOException {
			// pos equal to length is allowed: it is the position just after the last byte.
			if (pos < 0 || pos > length) {
				throw new EOFException("seek past EOF: " + pos + " " + this);
			}
			this.pos = pos;
		}

		@Override
		public long getFilePointer() {
			return pos;
		}

		@Override
		public long length() {
			return length;
		}

		@Override
		public IndexInput slice(String sliceDescription, long offset, long length) throws IOException {
			if (offset < 0 || length < 0 || offset + length > this.length) {
				throw new IllegalArgumentException("slice(" + sliceDescription + ") out of bounds: " + this);
			}
			// The new offset is added to this.offset, so a slice of a slice still addresses the
			// file directly. The slice starts with no chunk cached.
			return new RegionIndexInput(getFullSliceDescription(sliceDescription), file, this.offset + offset, length);
		}

		@Override
		public void close() throws IOException {
		}
	}
}
