package com.draledor.adf.grid.security.data;

import com.gemstone.gemfire.DataSerializer;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.HashSet;

/**
 * A role permission that lists the operations (AuthKeyConstants.Operations names) it grants or
 * refuses. The operations follow the parent's fields on the wire.
 */
public class AbstractDataPermissionWithOperation extends AbstractDataPermission {

	protected HashSet<String> operations;

	public HashSet<String> getOperations() {
		return operations;
	}

	public void setOperations(HashSet<String> operations) {
		this.operations = operations;
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		super.fromData(in);
		this.operations = DataSerializer.readHashSet(in);
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		super.toData(out);
		DataSerializer.writeHashSet(operations, out);
	}
}
