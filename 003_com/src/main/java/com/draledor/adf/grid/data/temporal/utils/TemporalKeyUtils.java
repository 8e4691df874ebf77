package com.draledor.adf.grid.data.temporal.utils;

import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.data.ReservedFields;
import com.draledor.adf.grid.data.temporal.TemporalKey;
import com.draledor.adf.grid.data.temporal.TemporalRKey;

import java.util.UUID;

/**
 * Makes temporal keys, and converts region keys to and from their Lucene keys: JSON objects
 * {"identityKey":..., "_UUID_":...}.
 */
public class TemporalKeyUtils {

	private static final String IDENTITY_KEY = "identityKey";

	public static TemporalRKey createTemporalRKey(String uuid, String identityKey) {
		return new TemporalRKey(uuid, identityKey);
	}

	/**
	 * A key with a new uuid.
	 */
	public static TemporalKey createTemporalKey(long validFrom, long validTo, long writtenTime) {
		return new TemporalKey(UUID.randomUUID().toString(), validFrom, validTo, writtenTime);
	}

	public static String toLuceneKey(TemporalRKey rkey) {
		return JsonObject.create().append(IDENTITY_KEY, rkey.getIdentityKey())
				.append(ReservedFields.TEMPORAL_UUID.fieldName(), rkey.getUuid()).toJson();
	}

	/**
	 * The region key of a Lucene key; null when the key is not such a JSON object.
	 */
	public static TemporalRKey luceneKeyToRkey(Object key) {
		if (key == null) {
			return null;
		}
		if (key instanceof TemporalRKey) {
			return (TemporalRKey) key;
		}
		try {
			JsonObject jo = JsonObject.append(key.toString());
			String identityKey = jo.getValue(IDENTITY_KEY);
			String uuid = jo.getValue(ReservedFields.TEMPORAL_UUID.fieldName());
			if (identityKey == null || uuid == null) {
				return null;
			}
			return new TemporalRKey(uuid, identityKey);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
