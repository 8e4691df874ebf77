/*
 * Holds the settings of one disk store to create, starting from GemFire's DiskStoreFactory
 * defaults. Serialization is handed to DataSerializerExt with the runtime class and this instance,
 * so which fields travel, and in what order, is decided there and not in this class.
 */
package com.draledor.adf.grid.support.management;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.cache.DiskStoreFactory;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A request for a user defined disk store, sent to the data servers and kept in
 * /_ADF/USERDEFINE/DISKSTORES so it is replayed at start. Settings not given keep GemFire's disk
 * store defaults.
 */
public class DiskRequest implements DataSerializable {

	private static final long serialVersionUID = 3180432465146285447L;

	private String name;
	private boolean allowForceCompaction = DiskStoreFactory.DEFAULT_ALLOW_FORCE_COMPACTION;
	private boolean autoCompact = DiskStoreFactory.DEFAULT_AUTO_COMPACT;
	private int compactionThreshold = DiskStoreFactory.DEFAULT_COMPACTION_THRESHOLD;
	/** in megabytes */
	private int maxOplogSize = (int) DiskStoreFactory.DEFAULT_MAX_OPLOG_SIZE;
	private int queueSize = DiskStoreFactory.DEFAULT_QUEUE_SIZE;
	/**
	 * This DiskStoreFactory default and the one for maxOplogSize are longs, narrowed to int by the
	 * cast.
	 */
	private int timeInterval = (int) DiskStoreFactory.DEFAULT_TIME_INTERVAL;
	private int writeBufferSize = DiskStoreFactory.DEFAULT_WRITE_BUFFER_SIZE;

	/**
	 * The public no-arg constructor lets GemFire build an empty instance before fromData fills it.
	 */
	public DiskRequest() {
	}

	/**
	 * Sets only the name and oplog size; every other setting keeps its default.
	 */
	public DiskRequest(String name, int maxOplogSize) {
		this.name = name;
		this.maxOplogSize = maxOplogSize;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isAllowForceCompaction() {
		return allowForceCompaction;
	}

	public boolean isAutoCompact() {
		return autoCompact;
	}

	public int getCompactionThreshold() {
		return compactionThreshold;
	}

	public int getMaxOplogSize() {
		return maxOplogSize;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public int getTimeInterval() {
		return timeInterval;
	}

	public int getWriteBufferSize() {
		return writeBufferSize;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializerExt.toData(this.getClass(), this, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		DataSerializerExt.fromData(this.getClass(), this, in);
	}

	@Override
	public String toString() {
		// Shows only the name and oplog size, not the compaction or queue settings.
		return "DiskRequest [name=" + name + ", maxOplogSize=" + maxOplogSize + "]";
	}
}
