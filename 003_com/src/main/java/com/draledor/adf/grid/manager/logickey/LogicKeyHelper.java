package com.draledor.adf.grid.manager.logickey;

import java.util.UUID;

public class LogicKeyHelper {

	/**
	 * A new logic key for the business key.
	 */
	public static LogicKey buildLogicKey(String key) {
		return new LogicKey(key, UUID.randomUUID().toString());
	}
}
