package com.draledor.adf.grid.data.temporal.utils;

import com.gemstone.gemfire.pdx.internal.PdxWriterImplExt;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.gemstone.gemfire.pdx.PdxInstanceFactory;
import com.gemstone.gemfire.pdx.internal.PdxField;
import com.gemstone.gemfire.pdx.internal.PdxInstanceImpl;
import com.gemstone.gemfire.pdx.internal.PdxType;
import com.gemstone.gemfire.pdx.internal.PdxWriterImplExt;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.data.ReservedFields;
import com.draledor.adf.grid.data.temporal.TemporalKey;
import com.draledor.adf.grid.data.temporal.TemporalValue;


/**
 * Temporal values and their stored form. A temporal path stores each record as the written PDX
 * value with the fields _UUID_, _VF_, _VT_, _WT_ and _ORIGIN_ (false for a removal, which has no
 * other fields) added.
 */
public class TemporalValueUtils {

	/**
	 * A record of the value written now; valid from its _VF_ field (else 0) to its _VT_ field
	 * (else for ever).
	 */
	public static TemporalValue constructTValue(String path, PdxInstance originValue) {
		long validFrom = longField(originValue, ReservedFields.TEMPORAL_VALID_FROM, 0L);
		long validTo = longField(originValue, ReservedFields.TEMPORAL_VALID_TO, Long.MAX_VALUE);
		TemporalKey key = TemporalKeyUtils.createTemporalKey(validFrom, validTo, TemporalUtils.now());
		return new TemporalValue(key, originValue);
	}

	/**
	 * The stored form of a record.
	 */
	public static PdxInstance tvalueToPdx(String path, TemporalValue tvalue) {
		TemporalKey key = tvalue.getKey();
		PdxInstance origin = PdxUtils.getPdxValue(tvalue.getOriginValue());
		PdxWriterImplExt w = PdxWriterImplExt.create();
		w.addField(ReservedFields.TEMPORAL_UUID, key.getUuid());
		w.addField(ReservedFields.TEMPORAL_VALID_FROM, key.getValidFrom());
		w.addField(ReservedFields.TEMPORAL_VALID_TO, key.getValidTo());
		w.addField(ReservedFields.TEMPORAL_WRITTEN_TIME, key.getWrittenTime());
		w.addField(ReservedFields.TEMPORAL_ORIGIN_VALUE, origin != null);
		if (origin == null) {
			return w.makePdxInstance();
		}
		return w.makePdxInstance(null, (PdxInstanceImpl) origin);
	}

	/**
	 * The record of a stored value; its origin value is the stored value itself (reserved fields
	 * included), or null for a removal.
	 */
	public static TemporalValue pdxToTValue(PdxInstance pdx) {
		String uuid = (String) pdx.getField(ReservedFields.TEMPORAL_UUID.fieldName());
		TemporalKey key = new TemporalKey(uuid, longField(pdx, ReservedFields.TEMPORAL_VALID_FROM, 0L),
				longField(pdx, ReservedFields.TEMPORAL_VALID_TO, Long.MAX_VALUE),
				longField(pdx, ReservedFields.TEMPORAL_WRITTEN_TIME, 0L));
		Object hasOrigin = pdx.getField(ReservedFields.TEMPORAL_ORIGIN_VALUE.fieldName());
		return new TemporalValue(key, Boolean.FALSE.equals(hasOrigin) ? null : pdx);
	}

	public static boolean isTemporalValue(PdxInstance pdx) {
		return pdx.hasField(ReservedFields.TEMPORAL_UUID.fieldName());
	}

	/**
	 * The value without the reserved fields, same class name and field types; null stays null.
	 */
	public static PdxInstance processNoOriginFiled(Object value) {
		if (value == null) {
			return null;
		}
		PdxInstanceImpl pdx = (PdxInstanceImpl) PdxUtils.getPdxValue(value);
		PdxType type = pdx.getPdxType();
		PdxInstanceFactory factory = CacheFactory.getAnyInstance().createPdxInstanceFactory(type.getClassName());
		for (PdxField f : type.getFields()) {
			String name = f.getFieldName();
			if (ReservedFields.hasField(name)) {
				continue;
			}
			PdxWriterImplExt.write(factory, name, pdx.getField(name), PdxWriterImplExt.fieldClass(f.getFieldType()));
			if (f.isIdentityField()) {
				factory.markIdentityField(name);
			}
		}
		return factory.create();
	}

	private static long longField(PdxInstance pdx, ReservedFields field, long defaultValue) {
		Object v = pdx.hasField(field.fieldName()) ? pdx.getField(field.fieldName()) : null;
		if (v instanceof Number) {
			return ((Number) v).longValue();
		}
		return v == null ? defaultValue : Long.parseLong(v.toString());
	}
}
