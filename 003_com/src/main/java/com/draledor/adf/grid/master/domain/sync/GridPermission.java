package com.draledor.adf.grid.master.domain.sync;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The grid-wide permissions of one grid as the master grid holds them, by role name; sent to the
 * grid, which stores them locally.
 */
public class GridPermission implements DataSerializable {

	private static final long serialVersionUID = 2206254311549741806L;

	private String gridId;
	private List<PermissionNode> permissionNodes = new ArrayList<PermissionNode>();

	public String getGridId() {
		return gridId;
	}

	public void setGridId(String gridId) {
		this.gridId = gridId;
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
		return "GridPermission [gridId=" + gridId + ", permissionNodes=" + permissionNodes + "]";
	}

	/**
	 * What one role is granted.
	 */
	public static class PermissionNode extends RolePermissionNode {

		private static final long serialVersionUID = -4183404936766093424L;
	}
}
