/*
 * Holds the settings of one path to create. toData and fromData hand this instance with its
 * runtime class to DataSerializerExt, which decides which fields are written and read. Only
 * persistence and partition start true; colocation, temporal, Lucene and logic key stay off until
 * set.
 */
package com.draledor.adf.grid.support.management;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A request for a user defined path (region), sent to the data servers and kept in
 * /_ADF/USERDEFINE/PATHS so it is replayed at start. A new request asks for a persistent
 * partitioned path.
 */
public class PathRequest implements DataSerializable {

	/**
	 * Not read by toData or fromData; it matters only for plain Java serialization.
	 */
	private static final long serialVersionUID = -2329021342787393546L;

	private String fullPath;
	private String diskStoreName;
	private boolean persistence = true;
	private boolean partition = true;
	private String colocatedWith;
	private boolean enabledTemporal;
	private boolean enabledLucene;
	private boolean enableLogicKey;
	/** comma separated, e.g. "a,b" */
	private String resolverColumns;
	private String compressorClassName;

	/**
	 * The public no-arg constructor lets GemFire build an empty instance before fromData fills it.
	 */
	public PathRequest() {
	}

	/**
	 * Sets only the path and disk store; persistence and partition stay true, the other flags
	 * false and the other strings null.
	 */
	public PathRequest(String fullPath, String diskStoreName) {
		this.fullPath = fullPath;
		this.diskStoreName = diskStoreName;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public String getDiskStoreName() {
		return diskStoreName;
	}

	public void setDiskStoreName(String diskStoreName) {
		this.diskStoreName = diskStoreName;
	}

	public boolean isPersistence() {
		return persistence;
	}

	public void setPersistence(boolean persistence) {
		this.persistence = persistence;
	}

	public boolean isPartition() {
		return partition;
	}

	public void setPartition(boolean partition) {
		this.partition = partition;
	}

	public String getColocatedWith() {
		return colocatedWith;
	}

	public boolean isEnabledTemporal() {
		return enabledTemporal;
	}

	public void setEnabledTemporal(boolean enabledTemporal) {
		this.enabledTemporal = enabledTemporal;
	}

	public boolean isEnabledLucene() {
		return enabledLucene;
	}

	public void setEnabledLucene(boolean enabledLucene) {
		this.enabledLucene = enabledLucene;
	}

	public boolean isEnableLogicKey() {
		return enableLogicKey;
	}

	public void setEnableLogicKey(boolean enableLogicKey) {
		this.enableLogicKey = enableLogicKey;
	}

	public String getResolverColumns() {
		return resolverColumns;
	}

	public String getCompressorClassName() {
		return compressorClassName;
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
		// Lists four settings only; colocation, temporal, Lucene, logic key, resolver and
		// compressor are left out, so two requests can print the same and still differ.
		return "PathRequest [fullPath=" + fullPath + ", diskStoreName=" + diskStoreName + ", persistence=" + persistence
				+ ", partition=" + partition + "]";
	}
}
