/*
 * Records and lists remote service names for each grid through the MasterRegisterManager
 * singleton. registerRemoteService unpacks the grid id and service name from a RemoteServiceInfo.
 * The list methods pass the grid id and names straight through. buildRemoteServiceInfo returns an
 * empty info object for callers to fill in.
 */
package com.draledor.adf.grid.kit.pool;

import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.kit.IRemoteServiceRegister;
import com.draledor.adf.grid.kit.RemoteServiceInfo;
import com.draledor.adf.grid.master.manager.MasterRegisterManager;

import java.util.List;

public class PoolRemoteServiceRegister extends AbstractRegister implements IRemoteServiceRegister {


    @Override
    public boolean registerRemoteService(RemoteServiceInfo serviceInfo) throws ADFException {
        String gridId = serviceInfo.getGridId();
        String serviceName = serviceInfo.getServiceName();
        // Only these two fields reach the manager; no other data in serviceInfo is sent.
        return MasterRegisterManager.getInstance().registerRemoteService(gridId, serviceName);
    }

    @Override
    public RemoteServiceInfo buildRemoteServiceInfo() {
        return new RemoteServiceInfo();
    }

    @Override
    public List<String> listRemoteServiceInfoByGridId(String gridId) throws ADFException {
        return MasterRegisterManager.getInstance().listRemoteServiceInfoByGridId(gridId);
    }

    @Override
    public boolean registerRemoteServices(String gridId, List<String> serviceNames) throws ADFException {
        return MasterRegisterManager.getInstance().registerRemoteServices(gridId, serviceNames);
    }

}
