/*
 * Has the same wire layout as RegionDefine: the path string, then the temporal, Lucene, Solr and
 * logic-key flags, then the resolver columns. It adds getters for the flags and the columns so the
 * stored settings can be read back. toData and fromData must keep this order in step. Solr has a
 * getter but no setter, so it stays false unless it is read from serialized data.
 */
package com.draledor.adf.grid.data;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

/**
 * The ADF settings of a user region: kept as the region's user attribute and saved per path in
 * /_ADF/USERDEFINE/USERATTRIBUTES so they are restored when the path is loaded again.
 */
public class RegionDefine_v3 implements DataSerializable {

	private static final long serialVersionUID = 6080216011473263373L;

	private String fullPath;
	private boolean enabledTemporal;
	private boolean enabledLucene;
	private boolean enabledSolr;
	private boolean enableLogicKey;
	private String[] resolverColumns;

	/**
	 * GemFire builds the object with this constructor before fromData restores its fields.
	 */
	public RegionDefine_v3() {
	}

	public RegionDefine_v3(boolean enabledTemporal, boolean enabledLucene) {
		this.enabledTemporal = enabledTemporal;
		this.enabledLucene = enabledLucene;
	}

	/**
	 * The path has no getter here; it shows only in toString and in the serialized form.
	 */
	public void setFullPath(String fullPath) {
		this.fullPath = fullPath;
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

	public boolean isEnabledSolr() {
		return enabledSolr;
	}

	public boolean isEnableLogicKey() {
		return enableLogicKey;
	}

	public void setEnableLogicKey(boolean enableLogicKey) {
		this.enableLogicKey = enableLogicKey;
	}

	/**
	 * Returns the array itself, so changing its elements changes this object.
	 */
	public String[] getResolverColumns() {
		return resolverColumns;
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
		// A null array comes back as null, so callers of getResolverColumns must handle null.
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
		// Unlike RegionDefine, the text includes the resolver columns through Arrays.toString,
		// which prints "null" for a missing array.
		return "RegionDefine_v3 [fullPath=" + fullPath + ", enabledTemporal=" + enabledTemporal + ", enabledLucene=" + enabledLucene
				+ ", enabledSolr=" + enabledSolr + ", enableLogicKey=" + enableLogicKey + ", resolverColumns="
				+ Arrays.toString(resolverColumns) + "]";
	}
}
