/*
 * Hooks into Spring bean creation so that each initialised bean is checked and handed to the grid
 * registries it qualifies for: Gemfire functions, async listeners, async and raw-data event
 * filters, hot-deploy cache callbacks and remote services. postProcessAfterInitialization runs
 * these checks in a fixed order. Each check reads the bean's class annotations or interfaces, and
 * most also read the ADFRuntime side flags. Every check returns the same bean instance, so Spring
 * keeps the original object rather than a wrapper. One bean can be registered by several checks if
 * it carries several markers.
 */
package com.draledor.adf.config.context;

import com.gemstone.gemfire.cache.CacheListener;
import com.gemstone.gemfire.cache.CacheWriter;
import com.draledor.adf.client.api.async.ADFAsyncListener;
import com.draledor.adf.client.api.remote.IRawDataEventFilter;
import com.draledor.adf.client.api.remote.RawDataEventFilter;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.client.api.impl.AsyncListenerManager;
import com.draledor.adf.grid.manager.HotdeployHelper;
import com.draledor.adf.grid.manager.ManagerTypes;
import com.draledor.adf.grid.manager.hotdeploy.ADFHotDeploy;
import com.draledor.adf.grid.manager.hotdeploy.ADFInternalHDeployManager;
import com.draledor.adf.grid.manager.hotdeploy.IAdfPartitionListener;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.support.hotdeploy.HotDeployContext;
import com.draledor.adf.grid.support.listener.filter.AsyncEventFilter;
import com.draledor.adf.grid.support.listener.filter.IAsyncEventFilter;
import com.draledor.adf.grid.support.management.AdminService;
import com.draledor.adf.grid.support.management.function.IAdminFunction;
import com.draledor.adf.grid.support.management.function.Params;
import com.draledor.adf.grid.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.data.gemfire.function.GemfireFunctionUtils;
import org.springframework.data.gemfire.function.annotation.GemfireFunction;
import org.springframework.util.ReflectionUtils;

public class ServerInternalBeanPosterProcessor implements BeanPostProcessor {


    /**
     * Nothing is done before initialisation, so beans are registered only after Spring has
     * injected and initialised them.
     */
    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        // Function registration runs first and returns nothing; the later steps reassign bean, but
        // each one returns its argument unchanged.
        registerAnyDeclaredGemfireFunctionMethods(bean);
        bean = registerAsyncListener(bean, beanName);
        bean = registerAsyncFilter(bean, beanName);
        bean = registerRawDataFilter(bean, beanName);
        bean = registerADFInternalResouce(bean, beanName);
        bean = registerRemoteService(bean,beanName);

