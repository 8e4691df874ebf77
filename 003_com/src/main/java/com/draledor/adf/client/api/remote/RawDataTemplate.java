package com.draledor.adf.client.api.remote;

import java.util.Iterator;
import java.util.Map;

/**
 * Reads and writes the entries of one path.
 */
public interface RawDataTemplate {

	<T> void put(Object key, T value);

	<T> void putAll(Map<Object, Object> map);

	<T> void putAll(Map<Object, Object> map, Object aCallbackArgument);

	Object delete(Object key);

	boolean containsKey(Object key);

	RawData get(Object key);

	/**
	 * The keys held by this member.
	 */
	Iterator<Object> localKeyIterator();

	String getFullPath();
}
