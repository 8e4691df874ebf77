/*
 * Hands out a cached queue manager for each register type. On first request it maps the enum value
 * to a concrete manager class, then stores the result in a concurrent map. Later requests for the
 * same type return the stored instance.
 */
package com.draledor.adf.grid.manager;

import com.google.common.collect.Maps;
import com.draledor.adf.grid.manager.register.GridRegisterQueueManager;
import com.draledor.adf.grid.manager.register.LocalRegisterQueueManager;
import com.draledor.adf.grid.manager.register.PathRegisterQueueManager;
import com.draledor.adf.grid.manager.register.PermissionSyncQueueManager;
import com.draledor.adf.grid.manager.register.RemoteServiceRegisterQueueManager;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Map;

public class RegisterQueueFactory {

    private static Map<RegisterType, RegisterQueueManager> registerQueueManagerMap = Maps.newConcurrentMap();

    public static RegisterQueueManager getQueueManger(RegisterType type) {

        if (registerQueueManagerMap.containsKey(type)) {
            return registerQueueManagerMap.get(type);
        }

        RegisterQueueManager queueManager = initRegister(type);
        // Concurrent map values cannot be null, and an unmatched type yields null, so such a type
        // is never cached and is resolved again on each call.
        if (queueManager != null) {
            registerQueueManagerMap.put(type, queueManager);
        }
        return queueManager;
    }

    private static RegisterQueueManager initRegister(RegisterType type) {

        // Each of the five RegisterType values has its own branch here. A value added to the enum
        // without a branch falls through to the log line and returns null.
        if (RegisterType.RG_GRID == type) {
            return new GridRegisterQueueManager();
        } else if (RegisterType.RG_REGION == type) {
            return new PathRegisterQueueManager();
        } else if (RegisterType.RG_REMOTE_SERVICE == type) {
            return new RemoteServiceRegisterQueueManager();
        }else if(RegisterType.RG_LOCAL == type){
            return new LocalRegisterQueueManager();
        }else if(RegisterType.PERMISSION_SYNC == type){
            return new PermissionSyncQueueManager();
        }
        // This information should never display in normal case, just in case
        LogUtil.getCoreLog().info("not found any queue manager; type:{}",type);
        return null;

    }

    public enum RegisterType {RG_GRID, RG_REGION, RG_REMOTE_SERVICE,RG_LOCAL,PERMISSION_SYNC}

}
