/*
 * Exposes grid administration as remote methods, chiefly a reflective invoker that turns
 * string-encoded calls into typed calls on a looked-up service bean. invokeProxy validates its
 * inputs, finds the bean and its @RemoteMethod, converts the parameter strings into typed values,
 * picks an invoke type (from the explicit argument, or else the annotation) and then runs the call
 * locally, once per adf_server member, or on a region. On failure it returns a readable message
 * when fromShell is true and null otherwise. The other methods report async queue sizes and
 * statistics, hot-deployable beans, class loaders, performance statistics, async event queues and
 * leaf host regions.
 */
package com.draledor.adf.grid.support.gemfire;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.asyncqueue.internal.AsyncEventQueueImpl;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.internal.ClassPathLoader;
import com.gemstone.gemfire.internal.JarClassLoader;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.config.annotations.Filters;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteMethod.CollectorTypes;
import com.draledor.adf.config.annotations.RemoteMethod.InvokeTypes;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.manager.DeployableManager;
import com.draledor.adf.grid.manager.HotdeployHelper;
import com.draledor.adf.grid.manager.ManagerTypes;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.manager.gemfire.PathManager;
import com.draledor.adf.grid.perf.PerfStatManager;
import com.draledor.adf.grid.support.domain.RemoteResult;
import com.draledor.adf.grid.support.hotdeploy.HotDeployContext;
import com.draledor.adf.grid.utils.LogUtil;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.gemfire.function.execution.ADFFunctionTemplate;
import org.springframework.data.gemfire.function.execution.RemoteParamter;
import org.springframework.data.gemfire.remoteService.RemoteServiceHelper;
import org.springframework.util.ReflectionUtils;

@RemoteService(value = "_GRID_SERV_", securityCheckFlag = false)
public class GridService {
	
	@RemoteMethod(type = InvokeTypes.ON_SERVER)
	public int getServerCount() {
		// Counts only members of the adf_server group, which is the same member set that
		// ON_SERVERS dispatch in invokeProxy loops over.
		return CacheFactory.getAnyInstance().getDistributedSystem().getGroupMembers("adf_server").size(); 
	}

	/**
	 * Invokes a remote service method without a region path.
	 * @param fromShell
	 * <ul>
	 * <li>i.true, called from shell, return a map<server id, result>, or the message of a failure</li>
	 * <li>ii.false, not called from shell, return the result (a list of results for ON_SERVERS)</li>
	 * </ul>
	 */
	@RemoteMethod(type = InvokeTypes.ON_SERVER) // even it is on server, it may deliver onto servers according to parameters of InvokeType
	public <T> T invokeProxy(String srvId, String method, String[] parameterTypes, String[] parameterValues, 
			String resultCollector, @Filters String[] filters, String invokeType, boolean fromShell) {
		// Passes a null path, so an ON_REGION call falls back to the path declared on the target
		// method's @RemoteMethod.
		return invokeProxy(srvId, method, null, parameterTypes, parameterValues, resultCollector, filters, invokeType, fromShell);
	}

