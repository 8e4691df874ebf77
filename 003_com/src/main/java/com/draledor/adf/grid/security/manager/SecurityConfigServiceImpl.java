/*
 * Exposes security configuration operations as remote methods that run on the server, registered
 * under an interface name with a security-check flag set on the class annotation. Most methods
 * pass their arguments straight to the injected SecurityConfigService; some first cast an untyped
 * argument to a domain type. The four view-privilege publish methods go to ViewPrivilegeService
 * instead. Only two methods do their own work: listRegionPaths walks the live cache for leaf
 * region paths, and getVersionColumns reads the column names of a path's current version. No
 * fields change after injection, so each call stands on its own and no call order is needed.
 */
package com.draledor.adf.grid.security.manager;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.google.common.collect.Sets;
import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.data.version.VersionService;
import com.draledor.adf.grid.data.version.VersionValue;
import com.draledor.adf.grid.data.version.impl.VersionServiceImpl;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.master.domain.GridPrivileges;
import com.draledor.adf.grid.master.domain.GroupMapping;
import com.draledor.adf.grid.master.domain.GroupPrivileges;
import com.draledor.adf.grid.master.domain.RegionColumnMask;
import com.draledor.adf.grid.master.domain.RegionGridAndGroup;
import com.draledor.adf.grid.master.domain.RegionPathAndGroup;
import com.draledor.adf.grid.master.domain.RegionPrivileges;
import com.draledor.adf.grid.master.domain.RemoteServicePrivileges;
import com.draledor.adf.grid.master.domain.RestApiResult;
import com.draledor.adf.grid.master.domain.UserRoles;
import com.draledor.adf.grid.master.service.SecurityConfigService;
import com.draledor.adf.grid.master.service.ViewPrivilegeService;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

@RemoteService(value = "com.draledor.adf.grid.security.ISecurityConfigService", securityCheckFlag = true)
public class SecurityConfigServiceImpl {

    /**
     * Spring-injected target for nearly every method here. Whatever it returns, including null,
     * reaches the remote caller unchanged.
     */
    @Autowired
    private SecurityConfigService secConfigService;

    /**
     * Spring-injected service that only the four publish methods at the end of the class call.
     */
    @Autowired
    private ViewPrivilegeService viewPrivilegeSrv;

