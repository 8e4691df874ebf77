/*
 * Holds the grants on one remote service of one grid, filled node by node through
 * addPermissionNode and serialized by handing the runtime class to DataSerializerExt. Its nested
 * PermissionNode differs from those in GridPermission, RegionPermission and GroupPermission. It
 * stands alone instead of extending RolePermissionNode and carries only a role and a permission,
 * with no operation, matching the fields of RemoteServicePrivileges.
 */
package com.draledor.adf.grid.master.domain.sync;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.auth.AuthKeyConstants;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The permissions on one remote service of a grid, by role name; sent between the master grid and
 * the grid.
 */
public class RemoteServicePermission implements DataSerializable {

	private static final long serialVersionUID = 7436040349386329160L;

	private String gridId;
	private String serviceName;
	/**
	 * An empty list from the start, so adding works on a fresh object; the order of adding and any
	 * duplicates are kept.
	 */
	private List<PermissionNode> permissionNodes = new ArrayList<PermissionNode>();

	public String getGridId() {
		return gridId;
	}

	public void setGridId(String gridId) {
		this.gridId = gridId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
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
		return "RemoteServicePermission [gridId=" + gridId + ", serviceName=" + serviceName + ", permissionNodes=" + permissionNodes + "]";
	}

	/**
	 * What one role is granted.
	 */
	public static class PermissionNode implements DataSerializable {

		private static final long serialVersionUID = -2750911806478049573L;

		private String role;
		/**
		 * The same AuthKeyConstants enum the other nodes use for permission, with no operation
		 * field beside it.
		 */
		private AuthKeyConstants.GridPermission permission;

		public String getRole() {
			return role;
		}

		public void setRole(String role) {
			this.role = role;
		}

		public AuthKeyConstants.GridPermission getPermission() {
			return permission;
		}

		public void setPermission(AuthKeyConstants.GridPermission permission) {
			this.permission = permission;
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
			// Printed with the same PermissionNode prefix as RolePermissionNode, so only the
			// absent operation field tells the two apart in a log line.
			return "PermissionNode [role=" + role + ", permission=" + permission + "]";
		}
	}
}
