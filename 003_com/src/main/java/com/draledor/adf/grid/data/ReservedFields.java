package com.draledor.adf.grid.data;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Fields the grid adds to stored values itself (bookkeeping, temporal and location attributes);
 * they are left out of a path's user field definitions.
 */
public enum ReservedFields {
	DELETED_FLAG("_DELETED_"),
	INSERT_TIME("_INT_"),
	UPDATE_TIME("_UPT_"),
	INSERT_USER_NAME("_INU_"),
	UPDATE_USER_NAME("_UPU_"),
	TEMPORAL_UUID("_UUID_"),
	TEMPORAL_ORIGIN_VALUE("_ORIGIN_"),
	TEMPORAL_VALID_FROM("_VF_"),
	TEMPORAL_VALID_TO("_VT_"),
	TEMPORAL_WRITTEN_TIME("_WT_"),
	TEMPORAL_WRITTEN_TIME_END("_WTE_"),
	LOCATION_LATITUDE("_LAT_"),
	LOCATION_LONGITUDE("_LNG_");

	private static final Set<String> NAMES;

	static {
		Set<String> names = new HashSet<String>();
		for (ReservedFields f : values()) {
			names.add(f.fieldName);
		}
		NAMES = Collections.unmodifiableSet(names);
	}

	private final String fieldName;

	private ReservedFields(String fieldName) {
		this.fieldName = fieldName;
	}

	public String fieldName() {
		return fieldName;
	}

	public static Set<String> getNames() {
		return NAMES;
	}

	public static boolean hasField(String name) {
		return NAMES.contains(name);
	}
}
