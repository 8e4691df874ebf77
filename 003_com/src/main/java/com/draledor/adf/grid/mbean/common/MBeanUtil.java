/*
 * Builds JMX ObjectNames for the local GemFire member or for the whole distributed system, and
 * registers, unregisters and looks up internal MBeans through the SystemManagementService of the
 * running cache. Beans that carry the RemoteService annotation get their own MBean and are also
 * recorded with the ADF manager MBean. If no cache exists yet, registerServiceToAdfManager parks
 * them in tempRemoteServiceMap, and registerAdfManagerMbean later drains that map through
 * processHotdeployService. On the client side, adfManageInvoke and findAdfMangerBeanInstanceMap
 * call the distributed ADF manager MBean over an MBeanServerConnection, and the Lucene helpers
 * route cache operations to per-region counters.
 */
package com.draledor.adf.grid.mbean.common;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Operation;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.gemstone.gemfire.management.ManagementService;
import com.gemstone.gemfire.management.internal.SystemManagementService;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.manager.HotdeployHelper;
import com.draledor.adf.grid.manager.ManagerTypes;
import com.draledor.adf.grid.mbean.adfmanager.AdfManagerMBean;
import com.draledor.adf.grid.mbean.adfmanager.AdfManagerMXBean;
import com.draledor.adf.grid.mbean.lucene.LuceneMBean;
import com.draledor.adf.grid.mbean.lucene.LuceneMXBean;
import com.draledor.adf.grid.mbean.lucene.LuceneStatistics;
import com.draledor.adf.grid.mbean.remoteservice.RemoteServiceMBean;
import com.draledor.adf.grid.mbean.remoteservice.RemoteServiceStatistics;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.CompositeDataSupport;
import javax.management.openmbean.CompositeType;
import javax.management.openmbean.OpenDataException;
import javax.management.openmbean.OpenType;
import javax.management.openmbean.SimpleType;
import javax.management.openmbean.TabularDataSupport;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.util.StringUtils;

/** 
 *  
 * MBeanUtil Description: The tool class of mbean 
 * 
 */
@SuppressWarnings("unused")
public class MBeanUtil {
    /**
     * findAdfMangerBeanInstanceMap sends the name of the chosen constant, through toString, as the
     * single String argument of the remote findInstanceMap operation.
     */
    public enum AdfAttributesTypes {hotRemoteService, temporalStatistics, serverProperties}

    /**
     * The service names below go unescaped into the service= key of the ObjectNames built here, so
     * they must not contain commas, equals signs or colons.
     */
    public static final String SERVICE_REMOTESERVICE = "RemoteService";

    public static final String SERVICE_LUCENE = "LuceneIndexer";

    public static final String SERVICE_ASYNCEVENTQUEUE = "AsyncEventQueue";

    /**
     * These two values name the single ADF manager MBean, in both its per-member and its
     * distributed form.
     */
    public static final String SERVICE_ADFMANAGER = "ADFManager";

    public static final String NAME_ADFMANAGER = "ManagerMbean";


    /**
     * Create a ObjectName
     *
     * @param service service
     * @param name    name
     * @return ObjectName
     */
    public static ObjectName getObjectName(String service, String name) {
        // The member name comes from whatever cache CacheFactory.getAnyInstance returns, so a
        // cache must already exist when this is called.
        String memberName =
                CacheFactory.getAnyInstance().getDistributedSystem().getDistributedMember().getName();
        ObjectName objectName = null;
        try {
            // For example, service RemoteService, name orderService and member server1 give
            // GemFire:service=RemoteService,name=orderService,type=Member,member=server1; a name
            // holding a comma or colon makes the name malformed, and the method then returns null.
            objectName =
                    new ObjectName(
                            "GemFire:service=" + service + ",name=" + name + ",type=Member" + ",member=" + memberName);
        } catch (MalformedObjectNameException e) {
            e.printStackTrace();
        }
        return objectName;
    }

    /**
     * Create a distributed ObjectName
     *
     * @param service service
     * @param name    name
     * @return ObjectName
     */
    public static ObjectName getDistributedObjectName(String service, String name) {
        ObjectName objectName = null;
        try {
            // No member key is added and no cache is touched, so this works from a client: the ADF
            // manager gives GemFire:service=ADFManager,name=ManagerMbean,type=Distributed.
            objectName = new ObjectName("GemFire:service=" + service + ",name=" + name + ",type=Distributed");

        } catch (MalformedObjectNameException e) {
            e.printStackTrace();
        }
        return objectName;
    }

