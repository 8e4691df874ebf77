/*
 * Handles the master's registration calls from grids: region grids, region paths, remote services,
 * grid and group lifecycle, and grid status, each forwarded to an injected service. The
 * single-item calls registerRegionPath, inactiveRegionPath and registerRemoteService each run
 * inside a cache transaction from CacheFactory.getAnyInstance(). In those calls a
 * CommitConflictException is logged and turned into a false result rather than thrown. The bulk
 * calls differ: registerRegionPaths uses no transaction and gathers duplicates into one exception,
 * while registerRemoteServices opens one transaction per name.
 */
package com.draledor.adf.grid.master.function;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.CacheTransactionManager;
import com.gemstone.gemfire.cache.CommitConflictException;
import com.google.common.collect.Lists;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.connect.domain.GridStatus;
import com.draledor.adf.grid.master.domain.ActiveStatus;
import com.draledor.adf.grid.master.domain.RegionGrid;
import com.draledor.adf.grid.master.domain.RegionPath;
import com.draledor.adf.grid.master.exception.InvalidDataException;
import com.draledor.adf.grid.master.service.GridService;
import com.draledor.adf.grid.master.service.GroupService;
import com.draledor.adf.grid.master.service.RegionGridService;
import com.draledor.adf.grid.master.service.RegionPathService;
import com.draledor.adf.grid.master.service.RemoteSvService;
import com.draledor.adf.grid.master.service.ResultCode;
import com.draledor.adf.grid.master.service.UserRoleService;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

@RemoteService(value = "HostBizRemoteService", securityCheckFlag = false)
public class HostBizRemoteService {
    public final static String RemoteServiceName = "HostBizRemoteService";

    @Autowired
    private UserRoleService userRoleService;
    @Autowired
    private RegionPathService regionPathService;
    @Autowired
    private RemoteSvService remoteSvService;
    @Autowired
    private RegionGridService regionGridService;
    @Autowired
    private GroupService groupService;
    @Autowired
    private GridService gridService;
    
    @RemoteMethod
    public boolean registerRegionGrid(RegionGrid data) {
        // The grid id is read from the payload and used as the key, so data.getGridId() must be
        // set.
        return regionGridService.updateRegionGrid(data.getGridId(),data);
    }
    
    @RemoteMethod
    public RegionGrid getRegionGrid(String gridId) {
        return regionGridService.getRegionGrid(gridId);
    }
    
    @RemoteMethod
    public boolean registerRegionPath(String gridId,String fullPath,String sources) {
        // Only this single-path call sets sources on the RegionPath; registerRegionPaths leaves it
        // unset.
        RegionPath regionPath = new RegionPath();
        regionPath.setRegionPath(fullPath);
        regionPath.setGridId(gridId);
        regionPath.setSources(sources);
        CacheTransactionManager cTxMgr = CacheFactory.getAnyInstance().getCacheTransactionManager();
        ResultCode rc=null;
        try {
            cTxMgr.begin();
            rc =regionPathService.registerRegionPath(regionPath);
            // A duplicate path rolls the transaction back before throwing, so this call commits
            // nothing and the caller gets InvalidDataException 3001 listing the one path.
            if(rc==ResultCode.REPEAT_PATH_EXCPTION){
                InvalidDataException ex =new InvalidDataException(3001, "region path has exist path="+fullPath);
                ex.putParam("INVALID_REGIONPATH_LIST", Lists.newArrayList(fullPath));
                cTxMgr.rollback();
                throw ex;
            }
            cTxMgr.commit();
        } catch (CommitConflictException e) {
            LogUtil.getCoreLog().error("CommitConflictException:{}", e.getMessage());
            rc = null;
        }
        return rc==ResultCode.SUCCESS;
    }
    
    @RemoteMethod
    public boolean inactiveRegionPath(String gridId,String fullPath) {
        RegionPath regionPath = new RegionPath();
        regionPath.setRegionPath(fullPath);
        regionPath.setGridId(gridId);
        CacheTransactionManager cTxMgr = CacheFactory.getAnyInstance().getCacheTransactionManager();
        ResultCode rc=null;
        try {
            cTxMgr.begin();
            // The path is marked INACTIVE, not removed; listRegionPathByGridId then leaves it out
            // because it keeps only ACTIVE entries.
            rc =regionPathService.updateRegionPath(regionPath,ActiveStatus.INACTIVE);
            cTxMgr.commit();
        } catch (CommitConflictException e) {
            LogUtil.getCoreLog().error("CommitConflictException:",e);
            rc = null;
        }
        return rc==ResultCode.SUCCESS;
    }
    

