package com.draledor.adf.client.api;

import com.gemstone.gemfire.cache.client.Pool;
import com.draledor.adf.config.CglibRemoteServiceProxy;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.config.annotations.RemoteServiceApi;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.manager.GridManager;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.support.gemfire.GridService;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.AnnotatedGenericBeanDefinition;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.ClassUtils;

/**
 * Entry to the remote services. A service is named by its id: the value of @RemoteServiceApi on
 * an API interface, else the bean name the service class gets on the data servers (the value of
 * @RemoteService, else Spring's name for the class).
 */
public class IBiz {

	private static final AnnotationBeanNameGenerator beanNameGenerator = new AnnotationBeanNameGenerator();

	/**
	 * The id of the service that a service class or API interface stands for.
	 */
	static String serviceId(Class<?> cls) {
		RemoteServiceApi api = AnnotationUtils.findAnnotation(cls, RemoteServiceApi.class);
		if (api != null) {
			return api.value();
		}
		RemoteService srv = AnnotationUtils.findAnnotation(cls, RemoteService.class);
		if (srv != null && StringUtils.isNotEmpty(srv.value())) {
			return srv.value();
		}
		return beanNameGenerator.generateBeanName(new AnnotatedGenericBeanDefinition(cls), null);
	}

	/**
	 * The service of the class; choose where it runs with onServer, onServers, onRegion, onMember
	 * or onMembers, then call its methods.
	 */
	public static <T> IRemoteService<T> remote(Class<T> cls) {
		return new CglibRemoteServiceProxy<T>().bindClientApi(cls, serviceId(cls));
	}

	/**
	 * The service of the bean's class.
	 */
	@SuppressWarnings("unchecked")
	public static <T> IRemoteService<T> remote(T bean) {
		return remote((Class<T>) ClassUtils.getUserClass(bean));
	}

	/**
	 * A proxy of the service whose calls run where each method's @RemoteMethod (and its @Path,
	 * @Filters, @Collector and @InvokeType arguments) says.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T lookup(Class<T> cls) {
		return (T) remote(cls);
	}

	/**
	 * Wraps one value as the result of a remote method that returns IRemoteResults.
	 */
	public static <T> IRemoteResults<T> toRemoteResults(T value) {
		return new RemoteResults<T>(value);
	}

	private static class RemoteResults<T> implements IRemoteResults<T> {
		private static final long serialVersionUID = 1L;

		private final T value;

		RemoteResults(T value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}

	public static Object executeRemoteService(String srvId, String method, String path, Pool pool,
			String[] parameterTypes, String[] parameterValues, String resultCollector, String[] filters) {
		return executeRemoteService(srvId, method, path, pool, parameterTypes, parameterValues, resultCollector,
				filters, null, false);
	}

	/**
	 * Calls a service method named by text, with arguments given as text, through the grid
	 * service (_GRID_SERV_) of a data server: one of the pool when given, else on a grid member
	 * (e.g. gfsh's manager) any member of the adf_server group, else on a client one of the
	 * path's grid or of the default grid.
	 * 
	 * @param invokeType
	 *            ON_SERVER, ON_SERVERS or ON_REGION; empty for the method's @RemoteMethod type
	 * @param fromShell
	 *            true gives a map of member id to result, or the message of a failure
	 */
	public static Object executeRemoteService(String srvId, String method, String path, Pool pool,
			String[] parameterTypes, String[] parameterValues, String resultCollector, String[] filters,
			String invokeType, boolean fromShell) {
		IRemoteService<GridService> irs = remote(GridService.class);
		GridService srv;
		if (pool != null) {
			srv = irs.onServer(pool);
		} else if (ADFRuntime.getRuntime().isServerSide()) {
			srv = irs.onMember();
		} else if (StringUtils.isNotEmpty(path)) {
			srv = irs.onServer(path);
		} else {
			srv = irs.onServer(GridManager.getInstance().getGemFirePool(ADFServiceContext.defaultGrid()));
		}
		return srv.invokeProxy(srvId, method, path, parameterTypes, parameterValues, resultCollector, filters,
				invokeType, fromShell);
	}
}
