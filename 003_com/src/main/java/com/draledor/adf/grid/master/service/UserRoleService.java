/*
 * Resolves user group names to role names through the USER_ROLE_GROUPS host region. It looks up
 * each group's role links by OQL query, then the role record for each link id.
 */
package com.draledor.adf.grid.master.service;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.query.FunctionDomainException;
import com.gemstone.gemfire.cache.query.NameResolutionException;
import com.gemstone.gemfire.cache.query.QueryInvocationTargetException;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.query.TypeMismatchException;
import com.google.common.collect.Sets;
import com.draledor.adf.grid.master.domain.UserRoleGroups;
import com.draledor.adf.grid.master.domain.UserRoles;
import com.draledor.adf.grid.master.federal.FederalHostRegionHelper;
import com.draledor.adf.grid.support.ldap.LdapUserRoleService;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserRoleService extends AbstractHostService {

    @Autowired
    private LdapUserRoleService ldapUserRoleService;
        
    /**
     * Returns the role names of all groups found. A null group set gives an empty set, and
     * duplicate names collapse because the result is a set.
     */
    public Set<String> getUserRolesByUserGroupsFromRegion(Set<String> userGroups) {
        
        Set<String> roleNames = Sets.newHashSet();
        Region region = this.getHostRegion(FederalHostRegionHelper.REGION_NAMES.USER_ROLE_GROUPS.name());

        try {
        	
        	if(userGroups != null)
            for (String groupName : userGroups) {
                // Quotes in the group name are doubled so the name stays inside the OQL string
                // literal.
                SelectResults<UserRoleGroups> roleGroups = region.query("groupName='" + StringUtils.replace(groupName, "'", "''") + "'");
                if (roleGroups != null && !roleGroups.isEmpty()) {
                    for (UserRoleGroups roleGroup : roleGroups) {
                        UserRoles ur = this.getUserRole(roleGroup.getRoleId());
                        // A role id with no role record adds null to the set, so callers may see
                        // one null entry.
                        roleNames.add(ur != null ? ur.getRoleName() : null);
                    }
                }
            }
        } catch (FunctionDomainException e) {
            log.error(e);
        } catch (TypeMismatchException e) {
            log.error(e);
        } catch (NameResolutionException e) {
            log.error(e);
        } catch (QueryInvocationTargetException e) {
            log.error(e);
        }

        return roleNames;
    }



}
