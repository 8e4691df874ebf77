/*
 * Turns a call on a remote-service proxy into a GemFire function execution and runs it. A caller
 * may pick the target first with onServer, onServers, onMember, onMembers or onRegion. Each of
 * these builds an ADFFunctionExecution with a function id and an invoke type. A caller may instead
 * call remoteCall directly; beforeRemoteCall then reads the method's annotations and arguments to
 * choose the target, drop API-only arguments and pick a result collector. doRemoteCall packs the
 * path, service id, method name, types and arguments into the function arguments and executes, and
 * the execution chosen first stays in place for later calls on the same instance.
 */
package org.springframework.data.gemfire.function.execution;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionService;
import com.gemstone.gemfire.cache.client.Pool;
import com.gemstone.gemfire.cache.client.internal.ClientMetadataService;
import com.gemstone.gemfire.cache.client.internal.ProxyRegion;
import com.gemstone.gemfire.cache.execute.FunctionInvocationTargetException;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.cache.query.Query;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.distributed.internal.ServerLocation;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.gemstone.gemfire.internal.cache.LocalRegion;
import com.gemstone.gemfire.internal.cache.execute.BucketMovedException;
import com.draledor.adf.client.api.IRemoteResults;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.config.annotations.Collector;
import com.draledor.adf.config.annotations.Filters;
import com.draledor.adf.config.annotations.InvokeType;
import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceId;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.AdfExceptionConverter;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.connect.GridConnection;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.manager.FederalManager;
import com.draledor.adf.grid.manager.GridManager;
import com.draledor.adf.grid.manager.MultipleUserSupporter;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.namespace.ExecutionContextHelper;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.support.hybrid.ADFHybridCacheManager;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.KryoTools;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.Util;
import com.draledor.adf.grid.utils.VersionUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.data.gemfire.remoteService.ParameterAnnotation;
import org.springframework.data.gemfire.remoteService.RemoteServiceHelper;

@SuppressWarnings("deprecation")
public class ADFFunctionTemplate extends AbstractFunctionTemplate implements IRemoteService<ADFFunctionTemplate> {

	/**
	 * Maps each parameter annotation to a ParameterAnnotation built with the types that annotation
	 * accepts. After analyzeAnnotationParameters, its position field gives the argument index that
	 * beforeRemoteCall reads; every read checks position >= 0 before using it.
	 */
	private Map<Class, ParameterAnnotation> parameterAnnotationMap = new HashMap<>();
	/**
	 * Argument indexes that RemoteServiceHelper reports for the method; beforeRemoteCall leaves
	 * these out of the arguments sent to the server.
	 */
	private List<Integer> apiOnlyParameterPositions = new ArrayList<>();
	
	/**
	 * Delegate set by onServer, onServers, onMember and onMembers, and read by
	 * getFunctionExecution, so that method needs one of these calls first; onRegion does not set
	 * it.
	 */
	protected AbstractFunctionTemplate template;

	/**
	 * Registers four annotations: a path given as a String or Pool, filters as a Map, Collection,
	 * array or any object, a ResultCollector, and an invoke type given as a String or an enum
	 * value.
	 */
	private void initParameterAnnotationMap() {
		parameterAnnotationMap.put(Path.class,
				new ParameterAnnotation(Path.class, new Class[] { String.class, Pool.class }));
		parameterAnnotationMap.put(Filters.class,
				new ParameterAnnotation(Filters.class, new Class[] { Map.class, Collection.class, Object.class, Object[].class }));

		parameterAnnotationMap.put(Collector.class, new ParameterAnnotation(Collector.class, new Class[] { ResultCollector.class }));
		parameterAnnotationMap.put(InvokeType.class,
				new ParameterAnnotation(InvokeType.class, new Class[] { String.class, RemoteMethod.InvokeTypes.class }));

	}
	
	public ADFFunctionTemplate() {
		initParameterAnnotationMap();
	}
	