    @RemoteMethod
    public boolean registerRegionPaths(String gridId,List<String> fullPaths) {
        // Gathers every duplicate so the caller gets them all in one exception rather than failing
        // at the first.
        List<String> repeatExceptionFullPaths = Lists.newArrayList();
        if(fullPaths!=null){
            for (String fullPath : fullPaths) {
                RegionPath regionPath = new RegionPath();
                regionPath.setRegionPath(fullPath);
                regionPath.setGridId(gridId);
                // No transaction surrounds this loop, and nothing here undoes the registrations of
                // non-duplicate paths when the exception below is thrown. A null list registers
                // nothing and returns true.
                ResultCode rc =regionPathService.registerRegionPath(regionPath);
                if(rc==ResultCode.REPEAT_PATH_EXCPTION){
                    repeatExceptionFullPaths.add(fullPath);
                }
            }
        }
        // Example: paths [a, b, c] with b already registered leave [b] here, and the thrown
        // InvalidDataException 3001 carries [b] under INVALID_REGIONPATH_LIST.
        if(!repeatExceptionFullPaths.isEmpty()){
            LogUtil.getCoreLog().error("repeatExceptionFullPaths:{}",repeatExceptionFullPaths);
            InvalidDataException ex =new InvalidDataException(3001, "region path has exist paths");
            ex.putParam("INVALID_REGIONPATH_LIST", Lists.newArrayList(repeatExceptionFullPaths));
            throw ex;
        }
        return true;
    }
    
    @RemoteMethod
    public List<String> listRegionPathByGridId(String gridId) {
        List<RegionPath> list =regionPathService.listRegionPathByGridId(gridId);
        List<String> results = Lists.newArrayList();
        if(list!=null){
            for (RegionPath path : list) {
                if(path.getStatus()==ActiveStatus.ACTIVE){
                    results.add(path.getRegionPath());
                }
            }
        }
        return results;
    }
    
    @RemoteMethod
    public boolean registerRemoteService(String gridId,String serviceName) {
        // The domain RemoteService needs its full package name because the simple name is taken by
        // the imported annotation.
        com.draledor.adf.grid.master.domain.RemoteService remoteService = new com.draledor.adf.grid.master.domain.RemoteService();
        remoteService.setServiceName(serviceName);
        remoteService.setGridId(gridId);
        CacheTransactionManager cTxMgr = CacheFactory.getAnyInstance().getCacheTransactionManager();
        boolean re=false;
        try {
            cTxMgr.begin();
            re = remoteSvService.registerRemoteService(remoteService);
            cTxMgr.commit();
        } catch (CommitConflictException e) {
            LogUtil.getCoreLog().error("CommitConflictException:{}", e.getMessage());
            // A commit conflict reports false, the same as a refused registration.
            re = false;
        }
        return re;
    }
    
    @RemoteMethod
    public boolean registerRemoteServices(String gridId, List<String> serviceNames) {
        boolean allRegistered = true;
        if(serviceNames!=null){
            for (String serviceName : serviceNames) {
                com.draledor.adf.grid.master.domain.RemoteService remoteService = new com.draledor.adf.grid.master.domain.RemoteService();
                remoteService.setServiceName(serviceName);
                remoteService.setGridId(gridId);
                // Each name gets its own transaction, so a refusal or conflict for one name sets
                // allRegistered to false without stopping the loop or undoing earlier names. A
                // null list returns true.
                CacheTransactionManager cTxMgr = CacheFactory.getAnyInstance().getCacheTransactionManager();
                try {
                    cTxMgr.begin();
                    if(!remoteSvService.registerRemoteService(remoteService)){
                        allRegistered = false;
                    }
                    cTxMgr.commit();
                } catch (CommitConflictException e) {
                    LogUtil.getCoreLog().error("CommitConflictException:{}", e.getMessage());
                    allRegistered = false;
                }
            }
        }
        return allRegistered;
    }
    
    @RemoteMethod
    public List<String> listRemoteServicesByGridId(String gridId) {
        List<com.draledor.adf.grid.master.domain.RemoteService> list =remoteSvService.listRemoteServiceByGridId(gridId);
        List<String> results = Lists.newArrayList();
        if(list!=null){
            for (com.draledor.adf.grid.master.domain.RemoteService remoteSrv : list) {
                // A null list from the service yields an empty list, not null.
                results.add(remoteSrv.getServiceName());
            }
        }
        return results;
    }
    
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean gridOnline(GridInfo gridInfo) {
        // Times the gridService call and logs the elapsed milliseconds with the grid name and
        // locators.
        long l0 = System.currentTimeMillis();
        gridService.gridOnline(gridInfo);
        long l1 = System.currentTimeMillis();
        LogUtil.getCoreLog().info("Grid {}/{} online , cost:{}", gridInfo.getGridName(),gridInfo.getLocators(),(l1-l0));
        return true;
    }
    
    @RemoteMethod
    public boolean updateGrid(String gridName, GridInfo data) {
        return gridService.updateGrid(gridName, data);
    }
    
    @RemoteMethod
    public void groupOnline(GridInfo info){
    	groupService.groupOnline(info);
    }
    
    @RemoteMethod
    public boolean addGroup(String groupName){
    	return groupService.putGroup(groupName);
    }
    
    @RemoteMethod
    public boolean removeGroup(String groupName){
    	return groupService.removeGroup(groupName);
    }
    
    @RemoteMethod
	public boolean updateGroup(String groupName, GridInfo data) {
		return groupService.updateGroup(groupName, data);
	}
    
    @RemoteMethod(type=RemoteMethod.InvokeTypes.ON_SERVER)
    public void setGridStatus(String gridName, GridStatus status) {
    	gridService.setGridStatus(gridName, status);
    }
}
