package com.draledor.adf.connector.adf.function;

/**
 * A key and its value as streamed between client and servers (value: the row's PdxInstance, or
 * its Object[] of column values on the wire).
 */
public class PdxKValue<K, V> {
	public K key;
	public V value;

	public PdxKValue() {
	}

	public PdxKValue(K key, V value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public String toString() {
		return "PdxKValue{key=" + key + ", value=" + value + "}";
	}
}
