package com.gemstone.gemfire.pdx.internal;

import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.gemstone.gemfire.pdx.FieldType;
import com.gemstone.gemfire.pdx.JSONFormatter;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.gemstone.gemfire.pdx.PdxInstanceFactory;
import com.draledor.adf.grid.data.ReservedFields;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.ClassUtils;

/**
 * Builds a PDX instance from fields added one by one, either alone or on top of an existing
 * instance: its fields keep their order and types, an added field of the same name replaces the
 * value, and the other added fields follow in the order they were added.
 */
public class PdxWriterImplExt {

	private final GemFireCacheImpl cache;

	/** name to {value, field class} */
	private final Map<String, Object[]> fields = new LinkedHashMap<String, Object[]>();

	private PdxInstance pdxInstance;

	private PdxWriterImplExt(GemFireCacheImpl cache) {
		this.cache = cache;
	}

	/**
	 * Null when this JVM has no cache.
	 */
	public static PdxWriterImplExt create() {
		GemFireCacheImpl cache = GemFireCacheImpl.getInstance();
		return cache == null ? null : new PdxWriterImplExt(cache);
	}

	/**
	 * A reserved field; Boolean and Long values are written as boolean and long fields, strings
	 * as string fields.
	 */
	public void addField(ReservedFields field, Object value) {
		Class<?> type = Object.class;
		if (value instanceof Boolean) {
			type = boolean.class;
		} else if (value instanceof Long) {
			type = long.class;
		} else if (value instanceof String) {
			type = String.class;
		}
		addField(field.fieldName(), value, type);
	}

	public void addField(String name, Object value, Class<?> type) {
		fields.put(name, new Object[] { value, type });
	}

	/**
	 * An instance of the added fields only, with no domain class (like a JSON document).
	 */
	public PdxInstance makePdxInstance() {
		PdxInstanceFactory factory = cache.createPdxInstanceFactory(JSONFormatter.JSON_CLASSNAME);
		for (Map.Entry<String, Object[]> e : fields.entrySet()) {
			write(factory, e.getKey(), e.getValue()[0], (Class<?>) e.getValue()[1]);
		}
		pdxInstance = factory.create();
		return pdxInstance;
	}

	/**
	 * The base instance with the added fields; a null className keeps the base's class name. An
	 * added value not of its base field's type (a long where the base, read from JSON, holds an
	 * int) keeps the type it was added with.
	 */
	public PdxInstance makePdxInstance(String className, PdxInstanceImpl base) {
		PdxType type = base.getPdxType();
		PdxInstanceFactory factory = cache.createPdxInstanceFactory(className != null ? className : type.getClassName());
		for (PdxField f : type.getFields()) {
			String name = f.getFieldName();
			Object[] added = fields.get(name);
			if (added != null) {
				// The base field's type is kept unless the added value is not of that type.
				Class<?> baseClass = fieldClass(f.getFieldType());
				boolean fits = added[0] == null || ClassUtils.primitiveToWrapper(baseClass).isInstance(added[0]);
				write(factory, name, added[0], fits ? baseClass : (Class<?>) added[1]);
			} else {
				write(factory, name, base.getField(name), fieldClass(f.getFieldType()));
			}
			if (f.isIdentityField()) {
				factory.markIdentityField(name);
			}
		}
		for (Map.Entry<String, Object[]> e : fields.entrySet()) {
			if (type.getPdxField(e.getKey()) == null) {
				write(factory, e.getKey(), e.getValue()[0], (Class<?>) e.getValue()[1]);
			}
		}
		pdxInstance = factory.create();
		return pdxInstance;
	}

	/**
	 * The instance the last makePdxInstance call made.
	 */
	public PdxInstance getPdxInstance() {
		return pdxInstance;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	/** Writes one field of the given type; TemporalValueUtils copies fields through it too. */
	public static void write(PdxInstanceFactory factory, String name, Object value, Class type) {
		factory.writeField(name, value, type);
	}

	/** The Java type a PDX field type is written with. */
	public static Class<?> fieldClass(FieldType type) {
		switch (type) {
		case BOOLEAN:
			return boolean.class;
		case BYTE:
			return byte.class;
		case CHAR:
			return char.class;
		case SHORT:
			return short.class;
		case INT:
			return int.class;
		case LONG:
			return long.class;
		case FLOAT:
			return float.class;
		case DOUBLE:
			return double.class;
		case DATE:
			return Date.class;
		case STRING:
			return String.class;
		case BOOLEAN_ARRAY:
			return boolean[].class;
		case CHAR_ARRAY:
			return char[].class;
		case BYTE_ARRAY:
			return byte[].class;
		case SHORT_ARRAY:
			return short[].class;
		case INT_ARRAY:
			return int[].class;
		case LONG_ARRAY:
			return long[].class;
		case FLOAT_ARRAY:
			return float[].class;
		case DOUBLE_ARRAY:
			return double[].class;
		case STRING_ARRAY:
			return String[].class;
		case OBJECT_ARRAY:
			return Object[].class;
		case ARRAY_OF_BYTE_ARRAYS:
			return byte[][].class;
		default:
			return Object.class;
		}
	}
}
