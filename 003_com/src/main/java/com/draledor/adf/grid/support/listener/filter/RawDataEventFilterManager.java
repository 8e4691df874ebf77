/*
 * Keeps an index from escaped region paths to the ids of registered raw-data filter beans, and
 * dispatches each async queue event to the beans registered for that event's region path.
 * Registration reads the path from the bean's RawDataEventFilter annotation and records both
 * directions of the mapping, so unregistering can find the path again. Processing converts each
 * event into RawData values and calls afterCreate, afterUpdate or afterDelete depending on the
 * operation. It logs a UDF error to the async queue error manager whenever a bean returns false or
 * throws.
 */
package com.draledor.adf.grid.support.listener.filter;

import com.gemstone.gemfire.cache.asyncqueue.AsyncEvent;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.remote.IRawDataEventFilter;
import com.draledor.adf.client.api.remote.RawData;
import com.draledor.adf.client.api.remote.RawDataEventFilter;
import com.draledor.adf.client.api.remote.RawDataValue;
import com.draledor.adf.grid.client.api.impl.RawDataImpl;
import com.draledor.adf.grid.client.api.impl.RawDataValueImpl;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.data.ADFCallbakParam;
import com.draledor.adf.grid.manager.DeployableManager;
import com.draledor.adf.grid.manager.HotdeployHelper;
import com.draledor.adf.grid.manager.ManagerTypes;
import com.draledor.adf.grid.manager.error.ErrorManager;
import com.draledor.adf.grid.manager.error.ErrorTypes;
import com.draledor.adf.grid.manager.hotdeploy.AbstractDeployableManager;
import com.draledor.adf.grid.namespace.ExecutionContextHelper;
import com.draledor.adf.grid.support.hotdeploy.HotDeployContext;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.AnnotationUtils;

public class RawDataEventFilterManager extends AbstractDeployableManager {

	private static final RawDataEventFilterManager INST = new RawDataEventFilterManager();

	/**
	 * The lists are CopyOnWriteArrayList, so iterating one during processing sees a snapshot and
	 * does not throw when beans are added or removed at the same time.
	 */
	private static final Map<String, List<String>> pathToBeanNames = new ConcurrentHashMap<String, List<String>>();

	/**
	 * Reverse map from bean id to the path it was registered under, read by unregister to find
	 * which list to remove the id from.
	 */
	private static final Map<String, String> beanToPath = new ConcurrentHashMap<String, String>();

	private RawDataEventFilterManager() {
	}

	public static final RawDataEventFilterManager getInstance() {
		return INST;
	}

	@Override
	public void register(String srvId, Object bean) {
		String nm = HotDeployContext.getNamespace();
		super.register(srvId, bean);
		RawDataEventFilter ann = AnnotationUtils.getAnnotation(bean.getClass(),
				RawDataEventFilter.class);
		String path = ann.path();
		path = GridPathNameUtil.escapePath(path);
		// Non-PRD namespaces get the namespace prefixed to the path
		if (!StringUtils.isEmpty(nm) && !"PRD".equals(nm)) {
			// For namespace "DEV" an escaped path p is stored as "/DEV" + p; an empty namespace or
			// "PRD" leaves p unchanged.
			path = "/" + nm + path;
			LogUtil.getCoreLog().info("Namspace:{} using path:{}", nm, path);
		}
		List<String> names = pathToBeanNames.get(path);
		if (names == null) {
			List<String> created = new CopyOnWriteArrayList<String>();
			// putIfAbsent settles two registrations racing on a new path: the one that loses
			// adopts the list that won, so no bean id ends up in a discarded list.
			names = pathToBeanNames.putIfAbsent(path, created);
			if (names == null) {
				names = created;
			}
		}
		beanToPath.put(srvId, path);
		// Registering the same id again keeps a single entry in the list rather than a duplicate.
		if (!names.contains(srvId)) {
			names.add(srvId);
		}
	}

	@Override
	public void unregister(String srvId) {
		super.unregister(srvId);
		String path = beanToPath.get(srvId);
		pathToBeanNames.get(path).remove(srvId);
	}

	private RawData asyncEvnetToRawData(AsyncEvent e, PdxInstance value) {
		RawDataValue v = new RawDataValueImpl(value);
		RawData data = new RawDataImpl(e.getKey(), v, e.getRegion()
				.getFullPath());
		return data;
	}

	private void processRawDataEventFilter(List<AsyncEvent> events) {
		DeployableManager mgr = HotdeployHelper
				.getInstance(ManagerTypes.rawDataFilter);
		Map<String, IRawDataEventFilter> filters = mgr.getRegistry();
		// With no raw-data filter registered at all, the batch returns before the error collector
		// is started.
		if (filters.size() <= 0) {
			return;
		}
		// FilterErrorCollector is started before the first event and stopped after the last, so it
		// spans the whole batch.
		FilterErrorCollector.start();
		for (AsyncEvent event : events) {
			String path = event.getRegion().getFullPath();
			path = GridPathNameUtil.escapePath(path);
			// The namespace derived from the event's path is set for this event and cleared in the
			// finally block, also when the path has no beans and the loop continues.
			String nm = ExecutionContextHelper.checkNamespace(path);
			ExecutionContextHelper.setNamespace(nm);
			try {
				List<String> names = pathToBeanNames.get(path);
				if (names == null) {
					continue;
				}
				for (String beanName : names) {
					// Each bean has its own try, so a failure in one bean is logged and the next
					// bean for the same event still runs.
					try {
						IRawDataEventFilter filter = (IRawDataEventFilter) this
								.getService(beanName);
						PdxInstance pdx = PdxUtils.getPdxValue(event
								.getDeserializedValue());
						RawData raw = asyncEvnetToRawData(event, pdx);
						boolean success = false;
						if (event.getOperation().isCreate()) {
							success = filter.afterCreate(raw);
						} else if (event.getOperation().isUpdate()) {
							// For updates and deletes, the previous value is taken from the
							// ADFCallbakParam carried as the event's callback argument and cast to
							// PdxInstance.
							ADFCallbakParam param = ADFCallbakParam
									.getADFCallbakParam(event
											.getCallbackArgument());
							RawData old = asyncEvnetToRawData(event, (PdxInstance) param
									.getOldValue());
							success = filter.afterUpdate(old, raw);
						} else if (event.getOperation().isDestroy()) {
							ADFCallbakParam param = ADFCallbakParam
									.getADFCallbakParam(event
											.getCallbackArgument());
							RawData old = asyncEvnetToRawData(event, (PdxInstance) param
									.getOldValue());
							success = filter.afterDelete(old);
						}
						// success stays false for an operation that is neither create, update nor
						// destroy, so such events are also logged as UDF errors.
						if (!success) {
							ErrorManager
									.asyncQueueError()
									.logError(
											ErrorTypes.UDF.name(),
											path,
											event, null);
						}
					} catch (Exception e) {
						LogUtil.getCoreLog()
								.error("User defined async filter error.path:{}, key:{}",
										event.getRegion().getFullPath(),
										event.getKey(), e);
						ErrorManager
								.asyncQueueError()
								.logError(
										ErrorTypes.UDF.name(),
										path,
										event, e);
					}
				}
			} finally {
				ExecutionContextHelper.clearNamespace();
			}
		}
		FilterErrorCollector.stop();
	}

	public void processEvents(List<AsyncEvent> events) {
		processRawDataEventFilter(events);
	}
}