	/**
	 * Set true by the single-target calls (onServer, onMember) and false by onServers and
	 * onMembers, while onRegion leaves it as is. With no collector, doRemoteCall uses
	 * executeAndExtract when true and a raw execute when false.
	 */
	protected boolean extractResult = false;
	/**
	 * Passed to the raw execute in doRemoteCall; withResultCollector turns it off.
	 */
	private boolean hasResults = true;
	/**
	 * Member group used when onMember or onMembers gets no groups, and when onMember gets a null
	 * member.
	 */
	private static final String[] defaultGroup = new String[] { "adf_server" };
	private String regionPath;
	private Pool gridPool;

	private String remoteServiceId;
	private Method remoteMethod;
	private String methodName;
	private Object[] inputArgs;
	/**
	 * Arguments actually sent. They start as the full input arguments and shrink when API-only
	 * parameters are present.
	 */
	private Object[] remoteArgs;
	private Class<?>[] remoteArgTypes;
	
	private RemoteMethod.InvokeTypes invokeType;
	/**
	 * Index of the filters argument, or -1 when there is none; both argument layouts in
	 * doRemoteCall send it along.
	 */
	private int filterPos = -1;
	/**
	 * Null until an onXxx call or the first beforeRemoteCall builds it, and never cleared
	 * afterwards, which sends every later remoteCall into the else branch of beforeRemoteCall.
	 */
	private ADFFunctionExecution adfExecution;
	private boolean clientApiUse;
	

