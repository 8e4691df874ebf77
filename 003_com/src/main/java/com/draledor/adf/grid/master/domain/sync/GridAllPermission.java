/*
 * Bundles every permission of one grid into one serializable object: its grid-wide GridPermission
 * plus maps of RegionPermission, RemoteServicePermission and GroupPermission. The class comment
 * gives the map keys as region path, remote service name and group id. Nothing here checks that an
 * entry's key matches the value's own field. All fields start null, and the setters store the very
 * maps they are given, so a caller that changes such a map afterwards changes this object too.
 */
package com.draledor.adf.grid.master.domain.sync;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

/**
 * Every permission of one grid: grid-wide, and by region path, remote service name and group id.
 */
public class GridAllPermission implements DataSerializable {

	private static final long serialVersionUID = -8004187786045208093L;

	private String gridId;
	private GridPermission gridPermission;
	private Map<String, RegionPermission> regionPermissions;
	private Map<String, RemoteServicePermission> remoteServicePermissions;
	private Map<String, GroupPermission> groupPermissions;

	public String getGridId() {
		return gridId;
	}

	public void setGridId(String gridId) {
		this.gridId = gridId;
	}

	public GridPermission getGridPermission() {
		return gridPermission;
	}

	public void setGridPermission(GridPermission gridPermission) {
		this.gridPermission = gridPermission;
	}

	public Map<String, RegionPermission> getRegionPermissions() {
		return regionPermissions;
	}

	public void setRegionPermissions(Map<String, RegionPermission> regionPermissions) {
		this.regionPermissions = regionPermissions;
	}

	public Map<String, RemoteServicePermission> getRemoteServicePermissions() {
		return remoteServicePermissions;
	}

	public void setRemoteServicePermissions(Map<String, RemoteServicePermission> remoteServicePermissions) {
		this.remoteServicePermissions = remoteServicePermissions;
	}

	public Map<String, GroupPermission> getGroupPermissions() {
		return groupPermissions;
	}

	public void setGroupPermissions(Map<String, GroupPermission> groupPermissions) {
		this.groupPermissions = groupPermissions;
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
		// Prints each map through its own toString, which in turn prints every permission and its
		// nodes, so the text grows with the number of entries.
		return "GridAllPermission [gridId=" + gridId + ", gridPermission=" + gridPermission + ", regionPermissions="
				+ regionPermissions + ", remoteServicePermissions=" + remoteServicePermissions + ", groupPermissions="
				+ groupPermissions + "]";
	}
}
