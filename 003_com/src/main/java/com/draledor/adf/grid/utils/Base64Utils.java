package com.draledor.adf.grid.utils;

import java.util.Base64;

public class Base64Utils {

	/**
	 * The standard Base64 text of the bytes.
	 */
	public static String encode(byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}
}
