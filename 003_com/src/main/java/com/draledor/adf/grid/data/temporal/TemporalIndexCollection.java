package com.draledor.adf.grid.data.temporal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The index changes one temporal write causes: index keys to delete and entries (index key to
 * value) to add.
 */
public class TemporalIndexCollection {

	private final Collection<String> toDeleteKeys = new ArrayList<String>();
	private final ConcurrentHashMap<String, Object> toAddEntries = new ConcurrentHashMap<String, Object>();

	public Collection<String> getToDeleteKeys() {
		return toDeleteKeys;
	}

	public ConcurrentHashMap<String, Object> getToAddEntries() {
		return toAddEntries;
	}
}