	/**
	 * @param path region's full path; when empty, the path of the method's @RemoteMethod is used for ON_REGION
	 * @param fromShell
	 * <ul>
	 * <li>i.true, called from shell, return a map<server id, result>, or the message of a failure</li>
	 * <li>ii.false, not called from shell, return the result (a list of results for ON_SERVERS)</li>
	 * </ul>
	 */
	@RemoteMethod(type = InvokeTypes.ON_SERVER) // even it is on server, it may deliver onto servers according to parameters of InvokeType
	public <T> T invokeProxy(String srvId, String method, String path, String[] parameterTypes, String[] parameterValues, 
			String resultCollector, String[] filters, String invokeType, boolean fromShell) {
		// Each validation step below follows the same pattern: log the problem, then return a
		// message string for shell callers or null for everyone else.
		if (StringUtils.isEmpty(srvId)) {
			LogUtil.getCoreLog().error("Remote service id is null!", srvId);
			if (fromShell) {
				return (T) "Provide Remote Service Id";
			} else {
				return null;
			}
		}
		
		if (StringUtils.isEmpty(method)) {
			LogUtil.getCoreLog().error("Remote method is null!", method);
			if (fromShell) {
				return (T) "Provide Remote Method";
			} else {
				return null;
			}
		}
		
		srvId = srvId.trim();
		method = method.trim();
		
		// A null bean means no remote service is registered under the trimmed id.
		T originalBean = (T) RemoteServiceHelper.lookupBean(srvId);
		if (originalBean == null) {
			if (fromShell) {
				return (T) "Load original bean fail";
			} else {
				return null;
			}
		}
		
		// The wrapper serves only as a check here; a bean that IBiz.remote cannot wrap is rejected
		// before any reflection happens.
		IRemoteService<T> irs = IBiz.remote(originalBean);
		if (irs == null) {
			if (fromShell) {
				return (T) "Load remote service fail";
			} else {
				return null;
			}
		}
		
		// When parameterTypes is null, both arrays stay null and parameterValues is ignored;
		// Spring's findMethod then matches the first method with that name, whatever its
		// signature.
		Class [] types = null;
		Object [] values = null;
		
		if (parameterTypes != null) {
			if (parameterValues == null) {
				LogUtil.getCoreLog().error("paramterValues is null but parameterTypes are {}", Arrays.asList(parameterTypes));
				if (fromShell) {
					return (T) "parameterTypes not match parameterValues";
				} else {
					return null;
				}
			}
			// The lengths must match because each value is converted by index against types[i].
			if (parameterTypes.length != parameterValues.length) {
				LogUtil.getCoreLog().error("parameterTypes length {} not match paramterValues length {}", parameterTypes.length, parameterValues.length);
				LogUtil.getCoreLog().error("parameterTypes are {}", Arrays.asList(parameterTypes));
				LogUtil.getCoreLog().error("paramterValues are {}", Arrays.asList(parameterValues));
				if (fromShell) {
					return (T) "parameterTypes not match parameterValues";
				} else {
					return null;
				}
			}
			
			types = new Class [parameterTypes.length];
			int i = 0;
			for (String parameterType : parameterTypes) {
				if (StringUtils.isEmpty(parameterType)) {
					LogUtil.getCoreLog().error("parameterType is null");
					if (fromShell) {
						return (T) "parameterTypes is null";
					} else {
						return null;
					}
				}
				
				Class type = RemoteServiceHelper.convertToType(parameterType.trim());
				if (type == null) {
					if (fromShell) {
						return (T) "Convert parameterType to Class fail";
					} else {
						return null;
					}
				}
				types [i++] = type;
			}
			
			values = new Object[parameterValues.length];
			i = 0;
			for (String paramterValue : parameterValues) {
				// A null or empty value becomes "" so that trim() cannot throw; the call is
				// rejected only if the conversion of "" returns null.
				if (StringUtils.isEmpty(paramterValue)) {
					LogUtil.getCoreLog().error("paramterValue is null");
					paramterValue = "";
				}
				
				Object value = RemoteServiceHelper.convertToObject(paramterValue.trim(), types[i]);
				if (value == null) {
					if (fromShell) {
						return (T) "Convert parameterValue to Object fail";
					} else {
						return null;
					}
				}
				
				values[i++] = value;
			}
		}
		
		// findMethod needs an exact match on the converted parameter types and searches the bean
		// class and its superclasses.
		Method mhd = ReflectionUtils.findMethod(originalBean.getClass(), method, types);
		if (mhd == null) {
			if (fromShell) {
				return (T) "Provide Remote Method";
			} else {
				return null;
			}
		}
		
		// The annotation is required because its type() and path() supply defaults for the invoke
		// type and the region path.
		RemoteMethod ann = mhd.getAnnotation(RemoteMethod.class);
		if (ann == null) {
			if (fromShell) {
				return (T) "Remote method is missing";
			} else {
				return null;
			}
		}
		
		// set filter
		Set<String> filterSet = new HashSet<String>();
		// Filters are trimmed, blank ones are dropped and duplicates collapse, so {" a", "a", ""}
		// becomes {"a"}.
		if (filters != null) {
			for (String filter : filters) {
				if (StringUtils.isNotEmpty(filter)) {
					filterSet.add(filter.trim());
				}
			}
		}
		
		ResultCollector resultCollectorInstance = null;
		if (StringUtils.isNotEmpty(resultCollector)) {
			try {
				// A new collector instance is created on every call; only the ON_SERVERS and
				// ON_REGION branches use it, and it stays null when no class name is given.
				resultCollectorInstance = (ResultCollector) ClassPathLoader.getLatest().forName(resultCollector).newInstance();
			} catch (Exception e) {
				LogUtil.getCoreLog().error("load result collector fail, class name {}", resultCollector, e);
				if (fromShell) {
					return (T) "Load result collector fail";
				} else {
					return null;
				}	
			}
		}
		
		
		RemoteMethod.InvokeTypes _invokeType = null;
		// valueOf is case-sensitive and needs the exact constant name, so "on_server" fails; an
		// unknown name leaves the type null and does not fall back to the annotation's type.
		if (! StringUtils.isEmpty(invokeType))  {
			try {
				_invokeType = RemoteMethod.InvokeTypes.valueOf(invokeType);
			} catch (IllegalArgumentException e) {
				LogUtil.getCoreLog().error("unknown invoke type {}", invokeType, e);
			}
		} else {
			_invokeType = ann.type();
		}
		
		if (_invokeType == null) {
			if (fromShell) {
				return (T) "Invoke Type is missing";
			} else {
				return null;
			}
		}
		
		Cache cache = CacheFactory.getAnyInstance();
		// resultData (member id to result) is the shell form, and resultList is the non-shell form
		// for ON_SERVERS.
		Map<String, Object> resultData = new HashMap<String, Object>();
		List<Object> resultList = new ArrayList<Object>();
		
		try {
			if (_invokeType == InvokeTypes.ON_SERVER) {
				// ON_SERVER runs the method inside this member with the filter set and ignores any
				// result collector.
				RemoteParamter param = new RemoteParamter(path, srvId, method, values, types, -1);
				Object executeResult = RemoteServiceHelper.invokeMethodLocally(param, filterSet, null);
	
				if (fromShell) {
					// The shell result is a one-entry map keyed by this member's id.
					resultData.put(cache.getDistributedSystem().getDistributedMember().getId(), executeResult);
					return (T) resultData;
				} else {
					return (T) executeResult;
				}
			}
				
			if (_invokeType == InvokeTypes.ON_SERVERS) {
				// the data servers: the locator is a member too, without the services
				Set<DistributedMember> dsMembers = cache.getDistributedSystem().getGroupMembers("adf_server");
	
				// Members are called one after another, each with a fresh template; an exception
				// from any member ends the loop, and the catch below discards the results gathered
				// so far.
				for (DistributedMember member : dsMembers) {
					ADFFunctionTemplate template = new ADFFunctionTemplate();
					template.onMember(member).setResultCollector(resultCollectorInstance);
					Object executeResult = template.doRemoteCall(path, srvId, method, types, values);
	
					if (fromShell) {
						resultData.put(member.getId(), executeResult);
					} else {
						resultList.add(executeResult);
					}
				}
	
				// For non-shell callers, the list order follows the iteration order of the member
				// set.
				return fromShell ? (T) resultData : (T) resultList;
			}
				
			if (_invokeType == InvokeTypes.ON_REGION) {
				ADFFunctionTemplate template = new ADFFunctionTemplate();
				// A blank path argument is replaced by the annotation's path, and a blank result
				// from that ends in the "Provide Path" failure.
				if (StringUtils.isEmpty(StringUtils.trim(path))) {
					path = ann.path().trim();
				}
				
				if (StringUtils.isEmpty(path)) {
					if (fromShell) {
						return (T) "Provide Path";
					} else {
						return null;
					}
				}
				// The filter set is passed to the region execution as its filter.
				template.onRegion(path, filterSet).setResultCollector(resultCollectorInstance);
				Object executeResult = template.doRemoteCall(path, srvId, method, types, values);
				
				if (fromShell) {
					// The map is keyed by the calling member's id even though the region function
					// may run on other members.
					resultData.put(cache.getDistributedSystem().getDistributedMember().getId(), executeResult);
					return (T) resultData;
				} else {
					return (T) executeResult;
				}
			}
		} catch (Exception e) {
			// Catches exceptions from all three dispatch branches, including failures inside the
			// invoked method.
			LogUtil.getCoreLog().error("execute remote service fail, service {} method {}", srvId, method, e);
			if (fromShell) {
				return (T) "Execute remote service exception";
			} else {
				return null;
			}
		}
		
		// Reached for any other InvokeTypes constant, and returns null even when fromShell is
		// true.
		return null;
	}
	
