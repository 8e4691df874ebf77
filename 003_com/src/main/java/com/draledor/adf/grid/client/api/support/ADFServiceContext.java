package com.draledor.adf.grid.client.api.support;

import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.support.system.ADFConfigHelper;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Context of the current call. Session values and the function context belong to the thread:
 * the server-side remote executor sets the function context, PATH and FILTERS while a
 * {@code @RemoteService} method runs and resets them after it; callers such as ADFImport set GRID,
 * PATH, AUDIT and BATCHING around a write. LOCAL_GRID_INFO (this grid, set when a locator or data
 * server starts) and the recorded grid infos belong to the JVM.
 */
public class ADFServiceContext {

	public enum Keys {
		PATH, FILTERS, GRID, AUDIT, BATCHING, LOCAL_GRID_INFO
	}

	private static final ThreadLocal<Map<Keys, Object>> session = ThreadLocal.withInitial(HashMap::new);

	private static final ThreadLocal<FunctionContext> functionContext = new ThreadLocal<FunctionContext>();

	private static volatile GridInfo localGridInfo;

	/**
	 * The first grid a client connected to.
	 */
	private static volatile GridInfo firstGridInfo;

	public static FunctionContext getFunctionContext() {
		return functionContext.get();
	}

	public static void setFunctionContext(FunctionContext context) {
		functionContext.set(context);
	}

	public static Object getValue(Keys key) {
		if (key == Keys.LOCAL_GRID_INFO) {
			return localGridInfo;
		}
		return session.get().get(key);
	}

	public static void setValue(Keys key, Object value) {
		if (key == Keys.LOCAL_GRID_INFO) {
			localGridInfo = (GridInfo) value;
		} else {
			session.get().put(key, value);
		}
	}

	/**
	 * The region path of the current call.
	 */
	public static String getPath() {
		return (String) getValue(Keys.PATH);
	}

	/**
	 * Clears the thread's session values and function context.
	 */
	public static void resetSession() {
		session.get().clear();
		functionContext.remove();
	}

	/**
	 * Records a grid the client connected to; the first one recorded is the client's default
	 * grid.
	 */
	public static synchronized void recordGridInfo(GridInfo info) {
		if (firstGridInfo == null) {
			firstGridInfo = info;
		}
	}

	/**
	 * The grid used for a path that names none: this grid on a locator or data server, else the
	 * configured system grid name, else the first grid the client connected to.
	 */
	public static String defaultGrid() {
		GridInfo local = localGridInfo;
		if (local != null) {
			return local.getGridName();
		}
		String configured = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.SYSTEM_GRIDNAME);
		if (StringUtils.isNotEmpty(configured)) {
			return configured;
		}
		GridInfo first = firstGridInfo;
		return first == null ? null : first.getGridName();
	}
}
