package com.draledor.adf.grid.support.gemfire;

import com.gemstone.gemfire.DataSerializable;
import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.pdx.PdxInstance;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Writes and reads an object's fields with GemFire's DataSerializer: every non-static,
 * non-transient field of the class and its superclasses, superclass fields first and each class's
 * fields by name, so both sides agree on the order as long as they run the same class. A subclass
 * of this class is DataSerializable through the same field walk.
 */
public class DataSerializerExt implements DataSerializable, IDataSerializerExt {

	private static final long serialVersionUID = -2493718417733045183L;

	private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<Class<?>, List<Field>>();

	public static void toData(Class<?> clazz, Object obj, DataOutput out) throws IOException {
		for (Field f : fields(clazz)) {
			try {
				DataSerializer.writeObject(f.get(obj), out);
			} catch (IllegalAccessException e) {
				throw new IOException("Cannot read field " + f + " of " + clazz.getName(), e);
			}
		}
	}

	public static void fromData(Class<?> clazz, Object obj, DataInput in) throws IOException, ClassNotFoundException {
		for (Field f : fields(clazz)) {
			Object value = DataSerializer.readObject(in);
			if (value instanceof PdxInstance && !f.getType().isInstance(value)) {
				// read-serialized caches give PDX values (enums too) as PdxInstance
				value = ((PdxInstance) value).getObject();
			}
			try {
				f.set(obj, value);
			} catch (IllegalAccessException e) {
				throw new IOException("Cannot set field " + f + " of " + clazz.getName(), e);
			}
		}
	}

	private static List<Field> fields(Class<?> clazz) {
		List<Field> list = FIELDS.get(clazz);
		if (list == null) {
			list = new ArrayList<Field>();
			if (clazz.getSuperclass() != null) {
				list.addAll(fields(clazz.getSuperclass()));
			}
			Field[] declared = clazz.getDeclaredFields();
			Arrays.sort(declared, new Comparator<Field>() {
				@Override
				public int compare(Field o1, Field o2) {
					return o1.getName().compareTo(o2.getName());
				}
			});
			for (Field f : declared) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()) {
					continue;
				}
				f.setAccessible(true);
				list.add(f);
			}
			FIELDS.put(clazz, list);
		}
		return list;
	}

	@Override
	public void toData(DataOutput out) throws IOException {
		toData(this.getClass(), this, out);
	}

	@Override
	public void fromData(DataInput in) throws IOException, ClassNotFoundException {
		fromData(this.getClass(), this, in);
	}
}
