package com.draledor.adf.grid.master.domain;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * A region path that a grid registered with the master grid (_HOST/REGIONS). A path is held
 * by one grid while active; a record is valid until another grid takes the path over.
 */
public class RegionPath implements DataSerializable {

	private static final long serialVersionUID = 4851283580760634797L;

	private String regionPath;
	private String gridId;
	private String sources;
	private ActiveStatus status;
	private ValidStatus valid = ValidStatus.VALID;

	public RegionPath() {
	}

	public String getRegionPath() {
		return regionPath;
	}

	public void setRegionPath(String regionPath) {
		this.regionPath = regionPath;
	}

	public String getGridId() {
		return gridId;
	}

	public void setGridId(String gridId) {
		this.gridId = gridId;
	}

	public String getSources() {
		return sources;
	}

	public void setSources(String sources) {
		this.sources = sources;
	}

	public ActiveStatus getStatus() {
		return status;
	}

	public void setStatus(ActiveStatus status) {
		this.status = status;
	}

	public ValidStatus getValid() {
		return valid;
	}

	public void setValid(ValidStatus valid) {
		this.valid = valid;
	}

	/**
	 * The key of the record: grid id and path as JSON, {"gridId":"g1","regionPath":"/a/b"}. Null
	 * without a grid id or a path, for a lookup by path alone.
	 */
	public String genarateKey() {
		if (StringUtils.isEmpty(gridId) || StringUtils.isEmpty(regionPath)) {
			return null;
		}
		JsonObject key = JsonObject.create();
		key.append("gridId", gridId);
		key.append("regionPath", regionPath);
		return key.toJson();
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
		return "RegionPath [regionPath=" + regionPath + ", gridId=" + gridId + ", sources=" + sources + ", status="
				+ status + ", valid=" + valid + "]";
	}
}