    /**
     * Increase the Lucene index statistics
     *
     * @param statistic Lucene statistics class
     * @param op        operation
     * @param start     start time
     */
    public static void incLuceneIndexStatistic(LuceneStatistics statistic, Operation op, long start) {
        // A null statistic or operation records nothing; getLuceneIndexerStatistics returns null
        // for an unregistered region, and that call then becomes a no-op.
        if (statistic != null && op != null) {
            if (op.isCreate()) {
                // The caller's start time and the statistic's own current time bound the timing
                // that is recorded.
                statistic.endWrite(start, statistic.getStatTime());

            } else if (op.isUpdate()) {
                statistic.endUpdate(start, statistic.getStatTime());

            } else if (op.isDestroy()) {
                // Destroy and invalidate are both counted as removals, because each takes the
                // entry out of the index view.
                statistic.endRemove(start, statistic.getStatTime());

            } else if (op.isInvalidate()) {
                statistic.endRemove(start, statistic.getStatTime());

            } else {
                // Any other operation kind is counted once as unhandled and records no timing.
                statistic.incUnhandleds(1L);
            }
        }
    }

    /**
     * Register ADFAggregator
     */
    public static void registerADFAggregator() {
        SystemManagementService service = (SystemManagementService) ManagementService.getManagementService(
                CacheFactory.getAnyInstance());
        // The bridge and the aggregator share the same management service, and the aggregator is
        // then added to it as a proxy listener.
        ADFDistributedSystemBridge bridge = new ADFDistributedSystemBridge(service);
        ADFAggregator listener = new ADFAggregator(bridge);
        listener.setService(service);
        service.addProxyListener(listener);
        LogUtil.getCoreLog()
                .info("Register ADFAggregator success!");
    }

    /**
     * Register MBean
     *
     * @param objectName object name
     * @param mbean      mbean object
     * @return boolean
     */
    public static boolean registerInternalMBean(ObjectName objectName, Object mbean) {

        SystemManagementService service = (SystemManagementService) ManagementService.getManagementService(
                CacheFactory.getAnyInstance());

        // A null name, which getObjectName returns when building the name failed, is reported as
        // false before anything is registered.
        if (objectName == null) {
            return false;
        }

        // Registration happens only when nothing is bound to the name yet, so a repeated call
        // skips the work but still returns true; true means the name is bound, not that it was
        // bound just now.
        if (service.getJMXAdapter().getMBeanObject(objectName) == null) {

            service.registerInternalMBean(mbean, objectName);
            // The first interface that the mbean's class directly implements is used as the
            // federated management interface, so that class must list its management interface
            // first.
            service.federate(objectName, mbean.getClass().getInterfaces()[0], true);

            LogUtil.getCoreLog().info("MBean {} registered.", objectName);

        }

        return true;
    }

    /**
     * unRegister MBean
     *
     * @param objectName object name
     * @return boolean
     */
    public static boolean unRegisterInternalMBean(ObjectName objectName) {

        SystemManagementService service = (SystemManagementService) ManagementService.getManagementService(
                CacheFactory.getAnyInstance());

        // Unregistering only happens when an MBean is bound to the name; the method returns true
        // in every case that does not throw.
        if (objectName != null && service.getJMXAdapter().getMBeanObject(objectName) != null) {

            service.unregisterMBean(objectName);
            LogUtil.getCoreLog()
                    .info("unRegister mbean success! ObjectName is:{}", objectName);
        }

        return true;
    }

    /**
     * Get remote service statistics
     *
     * @param serviceName service name
     * @return Mbean RemoteServiceStatistics
     */
    public static RemoteServiceStatistics getRemoteServiceStatistics(String serviceName) {
        SystemManagementService service = (SystemManagementService) ManagementService.getManagementService(
                CacheFactory.getAnyInstance());
        // The RemoteService MBean for this name must already be registered, because the lookup
        // result is dereferenced without a check.
        RemoteServiceMBean bean = (RemoteServiceMBean) service.getJMXAdapter().getMBeanObject(
                getObjectName(SERVICE_REMOTESERVICE, serviceName));
        RemoteServiceStatistics stats = bean.getBridge().getStats();
        return stats;
    }

