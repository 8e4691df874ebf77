package com.draledor.adf.grid.security.data;

import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A role's permission on one remote service: the parent's fields followed by the service name. A
 * remote service has no operations; calling it is the one operation (FUNCTION_E).
 */
public class RemoteRolePermission extends AbstractDataPermission {

	private String serviceName;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		super.fromData(in);
		this.serviceName = DataSerializer.readString(in);
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		super.toData(out);
		DataSerializer.writeString(serviceName, out);
	}
}