    /**
     * Collects the full path of every leaf region outside meta and runtime roots. For example,
     * root a has children b and c, and b has child d. The recursive subregion set is {b, c, d}. b
     * has a child, so it is skipped. The result is "/a/c" and "/a/b/d", and "a" itself is left out
     * because it has subregions. Results go into a set, so repeated paths collapse.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Set<String> listRegionPaths() {
        Set<String> rtnSet = Sets.newHashSet();
        // Reads the cache already open on this member. It iterates only root regions; nested ones
        // are reached through the recursive subregion call below.
        for (Region<?, ?> region : CacheFactory.getAnyInstance().rootRegions()) {
            // A skipped root also drops all of its descendants, because the continue comes before
            // the subregion walk.
            if (RegionHelper.isMetaRegion(region)
                    || RegionHelper.isRuntimeRegion(region)) {
                continue;
            }
            // Passing true makes the set recursive, so it holds descendants at every depth, not
            // just direct children.
            Set<Region<?, ?>> subRegions = region.subregions(true);
            // A root with no subregions adds its bare name, such as "orders". Descendants below
            // add full paths with a leading separator, such as "/orders/eu". Callers therefore see
            // both forms.
            if (subRegions.size() == 0)
                rtnSet.add(region.getName());
            for (Region<?, ?> subr : subRegions) {
                // Passing false checks direct children only. Any child at all marks the region as
                // an inner node, and it is not reported.
                if (subr.subregions(false).size() == 0)
                    rtnSet.add(subr.getFullPath());
            }
            // Logs once per root that was not skipped. The size is the running total so far, not
            // the count for this root.
            LogUtil.getCoreLog().debug("SecurityConfigServiceImpl listRegionPaths size:{}", rtnSet.size());
        }

        return rtnSet;
    }

    /**
     * Returns the column names of the current version for the path as a set. If no current version
     * exists, the set is empty.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Set<String> getVersionColumns(@Path String path) {
        Set<String> rtnSet = Sets.newHashSet();
        // A new VersionServiceImpl is built on every call rather than injected, so no version
        // service state carries between calls.
        VersionService vs = new VersionServiceImpl();
        VersionValue version = vs.getCurrentVersionValue(path);
        // A null version gives an empty set rather than null. Repeated column names collapse to
        // one entry, so the set can be smaller than the array.
        if (version != null) {
            rtnSet.addAll(Arrays.asList(version.getColumnNames()));
            LogUtil.getCoreLog()
                    .debug("SecurityConfigServiceImpl getVersionColumns path:{},size{}", path, rtnSet.size());
        }

        return rtnSet;
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public List<?> getAllUserRoles() {
        return secConfigService.getAllUserRoles();
    }

    /**
     * The argument arrives untyped and is cast to UserRoles. Any other type throws
     * ClassCastException before the service is reached. The other save and check methods that cast
     * follow the same rule.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean saveUserRoles(Object obj) {
        UserRoles userRole = (UserRoles) obj;
        return secConfigService.saveUserRoles(userRole);
    }

    /**
     * Removal goes by role id, while saveUserRoles takes a whole object. The role and group link
     * below is stored and removed by separate keys.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean removeUserRoles(String roleId) {

        return secConfigService.removeUserRoles(roleId);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean saveUserRoleGroup(String roleId, String group) {
        return secConfigService.saveUserRoleGroup(roleId, group);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean removeUserRoleGroup(String strKey) {

        return secConfigService.removeUserRoleGroup(strKey);
    }

    /**
     * Role lookup comes in two forms: by role id here and by role name further down. Both return
     * an untyped Object from the service.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Object getUserRolesByRoleId(String roleId) {
        return secConfigService.getUserRolesByRoleId(roleId);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Set<String> getAllAdGroupsFromSys() {
        return secConfigService.getAllAdGroupsFromSys();
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Object getUserRolesByRoleName(String roleName) {
        return secConfigService.getUserRolesByRoleName(roleName);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Set<?> getAllGroupByRole(String roleId) {
        return secConfigService.getAllGroupByRole(roleId);
    }

    /**
     * Grid privileges are listed with a filter of grid id plus role id. Single entries are then
     * fetched or removed by one string key.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public List<?> listGridPrivileges(String gridId, String roleId) {

        return secConfigService.listGridPrivileges(gridId, roleId);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean saveGridPrivileges(Object obj) {
        GridPrivileges gridPrivilege = (GridPrivileges) obj;
        return secConfigService.saveGridPrivileges(gridPrivilege);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean removeGridPrivileges(String strKey) {

        return secConfigService.removeGridPrivileges(strKey);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Object getGridPrivilegesByKey(String strKey) {
        return secConfigService.getGridPrivilegesByKey(strKey);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public List<?> listRegionPrivileges(@Path String path, String roleId) {

        return secConfigService.listRegionPrivileges(path, roleId);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean saveRegionPrivileges(Object obj) {
        RegionPrivileges regionPrivilege = (RegionPrivileges) obj;
        return secConfigService.saveRegionPrivileges(regionPrivilege);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean removeRegionPrivileges(String strKey) {

        return secConfigService.removeRegionPrivileges(strKey);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Object getRegionPrivilegesByKey(String strKey) {
        return secConfigService.getRegionPrivilegesByKey(strKey);
    }

    /**
     * Remote service privileges take a third filter, the service name, next to grid id and role
     * id.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public List<?> listRemoteServicePrivileges(String gridId, String serviceName, String roleId) {

        return secConfigService.listRemoteServicePrivileges(gridId, serviceName, roleId);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean saveRemoteServicePrivileges(Object obj) {
        RemoteServicePrivileges rsPrivilege = (RemoteServicePrivileges) obj;
        return secConfigService.saveRemoteServicePrivileges(rsPrivilege);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean removeRemoteServicePrivileges(String strKey) {

        return secConfigService.removeRemoteServicePrivileges(strKey);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Object getRemoteServicePrivilegesByKey(String strKey) {
        return secConfigService.getRemoteServicePrivilegesByKey(strKey);
    }

    /**
     * Unlike most save methods, the object is passed uncast, so any check of its type is left to
     * the service.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean saveObjectGroup(Object obj) {

        return secConfigService.saveObjectGroup(obj);
    }

    /**
     * The remote name differs from the service method it calls, getExistGroupNameInner.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Object getExistGroupName(String groupName) {
        return secConfigService.getExistGroupNameInner(groupName);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public List<?> listObjectsGroup() {
        return secConfigService.listObjectsGroup();
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public List<?> filterObjectsGroupByGroupId(String groupId) {
        return secConfigService.filterObjectsGroupByGroupId(groupId);
    }

    /**
     * The viewPath argument is handed on as the only argument to listObjectsGroupByGroupName.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public List<?> listObjectsGroupByGroupName(String viewPath) {
        return secConfigService.listObjectsGroupByGroupName(viewPath);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean removeObjectGroup(String groupId) {
        return secConfigService.removeObjectGroup(groupId);

    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean saveGroupMapping(Object objGroupMapping) {
        GroupMapping groupMapping = (GroupMapping) objGroupMapping;
        return secConfigService.saveGroupMapping(groupMapping);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean removeGroupMapping(String groupMappingId) {
        return secConfigService.removeGroupMapping(groupMappingId);
    }

    /**
     * Casts like saveGroupMapping but calls the service's check method, so it returns the check
     * result and does not save.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean checkGroupMappingSave(Object objGroupMapping) {
        GroupMapping groupMapping = (GroupMapping) objGroupMapping;
        return secConfigService.checkGroupMappingSave(groupMapping);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean removeRelatedGroupMapping(String groupId) {
        return secConfigService.removeRelatedGroupMapping(groupId);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Set<String> listAllGroupMappingString() {
        return secConfigService.listAllGroupMappingString();
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public List<?> listGroupMappingByParentId(String parentGroupId) {
        return secConfigService.listGroupMappingByParentId(parentGroupId);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public List<?> listGroupPrivileges(String groupId) {
        return secConfigService.listGroupPrivileges(groupId);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean saveGroupPrivileges(Object obj) {
        GroupPrivileges groupPrivileges = (GroupPrivileges) obj;
        return secConfigService.saveGroupPrivileges(groupPrivileges);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean removeGroupPrivileges(String refId) {
        return secConfigService.removeGroupPrivileges(refId);
    }

    /**
     * Passes the untyped object through uncast, the same as saveObjectGroup.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean saveGroupWithGrid(Object obj) {
        return secConfigService.saveGroupWithGrid(obj);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean removeGroupWithGrid(String refId) {
        return secConfigService.removeGroupWithGrid(refId);
    }

    /**
     * The argument is cast to RegionGridAndGroup and used as the filter for the list. A wrong type
     * throws before the query.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public List<RegionGridAndGroup> listGroupWithGrid(Object obj) {
        return secConfigService.listGroupWithGrid((RegionGridAndGroup) obj);
    }

    /**
     * Both arguments are cast before the service call. If either is of the wrong type,
     * ClassCastException is thrown and nothing is saved.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean saveGroupWithRegion(Object objGroupRegionPath, Object objGridAndGroup) {
        RegionPathAndGroup groupRegionPath = (RegionPathAndGroup) objGroupRegionPath;
        RegionGridAndGroup gridAndGroup = (RegionGridAndGroup) objGridAndGroup;
        return secConfigService.saveGroupWithRegion(groupRegionPath, gridAndGroup);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean removeGroupWithRegion(String refId) {
        return secConfigService.removeGroupWithRegion(refId);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public List<?> listGroupRegionPath(String groupId) {
        return secConfigService.listGroupRegionPath(groupId);
    }

    /**
     * Unlike saveGroupWithRegion, both arguments go through uncast.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean saveGroupWithRS(Object objRsAndGroup, Object objGridAndGroup) {
        return secConfigService.saveGroupWithRS(objRsAndGroup, objGridAndGroup);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean removeGroupWithRS(String refId) {
        return secConfigService.removeGroupWithRS(refId);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public List<?> listGroupRS(String groupId) {
        return secConfigService.listGroupRS(groupId);
    }

    /**
     * Column masks can be read three ways: listed all at once, or fetched singly by id or by name.
     * Removal is by id only.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public List<?> listRegionColumnMask() {
        return secConfigService.listRegionColumnMask();
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean saveRegionColumnMask(Object objColumnMask) {
        RegionColumnMask columnMask = (RegionColumnMask) objColumnMask;
        return secConfigService.saveRegionColumnMask(columnMask);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean removeRegionColumnMask(String maskId) {
        return secConfigService.removeRegionColumnMask(maskId);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Object getRegionColumnMaskById(String maskId) {
        return secConfigService.getRegionColumnMaskById(maskId);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Object getRegionColumnMaskByName(String maskName) {
        return secConfigService.getRegionColumnMaskByName(maskName);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public List<?> listRegionColumnPrivileges(String regionPath, String gridId) {
        return secConfigService.listRegionColumnPrivileges(regionPath, gridId);
    }

    /**
     * The column privilege object is passed uncast.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean saveRegionColumnPrivilege(Object objColumnPrivilege) {
        return secConfigService.saveRegionColumnPrivilege(objColumnPrivilege);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean removeRegionColumnPrivilege(String key) {
        return secConfigService.removeRegionColumnPrivilege(key);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Object getRegionColumnPrivilegesByKey(String key) {
        return secConfigService.getRegionColumnPrivilegesByKey(key);
    }

    /**
     * One of two overloads that both end in the service's saveRestApiResult. This one forwards the
     * caller's object unchanged.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean saveRestApiResult(Object restApiResult) {
        return secConfigService.saveRestApiResult(restApiResult);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean saveModelJson(String model) {
        return secConfigService.saveModelJson(model);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean savePolicyJson(String policy) {
        return secConfigService.savePolicyJson(policy);
    }

    /**
     * Builds a fresh RestApiResult and sets only model and policy. Every other field keeps
     * whatever default the class gives it.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean saveRestApiResult(String model, String policy) {
        RestApiResult restApiResult = new RestApiResult();
        restApiResult.setModel(model);
        restApiResult.setPolicy(policy);
        return secConfigService.saveRestApiResult(restApiResult);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean removeRestApiResult(String apikey) {
        return secConfigService.removeRestApiResult(apikey);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Object getRestApiResult(String apikey) {
        return secConfigService.getRestApiResult(apikey);
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public List<?> listObjectsSources() {

        return secConfigService.listObjectsSources();
    }

    /**
     * Maps to the service's querySourcesByPath, the same call the batch version below makes once
     * per path.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public String getObjectsSourcesByPath(String path) {

        return secConfigService.querySourcesByPath(path);
    }

    /**
     * Batch form of getObjectsSourcesByPath. A null set gives an empty map instead of an
     * exception. Each path costs one service call, so {"/a", "/b"} makes two calls and yields a
     * two-entry map. Any null the service returns is stored as is, since HashMap accepts null
     * values.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public HashMap<String, String> getObjectsSourcesByPaths(Set<String> pathSet) {

        HashMap<String, String> rtnHashMap = new HashMap<String, String>();

        if (pathSet != null) {
            for (String path : pathSet) {

                rtnHashMap.put(path, secConfigService.querySourcesByPath(path));
            }
        }

        return rtnHashMap;
    }

    /**
     * The stray semicolon after this method and the next few is an empty member declaration and
     * has no effect.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Set<String> findPathsByGroup(String groupId) {

        return secConfigService.findPathsByGroup(groupId);
    };

    /**
     * This and the lookups that follow each pass a single key (user id, path, path list, role name
     * or group) to the service and return its set or map unchanged.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Set<String> findAdGroupByUserId(String userId) {

        return secConfigService.findAdGroupByUserId(userId);
    };

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public HashMap<String, String> findAdGroupByPath(String path) {

        return secConfigService.findAdGroupByPath(path);
    };

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Map<String, Map<String, String>> findAdRightByPathList(List<String> pathList) {

        return secConfigService.findAdRightByPathList(pathList);
    };

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Set<String> findUserRolesByUserId(String userId) {

        return secConfigService.findUserRolesByUserId(userId);
    };

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Set<String> findGroupsByRoleName(String roleName) {

        return secConfigService.findGroupsByRoleName(roleName);
    };

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Set<String> findUserRolesByAdGroup(String adGroup) {

        return secConfigService.findUserRolesByAdGroup(adGroup);
    };

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Set<String> findColumnsByRegionPath(@Path String path, Set<String> roles) {
        return null;
    }

    /**
     * Passes all four filters through in the same order and returns the service's map as is.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public HashMap<String, Set<String>> getRegionPathPrivilegesMap(String userId, String adGroup, String resourceGroup,
            String userRole) {

        HashMap<String, Set<String>> rtnHashMap = secConfigService.getRegionPathPrivilegesMap(userId, adGroup,
                resourceGroup, userRole);

        return rtnHashMap;

    }

    /**
     * The first of four publish methods that go to ViewPrivilegeService. This one publishes one
     * view on one grid to the users in usersMap.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean publishViewPrivilege(String viewPath, String gridId, HashMap<String, Set<String>> usersMap) {
        return viewPrivilegeSrv.publishViewPrivilege(viewPath, gridId, usersMap);
    }

    /**
     * Publishes the view for a single user id with that user's role set.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean publishSelfViewPrivilege(String viewPath, String gridId, String userId, Set<String> userRoles) {
        return viewPrivilegeSrv.publishSelfViewPrivilege(viewPath, gridId, userId, userRoles);
    }

    /**
     * Publishes the view to one group given by name, with no per-user map.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public boolean publishViewPrivilegeToAdGroup(String viewPath, String gridId, String adGroup) {
        return viewPrivilegeSrv.publishViewPrivilegeToAdGroup(viewPath, gridId, adGroup);
    }

    /**
     * Overload of publishViewPrivilege that takes three maps instead of a single view and grid. It
     * returns the service's string set rather than a boolean.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public Set<String> publishViewPrivilege(Map<String, List<String>> roleMap,
            Map<String, Map<String, String>> regionRoleMap,
            Map<String, Map<String, String>> maskRoleMap
    ) {

        return viewPrivilegeSrv.publishViewPrivilege(roleMap, regionRoleMap, maskRoleMap);
    }

}
