package com.draledor.adf.grid.client.api.impl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;

/**
 * A key and value pair that can travel in function results. Key and value are written by GemFire,
 * so a PDX value stays PDX.
 */
public class EntryImpl<K, V> implements Map.Entry<K, V>, DataSerializable {

	private static final long serialVersionUID = 1L;

	private K key;
	private V value;

	public EntryImpl() {
	}

	public EntryImpl(K key, V value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public K getKey() {
		return key;
	}

	public void setKey(K key) {
		this.key = key;
	}

	@Override
	public V getValue() {
		return value;
	}

	@Override
	public V setValue(V value) {
		V old = this.value;
		this.value = value;
		return old;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		DataSerializer.writeObject(key, out);
		DataSerializer.writeObject(value, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		key = DataSerializer.readObject(in);
		value = DataSerializer.readObject(in);
	}
}