        return bean;
    }

    /**
     * Runs only on the data-store side. A class annotated with RemoteService is registered with
     * the remote-service hot-deploy manager under its bean name. That name gets the current
     * hot-deploy namespace as a prefix unless the namespace is empty or PRD. Example: namespace
     * DEV and bean pdxTool give the key DEV/pdxTool.
     */
    private Object registerRemoteService(Object bean, String beanName) {
        if(!ADFRuntime.getRuntime().isDataStoreSide()) return bean;
        RemoteService ann = AnnotationUtils.getAnnotation(bean.getClass(), RemoteService.class);
        if( ann == null ) return bean;
        String nm = HotDeployContext.getNamespace();
        if( !StringUtils.isEmpty(nm) &&  !"PRD".equals(nm) ) {
            beanName = nm + "/" + beanName;
        }
        HotdeployHelper.getInstance(ManagerTypes.remoteService).register(beanName,bean);
        LogUtil.getCoreLog().debug("Register remote service {}/{}", beanName, bean.getClass().getSimpleName());
        return bean;
    }

    /**
     * Registers ADFAsyncListener implementations with AsyncListenerManager whatever the runtime
     * side; no annotation is needed.
     */
    private Object registerAsyncListener(Object bean, String beanName) {

        if (bean instanceof ADFAsyncListener) {
            ADFAsyncListener task = (ADFAsyncListener) bean;
            LogUtil.getCoreLog().debug("Regiser AsyncListener [{}] {}", beanName, bean);
            AsyncListenerManager.register(task);
        }
        return bean;
    }

    /**
     * Tries two paths in order. A class annotated with AdminService exposes its doExecute(Object)
     * method as a function. Its id is the annotation's name, which overrides any id attribute.
     * Otherwise an IAdminFunction bean exposes its execFunc(Params) method. Nested annotations are
     * turned into maps when the attributes are read.
     */
    private void registerAnyDeclaredGemfireFunctionMethods(Object bean) {
        AdminService anno = AnnotationUtils.getAnnotation(bean.getClass(), AdminService.class);
        if (anno != null) { // register the bean's doExecute method as the function
            Map<String, Object> attributes = AnnotationUtils.getAnnotationAttributes(anno, false, true);
            attributes.put("id", anno.name());
            Method method = ReflectionUtils.findMethod(bean.getClass(), "doExecute", new Class[]{Object.class});
            GemfireFunctionUtils.registerFunctionForPojoMethod(bean, method, attributes, false);
            LogUtil.getCoreLog().debug("register as Gemfire function[{}] {}", attributes.get("id"), bean.getClass().getSimpleName());
            return;
        } else if (bean instanceof IAdminFunction) { // no AdminService annotation needed
            Method method = ReflectionUtils.findMethod(bean.getClass(), "execFunc", new Class[]{Params.class});
            GemfireFunction annotation = AnnotationUtils.getAnnotation(method, GemfireFunction.class);
            Map<String, Object> attributes = null;
            if (annotation != null) {
                attributes = AnnotationUtils.getAnnotationAttributes(annotation, false, true);
            }
            if (attributes == null) {
                attributes = new HashMap<>();
            }
            if (!attributes.containsKey("id")) {
                attributes.put("id", ((IAdminFunction) bean).getId());
            }
            if (!attributes.containsKey("hasResult")) {
                attributes.put("hasResult", true);
            }

            GemfireFunctionUtils.registerFunctionForPojoMethod(bean, method, attributes, false);
            if(LogUtil.getCoreLog().isDebugEnabled())
                LogUtil.getCoreLog().debug("register as Gemfire function[{}] {}", attributes.get("id"), bean.getClass().getSimpleName());
        }
    }

    /**
     * Server side only. A bean annotated with ADFHotDeploy is stored in a static slot of
     * ADFInternalHDeployManager. It is checked as CacheListener, then CacheWriter, then
     * IAdfPartitionListener, and only the first matching type is used. A later bean of the same
     * kind replaces the earlier one.
     */
    private Object registerADFInternalResouce(Object bean, String beanName) {
        ADFHotDeploy ann = AnnotationUtils.getAnnotation(bean.getClass(), ADFHotDeploy.class);
        if( ann == null ) return bean;
        if(ADFRuntime.getRuntime().isServerSide()) {
            if( bean instanceof CacheListener ) {
                ADFInternalHDeployManager.cacheListenerImpl = (CacheListener) bean;
                LogUtil.getCoreLog().debug("Register CacheListener {}/{}", beanName, bean.getClass().getSimpleName());
            } else if ( bean instanceof CacheWriter ) {
                ADFInternalHDeployManager.cacheWriterImpl = (CacheWriter) bean;
                LogUtil.getCoreLog().debug("Register CacheWriter {}/{}", beanName, bean.getClass().getSimpleName());
            } else if ( bean instanceof IAdfPartitionListener ) {
                ADFInternalHDeployManager.partitionListenerImpl = (IAdfPartitionListener) bean;
                LogUtil.getCoreLog().debug("Register PartitionListener {}/{}", beanName, bean.getClass().getSimpleName());
            }
            return bean;
        }
         else {
            return bean;
        }
    }

    /**
     * Server side only. The class needs both the RawDataEventFilter annotation and the
     * IRawDataEventFilter interface. Its registration key follows the same namespace-prefix rule
     * as remote services.
     */
    private Object registerRawDataFilter(Object bean, String beanName) {
        if(ADFRuntime.getRuntime().isServerSide()) {

            RawDataEventFilter ann = AnnotationUtils.getAnnotation(bean.getClass(), RawDataEventFilter.class);
            if( ann == null ) return bean;
            if( bean instanceof IRawDataEventFilter) {
                String nm = HotDeployContext.getNamespace();
                if( !StringUtils.isEmpty(nm) &&  !"PRD".equals(nm) ) {
                    beanName = nm + "/" + beanName;
                }
                HotdeployHelper.getInstance(ManagerTypes.rawDataFilter).register(beanName,bean);
                LogUtil.getCoreLog().debug("Register raw data filter {}/{}", beanName, bean.getClass().getSimpleName());
                return bean;
            }
            else
                return bean;
        } else {
            return bean;
        }

    }

    /**
     * Same conditions as the raw-data filter, using AsyncEventFilter and IAsyncEventFilter, but
     * the plain bean name is the key with no namespace prefix.
     */
    private Object registerAsyncFilter(Object bean, String beanName) {
        if(ADFRuntime.getRuntime().isServerSide()) {

            AsyncEventFilter ann = AnnotationUtils.getAnnotation(bean.getClass(), AsyncEventFilter.class);
            if( ann == null ) return bean;
            if( bean instanceof IAsyncEventFilter) {
                HotdeployHelper.getInstance(ManagerTypes.asyncFilter).register(beanName, bean);
                LogUtil.getCoreLog().debug("Register async filter {}/{}", beanName, bean.getClass().getSimpleName());
                return bean;
            }
            else
                return bean;
        } else {
            return bean;
        }

    }


}
