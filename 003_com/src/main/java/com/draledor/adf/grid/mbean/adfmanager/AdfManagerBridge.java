/*
 * Keeps a per-node registry of objects grouped by attribute type and serves it to management:
 * construction loads server properties into it, remote service classes are registered and removed
 * by name, and callers can list a service's annotated methods or reflectively call a method on any
 * loadable class. The registry is a static two-level map, so every bridge in the JVM shares the
 * same entries. Results are returned as JSON strings.
 */
package com.draledor.adf.grid.mbean.adfmanager;

import com.gemstone.gemfire.cache.CacheFactory;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.grid.mbean.common.MBeanUtil;
import com.draledor.adf.grid.mbean.common.MbeanParams;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.annotation.AnnotationUtils;

/**
 * adf manager bridge
 * <p>
 * 提供了对分布式的支持,每个节点的 AdfManagerMBean 类对应的 AdfManagerBridge 负责自己的内容管理,提供给Management 服务器.
 * 再由管控服务器进行聚合.
 */

public class AdfManagerBridge {

    /**
     * Read once at class load from the member of the open cache instance; every bridge reports
     * this same name.
     */
    private static final String memberName = CacheFactory.getAnyInstance().getDistributedSystem().getDistributedMember().getName();
    /**
     * Maps each type to a map of key to value and is shared by all instances. A type's inner map
     * is created on its first register and never removed, so lookups return null for that type
     * only before then.
     */
    protected static ConcurrentHashMap<MBeanUtil.AdfAttributesTypes, ConcurrentHashMap<String, Object>> defMap = new ConcurrentHashMap<MBeanUtil.AdfAttributesTypes, ConcurrentHashMap<String, Object>>();


    /**
     * get current InstanceMap  by type in AdfManagerMbean.
     * return InstanceMap in ConcurrentHashMap<String, Object>;
     */
    public static ConcurrentHashMap<String, Object> getInstanceMap(MBeanUtil.AdfAttributesTypes type) {
        return defMap.get(type);
    }


    /**
     * get current  List Remote Service Methods by  remote service name in target ADF Server inner.
     * return result as a json list
     *
     * @param remoteServiceName : target remote service name only!
     */
    public String listRemoteServiceMethod(String remoteServiceName) {
        Map<String, Object> map = getInstanceMap(MBeanUtil.AdfAttributesTypes.hotRemoteService);
        List<HashMap<String, Object>> result = new ArrayList<HashMap<String, Object>>();
        // A missing service map, a null or empty name, or an unknown name all yield the JSON of an
        // empty list, never null.
        if ((map == null) || (remoteServiceName == null || remoteServiceName.isEmpty())) {
            return JsonUtils.objectToJson(result);
        }
        Class cls = (Class) map.get(remoteServiceName);
        if (cls == null) {
            return JsonUtils.objectToJson(result);
        }

        // getMethods includes inherited public methods. Only those carrying RemoteMethod, directly
        // or as a meta-annotation found through AnnotationUtils, are listed, each as its name,
        // parameter types and the annotation's type.
        Method[] methods = cls.getMethods();
        for (int i = 0; i < methods.length; i++) {
            Method m = methods[i];
            RemoteMethod ann = AnnotationUtils.getAnnotation(m, RemoteMethod.class);
            if (ann != null) {
                HashMap<String, Object> methodAttributeMap = new HashMap<String, Object>();
                methodAttributeMap.put("methodName", m.getName());
                methodAttributeMap.put("methodParamType", m.getParameterTypes());
                methodAttributeMap.put("executeType", ann.type());
                result.add(methodAttributeMap);
            }
        }
        return JsonUtils.objectToJson(result);
    }



    public AdfManagerBridge() {
        // Each new bridge re-reads the configuration; keys are item names, so repeated
        // construction overwrites the same serverProperties entries.
        initConfig();
    }

    /**
     * Register any kind of inner instance to map,to support the mbean runs.
     *
     * @param type
     * @param key
     * @param value
     * @return always true
     */
    public static boolean register(MBeanUtil.AdfAttributesTypes type, String key, Object value) {
        // putIfAbsent keeps a map created by a concurrent call for the same type, so the lookup
        // below always finds one. A repeated key overwrites its value.
        if (getInstanceMap(type) == null) {
            defMap.putIfAbsent(type, new ConcurrentHashMap<String, Object>());
        }
        getInstanceMap(type).put(key, value);
        LogUtil.getCoreLog().debug("register item success ! key:{} ,value: {}", new Object[]{key, value});
        return true;
    }

    /**
     * remove any item from inner map by key. if the map of the given type does not exist, it logs it and returns false.
     *
     * @param type
     * @param key
     */
    public static boolean unRegister(MBeanUtil.AdfAttributesTypes type, String key) {
        // Returns true whenever the type's map exists, even if the key was absent, and false only
        // if that type was never registered.
        if (getInstanceMap(type) != null) {
            getInstanceMap(type).remove(key);
            LogUtil.getCoreLog().debug("unregister item success! key:{}", new Object[]{key});
            return true;
        } else {
            LogUtil.getCoreLog().debug("unregister item failure,  InstanceMap is null! key is:" + key);
            return false;
        }
    }

    public void initConfig() {
        for (ADFConfigHelper.ITEMS item : ADFConfigHelper.ITEMS.values()) {
            String value = ADFConfigHelper.getProperty(item);
            if (value != null) {
                register(MBeanUtil.AdfAttributesTypes.serverProperties, item.name(), value);
            }
        }
    }

    public boolean registerService(String serviceName, Class cls) {
        return register(MBeanUtil.AdfAttributesTypes.hotRemoteService, serviceName, cls);
    }

    public boolean unRegisterService(String serviceName) {
        return unRegister(MBeanUtil.AdfAttributesTypes.hotRemoteService, serviceName);
    }

    public Map getRemoteServiceMap() {
        return getInstanceMap(MBeanUtil.AdfAttributesTypes.hotRemoteService);
    }

    public String getMemberName() {
        return memberName;
    }

    public String invoke(String className, String methodName, String[] paramClass, String[] params) {
        try {
            // A fresh instance is built per call through the no-argument constructor, so no state
            // carries over between calls.
            Class cls = Class.forName(className);
            Object obj = cls.newInstance();
            Class[] paramC = null;
            Object[] paramV = null;
            // With no parameter types paramC stays null, which getMethod treats as a no-argument
            // lookup.
            if (!((paramClass == null || paramClass.length==0))) {
                paramC = new Class[paramClass.length];
                for (int i = 0; i < paramClass.length; i++) {
                    Class pcls = Class.forName(paramClass[i]);
                    paramC[i]=pcls;
                }
            }

            // Each value is converted with the class at the same index of paramClass.
            if (!((params == null || params.length== 0))) {
                paramV = new Object[params.length];
                for (int i = 0; i < params.length; i++) {
                    Class pcls = Class.forName(paramClass[i]);
                    paramV[i] = MbeanParams.convertToObject(pcls, params[i]);
                }
            }

            Method med = cls.getMethod(methodName, paramC);
            return JsonUtils.objectToJson(med.invoke(obj, paramV));

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Each caught reflection failure, including an exception thrown by the target method, only
        // prints a stack trace and leads here to null; other runtime exceptions propagate.
        return null;

    }
}