	/**
	 * Resolves the pool for a region path. The grid id comes from the path, falling back to the
	 * default grid when empty. A client takes the pool GridManager holds for that grid. A server
	 * looks up a hybrid-cache connection, first without locators, then again with the cached grid
	 * info's locators and true; if it still finds none, the method raises ADFException.
	 */
	public static Pool pathToPool(String path) {
		String gridId = RegionHelper.getGridIdByRegionPath(path);
		if(StringUtils.isEmpty(gridId)) {
			gridId = ADFServiceContext.defaultGrid();
		}
		Pool pool=null;
		if (RegionHelper.isClientSide()) {
			pool = GridManager.getInstance().getGemFirePool(gridId);
		} else {
			String selfGridName = ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.SYSTEM_GRIDNAME);

			LogUtil.getCoreLog().debug("pathToPool path=[" + path + "] selfGridName=[" + selfGridName + "] targetGridId=[" + gridId + "]");
			GridConnection connection = ADFHybridCacheManager.getInstance().findConnection(gridId, null, false);
			if(connection == null) {
				GridInfo gridInfo = FederalManager.getInstance().getCachedGridInfo(gridId);
				if(gridInfo != null) {
					connection = ADFHybridCacheManager.getInstance().findConnection(gridId, gridInfo.getLocators(), true);
				}
			}			
			if(connection == null) {
				throw new ADFException("Connect to grid:" + gridId + " failed.");
			}
			pool = connection.getPool();
		}
		return pool;
	}
	
	
	@Override
	public ADFFunctionTemplate onServer(String path) {
		// Set before resolving the pool, so doRemoteCall later sends this path.
		regionPath = path;
		Pool pool=pathToPool(path);
		return onServer(pool);
	}

	@Override
	protected AbstractFunctionExecution getFunctionExecution() {
		return template.getFunctionExecution();
	}

	@Override
	public ADFFunctionTemplate onServer(Pool pool) {

		// Under multi-user authentication the template runs through a per-user RegionService from
		// MultipleUserSupporter rather than through the pool itself.
		if(pool.getMultiuserAuthentication()) {
			RegionService rs = MultipleUserSupporter.getRegionServiceForMultiUser(pool);
			template = new GemfireOnServerFunctionTemplate(rs);
		} else {
			template = new GemfireOnServerFunctionTemplate(pool);
		}
		
		extractResult = true;
		// The delegate's execution gets the on-server function id and is wrapped, so doRemoteCall
		// runs through adfExecution rather than through the template.
		AbstractFunctionExecution exec = template.getFunctionExecution().setFunctionId(getOnServerServiceId());
		adfExecution = new ADFFunctionExecution(exec);
		invokeType = RemoteMethod.InvokeTypes.ON_SERVER;
		return this;
	}

	@Override
	public ADFFunctionTemplate onServers(Pool pool) {
		
		// Same split as onServer; only the template type, extractResult false and the ON_SERVERS
		// invoke type differ.
		if(pool.getMultiuserAuthentication()) {
			RegionService rs = MultipleUserSupporter.getRegionServiceForMultiUser(pool);
			template = new GemfireOnServersFunctionTemplate(rs);
		} else {
			template = new GemfireOnServersFunctionTemplate(pool);
		}		
		extractResult = false;
		AbstractFunctionExecution exec = template.getFunctionExecution().setFunctionId(getOnServerServiceId());
		adfExecution = new ADFFunctionExecution(exec);
		invokeType = RemoteMethod.InvokeTypes.ON_SERVERS;
		return this;
	}

	/**
	 * Returns the older function id when either VersionUtils check holds for the local version,
	 * and the .v2 id otherwise. onServer, onServers, onMember and onMembers all use this id.
	 */
	private String getOnServerServiceId() {
		String version = VersionUtils.localVersion();
		if (VersionUtils.below_v_0_3_2(version) || VersionUtils.is_v_0302_VIEW(version)) {
			return "adf.remoteServiceExecutor.onSever";
		} else {
			return "adf.remoteServiceExecutor.onSever.v2";
		}
	}
	
	/**
	 * Same version choice as getOnServerServiceId, for the region function that onRegion uses.
	 */
	private String getOnRegionServiceId() {
		String version = VersionUtils.localVersion();
		if (VersionUtils.below_v_0_3_2(version) || VersionUtils.is_v_0302_VIEW(version)) {
			return "adf.remoteServiceExecutor.onRegion";
		} else {
			return "adf.remoteServiceExecutor.onRegion.v2";
		}
	}


	@Override
	public ADFFunctionTemplate onServers(String path) {
		regionPath = path;
		Pool pool = pathToPool(path);
		return onServers(pool);
	}

	@Override
	public ADFFunctionTemplate onRegion(String path, Object... filters) {
		// Collecting into a set merges duplicate filters, and null or absent filters give an empty
		// key set rather than null.
		Set<Object> keys = new HashSet<>();
		if (filters != null && filters.length > 0) {
			keys.addAll(Arrays.asList(filters));
		}
		return onRegion(path, keys);
	}

	@Override
	public ADFFunctionTemplate onRegion(String path, Set<?> keys) {
		regionPath = path;		
		// Builds the execution directly on the region RegionHelper returns for the path, with no
		// template, and keeps the current extractResult.
		AbstractFunctionExecution execution = new RegionFunctionExecution(RegionHelper.getRegion(path)).setKeys(keys).setFunctionId(getOnRegionServiceId());
		adfExecution = new ADFFunctionExecution(execution);
		invokeType = RemoteMethod.InvokeTypes.ON_REGION;
		return this;
	}

	@Override
	public ADFFunctionTemplate onMembers(String... groups) {
		if (groups == null || groups.length == 0) {
			groups = defaultGroup;
		}
		extractResult = false;
		// Member-side counterpart of onServers; it uses the on-server function id and the
		// ON_SERVERS type.
		template = new GemfireOnMembersFunctionTemplate(groups);
		AbstractFunctionExecution exec = template.getFunctionExecution().setFunctionId(getOnServerServiceId());
		adfExecution = new ADFFunctionExecution(exec);
		invokeType = RemoteMethod.InvokeTypes.ON_SERVERS;
		return this;
	}

	@Override
	public ADFFunctionTemplate onMember(DistributedMember distributedMember) {

		if (distributedMember == null) {
			// A null member falls back to the default group through the varargs overload.
			return onMember(defaultGroup);
		}
		template = new GemfireOnMemberFunctionTemplate(distributedMember);
		extractResult = true;
		AbstractFunctionExecution exec = template.getFunctionExecution().setFunctionId(getOnServerServiceId());
		adfExecution = new ADFFunctionExecution(exec);
		invokeType = RemoteMethod.InvokeTypes.ON_SERVER;
		return this;
	}

	@Override
	public ADFFunctionTemplate onMember(String... groups) {
		if (groups == null || groups.length == 0) {
			groups = defaultGroup;
		}
		template = new GemfireOnMemberFunctionTemplate(groups);
		extractResult = true;
		
		AbstractFunctionExecution exec = template.getFunctionExecution().setFunctionId(getOnServerServiceId());
		adfExecution = new ADFFunctionExecution(exec);
		invokeType = RemoteMethod.InvokeTypes.ON_SERVER;
		return this;
	}

	public IRemoteService<ADFFunctionTemplate> setHasResults(boolean value) {
		this.hasResults = value;
		return this;
	}

	public IRemoteService<ADFFunctionTemplate> setExtractResults(boolean value) {
		this.extractResult = value;
		return this;
	}

	public IRemoteService<ADFFunctionTemplate> withResultCollector(ResultCollector collector) {
		// doRemoteCall applies this collector when the execution has none, and beforeRemoteCall's
		// else branch sets it directly; hasResults is switched off as well.
		this.resultCollector = collector;
		setHasResults(false);
		return this;
	}
	
	private void analyzeAnnotationParameters(Method method) {
		RemoteServiceHelper.analyzeAnnotationParameters(method, parameterAnnotationMap,  apiOnlyParameterPositions);
	}
	
	/**
	 * Completes the execution before each remoteCall. With no prepared execution it resolves, in
	 * order, the service id, the arguments to send, the path or pool, the invoke type and target,
	 * and the collector. With a prepared execution it only sets the collector.
	 */
	private void beforeRemoteCall() {
		// Check if use client API or service API style call
		if (adfExecution == null) {
			// Step 1. Process the method @RemoteServiceId annotation 
			RemoteServiceId sid = remoteMethod.getAnnotation(RemoteServiceId.class);
			// A non-empty @RemoteServiceId on the method overrides the id passed to remoteCall.
			if (sid != null && !StringUtils.isEmpty(sid.value())) {
				remoteServiceId = sid.value();
			}
			if (StringUtils.isEmpty(remoteServiceId)) {
				throw new ADFException("No remote service id specified for " + remoteMethod.getDeclaringClass().getName() + "."
						+ remoteMethod.getName());
			}
			
			// Step 2. Process the method @RemoteMethod annotation
			RemoteMethod methodAnnotation = remoteMethod.getAnnotation(RemoteMethod.class);

			analyzeAnnotationParameters(remoteMethod);

			
			// Example: three inputs with API-only positions [1] give remoteArgs {in0, in2} with
			// their two types. When every input is API-only, nothing is sent and both arrays
			// become null. With no API-only positions, the full inputs set by remoteCall stay.
			if (inputArgs.length > 0 && apiOnlyParameterPositions.size() > 0) { 
				if (inputArgs.length == apiOnlyParameterPositions.size()) {
					remoteArgs = null;
					remoteArgTypes = null;
				} else {
					remoteArgs = new Object[inputArgs.length-apiOnlyParameterPositions.size()];
					remoteArgTypes = new Class[remoteArgs.length];
					Class[] types = remoteMethod.getParameterTypes();
					for (int i=0,j=0;i<inputArgs.length;i++,j++) {
						if (!apiOnlyParameterPositions.contains(i)) {
							remoteArgs[j] = inputArgs[i];
							remoteArgTypes[j] = types[i];
						} else {
							// Undoes the coming j++, so a skipped argument leaves no gap: at i=1,
							// j drops to 0 and returns to 1 for in2.
							j--;
							continue;
						}
					}
				}
			}
			
			

			// Step 3. Process the @Path if exist
			if (StringUtils.isEmpty(regionPath)) {
				// A String at the @Path position is taken as a region path; any other value there
				// is cast to Pool.
				ParameterAnnotation pa = parameterAnnotationMap.get(Path.class);
				int pathPosition = pa.position;
				if (pathPosition >= 0 && inputArgs != null && inputArgs.length > pathPosition) {
					if (inputArgs[pathPosition] instanceof String) {
						regionPath = (String) inputArgs[pathPosition];
					} else {
						gridPool = (Pool) inputArgs[pathPosition];
					}
				}
			}

			// The @RemoteMethod path is the last fallback. On the client a path or pool is then
			// required; on the server the path may stay empty unless the call is ON_REGION.
			if (StringUtils.isEmpty(regionPath) && gridPool == null) {
				regionPath = methodAnnotation.path();
			}
			if (ADFRuntime.getRuntime().isClientSide() && StringUtils.isEmpty(regionPath) && gridPool == null) {
				throw new ADFException("No path/No pool specified for service:" + remoteServiceId + " method:"
						+ remoteMethod.getDeclaringClass().getName() + "." + remoteMethod.getName());
			}

			if (adfExecution == null) {
				// Step 4. Process @InvokeType
				ParameterAnnotation paramIt = parameterAnnotationMap.get(InvokeType.class);
				int pos = paramIt.position;
				// An explicit invoke-type argument wins over the annotation. A String must equal
				// an enum constant name, since valueOf throws IllegalArgumentException otherwise,
				// and a null argument falls through to the annotation.
				if (pos >= 0 && inputArgs != null && inputArgs.length > pos) {
					Object obj = inputArgs[pos];
					if (obj instanceof RemoteMethod.InvokeTypes) {
						invokeType = (RemoteMethod.InvokeTypes) obj;
					} else if (obj != null) {
						invokeType = RemoteMethod.InvokeTypes.valueOf((String) obj);
					}
				}
				if (invokeType == null) {
					invokeType = methodAnnotation.type();
				}

				if (ADFRuntime.getRuntime().isServerSide() && invokeType == RemoteMethod.InvokeTypes.ON_REGION
						&& StringUtils.isEmpty(regionPath)) {
					throw new ADFException("No path specified for service:" + remoteServiceId + " method:"
							+ remoteMethod.getDeclaringClass().getName() + "." + remoteMethod.getName());
				}

				// Clients route through a pool, chosen by path first and then by gridPool; servers
				// target members of the default group through onMember or onMembers.
				if (invokeType == RemoteMethod.InvokeTypes.ON_SERVER) {
					if (!ADFRuntime.getRuntime().isServerSide()) {
						if(!StringUtils.isEmpty(regionPath)) {
							onServer(regionPath);
						} else {
							onServer(gridPool);
						}
					} else {
						onMember();
					}
				} else if (invokeType == RemoteMethod.InvokeTypes.ON_SERVERS) {
					if (ADFRuntime.getRuntime().isServerSide()) {
						onMembers();
					} else {
						if(!StringUtils.isEmpty(regionPath)) {
							onServers(regionPath);
						} else {
							onServers(gridPool);
						}
						
					}
				} else if (invokeType == RemoteMethod.InvokeTypes.ON_REGION) {
						ParameterAnnotation pa = parameterAnnotationMap.get(Filters.class);
						int anchorsPosition = pa.position;
						Set anchors = null;
						// The filters argument is used at any valid position. A Map
						// contributes its key set, a single object becomes a one-element set, and
						// null leaves the keys unset.
						if (inputArgs != null && inputArgs.length > anchorsPosition && anchorsPosition >= 0) {
							filterPos = anchorsPosition;
							Object filters = inputArgs[anchorsPosition];
							if (filters != null) {
								if (filters instanceof Collection) {
									anchors = new HashSet<>((Collection) filters);
								} else if (filters instanceof Object[]) {
									anchors = new HashSet<>(Arrays.asList((Object[]) filters));
								} else if (filters instanceof Map) {
									// The Map's key set is passed as it is, without copying.
									anchors = ((Map) filters).keySet();
								} else if (filters instanceof Object) {
									anchors = new HashSet<>();
									anchors.add(filters);
								} else {
									throw new ADFException("RemoteService onRegion invoked but filters type:" + filters.getClass().getName() + " cann't process.");
								}
							}
						}
						// Anchors stay null when no filters position is found or the argument is
						// null.
						onRegion(regionPath, anchors);
				}
				
			}
			// Raised when no branch above built an execution.
			if (adfExecution == null) {
				throw new ADFException("Gemfire execution is null for service:" + remoteServiceId + " method:"
						+ remoteMethod.getDeclaringClass().getName() + "." + remoteMethod.getName());
			}

			// Step 5.Process @Collector		
			if (adfExecution.getAbstractFunctionExecution().getCollector() == null) {
				ParameterAnnotation pa = parameterAnnotationMap.get(Collector.class); 
				// A collector argument is used at any valid position. Otherwise the collector
				// is derived from the annotation and the declared return type.
				if (pa != null && inputArgs != null && inputArgs.length > pa.position && pa.position >= 0) {
					// The argument at that position is cast to ResultCollector; a null argument
					// leaves the execution without a collector.
					ResultCollector rc = (ResultCollector) inputArgs[pa.position];
					adfExecution.getAbstractFunctionExecution().setResultCollector(rc);
				} else {
					RemoteMethod ann = remoteMethod.getAnnotation(RemoteMethod.class);
					ResultCollector rc = lookupResultCollector(ann, remoteMethod.getReturnType());
					adfExecution.getAbstractFunctionExecution().setResultCollector(rc);
				}
			}

		} else {
			// Execution already prepared by an onXxx call
			ResultCollector rc = resultCollector;
			if (rc == null) {
				RemoteMethod ann = remoteMethod.getAnnotation(RemoteMethod.class);
				rc = lookupResultCollector(ann, remoteMethod.getReturnType());
			}
			// also when null, so a collector an earlier call of the same proxy set does not collect
			// this call's result
			adfExecution.getAbstractFunctionExecution().setResultCollector(rc);
		}		
	}

	/**
	 * A SUM collectorType wins over the return type; otherwise the return type decides. Example: a
	 * List return gives ListResultCollector under any invoke type.
	 */
	private ResultCollector lookupResultCollector(RemoteMethod ann, Class cls) {
		if (ann != null) {
			if (ann.collectorType() == RemoteMethod.CollectorTypes.SUM) {
				return new SumResultCollector();
			}
		}
		if (Void.class.equals(cls)) {
			return null;
		}
		if (IRemoteResults.class.isAssignableFrom(cls)) {
			return new RemoteResultCollector(cls);
		} else if (Map.class.isAssignableFrom(cls)) {
			return new MapResultCollector();
		} else if (List.class.isAssignableFrom(cls)) {
			return new ListResultCollector();
		} else if (Set.class.isAssignableFrom(cls)) {
			return new SetResultCollector();
		} else if (cls.isArray()) {
			return new ArrayResultCollector(cls);
		} else if (invokeType == RemoteMethod.InvokeTypes.ON_REGION) {
			return new SingleResultCollector();
		} else if (invokeType == RemoteMethod.InvokeTypes.ON_SERVERS) {
			return new SingleResultCollector();
		}
		return null;
	}
	

	/**
	 * Stores the call's service id, method and arguments, completes the execution in
	 * beforeRemoteCall, then runs it. Failures from the first attempt are converted to ADF
	 * exceptions.
	 */
	public Object remoteCall(String serviceId, Method method, Object[] args) throws Exception {
		Object result = null;
		try {
			this.remoteServiceId = serviceId;
			this.remoteMethod = method;
			this.inputArgs = args;
			// Starts as the full input; beforeRemoteCall may replace it with the reduced
			// arguments.
			this.remoteArgs = inputArgs;
			this.remoteArgTypes = method.getParameterTypes(); 
			beforeRemoteCall();
			// Sends method.getName(), not the methodName field.
			result = doRemoteCall(regionPath, remoteServiceId, method.getName(), remoteArgTypes, remoteArgs);
		} catch(FunctionInvocationTargetException e) {
			// A moved bucket causes one retry after a 5000 ms wait, with the same arguments. An
			// exception from the retry leaves the method as thrown, because the following catch
			// belongs only to the try block.
			if(e.getCause() instanceof BucketMovedException) {
				Util.sleep(5000);
				result = doRemoteCall(regionPath, remoteServiceId, method.getName(), remoteArgTypes, remoteArgs);
			} else {
				throw AdfExceptionConverter.convertToAdfException(e);
			}
		} catch (Exception e) {
			throw AdfExceptionConverter.convertToAdfException(e);
		}
		return result;
	}

	
	/**
	 * Waits for client partition metadata when needed, writes the function arguments in the layout
	 * the local version calls for, then executes with a collector, raw, or extracting.
	 */
	public <T> T doRemoteCall(String path, String serviceId, String methodName, Class[] paramTypes, Object[] args) {
		// Only a client waits for the partition metadata of its proxy region; a server runs the
		// function on its own region.
		if (getInvokeType() == RemoteMethod.InvokeTypes.ON_REGION && ADFRuntime.getRuntime().isClientSide()) {
			ClientMetadataService cms = GemFireCacheImpl.getInstance().getClientMetadataService();
			// the client region of the path: a ProxyRegion only under multiple users
			Region r = RegionHelper.getRegion(path);
			Region real = r instanceof ProxyRegion ? ((ProxyRegion) r).getRealRegion() : r;
			HashMap<ServerLocation, HashSet<Integer>> map = null;
			int index = 0;
			final int MAX_TRY_TIME = 10;
			final int SLEEP_TIME = 1000;
			// Loops until the client holds partition metadata for the region. Each miss sleeps
			// 1000 ms, and after 10 misses the call fails instead of executing without bucket
			// routing. A host for every bucket is enough: this GemFire may keep a bucket's primary
			// flag stale in the metadata it sends clients (GEODE-10039).
			while(true) {
				map = cms.groupByServerToAllBuckets(real, false);
				if (map != null) {
					LogUtil.getCoreLog().debug("Meta found:{}", map);
				} else {
					LogUtil.getCoreLog().debug("Meta found at first time for path:{}", path);
					long startTime = System.currentTimeMillis();
					// On a miss, the method asks the metadata service to fetch the region's
					// metadata and then checks again.
					cms.getClientPRMetadata((LocalRegion) real);
					long elapsed = System.currentTimeMillis() - startTime;
					map = cms.groupByServerToAllBuckets(real, false);
					LogUtil.getCoreLog().info("Invoke getClientPRMetadata cost:{} got meta?{}", elapsed, map != null);
					if (map == null) {
						// If metadata is still missing, a one-row query on the escaped path is
						// run, followed by another fetch after 1000 ms; errors from the query are
						// only logged.
						Query q = r.getRegionService().getQueryService()
								.newQuery("select * from " + GridPathNameUtil.escapePath(path) + " limit 1");
						try {
							q.execute();
							LogUtil.getCoreLog().info("Execute select * on path:{} to make bucket created.", path);
							Util.sleep(SLEEP_TIME);
							cms.getClientPRMetadata((LocalRegion) real);
						} catch (Exception e) {
							LogUtil.getCoreLog().error(e);
						}
					}
					// Example: index rises once per miss, so the tenth miss sets it to 10, skips
					// the continue and throws below, while a hit on the first pass breaks with
					// index 0. A miss whose fetch succeeded still sleeps and loops once, and the
					// next pass finds the map.
					LogUtil.getCoreLog().info("Path:{} onRegion invoke but metainfo not ready, index:{}", path, index++);

					Util.sleep(SLEEP_TIME);
					if (index < MAX_TRY_TIME) {
						continue;
					}
				}
				if (index == MAX_TRY_TIME) {
					throw new ADFException("Path:" + path + " onRegion invoke, try " + index + " times but meta info not ready, throw exception.");
				}
				break;
			}
		}
		String version = VersionUtils.localVersion();
		// The two layouts differ: the older one sends six plain values, and the newer one sends
		// four values led by serialized bytes.
		if (VersionUtils.below_v_0_3_2(version)) {
			adfExecution.getAbstractFunctionExecution().setArgs(new Object[] { path, serviceId, methodName, paramTypes, args, filterPos });
		} else {
			// Types and arguments are sent outside the serialized RemoteParamter, which carries
			// nulls for them plus the namespace and version of the current execution context;
			// KryoTools serializes it to bytes.
			RemoteParamter param = new RemoteParamter(path, serviceId, methodName, null, null, filterPos);
			param.setNamespace(ExecutionContextHelper.currentNamespace(path));
			param.setVersion(ExecutionContextHelper.currentVersion());
			byte[] bytes = KryoTools.toBytes(param);
			adfExecution.getAbstractFunctionExecution().setArgs(new Object[] { bytes, serviceId, args, paramTypes });
		}
		// An explicit collector wins: the execution's, else the one set on this template (a direct
		// caller such as GridService.invokeProxy sets it with setResultCollector). Without one,
		// extractResult picks between a raw execute, which honours hasResults, and executeAndExtract.
		if (adfExecution.getAbstractFunctionExecution().getCollector() == null && resultCollector != null) {
			adfExecution.getAbstractFunctionExecution().setResultCollector(resultCollector);
		}
		if (adfExecution.getAbstractFunctionExecution().getCollector() != null) {
			return (T) adfExecution.executeUsingResultCollector(adfExecution.getAbstractFunctionExecution().getCollector());
		}
		// The raw execute honours hasResults; executeAndExtract is reached only when extractResult
		// is true.
		if (!extractResult) {
			return (T) adfExecution.getAbstractFunctionExecution().execute(hasResults);
		}
		return (T) adfExecution.getAbstractFunctionExecution().executeAndExtract();
	}

	public boolean isClientApiUse() {
		return clientApiUse;
	}

	public void setClientApiUse(boolean clientApiUse) {
		this.clientApiUse = clientApiUse;
	}

	public boolean isExtractResult() {
		return extractResult;
	}

	/**
	 * Same as setExtractResults but returns nothing.
	 */
	public void setExtractResult(boolean extractResult) {
		this.extractResult = extractResult;
	}

	public String getRegionPath() {
		return regionPath;
	}

	public void setRegionPath(String regionPath) {
		this.regionPath = regionPath;
	}

	public String getRemoteServiceId() {
		return remoteServiceId;
	}

	public void setRemoteServiceId(String remoteServiceId) {
		this.remoteServiceId = remoteServiceId;
	}

	public RemoteMethod.InvokeTypes getInvokeType() {
		return invokeType;
	}

	public void setInvokeType(RemoteMethod.InvokeTypes invokeType) {
		this.invokeType = invokeType;
	}

	public boolean isHasResults() {
		return hasResults;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	/**
	 * Returns null in every case.
	 */
	public <T> T getOriginBean() {
		return null;
	}


	/**
	 * Returns null in every case.
	 */
	public <V> Iterable<V> iterableResults() {
		return null;
	}

	public ResultCollector<?, ?> getResultColector() {
		// Returns null before any execution exists, that is, before an onXxx call or the first
		// remoteCall.
		if (this.adfExecution !=null) {
			return this.adfExecution.getAbstractFunctionExecution().getCollector();
		}
		return null;
	}

}
