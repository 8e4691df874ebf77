package com.draledor.adf.connector.adf.function;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.gemstone.gemfire.distributed.internal.ServerLocation;

/**
 * Kryo bytes of one object whose class the reader names (toObject(bytes, cls) reads what
 * toBytes(obj of cls) wrote). One Kryo per thread.
 */
public class SimpleKryoSerializer {

	private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(() -> {
		Kryo kryo = new Kryo();
		// RegionMetaData's server map: a ServerLocation holds an AtomicInteger, whose field
		// Kryo cannot reach on JDK 17, so it goes as host and port.
		kryo.addDefaultSerializer(ServerLocation.class, new ServerLocationSerializer());
		return kryo;
	});

	public static byte[] toBytes(Object value) {
		Output out = new Output(4096, -1);
		KRYO.get().writeObject(out, value);
		return out.toBytes();
	}

	public static <T> T toObject(byte[] bytes, Class<T> cls) {
		return KRYO.get().readObject(new Input(bytes), cls);
	}

	static class ServerLocationSerializer extends Serializer<ServerLocation> {

		@Override
		public void write(Kryo kryo, Output output, ServerLocation location) {
			output.writeString(location.getHostName());
			output.writeInt(location.getPort());
		}

		@Override
		public ServerLocation read(Kryo kryo, Input input, Class<ServerLocation> type) {
			return new ServerLocation(input.readString(), input.readInt());
		}
	}
}
