package com.draledor.adf.grid.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class CopyUtils {

	/**
	 * Copies the value of every instance field of the source's class and its superclasses into
	 * the same field of the target, which must be of the source's class or a subclass of it.
	 */
	public static void copy(Object source, Object target) {
		for (Class<?> c = source.getClass(); c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				f.setAccessible(true);
				try {
					f.set(target, f.get(source));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
	}
}