	/* operations */
	
	@RemoteMethod(type = InvokeTypes.ON_REGION, collectorType=CollectorTypes.SUM)
	public int getQueueSize(String fullPath) {
		int num = 0;
		// Sums the sizes of every async event queue attached to the region in this member; the SUM
		// collector then adds up these per-member counts.
		Region r = RegionHelper.getRegion(fullPath);
		Set<String> queueIds = r.getAttributes().getAsyncEventQueueIds();
		for (String id :  queueIds) {
			AsyncEventQueueImpl q = (AsyncEventQueueImpl) CacheFactory.getAnyInstance().getAsyncEventQueue(id);
			num += q.size();
		}
		return num;
	}
	
	@RemoteMethod(type = InvokeTypes.ON_REGION)
	public RemoteResult getQueueStat(String fullPath) {
		RemoteResult rr = new RemoteResult();
		// Unlike getQueueSize, this reads a single queue, the one whose id PathManager maps to the
		// path.
		String id = PathManager.getInstance().getQueueId(fullPath);
		AsyncEventQueueImpl q = (AsyncEventQueueImpl) CacheFactory.getAnyInstance().getAsyncEventQueue(id);
		// The message joins the statistics text id, unique id, closed flag, event queue size, the
		// statistics object and the queue's own string form.
		rr.setMessage("id:"+q.getStatistics().getStats().getTextId()+" UID: "+q.getStatistics().getStats().getUniqueId() + " closed:"+ q.getStatistics().getStats().isClosed()
		+ " size:"+q.getStatistics().getEventQueueSize() + " stat:"+q.getStatistics()+ ">>q>:"+q);
		return rr;
	}
	
