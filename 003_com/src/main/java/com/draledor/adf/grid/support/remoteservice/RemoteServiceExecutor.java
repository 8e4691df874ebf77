package com.draledor.adf.grid.support.remoteservice;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.FunctionAdapter;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.ResultSender;
import com.gemstone.gemfire.internal.cache.LocalDataSet;
import com.gemstone.gemfire.internal.cache.execute.FunctionContextImpl;
import com.gemstone.gemfire.internal.cache.execute.InternalRegionFunctionContext;
import com.gemstone.gemfire.internal.cache.execute.InternalResultSender;
import com.gemstone.gemfire.management.ManagementService;
import com.gemstone.gemfire.management.internal.SystemManagementService;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.mbean.common.MBeanUtil;
import com.draledor.adf.grid.mbean.remoteservice.RemoteServiceStatistics;
import com.draledor.adf.grid.namespace.ExecutionContextHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Map;
import java.util.Set;

import javax.management.ObjectName;

import org.springframework.data.gemfire.function.execution.RemoteParamter;
import org.springframework.data.gemfire.remoteService.RemoteServiceHelper;

/**
 * The GemFire function that runs @RemoteService methods on a data server for
 * ADFFunctionTemplate.doRemoteCall. Four are registered: on server(s) and on region, each in the
 * old argument layout {path, serviceId, methodName, paramTypes, args, filterPos} and in the v2
 * layout {Kryo bytes of a RemoteParamter, serviceId, args, paramTypes}, whose RemoteParamter also
 * carries the caller's namespace. The service bean is found by id in the namespace, the method by
 * name and parameter types; the method's return value is sent as the last result unless the
 * method sent its own through ADFServiceContext.getFunctionContext(). A failure is thrown back to
 * the caller as a FunctionException. Each call is counted on the service's RemoteService MBean.
 * The namespace and ADFServiceContext's session are cleared after each call.
 */
public class RemoteServiceExecutor extends FunctionAdapter {

	private static final long serialVersionUID = 1L;

	public static final String ON_SERVER = "adf.remoteServiceExecutor.onSever";
	public static final String ON_SERVER_V2 = "adf.remoteServiceExecutor.onSever.v2";
	public static final String ON_REGION = "adf.remoteServiceExecutor.onRegion";
	public static final String ON_REGION_V2 = "adf.remoteServiceExecutor.onRegion.v2";

	private static final ThreadLocal<Kryo> KRYO = ThreadLocal.withInitial(Kryo::new);

	private final String id;
	private final boolean v2;
	private final boolean onRegion;

	public RemoteServiceExecutor(String id, boolean v2, boolean onRegion) {
		this.id = id;
		this.v2 = v2;
		this.onRegion = onRegion;
	}

	/**
	 * The four executor functions.
	 */
	public static RemoteServiceExecutor[] all() {
		return new RemoteServiceExecutor[] { new RemoteServiceExecutor(ON_SERVER, false, false),
				new RemoteServiceExecutor(ON_SERVER_V2, true, false), new RemoteServiceExecutor(ON_REGION, false, true),
				new RemoteServiceExecutor(ON_REGION_V2, true, true) };
	}

	@Override
	public void execute(FunctionContext context) {
		Object[] arguments = (Object[]) context.getArguments();
		RemoteParamter param;
		if (v2) {
			param = (RemoteParamter) KRYO.get().readClassAndObject(new Input((byte[]) arguments[0]));
			param.setArgs((Object[]) arguments[2]);
			param.setParamTypes((Class<?>[]) arguments[3]);
		} else {
			param = new RemoteParamter((String) arguments[0], (String) arguments[1], (String) arguments[2],
					(Object[]) arguments[4], (Class<?>[]) arguments[3], (Integer) arguments[5]);
		}

		TrackingResultSender sender = new TrackingResultSender(context.getResultSender());
		FunctionContext serviceContext;
		Set<?> filters = null;
		if (context instanceof InternalRegionFunctionContext) {
			InternalRegionFunctionContext rfc = (InternalRegionFunctionContext) context;
			filters = rfc.getFilter();
			serviceContext = new TrackingRegionFunctionContext(rfc, sender);
		} else {
			serviceContext = new FunctionContextImpl(context.getFunctionId(), context.getArguments(), sender,
					context.isPossibleDuplicate());
		}

		ExecutionContextHelper.setNamespace(param.getNamespace());
		long start = System.currentTimeMillis();
		try {
			Object result = RemoteServiceHelper.invokeMethodLocally(param, filters, serviceContext);
			if (!sender.lastSent) {
				sender.lastResult(result);
			}
		} catch (FunctionException e) {
			LogUtil.getCoreLog().error("Remote service {}.{} failed", param.getServiceId(), param.getMethodName(), e);
			throw e;
		} catch (Exception e) {
			LogUtil.getCoreLog().error("Remote service {}.{} failed", param.getServiceId(), param.getMethodName(), e);
			throw new FunctionException(e);
		} finally {
			countCall(param.getServiceId(), start);
			ExecutionContextHelper.clearNamespace();
			ADFServiceContext.resetSession();
		}
	}

