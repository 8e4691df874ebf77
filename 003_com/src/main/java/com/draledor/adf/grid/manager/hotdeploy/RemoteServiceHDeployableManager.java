/*
 * Stores services like its parent, then records remote-service status and registers each service
 * with a management-bean helper. Any exception during registration is logged with its message and
 * swallowed, so callers never see it. The map entry stays in place when a later step fails,
 * because the map write happens first. Unregistering removes the map entry before the management
 * unregistration, and that path has no exception handling.
 */
package com.draledor.adf.grid.manager.hotdeploy;

import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.manager.register.LocalRegisterManager;
import com.draledor.adf.grid.master.domain.ValidStatus;
import com.draledor.adf.grid.mbean.common.MBeanUtil;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.utils.LogUtil;

import org.springframework.core.annotation.AnnotationUtils;

public class RemoteServiceHDeployableManager extends AbstractDeployableManager {

    @Override
    public void register(String srvId, Object bean) {
        try {
            super.register(srvId, bean);

            registerRemoteServiceInfo(srvId, bean);

            MBeanUtil.registerServiceToAdfManager(srvId, bean);
        } catch (Exception e) {
            LogUtil.getCoreLog().error("Register removice service {} failed. Error: {}.", srvId, e.getMessage());
        }
    }

    @Override
    public void unregister(String srvId) {
        super.unregister(srvId);

        MBeanUtil.unRegisterServiceFromAdfManager(srvId);
    }

    public void registerRemoteServiceInfo(String srvId, Object bean) {
        // Master nodes skip this step; only non-master runtimes update the local register.
        if (ADFRuntime.getRuntime().isMaster()) {
            return;
        }

        RemoteService mr = AnnotationUtils.getAnnotation(bean.getClass(), RemoteService.class);
        if (mr != null) {
            LogUtil.getCoreLog().debug("register remote service .class: {}", bean.getClass());
            RemoteService[] remoteServices = bean.getClass().getAnnotationsByType(RemoteService.class);
            RemoteService remoteService = remoteServices[0];
            // Only services whose annotation enables the security check are marked VALID in the
            // local register.
            if (remoteService != null && remoteService.securityCheckFlag()) {
                LocalRegisterManager.getInstance().updateRemoteService(srvId, ValidStatus.VALID, false);
            }
        }
    }

}
