/*
 * A serializable description of one region: its full path, four feature flags and the resolver
 * column names. toData and fromData share a fixed field order that both ends must agree on. The
 * two-argument constructor sets only the temporal and Lucene flags, so the rest stay false or null
 * until the setters run.
 */
package com.draledor.adf.grid.data;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A region path and its ADF settings as listed to clients.
 */
public class RegionDefine implements DataSerializable {

	private static final long serialVersionUID = -2787546354096734718L;

	private String fullPath;
	private boolean enabledTemporal;
	private boolean enabledLucene;
	private boolean enabledSolr;
	private boolean enableLogicKey;
	private String[] resolverColumns;

	/**
	 * GemFire builds the object with this constructor before fromData restores it.
	 */
	public RegionDefine() {
	}

	public RegionDefine(boolean enabledTemporal, boolean enabledLucene) {
		this.enabledTemporal = enabledTemporal;
		this.enabledLucene = enabledLucene;
	}

	public String getFullPath() {
		return fullPath;
	}

	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
	}

	public void setEnabledSolr(boolean enabledSolr) {
		this.enabledSolr = enabledSolr;
	}

	public void setEnableLogicKey(boolean enableLogicKey) {
		this.enableLogicKey = enableLogicKey;
	}

	public void setResolverColumns(String[] resolverColumns) {
		this.resolverColumns = resolverColumns;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeString(fullPath, out);
		out.writeBoolean(enabledTemporal);
		out.writeBoolean(enabledLucene);
		out.writeBoolean(enabledSolr);
		out.writeBoolean(enableLogicKey);
		// writeStringArray accepts a null array, so a region with no resolver columns reads back
		// as null rather than as an empty array.
		DataSerializer.writeStringArray(resolverColumns, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		fullPath = DataSerializer.readString(in);
		enabledTemporal = in.readBoolean();
		enabledLucene = in.readBoolean();
		enabledSolr = in.readBoolean();
		enableLogicKey = in.readBoolean();
		resolverColumns = DataSerializer.readStringArray(in);
	}

	@Override
	public String toString() {
		// The resolver columns are left out of this text.
		return "RegionDefine [fullPath=" + fullPath + ", enabledTemporal=" + enabledTemporal + ", enabledLucene=" + enabledLucene
				+ ", enabledSolr=" + enabledSolr + ", enableLogicKey=" + enableLogicKey + "]";
	}
}
