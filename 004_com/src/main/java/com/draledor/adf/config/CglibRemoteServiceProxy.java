package com.draledor.adf.config;

import com.draledor.adf.client.api.IRemoteService;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import org.springframework.cglib.proxy.Callback;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.Factory;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.cglib.proxy.MethodProxy;
import org.springframework.data.gemfire.function.execution.ADFFunctionTemplate;
import org.springframework.data.gemfire.remoteService.RemoteServiceHelper;
import org.springframework.objenesis.SpringObjenesis;
import org.springframework.util.ReflectionUtils;

/**
 * A proxy of a service class or API interface that also implements IRemoteService. Calls of the
 * service's methods go through ADFFunctionTemplate.remoteCall with the service id; the
 * IRemoteService methods configure the template (onXxx choose where the calls run and return the
 * proxy). Without an onXxx call, each service call takes a fresh template, so it runs where the
 * method's annotations say.
 */
public class CglibRemoteServiceProxy<T> implements MethodInterceptor {

	private static final SpringObjenesis objenesis = new SpringObjenesis();

	private String serviceId;
	private Object proxy;
	private ADFFunctionTemplate template = new ADFFunctionTemplate();
	/**
	 * An onXxx method has set where calls run.
	 */
	private boolean targeted;
	/**
	 * The template has run a call.
	 */
	private boolean called;
	private Object lastResult;

	@SuppressWarnings("unchecked")
	public IRemoteService<T> bindClientApi(Class<T> api, String serviceId) {
		this.serviceId = serviceId;
		Enhancer enhancer = new Enhancer();
		if (api.isInterface()) {
			enhancer.setInterfaces(new Class<?>[] { api, IRemoteService.class });
		} else {
			enhancer.setSuperclass(api);
			enhancer.setInterfaces(new Class<?>[] { IRemoteService.class });
		}
		enhancer.setClassLoader(api.getClassLoader());
		enhancer.setCallbackType(MethodInterceptor.class);
		// no constructor of the service class runs
		Factory instance = (Factory) objenesis.newInstance(enhancer.createClass());
		instance.setCallbacks(new Callback[] { this });
		proxy = instance;
		return (IRemoteService<T>) instance;
	}

	@Override
	public Object intercept(Object obj, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
		if (ReflectionUtils.isObjectMethod(method)) {
			return methodProxy.invokeSuper(obj, args);
		}
		if (method.getDeclaringClass() == IRemoteService.class) {
			return invokeRemoteService(method, args);
		}
		if (called && !targeted) {
			template = new ADFFunctionTemplate();
		}
		called = true;
		lastResult = template.remoteCall(serviceId, method, args);
		return lastResult;
	}

	private Object invokeRemoteService(Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if ("getOriginBean".equals(name)) {
			return RemoteServiceHelper.lookupBean(serviceId);
		}
		if ("iterableResults".equals(name)) {
			return iterableResults();
		}
		if ("getResultColector".equals(name)) {
			return template.getResultColector();
		}
		if (name.startsWith("on")) {
			targeted = true;
		}
		try {
			method.invoke(template, args);
		} catch (InvocationTargetException e) {
			throw e.getTargetException();
		}
		// onXxx, setHasResults and withResultCollector all give the proxy back
		return proxy;
	}

	/**
	 * The results of the last call: its collection or array, or the single result.
	 */
	private Iterable<?> iterableResults() {
		if (lastResult == null) {
			return null;
		}
		if (lastResult instanceof Iterable) {
			return (Iterable<?>) lastResult;
		}
		if (lastResult instanceof Object[]) {
			return Arrays.asList((Object[]) lastResult);
		}
		return Collections.singletonList(lastResult);
	}
}
