/*
 * Wraps one GemFire Statistics instance of a shared type with four long counters. RegionDirectory
 * bumps them as it reads chunks, writes chunks, and creates or deletes files.
 */
package com.draledor.adf.grid.indexer.lucene.internal.filesystem;

import com.gemstone.gemfire.StatisticDescriptor;
import com.gemstone.gemfire.Statistics;
import com.gemstone.gemfire.StatisticsFactory;
import com.gemstone.gemfire.StatisticsType;
import com.gemstone.gemfire.StatisticsTypeFactory;
import com.gemstone.gemfire.internal.StatisticsTypeFactoryImpl;

/**
 * GemFire statistics of the index files a path keeps in its regions: bytes read and written,
 * files created and deleted.
 */
public class FileSystemStats {

	private static final StatisticsType TYPE;
	private static final int READ_BYTES;
	private static final int WRITTEN_BYTES;
	private static final int FILE_CREATES;
	private static final int FILE_DELETES;

	static {
		// The type is built once, when the class initializes, and shared by every instance; each
		// constructor call only creates new Statistics of that type.
		StatisticsTypeFactory f = StatisticsTypeFactoryImpl.singleton();
		TYPE = f.createType("ADFLuceneFileSystemStats", "Index files of a path kept in regions",
				new StatisticDescriptor[] {
						f.createLongCounter("readBytes", "Bytes read from index files", "bytes"),
						f.createLongCounter("writtenBytes", "Bytes written to index files", "bytes"),
						f.createLongCounter("fileCreates", "Index files created", "files"),
						f.createLongCounter("fileDeletes", "Index files deleted", "files") });
		// Counter ids are looked up by name once, so each inc method passes a plain int.
		READ_BYTES = TYPE.nameToId("readBytes");
		WRITTEN_BYTES = TYPE.nameToId("writtenBytes");
		FILE_CREATES = TYPE.nameToId("fileCreates");
		FILE_DELETES = TYPE.nameToId("fileDeletes");
	}

	private final Statistics stats;

	public FileSystemStats(StatisticsFactory f, String name) {
		this.stats = f.createAtomicStatistics(TYPE, name);
	}

	public void incReadBytes(int delta) {
		// The int delta widens to long. From RegionDirectory it is at most one chunk's size per
		// call.
		stats.incLong(READ_BYTES, delta);
	}

	public void incWrittenBytes(int delta) {
		stats.incLong(WRITTEN_BYTES, delta);
	}

	public void incFileCreates() {
		stats.incLong(FILE_CREATES, 1);
	}

	public void incFileDeletes() {
		stats.incLong(FILE_DELETES, 1);
	}

	public void close() {
		stats.close();
	}
}
