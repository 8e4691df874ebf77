/*
 * Exposes authentication and user lookups as remote methods under the name
 * HostAuthenticateRemoteService, with the annotation's security check flag set to false.
 * authenticate delegates to AuthTokenManager.verify. The role and group lookups read from the
 * injected AuthService and fall back to an empty set when no record exists. getGridIdByRegionPath
 * runs only on the master and resolves a stored region path to its grid id.
 */
package com.draledor.adf.grid.master.function;

import com.google.common.collect.Sets;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.auth.AuthService;
import com.draledor.adf.grid.auth.AuthTokenManager;
import com.draledor.adf.grid.auth.exception.AuthException;
import com.draledor.adf.grid.auth.impl.AuthUserPrivilege;
import com.draledor.adf.grid.auth.user.AuthUserInfo;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.master.domain.RegionPath;
import com.draledor.adf.grid.master.service.RegionPathService;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

@RemoteService(value = "HostAuthenticateRemoteService", securityCheckFlag = false)
public class HostAuthenticateRemoteService {
    @Autowired
    private AuthService authService;
    @Autowired
    private RegionPathService regionPathService;
    
    public final static String RemoteServiceName = "HostAuthenticateRemoteService";
    
    @RemoteMethod
    public boolean authenticate(String username, String password) throws AuthException {
        // false is never returned, so a failed check can reach the caller only as the thrown
        // AuthException.
        AuthTokenManager.verify(username, password);
        return true;
    }

    @RemoteMethod
    public Set<String> getUserRolesByUsername(String username) throws AuthException {
        AuthUserPrivilege privilege = authService.getAuthUserPrivilege(username);
        if (privilege != null) {
            Set<String> userRoles = privilege.getRoles();
            if(userRoles!=null){
                //此处移除_GD_MANAGER_Role
                userRoles.remove("_GD_MANAGER_");
            }
            return userRoles;
        }

        return Sets.newHashSet();
    }    

    @RemoteMethod
    public Set<String> getUserGroupsByUsername(String username) throws AuthException {
        AuthUserInfo authUserInfo = authService.getAuthUserInfo(username);

        if (authUserInfo != null) {
            // Only a missing AuthUserInfo falls back to the empty set; otherwise the AD group set
            // is returned as given.
            return authUserInfo.getAdGroups();
        }

        return Sets.newHashSet();
    }
    
    @RemoteMethod
    public String getGridIdByRegionPath(RegionPath regionPath){
        // Non-master members throw an ADFException naming this member and its grid id instead of
        // looking up the path.
        if(!ADFRuntime.getRuntime().isMaster()){
            throw new ADFException("Wrong invocation on current grid:"+ADFConfigHelper.getMemberName()+"/"+ADFRuntime.getRuntime().currentGridId());
        }
        RegionPath storedRegionPath = regionPathService.getRegionPath(regionPath);
        LogUtil.getCoreLog().info("get gridId by region path: {}-->{}",regionPath.getRegionPath(),storedRegionPath==null?"null":storedRegionPath.getGridId());
        if(storedRegionPath != null){
            return storedRegionPath.getGridId();
        }
        // null means no stored path matched; the log line above prints "null" in that case.
        return null;
    }
}
