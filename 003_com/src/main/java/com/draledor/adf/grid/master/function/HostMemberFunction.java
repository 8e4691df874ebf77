/*
 * Registers one GemFire function, under the id in FUNCTIONNAME_FIND_USERROLES, that returns the
 * roles granted to a set of user groups as computed by UserRoleService.
 */
package com.draledor.adf.grid.master.function;

import com.draledor.adf.grid.master.service.UserRoleService;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.gemfire.function.annotation.GemfireFunction;
import org.springframework.stereotype.Component;

@Component
public class HostMemberFunction {
    @Autowired
    private UserRoleService userRoleService;

    public final static String FUNCTIONNAME_FIND_USERROLES = "HostMemberFunction.getUserRolesByUserGroupsFromRegion";

    /**
     * hasResult = true makes the function send the returned set back to the caller.
     */
    @GemfireFunction(id = FUNCTIONNAME_FIND_USERROLES, hasResult = true)
    public Set<String> getUserRolesByUserGroupsFromRegion(Set<String> userGroups) {
        Set<String> privilegeRoles = userRoleService.getUserRolesByUserGroupsFromRegion(userGroups);
        return privilegeRoles;
    }
}
