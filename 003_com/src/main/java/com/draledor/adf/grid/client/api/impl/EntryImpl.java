package com.draledor.adf.grid.client.api.impl;

import java.io.Serializable;
import java.util.Map;

/**
 * A key and value pair that can travel in function results.
 */
public class EntryImpl<K, V> implements Map.Entry<K, V>, Serializable {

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
}
