/*
 * Carries one resource group as a single grid needs it: its name, the ids of its direct parents,
 * and the region paths and remote service names of this grid that belong to it. It also holds the
 * role grants on the group as PermissionNode entries. The collections are built up one entry at a
 * time through the add methods and then serialized as a whole through DataSerializerExt.
 */
package com.draledor.adf.grid.master.domain.sync;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A resource group as a grid needs it: its parent groups, its region paths and remote services on
 * that grid, and the permissions on it by role name.
 */
public class GroupPermission implements DataSerializable {

	private static final long serialVersionUID = -1295836604530347409L;

	private String gridId;
	private String groupId;
	private String groupName;
	private String parentGroupId;
	/**
	 * Unlike the other collections this set starts null and is only replaced whole by
	 * setParentGroupSet. Readers must allow for null until it is set.
	 */
	private Set<String> parentGroupSet;
	/**
	 * These are hash sets, so adding the same path or service twice keeps one entry, and iteration
	 * does not follow the order of adding.
	 */
	private Set<String> regionPaths = new HashSet<String>();
	private Set<String> remoteServices = new HashSet<String>();
	/**
	 * This is a list, so a node added twice stays twice and the order of adding is kept.
	 */
	private List<PermissionNode> permissionNodes = new ArrayList<PermissionNode>();

	public String getGridId() {
		return gridId;
	}

	public void setGridId(String gridId) {
		this.gridId = gridId;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getParentGroupId() {
		return parentGroupId;
	}

	/**
	 * The ids of the direct parent groups.
	 */
	public Set<String> getParentGroupSet() {
		return parentGroupSet;
	}

	public void setParentGroupSet(Set<String> parentGroupSet) {
		this.parentGroupSet = parentGroupSet;
	}

	public Set<String> getRegionPaths() {
		return regionPaths;
	}

	public void addRegionPath(String regionPath) {
		regionPaths.add(regionPath);
	}

	public Set<String> getRemoteServices() {
		return remoteServices;
	}

	public void addRemoteService(String serviceName) {
		remoteServices.add(serviceName);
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
		return "GroupPermission [gridId=" + gridId + ", groupId=" + groupId + ", groupName=" + groupName + ", parentGroupSet="
				+ parentGroupSet + ", regionPaths=" + regionPaths + ", remoteServices=" + remoteServices + ", permissionNodes="
				+ permissionNodes + "]";
	}

	/**
	 * What one role is granted.
	 */
	public static class PermissionNode extends RolePermissionNode {

		/**
		 * The nested node adds only its own serialVersionUID to RolePermissionNode, which gives
		 * group nodes a class distinct from the grid and region ones.
		 */
		private static final long serialVersionUID = 3944624117823893355L;
	}
}
