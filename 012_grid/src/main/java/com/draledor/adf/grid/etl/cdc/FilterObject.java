package com.draledor.adf.grid.etl.cdc;

import com.gemstone.gemfire.cache.EntryOperation;
import com.gemstone.gemfire.cache.PartitionResolver;

import java.io.Serializable;

/**
 * A filter of a CDC call: one record, its key in the path and its new value (JSON text). It is
 * sent as a function filter key, so it routes the call to the bucket of its resolver (the record
 * key): its hash is the key's hash and, on a path without a partition resolver of its own, it
 * resolves to the resolver object. Two filters with the same key are equal.
 */
public class FilterObject implements CdcFilterObject, PartitionResolver<Object, Object>, Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private Object resolver;
	private String value;

	@Override
	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setResolver(Object resolver) {
		this.resolver = resolver;
	}

	@Override
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public Object getRoutingObject(EntryOperation<Object, Object> op) {
		return resolver;
	}

	@Override
	public String getName() {
		return getClass().getName();
	}

	@Override
	public void close() {
	}

	@Override
	public int hashCode() {
		return key == null ? 0 : key.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof FilterObject)) {
			return false;
		}
		String other = ((FilterObject) obj).key;
		return key == null ? other == null : key.equals(other);
	}
}
