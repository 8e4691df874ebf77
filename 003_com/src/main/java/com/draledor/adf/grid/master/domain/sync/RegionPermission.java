/*
 * Holds the grants on one region path of one grid as a list of role nodes. The list is filled
 * through addPermissionNode and serialized by handing the runtime class to DataSerializerExt.
 */
package com.draledor.adf.grid.master.domain.sync;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The permissions on one region path of a grid, by role name; sent between the master grid and
 * the grid.
 */
public class RegionPermission implements DataSerializable {

	private static final long serialVersionUID = -6512406913405522571L;

	private String gridId;
	private String regionPath;
	/**
	 * Starts as an empty list rather than null, so addPermissionNode works on a fresh object.
	 * Duplicates and the order of adding are kept.
	 */
	private List<PermissionNode> permissionNodes = new ArrayList<PermissionNode>();

	public String getGridId() {
		return gridId;
	}

	public void setGridId(String gridId) {
		this.gridId = gridId;
	}

	public String getRegionPath() {
		return regionPath;
	}

	public void setRegionPath(String regionPath) {
		this.regionPath = regionPath;
	}

	public List<PermissionNode> getPermissionNodes() {
		return permissionNodes;
	}

	public void addPermissionNode(PermissionNode node) {
		permissionNodes.add(node);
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
		// Nodes print through RolePermissionNode.toString, whose prefix is PermissionNode, not
		// this nested class's name.
		return "RegionPermission [gridId=" + gridId + ", regionPath=" + regionPath + ", permissionNodes=" + permissionNodes + "]";
	}

	/**
	 * What one role is granted.
	 */
	public static class PermissionNode extends RolePermissionNode {

		/**
		 * Adds nothing but its serialVersionUID to RolePermissionNode, so each node still carries
		 * a role, a permission and an operation.
		 */
		private static final long serialVersionUID = 5308170271941478530L;
	}
}