    /**
     * Register Remote service Mbean
     *
     * @param serviceName service name
     * @param bean        bean object
     * @return boolean
     */
    public static boolean registerRemoteServiceMBean(String serviceName, Object bean) {

        // A bean without the RemoteService annotation is skipped silently, yet the method still
        // returns true.
        if (checkRemoteServie(bean)) {
            RemoteServiceMBean mbean = new RemoteServiceMBean(serviceName);

            // The security-check flag is computed from the service bean and set before the MBean
            // is bound.
            mbean.setSecurityCheckFlag(SecUtils.remoteserviceSecurityCheckFlag(bean));

            ObjectName objectName = getObjectName(SERVICE_REMOTESERVICE, serviceName);
            // An MBean already bound under this name is kept as it is, so the new mbean and its
            // flag are discarded, although the log line still reports success.
            registerInternalMBean(objectName, mbean);

            LogUtil.getCoreLog()
                    .info("register RemoteServiceMBean success! ObjectName is:{}", objectName);
        }
        return true;
    }

    /**
     * check remote service
     *
     * @param bean bean object
     * @return boolean
     */
    public static boolean checkRemoteServie(Object bean) {
        // Only the runtime class of the bean is inspected, so the bean must not be null.
        RemoteService mr = AnnotationUtils.getAnnotation(bean.getClass(), RemoteService.class);
        if (mr != null) {
            return true;
        }
        return false;
    }

    /**
     * Register remote service mbean list
     *
     * @param beans beans object
     * @return boolean
     */
    public static boolean registerRemoteServiceMBeanList(Map<String, Object> beans) {
        // Each map key becomes the MBean name, and each value is checked for the annotation
        // separately.
        for (Map.Entry<String, Object> item : beans.entrySet()) {
            registerRemoteServiceMBean(item.getKey(), item.getValue());
        }
        return true;
    }

    /**
     * Register a ManagerMbean
     *
     * @return boolean
     */
    public static boolean registerAdfManagerMbean() {

        AdfManagerMXBean mbean = new AdfManagerMBean();
        ObjectName objectName = getObjectName(SERVICE_ADFMANAGER, NAME_ADFMANAGER);
        // The manager MBean must be bound before the next step, because
        // registerServiceToAdfManager looks it up and returns false when it is missing.
        registerInternalMBean(objectName, mbean);

        LogUtil.getCoreLog().info("register AdfManagerMbean success! ");

        registerServiceToAdfManager();

        // Services that were parked while no cache existed are replayed only after the manager and
        // the current registry have been handled.
        processHotdeployService();

        return true;
    }

