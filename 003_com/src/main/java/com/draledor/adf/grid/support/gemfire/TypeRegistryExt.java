package com.draledor.adf.grid.support.gemfire;

import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.gemstone.gemfire.pdx.internal.ClientTypeRegistration;
import com.gemstone.gemfire.pdx.internal.TypeRegistration;
import com.gemstone.gemfire.pdx.internal.TypeRegistry;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;

import java.lang.reflect.Field;

/**
 * PDX type registration of a client that holds pools to several grids.
 */
public class TypeRegistryExt {

	/**
	 * Makes the PDX registry of this JVM's client cache use the client type registration, which
	 * defines a new type on the first reachable pool and sends it with the same id to every other
	 * pool, and looks unknown ids up on each pool in turn. The served GemFire's
	 * ClientTypeRegistration already does so; a registry set up as a loner or peer registration
	 * before the pools existed is replaced by it.
	 */
	public static void upgradeClientTypeRegistration() {
		GemFireCacheImpl cache = GemFireCacheImpl.getInstance();
		if (cache == null) {
			return;
		}
		TypeRegistry registry = cache.getPdxRegistry();
		TypeRegistration current = registry.getTypeRegistration();
		if (current instanceof ClientTypeRegistration) {
			LogUtil.getCoreLog().debug("PDX type registration is {}", current.getClass().getName());
			return;
		}
		try {
			Field f = TypeRegistry.class.getDeclaredField("distributedTypeRegistry");
			f.setAccessible(true);
			f.set(registry, new ClientTypeRegistration(cache));
			LogUtil.getCoreLog().info("PDX type registration {} replaced by the client type registration.",
					current.getClass().getName());
		} catch (NoSuchFieldException | IllegalAccessException e) {
			throw new ADFException("Cannot upgrade the PDX type registration of the client cache: " + e);
		}
	}
}
