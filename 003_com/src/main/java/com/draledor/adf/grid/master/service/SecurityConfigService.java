/*
 * Keeps the security configuration held in the host's GemFire regions: user roles and their AD
 * group links, grid, region and remote-service privileges, resource ("objects") groups with their
 * parent-child mappings, group privileges, column masks and column privileges, and saved REST API
 * model or policy JSON. Most methods pick a region by a REGION_NAMES constant, then either put or
 * remove by a key the domain object generates, or run an OQL predicate that starts with "1=1" and
 * appends an escaped equality filter for each non-empty argument. Lookups chain these regions: a
 * path's resource groups, widened with their ancestor groups, give role operations, which give AD
 * groups. getRegionPathPrivilegesMap works the other way, from a user, AD group, resource group or
 * role name to sets of readable, writable and masked paths. Query exceptions are logged or
 * printed, and the method then returns an empty collection or null.
 */
package com.draledor.adf.grid.master.service;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.query.FunctionDomainException;
import com.gemstone.gemfire.cache.query.NameResolutionException;
import com.gemstone.gemfire.cache.query.QueryInvocationTargetException;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.query.TypeMismatchException;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.auth.AuthKeyConstants;
import com.draledor.adf.grid.auth.AuthService;
import com.draledor.adf.grid.auth.impl.AuthUserPrivilege;
import com.draledor.adf.grid.auth.user.AuthUserInfo;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.master.domain.GridPrivileges;
import com.draledor.adf.grid.master.domain.GroupMapping;
import com.draledor.adf.grid.master.domain.GroupPrivileges;
import com.draledor.adf.grid.master.domain.ObjectsGroup;
import com.draledor.adf.grid.master.domain.ObjectsSources;
import com.draledor.adf.grid.master.domain.RegionColumnMask;
import com.draledor.adf.grid.master.domain.RegionColumnPrivileges;
import com.draledor.adf.grid.master.domain.RegionGridAndGroup;
import com.draledor.adf.grid.master.domain.RegionPath;
import com.draledor.adf.grid.master.domain.RegionPathAndGroup;
import com.draledor.adf.grid.master.domain.RegionPrivileges;
import com.draledor.adf.grid.master.domain.RemoteServiceAndGroup;
import com.draledor.adf.grid.master.domain.RemoteServicePrivileges;
import com.draledor.adf.grid.master.domain.RestApiResult;
import com.draledor.adf.grid.master.domain.UserRoleGroups;
import com.draledor.adf.grid.master.domain.UserRoles;
import com.draledor.adf.grid.master.federal.FederalHostRegionHelper;
import com.draledor.adf.grid.security.utils.SecJsonUtils;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.utils.DateUtil;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring singleton; it holds no mutable state of its own, so every result is read fresh from the
 * regions on each call.
 */
@Component
public class SecurityConfigService extends AbstractHostService {

    /**
     * Used only by the two user-id lookups, findAdGroupByUserId and findUserRolesByUserId; every
     * other method reads the host regions directly.
     */
    @Autowired
    private AuthService authService;

    /**
     * Returns every role, because the predicate "1=1" is true for each value in the region. The
     * query throws before any element is added, so on a query exception the result is an empty
     * list, never a partial one.
     */
    public List<?> getAllUserRoles() {
        List<UserRoles> rtnSet = new ArrayList<UserRoles>();

        try {
            Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.USER_ROLES.name());

            // Region.query takes only the WHERE predicate and evaluates it against the region's
            // values, so no SELECT clause or region path is written here.
            SelectResults<UserRoles> result = region.query("1=1");
            if (result != null) {

                for (UserRoles item : result) {
                    rtnSet.add(item);
                }
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
        }

        return rtnSet;
    }

