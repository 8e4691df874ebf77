/*
 * Records that one grid offers a remote service by name, using two plain string fields. It builds
 * no key of its own and serializes by handing its runtime class to DataSerializerExt.
 */
package com.draledor.adf.grid.master.domain;

import com.gemstone.gemfire.DataSerializable;
import com.draledor.adf.grid.support.gemfire.DataSerializerExt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A remote service that a grid registered with the master grid (_HOST/REMOTE_SERVICES).
 */
public class RemoteService implements DataSerializable {

	private static final long serialVersionUID = 5743363208879756614L;

	private String serviceName;
	private String gridId;

	public RemoteService() {
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getGridId() {
		return gridId;
	}

	public void setGridId(String gridId) {
		this.gridId = gridId;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		// Passing getClass() instead of a class literal means the same line serves any subclass
		// without change.
		DataSerializerExt.toData(this.getClass(), this, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		DataSerializerExt.fromData(this.getClass(), this, in);
	}
}
