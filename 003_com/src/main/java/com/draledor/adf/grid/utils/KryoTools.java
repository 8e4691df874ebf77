package com.draledor.adf.grid.utils;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Output;

/**
 * Kryo bytes of objects, each written with its class so it reads back with readClassAndObject.
 */
public class KryoTools {

	private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(Kryo::new);

	public static byte[] toBytes(Object value) {
		Output out = new Output(4096, -1);
		KRYO.get().writeClassAndObject(out, value);
		return out.toBytes();
	}
}