    /**
     * Upsert with a name check that runs only on create. If the generated key already exists the
     * role is overwritten and audited as an update, with no name check. If the key is new, the
     * save is refused when any role already carries the same roleName. A null role writes nothing
     * and still returns true, so true means "not refused as a duplicate" rather than "written".
     */
    public boolean saveUserRoles(UserRoles userRole) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.USER_ROLES.name());

        if (userRole != null && region.containsKey(userRole.genarateKey())) {
            region.put(userRole.genarateKey(), userRole);
            LogUtil.getAuditLog().info("DataStore User Role update : {} ",
                    new Object[] { userRole.getRoleName() });
        } else if (userRole != null) {
            // getExistUserRoles drops its filter for a null or empty name, so a new role with an
            // empty roleName is refused whenever the region holds any role at all.
            if (getExistUserRoles(userRole.getRoleName()) != null) {
                LogUtil.getCoreLog().debug("User Roles has Exists with name=", new Object[] { userRole.getRoleName() });
                return false;
            }
            region.put(userRole.genarateKey(), userRole);
            LogUtil.getAuditLog().info("DataStore User Role create : {} ",
                    new Object[] { userRole.getRoleName() });
        }

        return true;
    }

    /**
     * Treats roleId as the region key, which is the key saveUserRolesByPublish writes; returns
     * null when no entry has that key.
     */
    public UserRoles getUserRoleByRoleId(String roleId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.USER_ROLES.name());
        UserRoles useRole = (UserRoles) region.get(roleId);

        return useRole;
    }

    /**
     * Publish path: writes under getRoleId() with no existence check, no name-uniqueness check and
     * no audit line, replacing any entry under that key.
     */
    public boolean saveUserRolesByPublish(UserRoles userRole) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.USER_ROLES.name());
        region.put(userRole.getRoleId(), userRole);

        return true;
    }

    /**
     * Removes the key whether or not a role is stored under it; the role is read only to put its
     * name in the audit line, and the method returns true in every case.
     */
    public boolean removeUserRoles(String roleId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.USER_ROLES.name());

        if (region != null) {
            // Read before the remove, because once the entry is gone the role name for the audit
            // line can no longer be looked up.
            UserRoles userRole = getUserRoleByRoleId(roleId);

            if (userRole != null) {
                LogUtil.getAuditLog().info("DataStore User Role delete : {} ",
                        new Object[] { userRole.getRoleName() });
            }
            region.remove(roleId);
        }
        return true;
    }

    // user Roles group
    public boolean saveUserRoleGroup(String roleId, String group) {
        // Links an AD group name to a role. A link with the same group and roleId is refused with
        // false. If either argument is null nothing is written, yet the method still returns true.
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.USER_ROLE_GROUPS.name());

        if (roleId != null && group != null) {
            // Duplicate check on the (group, roleId) pair. Both values are non-null here, but an
            // empty string would drop that filter and widen the match.
            UserRoleGroups rg = getExistUserDataRoles(group, roleId);

            if (rg != null) {
                LogUtil.getCoreLog().debug("User Role Groups exists.=", new Object[] { group });
                return false;
            }

            rg = new UserRoleGroups();
            rg.setGroupName(group);
            rg.setRoleId(roleId);
            region.put(rg.genarateKey(), rg);

            // The audit line needs the role's name, so it is written only when the roleId resolves
            // to a stored role; the link itself is kept either way.
            UserRoles userRole = getUserRoleByRoleId(roleId);

            if (userRole != null) {
                LogUtil.getAuditLog().info("DataStore save AD Group  : {} to User Role : {} ",
                        new Object[] { group, userRole.getRoleName() });
            }
        }

        return true;
    }

    /**
     * Publish variant: no null or duplicate checks and no audit line. A repeated pair lands on the
     * same generated key and simply replaces the earlier entry.
     */
    public boolean saveUserRoleGroupByPublish(String roleId, String group) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.USER_ROLE_GROUPS.name());

        UserRoleGroups rg = new UserRoleGroups();
        rg.setGroupName(group);
        rg.setRoleId(roleId);
        region.put(rg.genarateKey(), rg);
        return true;
    }

    /**
     * Returns the first link that matches the non-empty filters, or null. Each value passes
     * through escapeOql, so groupName O'Neil becomes groupName = 'O''Neil'. With both arguments
     * empty the predicate is just "1=1", and any link at all is returned.
     */
    public UserRoleGroups getExistUserDataRoles(String groupName, String roleId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.USER_ROLE_GROUPS.name());

        try {
            StringBuilder sb = new StringBuilder("1=1 ");

            if (StringUtils.isNotEmpty(groupName)) {
                sb.append(" AND groupName = '" + escapeOql(groupName) + "'");
            }

            if (StringUtils.isNotEmpty(roleId)) {
                sb.append(" AND roleId = '" + escapeOql(roleId) + "'");
            }

            SelectResults<UserRoleGroups> userRoleGroups = region.query(sb.toString());
            // A null or empty result is reported as null, the same value a query exception
            // produces, so callers cannot tell "no match" from "query failed".
            if (userRoleGroups == null || userRoleGroups.isEmpty()) {
                return null;
            } else {
                UserRoleGroups roleGroups = userRoleGroups.asList().get(0);
                return roleGroups;
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
        }

        return null;
    }

    /**
     * Reads the link before removing it so the audit line can name both the group and the role;
     * the remove runs even when no link exists.
     */
    public boolean removeUserRoleGroup(String strKey) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.USER_ROLE_GROUPS.name());

        UserRoleGroups userRoleGroup = (UserRoleGroups) region.get(strKey);

        if (userRoleGroup != null) {
            UserRoles userRole = getUserRoleByRoleId(userRoleGroup.getRoleId());

            if (userRole != null) {
                LogUtil.getAuditLog().info("DataStore Delete AD Group : {} to User Role : {}",
                        new Object[] { userRoleGroup.getGroupName(), userRole.getRoleName() });
            }
        }

        region.remove(strKey);
        return true;
    }

    /**
     * Guards against null or empty roleId before touching the region and returns null in that
     * case; otherwise it behaves like getUserRoleByRoleId.
     */
    public Object getUserRolesByRoleId(String roleId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.USER_ROLES.name());

        if (roleId != null && !roleId.isEmpty()) {
            return (UserRoles) region.get(roleId);
        } else {
            return null;
        }

    }

    /**
     * Collects the distinct AD group names across all role links. The Set drops a group that is
     * linked to several roles down to a single entry.
     */
    public Set<String> getAllAdGroupsFromSys() {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.USER_ROLE_GROUPS.name());
        Set<String> groups = Sets.newHashSet();
        try {
            SelectResults<UserRoleGroups> roleGroups = region.query(" 1=1 ");
            if (roleGroups != null && !roleGroups.isEmpty()) {
                for (UserRoleGroups roleGroup : roleGroups) {
                    groups.add(roleGroup.getGroupName());
                }
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
        }
        return groups;
    }

    /**
     * Delegates to getExistUserRoles, so it returns the first role with that name, or any role
     * when the name is empty.
     */
    public Object getUserRolesByRoleName(String roleName) {
        return getExistUserRoles(roleName);
    }

    /**
     * Unlike the StringBuilder lookups, this filter is always applied. For a null roleId,
     * escapeOql returns null and the concatenation yields roleId='null', which matches only a
     * literal "null" id.
     */
    public Set<?> getAllGroupByRole(String roleId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.USER_ROLE_GROUPS.name());
        Set<UserRoleGroups> groups = Sets.newHashSet();
        try {
            SelectResults<UserRoleGroups> roleGroups = region.query("roleId='" + escapeOql(roleId) + "'");
            if (roleGroups != null && !roleGroups.isEmpty()) {
                for (UserRoleGroups roleGroup : roleGroups) {
                    groups.add(roleGroup);
                }
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
        }
        return groups;
    }

    /**
     * Same query as getAllGroupByRole, but it keeps only the group names, giving the AD groups
     * that grant this role.
     */
    public Set<String> getAdGroupsByRoleId(String roleId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.USER_ROLE_GROUPS.name());
        Set<String> adGroups = Sets.newHashSet();
        try {
            SelectResults<UserRoleGroups> roleGroups = region.query("roleId='" + escapeOql(roleId) + "'");
            if (roleGroups != null && !roleGroups.isEmpty()) {
                for (UserRoleGroups roleGroup : roleGroups) {
                    adGroups.add(roleGroup.getGroupName());
                }
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
        }
        return adGroups;
    }

    /**
     * Reverse lookup: returns the ids of every role that the given AD group name is linked to.
     */
    public Set<String> getAllRoleIdByAdGroup(String adGroup) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.USER_ROLE_GROUPS.name());
        Set<String> roles = Sets.newHashSet();
        try {
            SelectResults<UserRoleGroups> roleGroups = region.query("groupName='" + escapeOql(adGroup) + "'");
            if (roleGroups != null && !roleGroups.isEmpty()) {
                for (UserRoleGroups roleGroup : roleGroups) {
                    roles.add(roleGroup.getRoleId());
                }
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
        }
        return roles;
    }

    /**
     * Turns a roleId-to-operation map into an AD-group-to-operation map by expanding each role
     * into its linked groups. When one AD group is linked to several roles in the map, a later
     * role overwrites an earlier one. For example, with r1 mapped to OPERATION_R and r2 to
     * OPERATION_W, and group G linked to both, G gets whichever value is visited last in HashMap
     * order.
     */
    public HashMap<String, String> getAdGroupsByRoleSet(HashMap<String, String> roleMap) {
        HashMap<String, String> adGroupMap = Maps.newHashMap();
        if (roleMap != null) {
            for (String roleId : roleMap.keySet()) {
                Set<?> roleGroups = getAllGroupByRole(roleId);
                for (Object obj : roleGroups) {
                    UserRoleGroups userRoleGroup = (UserRoleGroups) obj;
                    adGroupMap.put(userRoleGroup.getGroupName(), roleMap.get(roleId));
                }
            }
        }
        return adGroupMap;
    }

    /**
     * Lists grid privileges filtered by gridId and roleId, each applied only when non-empty. Both
     * empty returns every entry.
     */
    public List<?> listGridPrivileges(String gridId, String roleId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GRID_PRIVILEGES.name());
        List<GridPrivileges> permissions = Lists.newArrayList();
        try {
            StringBuilder sb = new StringBuilder("1=1 ");

            if (StringUtils.isNotEmpty(gridId)) {
                sb.append(" AND gridId = '" + escapeOql(gridId) + "'");
            }

            if (StringUtils.isNotEmpty(roleId)) {
                sb.append(" AND roleId = '" + escapeOql(roleId) + "'");
            }

            SelectResults<GridPrivileges> GridPrivilegess = region.query(sb.toString());
            if (GridPrivilegess != null && !GridPrivilegess.isEmpty()) {
                for (GridPrivileges rolePermission : GridPrivilegess) {
                    permissions.add(rolePermission);
                }
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
        }

        return permissions;
    }

    /**
     * Plain put under the generated key: a privilege with the same key fields replaces the stored
     * one, and nothing is audited.
     */
    public boolean saveGridPrivileges(GridPrivileges gridPrivilege) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GRID_PRIVILEGES.name());
        region.put(gridPrivilege.genarateKey(), gridPrivilege);
        return true;
    }

    /**
     * Removes only when an entry exists under the key, and returns true whether or not anything
     * was removed.
     */
    public boolean removeGridPrivileges(String strKey) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GRID_PRIVILEGES.name());
        GridPrivileges gridPrivileges = (GridPrivileges) region.get(strKey);
        if (gridPrivileges != null) {
            region.remove(strKey);
        }
        return true;
    }

    /**
     * Direct key lookup; returns null when absent.
     */
    public Object getGridPrivilegesByKey(String strKey) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GRID_PRIVILEGES.name());
        GridPrivileges gridPrivileges = (GridPrivileges) region.get(strKey);
        return gridPrivileges;
    }

    /**
     * Lists region privileges; the path argument is matched against the regionPath field, and each
     * filter is applied only when its argument is non-empty.
     */
    public List<?> listRegionPrivileges(String path, String roleId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.REGION_PRIVILEGES.name());
        List<RegionPrivileges> privileges = Lists.newArrayList();

        try {
            StringBuilder sb = new StringBuilder("1=1 ");

            if (StringUtils.isNotEmpty(path)) {
                sb.append(" AND regionPath = '" + escapeOql(path) + "'");
            }

            if (StringUtils.isNotEmpty(roleId)) {
                sb.append(" AND roleId = '" + escapeOql(roleId) + "'");
            }

            SelectResults<RegionPrivileges> userPrivileges = region.query(sb.toString());
            if (userPrivileges != null && !userPrivileges.isEmpty()) {
                for (RegionPrivileges rolePri : userPrivileges) {
                    privileges.add(rolePri);
                }
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
        }
        return privileges;
    }

    public boolean saveRegionPrivileges(RegionPrivileges regionPrivilege) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.REGION_PRIVILEGES.name());
        region.put(regionPrivilege.genarateKey(), regionPrivilege);
        return true;
    }

    public boolean removeRegionPrivileges(String strKey) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.REGION_PRIVILEGES.name());
        RegionPrivileges regionPrivileges = (RegionPrivileges) region.get(strKey);
        if (regionPrivileges != null) {
            region.remove(strKey);
        }
        return true;
    }

    public Object getRegionPrivilegesByKey(String strKey) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.REGION_PRIVILEGES.name());
        RegionPrivileges regionPrivileges = (RegionPrivileges) region.get(strKey);
        return regionPrivileges;
    }

    /**
     * Three optional filters (serviceName, roleId, gridId) combined with AND. On a query exception
     * the stack trace goes to standard error rather than the core log, and an empty list is
     * returned.
     */
    public List<?> listRemoteServicePrivileges(String gridId, String serviceName, String roleId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.REMOTE_SERVICE_PRIVILEGES.name());
        List<RemoteServicePrivileges> privileges = Lists.newArrayList();

        try {
            StringBuilder sb = new StringBuilder("1=1 ");

            if (StringUtils.isNotEmpty(serviceName)) {
                sb.append(" AND serviceName = '" + escapeOql(serviceName) + "'");
            }

            if (StringUtils.isNotEmpty(roleId)) {
                sb.append(" AND roleId = '" + escapeOql(roleId) + "'");
            }

            if (StringUtils.isNotEmpty(gridId)) {
                sb.append(" AND gridId = '" + escapeOql(gridId) + "'");
            }

            SelectResults<RemoteServicePrivileges> userPrivileges = region.query(sb.toString());
            if (userPrivileges != null && !userPrivileges.isEmpty()) {
                for (RemoteServicePrivileges rolePri : userPrivileges) {
                    privileges.add(rolePri);
                }
            }

        } catch (FunctionDomainException e) {
            e.printStackTrace();
        } catch (TypeMismatchException e) {
            e.printStackTrace();
        } catch (NameResolutionException e) {
            e.printStackTrace();
        } catch (QueryInvocationTargetException e) {
            e.printStackTrace();
        }
        return privileges;
    }

    /**
     * Put under the generated key, replacing any entry with the same key fields.
     */
    public boolean saveRemoteServicePrivileges(RemoteServicePrivileges rsPrivilege) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.REMOTE_SERVICE_PRIVILEGES.name());
        region.put(rsPrivilege.genarateKey(), rsPrivilege);
        return true;
    }

    /**
     * Existence-checked remove; always returns true.
     */
    public boolean removeRemoteServicePrivileges(String strKey) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.REMOTE_SERVICE_PRIVILEGES.name());
        RemoteServicePrivileges rsPrivileges = (RemoteServicePrivileges) region.get(strKey);
        if (rsPrivileges != null) {
            region.remove(strKey);
        }
        return true;
    }

    /**
     * Direct key lookup; null when absent.
     */
    public Object getRemoteServicePrivilegesByKey(String strKey) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.REMOTE_SERVICE_PRIVILEGES.name());
        RemoteServicePrivileges rsPrivileges = (RemoteServicePrivileges) region.get(strKey);
        return rsPrivileges;
    }

    /**
     * Same upsert rule as saveUserRoles, applied to resource groups. An existing key is
     * overwritten as an update. A new key is refused when any group already has that groupName.
     * The argument is cast to ObjectsGroup, so any other type throws ClassCastException, while
     * null passes the cast and returns true without writing.
     */
    public boolean saveObjectGroup(Object obj) {

        ObjectsGroup objGroup = (ObjectsGroup) obj;
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.OBJECTS_GROUP.name());
        if (objGroup != null && region.containsKey(objGroup.genarateKey())) {
            region.put(objGroup.genarateKey(), objGroup);
            LogUtil.getAuditLog().info("DataStore Resource Groups update : {}",
                    new Object[] { objGroup.getGroupName() });
        } else if (objGroup != null) {
            // A new group is refused when its name matches an existing group; an empty name drops
            // the filter and matches any stored group.
            if (getExistGroupNameInner(objGroup.getGroupName()) != null) {
                LogUtil.getCoreLog().debug("Object Group has Exists with group name=", new Object[] { objGroup.getGroupName() });
                return false;
            }
            region.put(objGroup.genarateKey(), objGroup);
            LogUtil.getAuditLog().info("DataStore Resource Groups create : {}",
                    new Object[] { objGroup.getGroupName() });
        }

        return true;
    }

    /**
     * Publish path: unconditional put with no name check and no audit line.
     */
    public boolean saveObjectGroupByPublish(ObjectsGroup objGroup) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.OBJECTS_GROUP.name());
        region.put(objGroup.genarateKey(), objGroup);
        return true;
    }

    /**
     * Returns the first group with the given name, or null when there is no match or a query
     * exception occurs; an empty name returns an arbitrary group.
     */
    public ObjectsGroup getExistGroupNameInner(String groupName) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.OBJECTS_GROUP.name());

        try {
            StringBuilder sb = new StringBuilder("1=1 ");

            if (StringUtils.isNotEmpty(groupName)) {
                sb.append(" AND groupName = '" + escapeOql(groupName) + "'");
            }

            SelectResults<ObjectsGroup> objGroups = region.query(sb.toString());
            if (objGroups == null || objGroups.isEmpty()) {
                return null;
            } else {
                ObjectsGroup group = objGroups.asList().get(0);
                return group;
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
            return null;
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
            return null;
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
            return null;
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
            return null;
        }

    }

    /**
     * First role whose roleName matches, or null. The save, name lookup and privilege-map code all
     * depend on it. An empty name returns whichever role comes first, and a query exception
     * returns null.
     */
    public UserRoles getExistUserRoles(String userRoleName) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.USER_ROLES.name());

        try {
            StringBuilder sb = new StringBuilder("1=1 ");

            if (StringUtils.isNotEmpty(userRoleName)) {
                sb.append(" AND roleName = '" + escapeOql(userRoleName) + "'");
            }

            SelectResults<UserRoles> userRoles = region.query(sb.toString());
            if (userRoles == null || userRoles.isEmpty()) {
                return null;
            } else {
                UserRoles role = userRoles.asList().get(0);
                return role;
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
            return null;
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
            return null;
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
            return null;
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
            return null;
        }

    }

    /**
     * Lists every resource group except those whose categoryId equals SecUtils.DEFAULT_GROUP; that
     * constant is placed in the predicate without escapeOql.
     */
    public List<?> listObjectsGroup() {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.OBJECTS_GROUP.name());
        List<ObjectsGroup> groupsList = new ArrayList<ObjectsGroup>();

        try {
            SelectResults<ObjectsGroup> objectGroups = region
                    .query("1=1 AND categoryId <> '" + SecUtils.DEFAULT_GROUP + "'");
            if (objectGroups != null && !objectGroups.isEmpty()) {
                groupsList.addAll(objectGroups);
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
        }

        return groupsList;
    }

    /**
     * Returns every resource group that is neither groupId itself nor one of its ancestors or
     * descendants in the mapping hierarchy, with default-category groups also dropped. For
     * mappings A parent of B and B parent of C, filtering for B removes A, B and C and keeps all
     * other groups. Relies on the same acyclic mappings as the two hierarchy walks.
     */
    public List<?> filterObjectsGroupByGroupId(String groupId) {
        Set<JsonObject> mappingKeySet = listAllGroupMapping();

        // get group set.
        Set<String> pGroupSet = getParentGroupSet(groupId, mappingKeySet);
        Set<String> sGroupSet = getChildGroupSet(groupId, mappingKeySet);

        Set<String> mGroupSet = Sets.newHashSet();
        mGroupSet.add(groupId);
        mGroupSet.addAll(pGroupSet);
        mGroupSet.addAll(sGroupSet);

        // listAllObjectsGroupId builds a new set, so the removeAll below changes only this local
        // copy, not the region.
        Set<String> objectGroupKeySet = listAllObjectsGroupId();

        if (objectGroupKeySet != null) {
            objectGroupKeySet.removeAll(mGroupSet);
        }

        return listObjectsGroupByKeySet(objectGroupKeySet);
    }

    /**
     * Walks upward through the mapping keys. It collects the parent of every mapping whose child
     * is childGroupId, then recurses on each parent and merges the results. With keys {group C,
     * parent B} and {group B, parent A}, the call for C first finds {B}, then the recursion on B
     * adds A, giving {A, B}. The walk ends only when no mapping names a group as child, so it
     * relies on mappings having no cycle; checkGroupMappingSave enforces that for mappings saved
     * through saveGroupMapping.
     */
    public Set<String> getParentGroupSet(String childGroupId, Set<JsonObject> mappingKeySet) {
        Set<String> pGroupSet = Sets.newHashSet();
        for (JsonObject jo : mappingKeySet) {
            String keyGroupId = jo.getValue(SecUtils.GROUP_ID);
            String pGroupId = jo.getValue(SecUtils.PARENT_GROUP_ID);

            if (keyGroupId.equals(childGroupId)) {
                pGroupSet.add(pGroupId);
            }
        }

        if (pGroupSet.size() > 0) {
            Set<String> tmpGroupSet = Sets.newHashSet();

            // Recursion results go into a separate set and are merged afterwards, because adding
            // to pGroupSet while iterating it would throw ConcurrentModificationException.
            for (String pGroupId : pGroupSet) {
                tmpGroupSet.addAll(getParentGroupSet(pGroupId, mappingKeySet));
            }

            pGroupSet.addAll(tmpGroupSet);
        }

        return pGroupSet;
    }

    /**
     * Downward mirror of getParentGroupSet: it gathers the children of parentGroupId, then their
     * children recursively. With A parent of B and B parent of C, the call for A returns {B, C}.
     * Like the upward walk it ends only when the mappings are acyclic.
     */
    public Set<String> getChildGroupSet(String parentGroupId, Set<JsonObject> mappingKeySet) {
        Set<String> cGroupSet = Sets.newHashSet();
        for (JsonObject jo : mappingKeySet) {
            String cGroupId = jo.getValue(SecUtils.GROUP_ID);
            String pGroupId = (String) jo.getValue(SecUtils.PARENT_GROUP_ID);

            if (pGroupId.equals(parentGroupId)) {
                cGroupSet.add(cGroupId);
            }
        }

        if (cGroupSet.size() > 0) {
            Set<String> tmpGroupSet = Sets.newHashSet();

            // Merged through a temporary set for the same reason as the parent walk: cGroupSet
            // cannot be changed while it is being iterated.
            for (String cGroupId : cGroupSet) {
                tmpGroupSet.addAll(getChildGroupSet(cGroupId, mappingKeySet));
            }

            cGroupSet.addAll(tmpGroupSet);
        }

        return cGroupSet;
    }

    /**
     * Reads only the region's keys, never its values. Each key string is wrapped in a JsonObject
     * so that its GROUP_ID and PARENT_GROUP_ID fields can be read. The hierarchy walks and
     * removeRelatedGroupMapping all work from this key set.
     */
    public Set<JsonObject> listAllGroupMapping() {
        Set<JsonObject> mappingSet = Sets.newHashSet();
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_MAPPING.name());

        if (region.keySet() != null) {
            Iterator<String> it = region.keySet().iterator();

            while (it.hasNext()) {
                mappingSet.add(JsonObject.append(it.next()));
            }
        }

        return mappingSet;
    }

    /**
     * Same key scan as listAllGroupMapping, but it returns the raw key strings.
     */
    public Set<String> listAllGroupMappingString() {
        Set<String> mappingSet = Sets.newHashSet();
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_MAPPING.name());

        if (region.keySet() != null) {
            Iterator<String> it = region.keySet().iterator();

            while (it.hasNext()) {
                mappingSet.add(it.next());
            }
        }
        return mappingSet;
    }

    /**
     * Copies the region's key set into a new HashSet, so callers may change the result without
     * touching the region.
     */
    public Set<String> listAllObjectsGroupId() {
        Set<String> groupIdSet = Sets.newHashSet();
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.OBJECTS_GROUP.name());
        groupIdSet.addAll(region.keySet());

        return groupIdSet;
    }

    /**
     * Bulk-fetches the given keys with getAll and drops default-category groups, the same
     * exclusion listObjectsGroup applies in its query.
     */
    public List<?> listObjectsGroupByKeySet(Set<String> keys) {
        List<ObjectsGroup> rtnlist = new ArrayList<ObjectsGroup>();
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.OBJECTS_GROUP.name());
        Map<String, ObjectsGroup> result = region.getAll(keys);

        Iterator<Map.Entry<String, ObjectsGroup>> it = result.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, ObjectsGroup> entry = it.next();
            ObjectsGroup objGroup = entry.getValue();
            if (!SecUtils.DEFAULT_GROUP.equals(objGroup.getCategoryId())) {
                rtnlist.add(objGroup);
            }
        }

        return rtnlist;
    }

    /**
     * Substring search on groupName with OQL LIKE '%name%', where the name is derived from
     * viewPath by ViewPrivilegeService.getQueryGroupName. When that name is empty every group is
     * returned. Default-category groups are not excluded here.
     */
    public List<?> listObjectsGroupByGroupName(String viewPath) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.OBJECTS_GROUP.name());
        List<ObjectsGroup> groupsList = new ArrayList<ObjectsGroup>();

        try {
            String strQuery = " 1=1 ";
            String groupName = ViewPrivilegeService.getQueryGroupName(viewPath);
            if (StringUtils.isNotEmpty(groupName)) {
                strQuery = strQuery + " AND groupName like '%" + escapeOql(groupName) + "%'";
            }

            SelectResults<ObjectsGroup> objectGroups = region.query(strQuery);
            if (objectGroups != null && !objectGroups.isEmpty()) {
                groupsList.addAll(objectGroups);
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
        }

        return groupsList;
    }

    /**
     * Removes only the group entry itself and audits the delete even when the key was absent.
     * Mappings that name the group stay in GROUP_MAPPING; removeRelatedGroupMapping clears those.
     */
    public boolean removeObjectGroup(String groupId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.OBJECTS_GROUP.name());

        if (region != null) {
            region.remove(groupId);
            LogUtil.getAuditLog().info("DataStore Resource Groups delete : {}", new Object[] { groupId });
        }
        return true;
    }

    /**
     * Writes the mapping only when checkGroupMappingSave accepts it, and returns that check's
     * result.
     */
    public boolean saveGroupMapping(GroupMapping groupMapping) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_MAPPING.name());

        if (checkGroupMappingSave(groupMapping)) {
            region.put(groupMapping.genarateKey(), groupMapping);
            return true;
        } else {
            return false;
        }

    }

    /**
     * Refuses a mapping when the child is the parent itself, one of the parent's ancestors, or one
     * of its descendants. With A parent of B stored, saving child A under parent B is refused
     * because A is an ancestor of B, which would form a cycle. Saving B under A again is also
     * refused, since B is already a descendant of A, so duplicates are rejected too.
     */
    public boolean checkGroupMappingSave(GroupMapping groupMapping) {
        String childGroupId = groupMapping.getGroupId();
        String parentGroupId = groupMapping.getParentGroupId();

        Set<JsonObject> mappingKeySet = listAllGroupMapping();

        // get group set.
        Set<String> pGroupSet = getParentGroupSet(parentGroupId, mappingKeySet);
        // Descendants of the parent, not of the child, are gathered here, so a child already
        // anywhere below the parent is refused.
        Set<String> sGroupSet = getChildGroupSet(parentGroupId, mappingKeySet);

        Set<String> mGroupSet = Sets.newHashSet();
        mGroupSet.add(parentGroupId);
        mGroupSet.addAll(pGroupSet);
        mGroupSet.addAll(sGroupSet);

        return !mGroupSet.contains(childGroupId);
    }

    /**
     * The id is the full mapping key string, the JSON form stored in GROUP_MAPPING. Removing an
     * absent key is a no-op, and the method returns true.
     */
    public boolean removeGroupMapping(String groupMappingId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_MAPPING.name());

        if (region != null) {
            region.remove(groupMappingId);
        }

        return true;
    }

    /**
     * Collects every mapping in which groupId appears as child or as parent, then removes each one
     * by its key. Only direct links are cut, so grandchildren keep their own mappings. Removal by
     * key.toJson() needs the JsonObject to serialise back to exactly the stored key string.
     */
    public boolean removeRelatedGroupMapping(String groupId) {
        Set<JsonObject> removeList = Sets.newHashSet();
        Set<JsonObject> mappingKeySet = listAllGroupMapping();
        for (JsonObject jo : mappingKeySet) {
            String cGroupId = (String) jo.getValue(SecUtils.GROUP_ID);
            String pGroupId = (String) jo.getValue(SecUtils.PARENT_GROUP_ID);

            if (cGroupId.equals(groupId) || pGroupId.equals(groupId)) {
                removeList.add(jo);
            }
        }

        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_MAPPING.name());

        for (JsonObject key : removeList) {
            region.remove(key.toJson());
        }

        return true;
    }

    /**
     * Returns only the direct children's mappings, read from the stored values. getChildGroupSet,
     * by contrast, walks all descendants using the keys.
     */
    public List<GroupMapping> listGroupMappingByParentId(String parentId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_MAPPING.name());
        List<GroupMapping> gpList = new ArrayList<GroupMapping>();
        try {
            SelectResults<GroupMapping> groupMappings = region.query(" 1=1 AND parentGroupId = '" + escapeOql(parentId) + "'");
            if (groupMappings != null && !groupMappings.isEmpty()) {
                gpList.addAll(groupMappings);
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
        }
        return gpList;
    }

    /**
     * Lists the privileges granted on a single resource group; unlike the StringBuilder lookups,
     * the groupId filter is always applied.
     */
    public List<?> listGroupPrivileges(String groupId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_PRIVILEGES.name());
        List<GroupPrivileges> gpList = new ArrayList<GroupPrivileges>();
        try {
            SelectResults<GroupPrivileges> groupPrivileges = region.query(" 1=1 AND groupId = '" + escapeOql(groupId) + "'");
            if (groupPrivileges != null && !groupPrivileges.isEmpty()) {
                gpList.addAll(groupPrivileges);
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
        }
        return gpList;
    }

    /**
     * Builds roleId to operation name across the given groups, keeping the strongest of read and
     * write for each role. For example, if group1 grants r1 OPERATION_R and group2 grants r1
     * OPERATION_W, the result is r1 mapped to OPERATION_W in either visiting order. An entry
     * recorded first is never replaced by anything other than this R-to-W upgrade, and a null set
     * gives an empty map.
     */
    public HashMap<String, String> listRoleIdByGroupSet(Set<String> groupSet) {
        HashMap<String, String> roleIdMap = Maps.newHashMap();
        String read = AuthKeyConstants.Operations.OPERATION_R.name();
        String write = AuthKeyConstants.Operations.OPERATION_W.name();

        if (groupSet != null) {
            for (String groupId : groupSet) {
                List<?> gpList = listGroupPrivileges(groupId);
                for (Object obj : gpList) {
                    GroupPrivileges gpitem = (GroupPrivileges) obj;
                    String op_old = roleIdMap.get(gpitem.getRoleId());
                    String op_new = gpitem.getOperation().name();
                    if (op_old != null) {
                        // Only an upgrade from read to write replaces a stored value; W followed
                        // by R keeps W.
                        if (read.equals(op_old) && write.equals(op_new))
                            roleIdMap.put(gpitem.getRoleId(), op_new);
                    } else {
                        roleIdMap.put(gpitem.getRoleId(), op_new);
                    }
                }
            }
        }
        return roleIdMap;
    }

    /**
     * Put under the generated key, followed by an audit line naming the role and operation; the
     * audit line is skipped when the role id no longer resolves to a stored role.
     */
    public boolean saveGroupPrivileges(GroupPrivileges groupPrivileges) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_PRIVILEGES.name());
        region.put(groupPrivileges.genarateKey(), groupPrivileges);

        UserRoles userRole = getUserRoleByRoleId(groupPrivileges.getRoleId());
        if (userRole != null) {
            LogUtil.getAuditLog().info("DataStore Save Group Privilege: [{},{}] to Resource Group : {}",
                    new Object[] { userRole.getRoleName(), groupPrivileges.getOperation().toString(),
                            groupPrivileges.getGroupId() });
        }

        return true;
    }

    /**
     * Reads the privilege before removing it so the audit line can name the role, operation and
     * group. The remove runs even when nothing is stored under the key.
     */
    public boolean removeGroupPrivileges(String refId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_PRIVILEGES.name());

        if (region != null) {
            GroupPrivileges gp = (GroupPrivileges) region.get(refId);
            if (gp != null) {
                UserRoles userRole = getUserRoleByRoleId(gp.getRoleId());
                if (userRole != null) {
                    LogUtil.getAuditLog().info("DataStore Delete Group Privilege: [{},{}] to Resource Group : {}",
                            new Object[] { userRole.getRoleName(), gp.getOperation().toString(), gp.getGroupId() });
                }
            }

            region.remove(refId);
        }
        return true;
    }

    /**
     * Casts and delegates. Returns true even when saveGroupWithGridInner skipped the write because
     * a matching link already existed.
     */
    public boolean saveGroupWithGrid(Object obj) {
        RegionGridAndGroup groupGrid = (RegionGridAndGroup) obj;
        saveGroupWithGridInner(groupGrid);
        return true;
    }

    /**
     * Inserts the group-grid link only when no stored link matches its groupId and gridId. If both
     * are empty the match query is "1=1", so nothing is written whenever the region holds any
     * link.
     */
    private void saveGroupWithGridInner(RegionGridAndGroup groupGrid) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_WITH_GRID.name());
        List<RegionGridAndGroup> rgglist = listGroupWithGridInner(groupGrid);
        if (rgglist.size() == 0) {
            region.put(groupGrid.genarateKey(), groupGrid);
        }
    }

    /**
     * Lists group-grid links filtered by the non-empty groupId and gridId of the probe object.
     */
    private List<RegionGridAndGroup> listGroupWithGridInner(RegionGridAndGroup gridGroup) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_WITH_GRID.name());
        List<RegionGridAndGroup> gpList = new ArrayList<RegionGridAndGroup>();

        try {
            StringBuilder sb = new StringBuilder("1=1 ");
            if (StringUtils.isNotEmpty(gridGroup.getGroupId())) {
                sb.append(" AND groupId = '" + escapeOql(gridGroup.getGroupId()) + "'");
            }

            if (StringUtils.isNotEmpty(gridGroup.getGridId())) {
                sb.append(" AND gridId = '" + escapeOql(gridGroup.getGridId()) + "'");
            }

            SelectResults<RegionGridAndGroup> gpResult = region.query(sb.toString());
            if (gpResult != null && !gpResult.isEmpty()) {
                gpList.addAll(gpResult);
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
        }

        return gpList;
    }

    /**
     * Removes the link by key without reading it first; always returns true.
     */
    public boolean removeGroupWithGrid(String refId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_WITH_GRID.name());
        if (region != null) {
            region.remove(refId);
        }
        return true;
    }

    /**
     * Public entry to the same query as listGroupWithGridInner; the argument must be a
     * RegionGridAndGroup or the cast throws.
     */
    public List<RegionGridAndGroup> listGroupWithGrid(Object obj) {
        return listGroupWithGridInner((RegionGridAndGroup) obj);
    }

    /**
     * Stores the path-to-group link, replacing any entry with the same generated key, and audits
     * it. It then makes sure the matching group-grid link exists, adding it only when missing.
     */
    public boolean saveGroupWithRegion(RegionPathAndGroup groupRegionPath, RegionGridAndGroup gridAndGroup) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_WITH_REGION.name());
        region.put(groupRegionPath.genarateKey(), groupRegionPath);
        LogUtil.getAuditLog().info("DataStore  Add Region Path: [{},{}] to Resource Group :{}",
                new Object[] { groupRegionPath.getGridId(), groupRegionPath.getRegionPath(),
                        groupRegionPath.getGroupId() });

        saveGroupWithGridInner(gridAndGroup);

        return true;
    }

    /**
     * Publish variant: both links are put directly under their generated keys, with no duplicate
     * query and no audit line.
     */
    public boolean saveGroupWithRegionByPublish(RegionPathAndGroup groupRegionPath, RegionGridAndGroup gridAndGroup) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_WITH_REGION.name());
        region.put(groupRegionPath.genarateKey(), groupRegionPath);

        region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_WITH_GRID.name());
        region.put(gridAndGroup.genarateKey(), gridAndGroup);

        return true;
    }

    /**
     * Reads the link first for the audit line, then removes the key regardless of what the read
     * found.
     */
    public boolean removeGroupWithRegion(String refId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_WITH_REGION.name());

        if (region != null) {
            RegionPathAndGroup groupRegionPath = (RegionPathAndGroup) region.get(refId);

            if (groupRegionPath != null) {
                LogUtil.getAuditLog().info("DataStore  Delete Region Path: [{},{}] to Resource Group :{}",
                        new Object[] { groupRegionPath.getGridId(), groupRegionPath.getRegionPath(),
                                groupRegionPath.getGroupId() });
            }

            region.remove(refId);
        }
        return true;
    }

    /**
     * Lists path-to-group links for one group, or every link when groupId is empty.
     */
    public List<?> listGroupRegionPath(String groupId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_WITH_REGION.name());
        List<RegionPathAndGroup> gpList = new ArrayList<RegionPathAndGroup>();

        try {
            StringBuilder sb = new StringBuilder("1=1 ");
            if (StringUtils.isNotEmpty(groupId)) {
                sb.append(" AND groupId = '" + escapeOql(groupId) + "'");
            }

            SelectResults<RegionPathAndGroup> gpResult = region.query(sb.toString());
            if (gpResult != null && !gpResult.isEmpty()) {
                gpList.addAll(gpResult);
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
        }

        return gpList;
    }

    /**
     * Returns the distinct ids of groups linked to the path; an empty path returns every group
     * that has any path link.
     */
    public Set<String> listGroupIdByPath(String path) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_WITH_REGION.name());
        Set<String> groupSet = Sets.newHashSet();

        try {
            StringBuilder sb = new StringBuilder("1=1 ");
            if (StringUtils.isNotEmpty(path)) {
                sb.append(" AND regionPath = '" + escapeOql(path) + "'");
            }

            SelectResults<RegionPathAndGroup> gpResult = region.query(sb.toString());
            if (gpResult != null && !gpResult.isEmpty()) {
                List<RegionPathAndGroup> groupPathlist = gpResult.asList();
                for (RegionPathAndGroup gpItem : groupPathlist) {
                    groupSet.add(gpItem.getGroupId());
                }
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
        }
        return groupSet;
    }

    /**
     * Stores the remote-service link unconditionally, then adds the group-grid link only when it
     * is missing, the same pairing saveGroupWithRegion uses.
     */
    public boolean saveGroupWithRS(Object objRsAndGroup, Object objGridAndGroup) {
        RemoteServiceAndGroup groupRS = (RemoteServiceAndGroup) objRsAndGroup;
        RegionGridAndGroup gridAndGroup = (RegionGridAndGroup) objGridAndGroup;
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_WITH_RS.name());
        region.put(groupRS.genarateKey(), groupRS);

        saveGroupWithGridInner(gridAndGroup);

        return true;
    }

    /**
     * Unchecked remove by key; always returns true.
     */
    public boolean removeGroupWithRS(String refId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_WITH_RS.name());

        if (region != null) {
            region.remove(refId);
        }

        return true;
    }

    /**
     * Lists remote-service links for one group, or every link when groupId is empty.
     */
    public List<?> listGroupRS(String groupId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_WITH_RS.name());
        List<RemoteServiceAndGroup> gpList = new ArrayList<RemoteServiceAndGroup>();

        try {
            StringBuilder sb = new StringBuilder("1=1 ");
            if (StringUtils.isNotEmpty(groupId)) {
                sb.append(" AND groupId = '" + escapeOql(groupId) + "'");
            }

            SelectResults<RemoteServiceAndGroup> gpResult = region.query(sb.toString());
            if (gpResult != null && !gpResult.isEmpty()) {
                gpList.addAll(gpResult);
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
        }

        return gpList;
    }

    /**
     * Returns every column mask, because the predicate " 1=1 " matches all values.
     */
    public List<?> listRegionColumnMask() {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.COLUMN_MASK.name());
        List<RegionColumnMask> columnMaskList = new ArrayList<RegionColumnMask>();

        try {
            SelectResults<RegionColumnMask> masklist = region.query(" 1=1 ");
            if (masklist != null && !masklist.isEmpty()) {
                columnMaskList.addAll(masklist);
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
        }

        return columnMaskList;
    }

    /**
     * Same upsert rule as saveUserRoles, with no audit line. An existing key is overwritten. A new
     * key is refused when any mask already has that maskName. A null mask returns true without
     * writing.
     */
    public boolean saveRegionColumnMask(RegionColumnMask columnMask) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.COLUMN_MASK.name());

        if (columnMask != null && region.containsKey(columnMask.genarateKey())) {
            region.put(columnMask.genarateKey(), columnMask);
        } else if (columnMask != null) {
            if (getExistMaskType(columnMask.getMaskName()) != null) {
                LogUtil.getCoreLog().debug("Mask Type has Exists with name=", new Object[] { columnMask.getMaskName() });
                return false;
            }
            region.put(columnMask.genarateKey(), columnMask);
        }

        return true;
    }

    /**
     * First mask with the given name, or null on no match or a query exception; an empty name
     * matches any mask.
     */
    private RegionColumnMask getExistMaskType(String maskName) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.COLUMN_MASK.name());
        try {
            StringBuilder sb = new StringBuilder("1=1 ");

            if (StringUtils.isNotEmpty(maskName)) {
                sb.append(" AND maskName = '" + escapeOql(maskName) + "'");
            }

            SelectResults<RegionColumnMask> masklist = region.query(sb.toString());
            if (masklist == null || masklist.isEmpty()) {
                return null;
            } else {
                RegionColumnMask columnmask = masklist.asList().get(0);
                return columnmask;
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
            return null;
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
            return null;
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
            return null;
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
            return null;
        }
    }

    /**
     * Unchecked remove by mask id; always returns true.
     */
    public boolean removeRegionColumnMask(String maskId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.COLUMN_MASK.name());

        if (region != null) {
            region.remove(maskId);
        }
        return true;
    }

    /**
     * Direct key lookup by mask id; null when absent.
     */
    public Object getRegionColumnMaskById(String maskId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.COLUMN_MASK.name());
        RegionColumnMask columnMask = (RegionColumnMask) region.get(maskId);

        return columnMask;
    }

    /**
     * Name lookup through getExistMaskType, with the same empty-name behaviour.
     */
    public Object getRegionColumnMaskByName(String maskName) {
        return getExistMaskType(maskName);
    }

    /**
     * Like listAllGroupMapping, it reads only the keys and wraps each one as a JsonObject.
     * getMaskPathByRoleNameSet later reads their "roleId" and "regionPath" fields.
     */
    public Set<JsonObject> listAllColumnPrivileges() {
        Set<JsonObject> mappingSet = Sets.newHashSet();
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.COLUMN_PRIVILEGES.name());

        if (region.keySet() != null) {
            Iterator<String> it = region.keySet().iterator();

            while (it.hasNext()) {
                mappingSet.add(JsonObject.append(it.next()));
            }
        }

        return mappingSet;
    }

    /**
     * For each role name that resolves to a stored role, collects the regionPath of every
     * column-privilege key carrying that role's id. Names with no stored role are skipped. For
     * example, keys {roleId r1, regionPath /a} and {roleId r2, regionPath /b} with a role whose id
     * is r1 give {/a}.
     */
    public Set<String> getMaskPathByRoleNameSet(Set<String> roleNameSet) {
        Set<String> pathSet = Sets.newHashSet();
        Set<JsonObject> keySet = listAllColumnPrivileges();
        for (String roleName : roleNameSet) {
            UserRoles userRole = (UserRoles) getUserRolesByRoleName(roleName);
            if (userRole != null) {
                String roleId = userRole.getRoleId();
                for (JsonObject key : keySet) {
                    if (roleId.equals(key.getValue("roleId"))) {
                        pathSet.add(key.getValue("regionPath"));
                    }
                }
            }
        }

        return pathSet;
    }

    /**
     * Lists column privileges filtered by the non-empty regionPath and gridId.
     */
    public List<?> listRegionColumnPrivileges(String regionPath, String gridId) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.COLUMN_PRIVILEGES.name());
        List<RegionColumnPrivileges> gpList = new ArrayList<RegionColumnPrivileges>();
        try {
            StringBuilder sb = new StringBuilder("1=1 ");
            if (StringUtils.isNotEmpty(regionPath)) {
                sb.append(" AND regionPath = '" + escapeOql(regionPath) + "'");
            }

            if (StringUtils.isNotEmpty(gridId)) {
                sb.append(" AND gridId = '" + escapeOql(gridId) + "'");
            }

            SelectResults<RegionColumnPrivileges> gpResult = region.query(sb.toString());
            if (gpResult != null && !gpResult.isEmpty()) {
                gpList.addAll(gpResult);
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
        }

        return gpList;
    }

    /**
     * Casts and puts under the generated key, replacing any entry with the same key fields.
     */
    public boolean saveRegionColumnPrivilege(Object objColumnPrivilege) {
        RegionColumnPrivileges columnPrivilege = (RegionColumnPrivileges) objColumnPrivilege;
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.COLUMN_PRIVILEGES.name());
        region.put(columnPrivilege.genarateKey(), columnPrivilege);

        return true;
    }

    /**
     * Unchecked remove by key; always returns true.
     */
    public boolean removeRegionColumnPrivilege(String key) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.COLUMN_PRIVILEGES.name());

        if (region != null) {
            region.remove(key);
        }

        return true;
    }

    /**
     * Direct key lookup; null when absent.
     */
    public Object getRegionColumnPrivilegesByKey(String key) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.COLUMN_PRIVILEGES.name());
        RegionColumnPrivileges regionPrivileges = (RegionColumnPrivileges) region.get(key);
        return regionPrivileges;
    }

    /**
     * Casts and puts the result object under its own generated key.
     */
    public boolean saveRestApiResult(Object restApiResult) {
        RestApiResult restApi = (RestApiResult) restApiResult;
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.RESTAPI_RESULT.name());
        region.put(restApi.genarateKey(), restApi);

        return true;
    }

    /**
     * Wraps the model JSON in a RestApiResult of model type, then stores it like
     * saveRestApiResult.
     */
    public boolean saveModelJson(String model) {
        RestApiResult restApi = getApiResult(SecJsonUtils.APITYPE_MODEL, model);
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.RESTAPI_RESULT.name());
        region.put(restApi.genarateKey(), restApi);
        return true;
    }

    /**
     * Same as saveModelJson, but the JSON goes into the policy field.
     */
    public boolean savePolicyJson(String policy) {
        RestApiResult restApi = getApiResult(SecJsonUtils.APITYPE_POLICY, policy);
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.RESTAPI_RESULT.name());
        region.put(restApi.genarateKey(), restApi);
        return true;
    }

    /**
     * Any type other than APITYPE_MODEL is stored as a policy. createDate is formatted from the
     * object's own createTime to millisecond precision, so the two fields describe the same
     * instant. This relies on getCreateTime being non-null right after construction, since
     * longValue is called on it.
     */
    private RestApiResult getApiResult(String type, String jsonStr) {
        RestApiResult restApi = new RestApiResult();
        if (SecJsonUtils.APITYPE_MODEL.equals(type)) {
            restApi.setModel(jsonStr);
        } else {
            restApi.setPolicy(jsonStr);
        }
        restApi.setApiType(type);
        restApi.setCreateDate(
                DateUtil.format(new Date(restApi.getCreateTime().longValue()), "yyyy-MM-dd HH:mm:ss:SSS"));
        return restApi;
    }

    /**
     * Unchecked remove by key; always returns true.
     */
    public boolean removeRestApiResult(String apikey) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.RESTAPI_RESULT.name());
        if (region != null) {
            region.remove(apikey);
        }
        return true;
    }

    /**
     * Key lookup; returns null both when the key is absent and when getHostRegion returns null.
     */
    public RestApiResult getRestApiResult(String apikey) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.RESTAPI_RESULT.name());

        if (region != null) {
            RestApiResult restApiResult = (RestApiResult) region.get(apikey);
            return restApiResult;
        }
        return null;
    }

    /**
     * Unlike the predicate-only queries, this one builds a full SELECT over the REGIONS region
     * path and runs it through the inherited queryRegion helper. It returns the sources of the
     * first matching RegionPath, or null when nothing matches.
     */
    public String querySourcesByPath(String regionPath) {
        String sources = null;
        String regionName = FederalHostRegionHelper.REGION_NAMES.REGIONS.name();
        String queryStr = "select * from " + getHostRegionFullPath(regionName) + " where  1=1  AND regionPath = '"
                + escapeOql(regionPath) + "'";
        Set<RegionPath> rpSet = queryRegion(regionName, queryStr, RegionPath.class);

        if (rpSet != null && !rpSet.isEmpty()) {
            Iterator<RegionPath> it = rpSet.iterator();
            RegionPath rpDomain = it.next();
            return rpDomain.getSources();
        }

        return sources;
    }

    /**
     * Full SELECT over OBJECTS_SOURCES; a null result from queryRegion becomes an empty list.
     */
    public List<?> listObjectsSources() {
        List<ObjectsSources> osList = new ArrayList<ObjectsSources>();
        String regionName = FederalHostRegionHelper.REGION_NAMES.OBJECTS_SOURCES.name();
        String queryStr = "select * from " + getHostRegionFullPath(regionName);
        Set<ObjectsSources> osSet = queryRegion(regionName, queryStr, ObjectsSources.class);

        if (osSet != null) {
            osList.addAll(osSet);
        }

        return osList;
    }

    /**
     * Returns the paths linked to a group and to all its descendants. For example, with A parent
     * of B, where /x is linked to A and /y to B, the call for A returns {/x, /y}. This is why a
     * privilege on a parent group covers its children's paths.
     */
    public Set<String> findPathsByGroup(String groupId) {
        Set<String> pathSet = Sets.newHashSet();

        Set<JsonObject> mappingKeySet = listAllGroupMapping();
        Set<String> sGroupSet = getChildGroupSet(groupId, mappingKeySet);
        // getChildGroupSet returns a new set, so adding the group itself here changes only this
        // local copy.
        sGroupSet.add(groupId);
        for (String group : sGroupSet) {
            Set<String> pathSetTmp = getGroupPathsByGroupId(group);
            if (pathSetTmp != null && pathSetTmp.size() > 0) {
                pathSet.addAll(pathSetTmp);
            }
        }

        return pathSet;
    }

    /**
     * Returns the AD groups the auth service holds for the user, or an empty set when it has no
     * info for that user.
     */
    public Set<String> findAdGroupByUserId(String userId) {
        AuthUserInfo authUserInfo = authService.getAuthUserInfo(userId);

        if (authUserInfo != null) {
            return authUserInfo.getAdGroups();
        } else {
            return Sets.newHashSet();
        }
    }

    /**
     * Resolves which AD groups may reach a path and with which operation. The path gives its
     * linked groups; those are widened with their ancestors, whose privileges cover descendant
     * paths. Roles are then merged with write beating read, and each AD group takes its role's
     * operation. For example, /p linked to B, B child of A, A granting r1 W and B granting r1 R
     * gives r1 mapped to W; if r1 is linked to AD group G, the result is G mapped to OPERATION_W.
     */
    public HashMap<String, String> findAdGroupByPath(String path) {
        HashMap<String, String> adGroupMap = Maps.newHashMap();

        Set<JsonObject> mappingKeySet = listAllGroupMapping();
        Set<String> groupSet = listGroupIdByPath(path);
        Set<String> allGroupSet = Sets.newHashSet();

        if (groupSet != null) {
            allGroupSet.addAll(groupSet);
            for (String groupId : groupSet) {
                allGroupSet.addAll(getParentGroupSet(groupId, mappingKeySet));
            }
        }

        // get AD Group.
        HashMap<String, String> roleMap = listRoleIdByGroupSet(allGroupSet);
        adGroupMap.putAll(getAdGroupsByRoleSet(roleMap));

        return adGroupMap;
    }

    /**
     * For each path, takes the AD group operations from findAdGroupByPath. Then, for AD groups
     * that also hold a column privilege on that path and its grid, it appends OPERATION_M after a
     * comma. For example, G mapped to OPERATION_W becomes "OPERATION_W," followed by OPERATION_M's
     * toString. An AD group with only a column privilege and no read or write entry is not added.
     */
    public Map<String, Map<String, String>> findAdRightByPathList(List<String> pathList) {
        Map<String, Map<String, String>> rtnMap = Maps.newHashMap();

        for (String path : pathList) {
            String gridId = RegionHelper.getGridIdByRegionPath(path);
            HashMap<String, String> adGroupMap = findAdGroupByPath(path);
            // Unchecked cast of the wildcard list; it holds only RegionColumnPrivileges because
            // the query reads the COLUMN_PRIVILEGES region.
            List<RegionColumnPrivileges> rcpList = (List<RegionColumnPrivileges>) listRegionColumnPrivileges(path,gridId);
            Set<String> allAdSets = Sets.newHashSet();
            if (rcpList != null) {
                for (RegionColumnPrivileges rcpItem : rcpList) {
                    allAdSets.addAll(getAdGroupsByRoleId(rcpItem.getRoleId()));
                }
            }

            Iterator<Map.Entry<String, String>> it = adGroupMap.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();

                if (allAdSets.contains(entry.getKey())) {
                    String newValue = String.join(",", entry.getValue(),AuthKeyConstants.Operations.OPERATION_M.toString());
                    // Replaces the value of a key that already exists, which is not a structural
                    // change, so the entrySet iterator stays valid.
                    adGroupMap.put(entry.getKey(), newValue);
                }

            }
            rtnMap.put(path, adGroupMap);
        }

        return rtnMap;
    }

    /**
     * Returns the role names from the auth service's privilege record without the "_GD_MANAGER_"
     * role. It gives an empty set when there is no record and null when the record has no role
     * set.
     */
    public Set<String> findUserRolesByUserId(String userId) {
        AuthUserPrivilege privilege = authService.getAuthUserPrivilege(userId);

        if (privilege != null) {
            Set<String> userRoles = privilege.getRoles();
            if (userRoles != null) {
                userRoles.remove("_GD_MANAGER_");
            }
            return userRoles;
        } else {
            return Sets.newHashSet();
        }
    }

    /**
     * Maps a role name to the ids of every resource group that grants that role any operation; an
     * unknown name gives an empty set.
     */
    public Set<String> findGroupsByRoleName(String roleName) {

        Set<String> groupSet = Sets.newHashSet();
        UserRoles userRole = getExistUserRoles(roleName);

        // An empty or null roleName is not rejected here: getExistUserRoles then returns an
        // arbitrary role, whose groups are listed.
        if (userRole == null)
            return groupSet;

        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_PRIVILEGES.name());

        try {
            SelectResults<GroupPrivileges> groupPrivileges = region.query(" 1=1 AND roleId = '" + escapeOql(userRole.getRoleId()) + "'");
            if (groupPrivileges != null && !groupPrivileges.isEmpty()) {
                for (GroupPrivileges gpItem : groupPrivileges) {
                    groupSet.add(gpItem.getGroupId());
                }
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
        }

        return groupSet;
    }

    public Set<String> findUserRolesByAdGroup(String adGroup) {
        Set<String> rtnRoleSet = Sets.newHashSet();
        Set<String> rolesId = getAllRoleIdByAdGroup(adGroup);

        if (rolesId != null) {
            for (String roleId : rolesId) {
                UserRoles userrole = getUserRoleByRoleId(roleId);
                if (userrole != null)
                    rtnRoleSet.add(userrole.getRoleName());
            }
        }

        return rtnRoleSet;
    }

    /**
     * Rebuilds the JSON key a group privilege is stored under, always with permission ALLOW. The
     * fields are appended in the order groupId, roleId, permission, operation. The lookup only
     * succeeds if GroupPrivileges.genarateKey serialises the same fields in the same way, so both
     * must change together.
     */
    private String getGroupPrivilegesKey(String groupId, String roleId, AuthKeyConstants.Operations operation) {
        JsonObject jkey = JsonObject.create();
        jkey.append("groupId", groupId);
        jkey.append("roleId", roleId);
        jkey.append("permission", AuthKeyConstants.GridPermission.ALLOW);
        jkey.append("operation", operation);
        return jkey.toJson();
    }

    /**
     * True when any value is stored under the exact key string; no query is run.
     */
    public boolean checkExsitGroupPrivileges(String key) {
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_PRIVILEGES.name());
        if (region.get(key) != null)
            return true;
        else
            return false;

    }

    /**
     * Unions read, write and mask path sets from up to four sources: a role name, a resource
     * group's granted roles, an AD group's roles, and a user's roles. Each source is used only
     * when its argument is non-empty. All three keys exist in the result even when nothing
     * matches, so callers can read them without null checks.
     */
    public HashMap<String, Set<String>> getRegionPathPrivilegesMap(String userId, String adGroup, String resourceGroup,
            String userRole) {
        HashMap<String, Set<String>> map = Maps.newHashMap();

        map.put("read", Sets.newHashSet());
        map.put("write", Sets.newHashSet());
        map.put("mask", Sets.newHashSet());

        // get by user role
        if (StringUtils.isNotEmpty(userRole)) {
            fillRegionPrivilegeMapWithRole(map, userRole);
        }

        // get by resource group
        if (StringUtils.isNotEmpty(resourceGroup)) {
            List<GroupPrivileges> gpList = (List<GroupPrivileges>) listGroupPrivileges(resourceGroup);
            for (GroupPrivileges gp : gpList) {
                UserRoles userRoleTmp = getUserRoleByRoleId(gp.getRoleId());
                if (userRoleTmp != null) {
                    fillRegionPrivilegeMapWithRole(map, userRoleTmp.getRoleName());
                }
            }
        }

        // get by ad group
        if (StringUtils.isNotEmpty(adGroup)) {
            Set<String> roleNameSet = findUserRolesByAdGroup(adGroup);
            for (String roleName : roleNameSet) {
                fillRegionPrivilegeMapWithRole(map, roleName);

            }
        }

        // get by user id
        if (StringUtils.isNotEmpty(userId)) {
            Set<String> userRoleSet = findUserRolesByUserId(userId);
            for (String item : userRoleSet) {
                fillRegionPrivilegeMapWithRole(map, item);
            }
        }

        return map;
    }

    /**
     * For each resource group the role holds a privilege on, it probes the write and read keys
     * separately, so a group granting both adds its paths to both sets. Paths include descendant
     * groups via findPathsByGroup. The role's column-privilege paths go to "mask". Both lookups
     * use the same name, so a role that is not stored gives an empty group set and the loop never
     * dereferences the null userRole.
     */
    private void fillRegionPrivilegeMapWithRole(HashMap<String, Set<String>> map, String roleName) {
        UserRoles userRole = getExistUserRoles(roleName);

        Set<String> groupSet = findGroupsByRoleName(roleName);
        for (String group : groupSet) {
            // for write
            String wKey = getGroupPrivilegesKey(group, userRole.getRoleId(), AuthKeyConstants.Operations.OPERATION_W);
            if (checkExsitGroupPrivileges(wKey)) {
                Set<String> wPathSet = findPathsByGroup(group);
                map.get("write").addAll(wPathSet);
            }

            // for read
            String rKey = getGroupPrivilegesKey(group, userRole.getRoleId(), AuthKeyConstants.Operations.OPERATION_R);
            if (checkExsitGroupPrivileges(rKey)) {
                Set<String> rPathSet = findPathsByGroup(group);
                map.get("read").addAll(rPathSet);
            }

        }

        Set<String> userRoleSet = Sets.newHashSet();
        userRoleSet.add(roleName);
        map.get("mask").addAll(getMaskPathByRoleNameSet(userRoleSet));

    }

    /**
     * Collects the region paths linked to one group; an empty groupId returns every linked path.
     */
    public Set<String> getGroupPathsByGroupId(String groupId) {
        Set<String> rtnSet = Sets.newHashSet();
        Region region = getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_WITH_REGION.name());
        try {
            StringBuilder sb = new StringBuilder("1=1 ");
            if (StringUtils.isNotEmpty(groupId)) {
                sb.append(" AND groupId = '" + escapeOql(groupId) + "'");
            }

            SelectResults<RegionPathAndGroup> gpResult = region.query(sb.toString());
            if (gpResult != null && !gpResult.isEmpty()) {
                for (RegionPathAndGroup item : gpResult) {
                    rtnSet.add(item.getRegionPath());
                }
            }
        } catch (FunctionDomainException e) {
            LogUtil.getCoreLog().error(e);
        } catch (TypeMismatchException e) {
            LogUtil.getCoreLog().error(e);
        } catch (NameResolutionException e) {
            LogUtil.getCoreLog().error(e);
        } catch (QueryInvocationTargetException e) {
            LogUtil.getCoreLog().error(e);
        }
        return rtnSet;
    }

    // Escapes single quotes so a value stays inside its OQL string literal.
    private static String escapeOql(String value) {
        // Doubling each quote keeps the value inside its literal, for example O'Neil becomes
        // O''Neil. A null passes through and, once concatenated, reads as the text null.
        return value == null ? null : value.replace("'", "''");
    }

}