    /**
     * Register service to ADF manager
     */
    public static void registerServiceToAdfManager() {
        // Every entry of the hot-deploy remote-service registry is offered to the manager; a null
        // registry is skipped.
        Map<String, Object> map = HotdeployHelper.getInstance(ManagerTypes.remoteService).getRegistry();

        if (map != null) {
            Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> entry = it.next();

                registerServiceToAdfManager(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Holds services parked by service name until processHotdeployService drains them; a later put
     * under the same name replaces the earlier bean, and the concurrent map lets entries be
     * removed while they are being iterated.
     */
    static Map<String, Object> tempRemoteServiceMap = new ConcurrentHashMap<>();

    /**
     * Process hot-deploying services
     */
    public static void processHotdeployService() {
        // The parked entries are replayed only after the ADF manager MBean is registered, and each
        // entry is removed as it is replayed so a second call does not register it again.
        tempRemoteServiceMap.keySet().forEach(k -> {
            // The remove call returns null when another caller has already drained this key, so
            // only one caller replays each entry.
            Object v = tempRemoteServiceMap.remove(k);
            if (v != null) {
                registerRemoteServiceMBean(k, v);
            }
        });
    }

    /**
     * Register service to ADF manager
     *
     * @param serviceName service name
     * @param bean        bean object
     * @return boolean
     */
    public static boolean registerServiceToAdfManager(String serviceName, Object bean) {
        GemFireCacheImpl cache = GemFireCacheImpl.getInstance();
        if (cache == null) {

            // cache not ready yet; keep the service until processHotdeployService runs
            tempRemoteServiceMap.put(serviceName, bean);
            return false;
        }
        SystemManagementService service = (SystemManagementService) ManagementService.getManagementService(
                CacheFactory.getAnyInstance());
        // No management service means nothing can be recorded, and unlike the no-cache case the
        // bean is not parked.
        if (service == null) {
            return false;
        }

        AdfManagerMBean adfManagerMbean = (AdfManagerMBean) service.getJMXAdapter().getMBeanObject(
                getObjectName(SERVICE_ADFMANAGER, NAME_ADFMANAGER));

        // A missing manager MBean or a null bean returns false without parking, so that service
        // stays unknown to the manager until it is registered again.
        if (adfManagerMbean == null || bean == null) {
            return false;
        }
        RemoteService mr = AnnotationUtils.getAnnotation(bean.getClass(), RemoteService.class);

        if (mr != null) {
            // The bridge records the service name together with the bean's class, not the bean
            // instance.
            adfManagerMbean.getBridge()
                    .registerService(serviceName, bean.getClass());

            LogUtil.getCoreLog().debug("RemoteService {} registered.", serviceName);

            return true;
        }
        LogUtil.getCoreLog()
                .debug("register remoteservice with adfmanagerMban failure!" +
                        "the {} annotationType is not RemoteService!", serviceName);

        return false;
    }

    /**
     * Unregister service from ADF manager, as registerServiceToAdfManager registers it
     *
     * @param serviceName service name
     * @return boolean
     */
    public static boolean unRegisterServiceFromAdfManager(String serviceName) {
        SystemManagementService service = (SystemManagementService) ManagementService.getManagementService(
                CacheFactory.getAnyInstance());
        AdfManagerMBean adfManagerMbean = (AdfManagerMBean) service.getJMXAdapter().getMBeanObject(
                getObjectName(SERVICE_ADFMANAGER, NAME_ADFMANAGER));
        // The && returns false when the manager MBean is missing, and the bridge's own result
        // otherwise.
        return adfManagerMbean != null && adfManagerMbean.getBridge().unRegisterService(serviceName);
    }

    /**
     * register Lucene Indexer MBean
     *
     * @param regionPath region path
     * @return boolean
     */
    public static boolean registerLuceneIndexerMbean(String regionPath) {
        LuceneMXBean mbean = new LuceneMBean(regionPath);
        // The region path is the name value itself, so region /orders gives name=/orders, and each
        // region has one Lucene MBean.
        ObjectName objectName = getObjectName(SERVICE_LUCENE, regionPath);
        registerInternalMBean(objectName, mbean);

        LogUtil.getCoreLog()
                .debug("register luceneMbean success! objectname is :{}", objectName);

        return true;
    }

    /**
     * get Lucene Indexer statistics
     *
     * @param regionpath region path
     * @return Mbean LuceneIndexer
     */
    public static LuceneStatistics getLuceneIndexerStatistics(String regionpath) {
        SystemManagementService service = (SystemManagementService) ManagementService.getManagementService(
                CacheFactory.getAnyInstance());

        LuceneMBean bean = (LuceneMBean) service.getJMXAdapter().getMBeanObject(
                getObjectName(SERVICE_LUCENE, regionpath));

        // An unregistered region yields null instead of an exception, which callers can pass
        // straight to incLuceneIndexStatistic.
        if (bean != null) {
            LuceneStatistics stats = bean.getBridge().getStats();
            return stats;
        } else {

            LogUtil.getCoreLog()
                    .debug("Get lucene statistics failure! the region path is : {}", regionpath);
            return null;
        }

    }

    /**
     * Connvert path to AQ name
     *
     * @param fullPath full path
     * @return String
     */
    public static String fullPathToAQName(String fullPath) {
        // Each slash becomes an underscore after the AQ_ prefix, so /orders/eu gives
        // AQ__orders_eu.
        return "AQ_" + StringUtils.replace(fullPath, "/", "_");
    }

    /**
     * Get AQ object name
     *
     * @param service  service name
     * @param fullPath full path
     * @return Mbean ObjectName
     */
    public static ObjectName getAqObjectName(String service, String fullPath) {
        String memberName =
                CacheFactory.getAnyInstance().getDistributedSystem().getDistributedMember().getName();
        ObjectName objectName = null;
        try {
            // The queue key replaces the name key, so service AsyncEventQueue, path /orders and
            // member server1 give
            // GemFire:service=AsyncEventQueue,queue=AQ__orders,type=Member,member=server1.
            objectName =
                    new ObjectName(
                            "GemFire:service=" + service + ",queue=" + fullPathToAQName(fullPath) + ",type=Member" +
                                    ",member=" + memberName);
        } catch (MalformedObjectNameException e) {
            e.printStackTrace();
        }
        return objectName;
    }


    /**
     * Invoke a method through the distributed ADF manager MBean
     *
     * @param serverConnection serverConnection
     * @param param            MbeanParams
     * @return java.lang.String
     */

    public static String adfManageInvoke(MBeanServerConnection serverConnection, MbeanParams param) {

        // Every caught failure is only logged, so an empty string is returned and callers cannot
        // tell failure apart from an empty result.
        String result = "";
        try {
            ObjectName name = getDistributedObjectName(MBeanUtil.SERVICE_ADFMANAGER,
                    MBeanUtil.NAME_ADFMANAGER);

            // The four item names match the getters and the @ConstructorProperties names of
            // MbeanParams, and each item is a plain string.
            CompositeType paramsType = new CompositeType(MbeanParams.class.getName(), " MbeanParams---",
                    new String[]{"clsName", "methodName", "paramClsStr", "paramValueStr"},
                    new String[]{"-clsName-", "-methodName-", "-paramCls-", "-paramValue-"},
                    new OpenType[]{SimpleType.STRING, SimpleType.STRING, SimpleType.STRING, SimpleType.STRING});

            // The two parameter lists are sent as JSON text, so a call built with paramLong(5L)
            // carries a class list holding java.lang.Long and a value list holding 5.
            CompositeData paramsData = new CompositeDataSupport(paramsType,
                    new String[]{"clsName", "methodName", "paramClsStr", "paramValueStr"},
                    new Object[]{param.getClsName(), param.getMethodName(),
                            JsonUtils.objectToJson(param.getParamCls()),
                            JsonUtils.objectToJson(param.getParamValue())});

            // The remote operation is called invoke, and its signature must list CompositeData as
            // its only parameter type, or the server cannot match it.
            result = serverConnection.invoke(name,
                    "invoke",
                    new Object[]{paramsData},
                    new String[]{CompositeData.class.getName()}).toString();
        } catch (OpenDataException e) {
            LogUtil.getCoreLog()
                    .error("invoke remote mbean failure! params or result is not openType! Exception:{}", e);
        } catch (InstanceNotFoundException e) {
            LogUtil.getCoreLog()
                    .error("invoke remote mbean failure! Mbean does not exist! Exception:{}", e);
        } catch (MBeanException e) {
            LogUtil.getCoreLog()
                    .error("invoke remote mbean failure! Exception:{}", e);
        } catch (ReflectionException e) {
            LogUtil.getCoreLog()
                    .error("invoke remote mbean failure! Exception:{}", e);
        } catch (IOException e) {
            LogUtil.getCoreLog()
                    .error("invoke remote mbean failure! Exception:{}", e);
        }
        return result;
    }




    /**
     * To obtain the attribute value of the remote method instance
     *
     * @param serverConnection serverConnection
     * @param type attributesType
     * @return Map
     */

    public static Map<String, Object> findAdfMangerBeanInstanceMap(MBeanServerConnection serverConnection,AdfAttributesTypes type){
        ObjectName name = getDistributedObjectName(SERVICE_ADFMANAGER, NAME_ADFMANAGER);
        Map<String, Object> map = new HashMap<String, Object>();

        try {
            // The type's name selects which attribute set the remote findInstanceMap returns, and
            // the result is expected to be tabular data.
            TabularDataSupport attributesData = (TabularDataSupport) serverConnection.invoke(name, "findInstanceMap",
                    new Object[]{type.toString()}, new String[]{String.class.getName()});
            // The keys of the tabular data are row indexes and are ignored; only the composite
            // rows are read.
            Set<Map.Entry<Object, Object>> set = attributesData.entrySet();
            for(Map.Entry<Object, Object> entry :set){
                CompositeDataSupport values =
                        (CompositeDataSupport) entry.getValue();
                    // Each row must hold a String under key and JSON object text under value; the
                    // value is parsed into a HashMap and stored under the key, and a later row
                    // with the same key replaces an earlier one.
                    map.put((String) values.get("key"),JsonUtils.jsonToObject(values.get("value").toString(),HashMap.class));

            }

        } catch (InstanceNotFoundException e) {
            // A failure here is printed, and the map is returned holding whatever rows were read
            // before it.
            e.printStackTrace();
        } catch (MBeanException e) {
            e.printStackTrace();
        } catch (ReflectionException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return map;
    }

}
