package com.draledor.adf.grid.master.domain;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * A user role of the master grid (_HOST/USER_ROLES).
 */
public class UserRoles implements DataSerializable {

	private static final long serialVersionUID = 1014475057828696693L;

	private String roleId;
	private String roleName;

	public UserRoles() {
	}

	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	/**
	 * The role id, or the role name for a role made from a name alone.
	 */
	public String genarateKey() {
		return StringUtils.isEmpty(roleId) ? roleName : roleId;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializerExt.toData(this.getClass(), this, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		DataSerializerExt.fromData(this.getClass(), this, in);
	}
}