	/**
	 * Counts the call and its time on the service's RemoteService MBean (registered by MBeanUtil
	 * when the data server starts), when the service has one.
	 */
	private static void countCall(String serviceId, long start) {
		SystemManagementService service = (SystemManagementService) ManagementService
				.getManagementService(CacheFactory.getAnyInstance());
		ObjectName name = MBeanUtil.getObjectName(MBeanUtil.SERVICE_REMOTESERVICE, serviceId);
		if (name == null || service.getJMXAdapter().getMBeanObject(name) == null) {
			return;
		}
		RemoteServiceStatistics stats = MBeanUtil.getRemoteServiceStatistics(serviceId);
		stats.incHitCount(1);
		stats.incTotalTime(System.currentTimeMillis() - start);
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public boolean hasResult() {
		return true;
	}

	@Override
	public boolean optimizeForWrite() {
		return onRegion;
	}

	@Override
	public boolean isHA() {
		return false;
	}

	/**
	 * Passes everything to GemFire's sender and notes when the last result (or an exception, which
	 * ends the results too) has been sent.
	 */
	private static class TrackingResultSender implements InternalResultSender {

		private final ResultSender<Object> sender;
		private volatile boolean lastSent;

		TrackingResultSender(ResultSender<Object> sender) {
			this.sender = sender;
		}

		@Override
		public void lastResult(Object result) {
			sender.lastResult(result);
			lastSent = true;
		}

		@Override
		public void sendResult(Object result) {
			sender.sendResult(result);
		}

		@Override
		public void sendException(Throwable t) {
			sender.sendException(t);
			lastSent = true;
		}

		@Override
		public void enableOrderedResultStreming(boolean enable) {
			((InternalResultSender) sender).enableOrderedResultStreming(enable);
		}

		@Override
		public boolean isLocallyExecuted() {
			return ((InternalResultSender) sender).isLocallyExecuted();
		}

		@Override
		public boolean isLastResultReceived() {
			return lastSent;
		}

		@Override
		public void setException(Throwable t) {
			((InternalResultSender) sender).setException(t);
			lastSent = true;
		}
	}

	/**
	 * GemFire's region function context with the tracking sender in place of its own.
	 */
	private static class TrackingRegionFunctionContext implements InternalRegionFunctionContext {

		private final InternalRegionFunctionContext context;
		private final TrackingResultSender sender;

		TrackingRegionFunctionContext(InternalRegionFunctionContext context, TrackingResultSender sender) {
			this.context = context;
			this.sender = sender;
		}

		@Override
		public Object getArguments() {
			return context.getArguments();
		}

		@Override
		public String getFunctionId() {
			return context.getFunctionId();
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> ResultSender<T> getResultSender() {
			return (ResultSender<T>) sender;
		}

		@Override
		public boolean isPossibleDuplicate() {
			return context.isPossibleDuplicate();
		}

		@Override
		public Set<?> getFilter() {
			return context.getFilter();
		}

		@Override
		public <K, V> Region<K, V> getDataSet() {
			return context.getDataSet();
		}

		@Override
		public <K, V> Region<K, V> getLocalDataSet(Region<K, V> region) {
			return context.getLocalDataSet(region);
		}

		@Override
		public Map<String, LocalDataSet> getColocatedLocalDataSets() {
			return context.getColocatedLocalDataSets();
		}

		@Override
		public <K, V> Set<Integer> getLocalBucketSet(Region<K, V> region) {
			return context.getLocalBucketSet(region);
		}
	}
}
