package com.draledor.adf.grid.kit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one register implementation per register interface; KitHelper fills it at start.
 */
public class ADFRegisterFactory {

	private static final ADFRegisterFactory INST = new ADFRegisterFactory();

	private final Map<Class<?>, Object> registers = new ConcurrentHashMap<Class<?>, Object>();

	public static final ADFRegisterFactory getInstance() {
		return INST;
	}

	/**
	 * A later register for the same interface replaces the earlier one.
	 */
	public <T> void register(Class<T> type, T register) {
		registers.put(type, register);
	}

	/**
	 * Null when nothing was registered for the interface.
	 */
	public <T> T getRegister(Class<T> type) {
		return type.cast(registers.get(type));
	}
}
