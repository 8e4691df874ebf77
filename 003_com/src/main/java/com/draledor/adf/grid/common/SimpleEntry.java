/*
 * A key and value pair whose value can be replaced while the key stays fixed; equals and hashCode
 * follow the Map.Entry rules, so it matches any other Map.Entry with an equal key and value.
 */
package com.draledor.adf.grid.common;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

/**
 * A key and value pair, as a Map.Entry.
 */
public class SimpleEntry<K, V> implements Map.Entry<K, V>, Serializable {

	private static final long serialVersionUID = 6142409727232745613L;

	private final K key;

	private V value;

	public SimpleEntry(K key, V value) {
		this.key = key;
		this.value = value;
	}

	@Override
	public K getKey() {
		return key;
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
	public boolean equals(Object o) {
		if (!(o instanceof Map.Entry)) {
			return false;
		}
		Map.Entry<?, ?> e = (Map.Entry<?, ?>) o;
		return Objects.equals(key, e.getKey()) && Objects.equals(value, e.getValue());
	}

	@Override
	public int hashCode() {
		// The two hashes are combined with XOR; key "a" with value "a" hashes to 0, because equal
		// hashes cancel.
		return Objects.hashCode(key) ^ Objects.hashCode(value);
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
