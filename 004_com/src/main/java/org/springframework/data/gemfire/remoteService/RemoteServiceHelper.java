package org.springframework.data.gemfire.remoteService;

import com.gemstone.gemfire.pdx.PdxInstance;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.internal.ClassPathLoader;
import com.draledor.adf.config.annotations.Filters;
import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.manager.HotdeployHelper;
import com.draledor.adf.grid.manager.ManagerTypes;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.data.gemfire.function.execution.RemoteParamter;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * The parts of a remote service call shared by the caller's side (which parameters route the call)
 * and the server side (finding the service bean and running its method).
 */
public class RemoteServiceHelper {

	/**
	 * Finds the parameters of method carrying the annotations in the map, sets each annotation's
	 * position (-1 when no parameter of an accepted type carries it) and lists in apiOnlyPositions
	 * the parameters that stay on the caller's side: @Collector and @InvokeType always, @Path and
	 * @Filters when their value is true.
	 */
	@SuppressWarnings("rawtypes")
	public static void analyzeAnnotationParameters(Method method, Map<Class, ParameterAnnotation> annotations,
			List<Integer> apiOnlyPositions) {
		for (ParameterAnnotation pa : annotations.values()) {
			pa.position = -1;
		}
		apiOnlyPositions.clear();
		Class<?>[] types = method.getParameterTypes();
		Annotation[][] parameterAnnotations = method.getParameterAnnotations();
		for (int i = 0; i < parameterAnnotations.length; i++) {
			for (Annotation a : parameterAnnotations[i]) {
				ParameterAnnotation pa = annotations.get(a.annotationType());
				if (pa == null || !pa.accepts(types[i])) {
					continue;
				}
				pa.position = i;
				if (isApiOnly(a)) {
					apiOnlyPositions.add(i);
				}
			}
		}
	}

	private static boolean isApiOnly(Annotation a) {
		if (a instanceof Path) {
			return ((Path) a).value();
		}
		if (a instanceof Filters) {
			return ((Filters) a).value();
		}
		return true;
	}

	/**
	 * The remote service bean registered under the id, in the current namespace first; null when
	 * there is none.
	 */
	public static Object lookupBean(String srvId) {
		return HotdeployHelper.getInstance(ManagerTypes.remoteService).getService(srvId);
	}

	/**
	 * The class named by a primitive type name or a fully qualified class name, loaded through
	 * GemFire's class path loader so deployed jars count; null when it cannot be loaded.
	 */
	public static Class<?> convertToType(String typeName) {
		Class<?> type = ClassUtils.resolvePrimitiveClassName(typeName);
		if (type != null) {
			return type;
		}
		try {
			return ClassPathLoader.getLatest().forName(typeName);
		} catch (ClassNotFoundException e) {
			LogUtil.getCoreLog().error("Class {} not found", typeName, e);
			return null;
		}
	}

	/**
	 * A String value as it is; any other type read from the value as JSON. Null when the value does
	 * not convert.
	 */
	public static Object convertToObject(String value, Class<?> type) {
		if (String.class.equals(type)) {
			return value;
		}
		return JsonUtils.jsonToObject(value, ClassUtils.resolvePrimitiveIfNecessary(type));
	}

	/**
	 * Runs the method named by param on the service bean in this member: the path, the filter keys
	 * and the function context of the call are put into ADFServiceContext first. Throws an
	 * ADFException for an unknown service or method, and what the method throws.
	 */
	public static Object invokeMethodLocally(RemoteParamter param, Set<?> filters, FunctionContext context) throws Exception {
		Object bean = lookupBean(param.getServiceId());
		if (bean == null) {
			throw new ADFException("Remote service not found:" + param.getServiceId());
		}
		Class<?>[] types = param.getParamTypes() == null ? new Class<?>[0] : param.getParamTypes();
		Method method = ReflectionUtils.findMethod(bean.getClass(), param.getMethodName(), types);
		if (method == null) {
			throw new ADFException("Remote method not found:" + param.getServiceId() + "." + param.getMethodName()
					+ Arrays.toString(types));
		}
		ADFServiceContext.setValue(ADFServiceContext.Keys.PATH, param.getPath());
		ADFServiceContext.setValue(ADFServiceContext.Keys.FILTERS, filters);
		ADFServiceContext.setFunctionContext(context);
		LogUtil.getCoreLog().debug("Invoke remote service {}.{} path:{}", param.getServiceId(), param.getMethodName(),
				param.getPath());
		ReflectionUtils.makeAccessible(method);
		// A server reads PDX values as PdxInstances (read-serialized): an argument the method takes
		// as its own type (an enum, a domain class) is turned back into that object.
		Object[] args = param.getArgs();
		for (int i = 0; args != null && i < args.length; i++) {
			if (args[i] instanceof PdxInstance && !types[i].isInstance(args[i])) {
				args[i] = ((PdxInstance) args[i]).getObject();
			}
		}
		try {
			return method.invoke(bean, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			if (t instanceof Exception) {
				throw (Exception) t;
			}
			throw (Error) t;
		}
	}
}