	@RemoteMethod(type = InvokeTypes.ON_SERVERS)
	public void listHotdeplableItems(String jarFile) {
		// Returns nothing directly; each entry is streamed to the caller as a separate JSON result
		// through the function context's result sender.
		FunctionContext ctx = ADFServiceContext.getFunctionContext();
		
		// Walks the registry of every manager type and reports each bean's class and the simple
		// name of its loader's class.
		for (ManagerTypes type : ManagerTypes.values()) {
			DeployableManager mgr = HotdeployHelper.getInstance(type);
			for (String k : mgr.getRegistry().keySet()) {
				Object bean = mgr.getRegistry().get(k);
				ClassLoader loader = bean.getClass().getClassLoader();
				JsonObject jo = JsonObject.create().append("type", type).append("class", bean.getClass().getSimpleName())
				.append("loader", loader.getClass().getSimpleName());
				// A jar location is added only for beans loaded by a JarClassLoader.
				if (loader instanceof JarClassLoader) {
					URL url = HotDeployContext.getURLFromJarClassLoader((JarClassLoader) loader);
					jo.append("jarFile", url.toString());
				}
				ctx.getResultSender().sendResult(jo.toJson());
			}
		}
	}
	
	@RemoteMethod(type = InvokeTypes.ON_SERVERS)
	public void listLoaders() {
		FunctionContext ctx = ADFServiceContext.getFunctionContext();
		
		// Sends one JSON result for each loader in the current ClassPathLoader chain, adding the
		// jar URL for jar loaders.
		for (ClassLoader loader : ClassPathLoader.getLatest().getClassLoaders() ) {
			JsonObject jo = JsonObject.create().append("loader", loader.getClass().getSimpleName());
			if (loader instanceof JarClassLoader) {
				URL url = HotDeployContext.getURLFromJarClassLoader((JarClassLoader) loader);
				jo.append("jarFile", url.toString());
			}
			ctx.getResultSender().sendResult(jo.toJson());
		}
	}
	
	@RemoteMethod(type = InvokeTypes.ON_SERVERS)
	public RemoteResult getPerStat() {
		RemoteResult rr = new RemoteResult();
		// The statistics travel as the result's serializable object rather than as its message.
		rr.setSerialableObject(PerfStatManager.getStatItems());
		return rr;
	}
	
	@RemoteMethod(type = InvokeTypes.ON_SERVERS)
	public RemoteResult listGatewaySenders() {
		RemoteResult rr = new RemoteResult();
		StringBuilder bid = new StringBuilder();
		for (Iterator it = CacheFactory.getAnyInstance().getAsyncEventQueues().iterator(); it.hasNext();) {
			AsyncEventQueueImpl aq = (AsyncEventQueueImpl) it.next();
			// One line per queue in the format id/sender id/sender running/queue size.
			bid.append(aq.getId() + "/" + aq.getSender().getId() + "/" + aq.getSender().isRunning() + "/" + aq.getStatistics().getEventQueueSize() + "\n");
		}
		rr.setMessage(bid.toString());
		return rr;
	}
	
	@RemoteMethod(type = InvokeTypes.ON_SERVER)
	public List<String> getHostRegions() {
        List<String> regionNames = new ArrayList<String>();
		
        Cache cache = CacheFactory.getAnyInstance();
        for (Region<?, ?> region : cache.rootRegions()) {
        	// Only root regions that RegionHelper counts as host regions are listed.
        	if (! RegionHelper.isHostRegion(region)) continue;
        	
            // A root with no subregions is listed by itself; otherwise only leaves are listed, so
            // for /a holding /a/b and /a/b/c the result is just /a/b/c.
            Set<Region<?, ?>> subRegions = region.subregions(true);
            if (subRegions.size() == 0) {
                regionNames.add(region.getFullPath());
            } else {
            	for (Region<?, ?> subr : subRegions) {
            		if (subr.subregions(false).size() == 0) {
            			regionNames.add(subr.getFullPath());
            		}
            	}
            }
        }
        return regionNames;
	}
	
	
}
