/*
 * Keeps role authorization records in GemFire meta regions: path, group and remote-service grants,
 * per-column mask settings, per-role grid records, and the metadata and parent links of region and
 * group objects. Path, group and remote-service grants each add an operation to the role's
 * DEPENDS_ON grid record, creating that record when it is missing. When a removal empties or
 * deletes such a grant, the role's remaining path, group and remote-service records are counted,
 * and the DEPENDS_ON record is deleted once none are left. Filtered queries, counts and deletions
 * go through inherited helpers that take a map of field names and values. Group ancestry is read
 * by walking relationship records recursively.
 */
package com.draledor.adf.grid.security.manager;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.query.FunctionDomainException;
import com.gemstone.gemfire.cache.query.NameResolutionException;
import com.gemstone.gemfire.cache.query.QueryInvocationTargetException;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.query.TypeMismatchException;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.draledor.adf.grid.auth.AuthKeyConstants.GridPermission;
import com.draledor.adf.grid.auth.AuthKeyConstants.Operations;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.master.domain.RegionColumnMask;
import com.draledor.adf.grid.master.domain.RegionColumnPrivileges;
import com.draledor.adf.grid.master.domain.ValidStatus;
import com.draledor.adf.grid.security.data.DataColumnPermission;
import com.draledor.adf.grid.security.data.DataGridPermission;
import com.draledor.adf.grid.security.data.DataGroupPermission;
import com.draledor.adf.grid.security.data.DataRolePermission;
import com.draledor.adf.grid.security.data.DataSecurityRegionHelper;
import com.draledor.adf.grid.security.data.GridObjectType;
import com.draledor.adf.grid.security.data.GridObjectsMeta;
import com.draledor.adf.grid.security.data.GridObjectsRelationship;
import com.draledor.adf.grid.security.data.RemoteRolePermission;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Description: 本地（服务器）服务层
 */
@Component
public class SecurityLocalService extends AbstractSecurityLocalService {

    /**
     * Fetches the bean from the application context instead of constructing one, so static callers
     * get the same container-managed object that injected callers use.
     */
    public static SecurityLocalService getInstance() {
        return ADFContext.getBean(SecurityLocalService.class);
    }

    /**
     * 将用户角色、区域、操作的权限放入ROLE_PERMISSION区域
     *
     * @param regionPath     区域全路径
     * @param userRoleName   用户角色名称
     * @param operationName  操作
     * @param permission     授权/取消授权
     * @param remove true-remove
     *               false-add or update
     */
    public void saveRolePathPermission(String regionPath,
                                       String userRoleName,
                                       String operationName,
                                       GridPermission permission,
                                       boolean remove) {
        // The escaped path goes into both the key and the stored record's regionPath, so later key
        // lookups and regionPath filters must use the escaped form to find this record.
        regionPath = GridPathNameUtil.escapePath(regionPath);
        // Only NO_ALLOW sets the deny flag passed to the key builder. ALLOW and DEPENDS_ON both
        // pass false, so this flag is the only trace of the permission kind in the key.
        boolean isNotAllow = GridPermission.NO_ALLOW == permission;
        String identityKey = SecUtils.getRolePathRegionKey(userRoleName, regionPath, isNotAllow);
        LogUtil.getCoreLog().debug("saveRolePathPermission.start. identityKey:{}", identityKey);
        Region<String, DataRolePermission> region = RegionHelper.getMetaRegion(DataSecurityRegionHelper.REGION_NAMES.ROLE_PERMISSION.name());
        // Region.get returns null when the key is absent, which selects the create branch below.
        // An existing record is changed and then put back, so the region entry is replaced with
        // the updated object.
        DataRolePermission dataRolePrivilege = region.get(identityKey);
        if (dataRolePrivilege != null) {
            LogUtil.getCoreLog().debug("saveRolePathPermission.getDataPermissionFromRegion:{}, identityKey:{}", region.getFullPath(), identityKey);
            // The inherited helper receives both the operation and the remove flag, so one call
            // serves add and remove alike. Whether the operation set ended up empty is checked
            // afterwards, in the cleanup block.
            super.updateDataPermissionWithOperation(dataRolePrivilege, operationName, remove);
            LogUtil.getCoreLog().debug("saveRolePathPermission.put:{}, identityKey:{}", dataRolePrivilege, identityKey);
            region.put(identityKey, dataRolePrivilege);
            LogUtil.getCoreLog().debug("saveRolePathPermission.put.successful");
        } else {
            if (!remove) {
                // Removing from a key with no record does nothing and leaves dataRolePrivilege
                // null, which also skips the cleanup block below. An add starts a record whose
                // operation set holds just operationName, with the given permission stored as
                // passed.
                dataRolePrivilege = new DataRolePermission();
                dataRolePrivilege.setRegionPath(regionPath);
                dataRolePrivilege.setRole(userRoleName);
                dataRolePrivilege.setPermission(permission);
                dataRolePrivilege.setOperations(Sets.newHashSet(operationName));
                LogUtil.getCoreLog().debug("saveRolePathPermission.put:{}, identityKey:{}", dataRolePrivilege, identityKey);
                region.put(identityKey, dataRolePrivilege);
                LogUtil.getCoreLog().debug("saveRolePathPermission.put.successful");
            }
        }
        //如果是移除且已没有授权操作，移除该记录并检查是否还需要保留DEPENDS_ON的Grid权限
        if (remove && dataRolePrivilege != null && isEmptyOperations(dataRolePrivilege)) {
            // Reached only when removing, when a record existed, and when isEmptyOperations
            // reports no operations left. Example: a record holding operations A and B loses A,
            // keeps B and stays stored; a later removal of B empties it and lands here.
            LogUtil.getCoreLog().debug("saveRolePathPermission.remove. identityKey:{}", identityKey);
            //移除已经没有授权操作的key
            region.remove(identityKey);
            LogUtil.getCoreLog().debug("saveRolePathPermission.remove.successful");
            //查询其它授权信息，如果没有一个有权限，则移除DEPENDS_ON的Grid权限
            LogUtil.getCoreLog().debug("saveRolePathPermission.retrieveUserRoleRegionPathPermission. userRoleName:{}", userRoleName);
            // The role-wide check runs after the key is deleted, so the ROLE_PERMISSION count no
            // longer includes this record. If the role has no path, group or remote-service record
            // left, its DEPENDS_ON grid record is deleted as well.
            removeGridPermissionIfNoChildrenPermission(userRoleName, GridPermission.DEPENDS_ON);
            LogUtil.getCoreLog().debug("saveRolePathPermission.retrieveUserRoleRegionPathPermission.successful");
        }
        //存储Grid全权限表
        if (!remove) {
            // Each add, whether it created or updated the record and whatever its permission kind
            // (NO_ALLOW included), also adds operationName to the role's DEPENDS_ON grid record.
            // That record is created on the role's first grant.
            LogUtil.getCoreLog().debug("saveRolePathPermission.saveRoleGridPermission. userRoleName:{}, operationName:{}", userRoleName, operationName);
            saveRoleGridPermission(userRoleName, operationName, GridPermission.DEPENDS_ON, false);
            LogUtil.getCoreLog().debug("saveRolePathPermission.saveRoleGridPermission.successful");
        }
    }

    /**
     * 将用户指定栏位的数据显示权限放入COLUMN_PERMISSION区域
     */
    public void saveColumnPermission(RegionColumnPrivileges privileges,
                                     RegionColumnMask columnMask,
                                     String roleName,
                                     boolean remove) {
        // The key combines role, path, permission name, column and operation name, so each such
        // combination maps to its own record. getPermission and getOperation must be non-null
        // because name() is called on both.
        String identityKey = SecUtils.getColumnPermissionRegionKey(roleName,
                privileges.getRegionPath(),
                privileges.getPermission().name(),
                privileges.getColumnName(),
                privileges.getOperation().name());
        LogUtil.getCoreLog().debug("saveColumnPermission.start. identityKey:{}", identityKey);
        Region<String, DataColumnPermission> region = RegionHelper.getMetaRegion(DataSecurityRegionHelper.REGION_NAMES.COLUMN_PERMISSION.name());
        DataColumnPermission dataColumnPrivilege = region.get(identityKey);
        // For an existing record only the mask id and the four mask fields are refreshed; role,
        // path, gridId, column, permission and operation keep their stored values. This branch
        // also runs when remove is true, so columnMask must be non-null then as well, and the
        // refreshed record is deleted just below.
        if (dataColumnPrivilege != null) {
            LogUtil.getCoreLog().debug("saveColumnPermission.getDataPermissionFromRegion:{}, identityKey:{}", region.getFullPath(), identityKey);
            LogUtil.getCoreLog().debug("saveColumnPermission.put:{}, identityKey:{}", dataColumnPrivilege, identityKey);
            dataColumnPrivilege.setColumnMaskId(privileges.getColumnMaskId());
            dataColumnPrivilege.setMaskLength(columnMask.getMaskLength());
            dataColumnPrivilege.setMaskType(columnMask.getMaskType());
            dataColumnPrivilege.setStarLength(columnMask.getStarLength());
            dataColumnPrivilege.setMaskName(columnMask.getMaskName());
            region.put(identityKey, dataColumnPrivilege);
            LogUtil.getCoreLog().debug("saveColumnPermission.put.successful");
        } else {
            // With no stored record a removal does nothing and columnMask is not read. An add
            // copies the identifying fields from privileges and the mask settings from columnMask
            // into a new record.
            if (!remove) {
                dataColumnPrivilege = new DataColumnPermission();
                dataColumnPrivilege.setRegionPath(privileges.getRegionPath());
                dataColumnPrivilege.setRole(roleName);
                dataColumnPrivilege.setGridId(privileges.getGridId());
                dataColumnPrivilege.setColumnName(privileges.getColumnName());
                dataColumnPrivilege.setPermission(privileges.getPermission());
                dataColumnPrivilege.setOperation(privileges.getOperation());
                dataColumnPrivilege.setColumnMaskId(privileges.getColumnMaskId());
                dataColumnPrivilege.setMaskLength(columnMask.getMaskLength());
                dataColumnPrivilege.setMaskType(columnMask.getMaskType());
                dataColumnPrivilege.setStarLength(columnMask.getStarLength());
                dataColumnPrivilege.setMaskName(columnMask.getMaskName());
                LogUtil.getCoreLog().debug("saveColumnPermission.put:{}, identityKey:{}", dataColumnPrivilege, identityKey);
                region.put(identityKey, dataColumnPrivilege);
                LogUtil.getCoreLog().debug("saveColumnPermission.put.successful");
            }
        }
        // A column record is deleted outright on remove, with no operation set to drain and no
        // DEPENDS_ON follow-up, unlike the path and group methods.
        if (remove && dataColumnPrivilege != null) {
            LogUtil.getCoreLog().debug("saveColumnPermission.remove. identityKey:{}", identityKey);
            //移除该key
            region.remove(identityKey);
            LogUtil.getCoreLog().debug("saveColumnPermission.remove.successful");
        }
    }

    /**
     * 清除GRID_ROLE_PERMISSION区域下所有具有DEPENDS_ON的key，并清除全部ROLE_PERMISSION区域
     */
    @Deprecated
    public void clearRolePathPermission() {
        // Grid records are matched on their permission field, so this first step removes only
        // DEPENDS_ON grid records; ALLOW and NO_ALLOW grid records remain.
        String securityRegionName = DataSecurityRegionHelper.REGION_NAMES.GRID_ROLE_PERMISSION.name();
        Map<String, Object> params = Maps.newHashMap();
        GridPermission dependsOnPermission = GridPermission.DEPENDS_ON;
        params.put("permission", dependsOnPermission);
        removeDataFromLocalRegion(securityRegionName, params);
        LogUtil.getCoreLog().debug("clearRolePathPermission.clearRegion.ROLE_PERMISSION.");
        //清除全部ROLE_PERMISSION区域
        securityRegionName = DataSecurityRegionHelper.REGION_NAMES.ROLE_PERMISSION.name();
        // Here null is passed as the filter, unlike the DEPENDS_ON filter above. Path grants are
        // removed after their DEPENDS_ON grid records, without the per-role check that
        // saveRolePathPermission runs.
        removeDataFromLocalRegion(securityRegionName, null);
        LogUtil.getCoreLog().debug("clearRolePathPermission.clearRegion.ROLE_PERMISSION. successful.");
    }

    /**
     * 清除GRID_ROLE_PERMISSION区域下所有具有ALLOW的key
     */
    @Deprecated
    public void clearRoleGridPermission() {
        // The filter matches the permission field against ALLOW alone, so DEPENDS_ON and NO_ALLOW
        // grid records survive this call.
        String securityRegionName = DataSecurityRegionHelper.REGION_NAMES.GRID_ROLE_PERMISSION.name();
        Map<String, Object> params = Maps.newHashMap();
        GridPermission allowPermission = GridPermission.ALLOW;
        params.put("permission", allowPermission);
        removeDataFromLocalRegion(securityRegionName, params);
    }

    /**
     * 保存或移除角色在GRID_ROLE_PERMISSION区域的Grid权限
     */
    public void saveRoleGridPermission(String userRoleName, String operationName, GridPermission permission, boolean remove) {
        Region<String, DataGridPermission> securityRegion = RegionHelper.getMetaRegion(DataSecurityRegionHelper.REGION_NAMES.GRID_ROLE_PERMISSION.name());
        LogUtil.getCoreLog().debug("saveRoleGridPermission.start");
        // The key holds only role and permission name, so a role has one grid record per
        // permission kind. The DEPENDS_ON record is the one that the path, group and
        // remote-service save methods add operations to.
        String identityKey = SecUtils.getGridRoleKey(userRoleName, permission.name());
        DataGridPermission dataGridPrivilege = securityRegion.get(identityKey);
        LogUtil.getCoreLog().debug("saveRoleGridPermission.start. identityKey:{}", identityKey);
        // An existing record is updated through the inherited helper and written back. With remove
        // set, a record whose operation set becomes empty is deleted by the block below, and a
        // record with operations left stays stored.
        if (dataGridPrivilege != null) {
            //Data Grid Permission already exists.
            LogUtil.getCoreLog().debug("saveRoleGridPermission.getDataPermissionFromRegion:{}, identityKey:{}", securityRegion.getFullPath(), identityKey);
            super.updateDataPermissionWithOperation(dataGridPrivilege, operationName, remove);
            LogUtil.getCoreLog().debug("saveRoleGridPermission.put:{}, identityKey:{}", dataGridPrivilege, identityKey);
            securityRegion.put(identityKey, dataGridPrivilege);
            LogUtil.getCoreLog().debug("saveRoleGridPermission.put.successful.");
        } else {
            //dataGridPrivilege didn't exist, add it
            if (!remove) {
                // Removing from an absent record does nothing. An add creates a record whose set
                // holds only this operation; unlike the path, group and column records, no path or
                // group is stored on it.
                dataGridPrivilege = new DataGridPermission();
                dataGridPrivilege.setPermission(permission);
                dataGridPrivilege.setRole(userRoleName);
                dataGridPrivilege.setOperations(Sets.newHashSet(operationName));
                //save
                LogUtil.getCoreLog().debug("saveRoleGridPermission.put:{}, identityKey:{}", dataGridPrivilege, identityKey);
                securityRegion.put(identityKey, dataGridPrivilege);
                LogUtil.getCoreLog().debug("saveRoleGridPermission.put.successful.");
            }
        }
        //如果是移除操作
        if (remove && dataGridPrivilege != null && isEmptyOperations(dataGridPrivilege)) {
            // Only the record under this key is deleted, and no other region is checked. In this
            // class the path, group and remote-service methods call this method with remove false
            // only; on removal they drop the whole DEPENDS_ON record through
            // removeGridPermissionIfNoChildrenPermission instead.
            LogUtil.getCoreLog().debug("saveRoleGridPermission.remove. identityKey:{}", identityKey);
            securityRegion.remove(identityKey);
            LogUtil.getCoreLog().debug("saveRoleGridPermission.remove. successful:{}", identityKey);
        }
    }

    /**
     * @param serviceName
     * @param userRoleName
     * @param permission
     * @param remove       true-remove
     *                     false-add or update
     */
    public void saveRoleRemoteServicePermission(String serviceName, String userRoleName, GridPermission permission, boolean remove) {
        Region<String, RemoteRolePermission> region = RegionHelper.getMetaRegion(DataSecurityRegionHelper.REGION_NAMES.REMOTE_SERVICE_PERMISSION.name());
        // Remote-service records carry no operation set. Instead, the grid record is given the
        // fixed FUNCTION_E operation name on each grant.
        String operationName = Operations.FUNCTION_E.name();
        boolean isNotAllow = GridPermission.NO_ALLOW == permission;
        // As for paths, only NO_ALLOW sets the deny flag passed to the key builder, so the flag is
        // the only trace of the permission kind in the key.
        String identityKey = SecUtils.getRoleRemoteServiceRegionKey(userRoleName, serviceName, isNotAllow);
        RemoteRolePermission dataPrivilege = region.get(identityKey);
        LogUtil.getCoreLog().debug("saveRoleRemoteServicePermission.start. identityKey:{}", identityKey);
        // A removal deletes the record at once because there is no operation set to drain.
        // Removing a key that holds nothing falls through both branches and changes nothing.
        if (dataPrivilege != null && remove) {
            //清除RemoteRolePermission中的数据
            LogUtil.getCoreLog().debug("saveRoleRemoteServicePermission.remove. identityKey:{}", identityKey);
            region.remove(identityKey);
            LogUtil.getCoreLog().debug("saveRoleRemoteServicePermission.remove.successful. identityKey:{}", identityKey);
            //查询其它授权信息，如果没有一个有权限，则移除DEPENDS_ON的Grid权限
            LogUtil.getCoreLog().debug("saveRolePathPermission.retrieveUserRoleRegionPathPermission. userRoleName:{}", userRoleName);
            // Runs after the delete, so the REMOTE_SERVICE_PERMISSION count no longer sees this
            // record. The DEPENDS_ON grid record is dropped only when no path, group or
            // remote-service record remains for the role.
            removeGridPermissionIfNoChildrenPermission(userRoleName, GridPermission.DEPENDS_ON);
            LogUtil.getCoreLog().debug("saveRolePathPermission.retrieveUserRoleRegionPathPermission.successful");
        } else if (!remove) {
            // An add builds a fresh record and puts it under the key, replacing any stored record
            // rather than merging with it.
            dataPrivilege = new RemoteRolePermission();
            dataPrivilege.setServiceName(serviceName);
            dataPrivilege.setRole(userRoleName);
            dataPrivilege.setPermission(permission);
            LogUtil.getCoreLog().debug("saveRoleRemoteServicePermission.put. identityKey:{}, data:{}", identityKey, dataPrivilege);
            region.put(identityKey, dataPrivilege);
            LogUtil.getCoreLog().debug("saveRoleRemoteServicePermission.put. identityKey:{}, successful", identityKey);
            //存储Grid全权限表
            LogUtil.getCoreLog().debug("saveRolePathPermission.saveRoleGridPermission. userRoleName:{}, operationName:{}", userRoleName, operationName);
            // Each grant, NO_ALLOW included, adds FUNCTION_E to the role's DEPENDS_ON grid record
            // and creates that record if needed.
            saveRoleGridPermission(userRoleName, operationName, GridPermission.DEPENDS_ON, false);
            LogUtil.getCoreLog().debug("saveRolePathPermission.saveRoleGridPermission.successful");
        }
    }

    /**
     * 将用户角色、组、操作的权限放入GROUP_ROLE_PERMISSION区域
     *
     * @param groupId       组ID
     * @param userRoleName  用户角色名称
     * @param operationName 操作
     * @param permission    授权/取消授权
     * @param remove  true-remove
     *                      false-add or update
     */
    public void saveRoleGroupPermission(String groupId,
                                        String userRoleName,
                                        String operationName,
                                        GridPermission permission,
                                        boolean remove) {
        boolean isNotAllow = GridPermission.NO_ALLOW == permission;
        // Follows the same flow as saveRolePathPermission, but the key is built from role, group
        // id and the NO_ALLOW flag. The group id goes into the key and the record as given,
        // without the escaping applied to paths.
        String identityKey = SecUtils.getRoleGroupRegionKey(userRoleName, groupId, isNotAllow);
        LogUtil.getCoreLog().debug("saveRoleGroupPermission.start. identityKey:{}", identityKey);
        Region<String, DataGroupPermission> region = RegionHelper.getMetaRegion(DataSecurityRegionHelper.REGION_NAMES.GROUP_ROLE_PERMISSION.name());
        DataGroupPermission dataGroupPrivilege = region.get(identityKey);
        // An existing record has operationName added or removed through the inherited helper and
        // is written back. When the record is absent, a removal does nothing and an add creates a
        // record holding just this operation.
        if (dataGroupPrivilege != null) {
            LogUtil.getCoreLog().debug("saveRoleGroupPermission.getDataPermissionFromRegion:{}, identityKey:{}", region.getFullPath(), identityKey);
            super.updateDataPermissionWithOperation(dataGroupPrivilege, operationName, remove);
            LogUtil.getCoreLog().debug("saveRoleGroupPermission.put:{}, identityKey:{}", dataGroupPrivilege, identityKey);
            region.put(identityKey, dataGroupPrivilege);
            LogUtil.getCoreLog().debug("saveRoleGroupPermission.put.successful");
        } else {
            if (!remove) {
                dataGroupPrivilege = new DataGroupPermission();
                dataGroupPrivilege.setGroupId(groupId);
                dataGroupPrivilege.setRole(userRoleName);
                dataGroupPrivilege.setPermission(permission);
                dataGroupPrivilege.setOperations(Sets.newHashSet(operationName));
                LogUtil.getCoreLog().debug("saveRoleGroupPermission.put:{}, identityKey:{}", dataGroupPrivilege, identityKey);
                region.put(identityKey, dataGroupPrivilege);
                LogUtil.getCoreLog().debug("saveRoleGroupPermission.put.successful");
            }
        }
        //如果是移除且已没有授权操作，移除该记录并检查是否还需要保留DEPENDS_ON的Grid权限
        if (remove && dataGroupPrivilege != null && isEmptyOperations(dataGroupPrivilege)) {
            // Reached only when the removal left the group record with no operations. The key is
            // deleted before the role-wide check, so that check's group count excludes it.
            LogUtil.getCoreLog().debug("saveRoleGroupPermission.remove. identityKey:{}", identityKey);
            //移除已经没有授权操作的key
            region.remove(identityKey);
            LogUtil.getCoreLog().debug("saveRoleGroupPermission.remove.successful");
            //查询其它授权信息，如果没有一个有权限，则移除DEPENDS_ON的Grid权限
            LogUtil.getCoreLog().debug("saveRoleGroupPermission.retrieveUserRoleRegionPathPermission. userRoleName:{}", userRoleName);
            removeGridPermissionIfNoChildrenPermission(userRoleName, GridPermission.DEPENDS_ON);
            LogUtil.getCoreLog().debug("saveRoleGroupPermission.retrieveUserRoleRegionPathPermission.successful");
        }
        //存储Grid全权限表
        if (!remove) {
            // Each add, whatever its permission kind, also records operationName in the role's
            // DEPENDS_ON grid record.
            LogUtil.getCoreLog().debug("saveRoleGroupPermission.saveRoleGridPermission. userRoleName:{}, operationName:{}", userRoleName, operationName);
            saveRoleGridPermission(userRoleName, operationName, GridPermission.DEPENDS_ON, false);
            LogUtil.getCoreLog().debug("saveRoleGroupPermission.saveRoleGridPermission.successful");
        }
    }

  /**
   * 判断是否还存在其它区域权限
   * @param userRoleName
   * @param permission
   * @return
   */
    private boolean existUserRoleRegonPathPermission(String userRoleName, GridPermission permission) {
        // Counts ROLE_PERMISSION records whose role field equals the name. Any such record, allow
        // or deny and for any path, makes the result true.
        String securityRegionName = DataSecurityRegionHelper.REGION_NAMES.ROLE_PERMISSION.name();
        Map<String, Object> params = Maps.newHashMap();
        //byUserRoleName
        params.put("role", userRoleName);
        int recordSize = countDataFromLocalRegion(securityRegionName, params);
        return recordSize > 0;
    }

    /**
     * Runs the same count on REMOTE_SERVICE_PERMISSION: any record of the role, for any service,
     * yields true.
     */
    private boolean existUserRoleRServicePermission(String userRoleName, GridPermission permission) {
        String securityRegionName = DataSecurityRegionHelper.REGION_NAMES.REMOTE_SERVICE_PERMISSION.name();
        Map<String, Object> params = Maps.newHashMap();
        params.put("role", userRoleName);
        int recordSize = countDataFromLocalRegion(securityRegionName, params);
        return recordSize > 0;
    }
    /**
     * Remove the DEPENDS_ON grid permission of the user role
     * if the role no longer has any region, group or remote service permission.
     * @param userRoleName
     * @param permission
     */
    @SuppressWarnings("rawtypes")
    private void removeGridPermissionIfNoChildrenPermission(String userRoleName, GridPermission permission) {
        // Only DEPENDS_ON is acted on; any other permission value makes this method do nothing.
        Region<String, PdxInstance> securityRegion = RegionHelper.getMetaRegion(DataSecurityRegionHelper.REGION_NAMES.GRID_ROLE_PERMISSION.name());
        LogUtil.getCoreLog().debug("retrieveUserRoleRegionPathPermission.start");
        //只有在该角色没有区域、组及Remote Service权限的情况下才移除DEPENDS_ON权限
        if (permission == GridPermission.DEPENDS_ON) {
            // The key is built as in saveRoleGridPermission, so this is the record that the path,
            // group and remote-service grants added operations to.
            String identityKey = SecUtils.getGridRoleKey(userRoleName, permission.name());
            LogUtil.getCoreLog().debug("retrieveUserRoleGroupPermission.start. identityKey:{}", identityKey);
            // The presence check comes first, so the three region counts run only when there is a
            // record to remove.
            if (securityRegion.containsKey(identityKey)) {
                // The counts short-circuit at the first region that holds a record for the role.
                // Example: no path records but one group record makes the second count true, so
                // the DEPENDS_ON record is kept and the remote-service count does not run.
                if (!(existUserRoleRegonPathPermission(userRoleName, permission) ||
                        existUserRoleGroupPermission(userRoleName, permission) ||
                        existUserRoleRServicePermission(userRoleName, permission))) {
                    LogUtil.getCoreLog().debug("retrieveUserRoleGroupPermission.remove. identityKey:{}", identityKey);
                    securityRegion.remove(identityKey);
                    LogUtil.getCoreLog().debug("retrieveUserRoleGroupPermission.remove. successful. identityKey:{}", identityKey);
                }
            }
        }
    }

    /**
     * 判断是否还存在其它Group权限
     *
     * @param userRoleName
     * @param permission
     * @return
     */
    private boolean existUserRoleGroupPermission(String userRoleName, GridPermission permission) {
        // Counts GROUP_ROLE_PERMISSION records whose role field equals the name. Any group, allow
        // or deny, makes the result true.
        String securityRegionName = DataSecurityRegionHelper.REGION_NAMES.GROUP_ROLE_PERMISSION.name();
        Map<String, Object> params = Maps.newHashMap();
        //byUserRoleName
        params.put("role", userRoleName);
        int recordSize = countDataFromLocalRegion(securityRegionName, params);
        return recordSize > 0;
    }

    public void clearGridPermission() {
        LogUtil.getCoreLog().debug("clearGridPermission.start");
    // Deletes every key in the region's key set in one removeAll call, whatever the permission
    // kind. Path, group and remote-service records in other regions stay in place.
    Region r = RegionHelper.getMetaRegion(DataSecurityRegionHelper.REGION_NAMES.GRID_ROLE_PERMISSION.name());
        r.removeAll(r.keySet());
        LogUtil.getCoreLog().debug("clearGridPermission.successful");
    }

    public Collection<DataGridPermission> queryForGridPermission() {
        // Returns the region's values with no filter, covering all roles and permission kinds in
        // GRID_ROLE_PERMISSION.
        Region<String, DataGridPermission> securityRegion = RegionHelper.getMetaRegion(DataSecurityRegionHelper.REGION_NAMES.GRID_ROLE_PERMISSION.name());
        Collection<DataGridPermission> results = securityRegion.values();
        return results;
    }

    public void clearRegionPermission(String regionName) {
        // Removes ROLE_PERMISSION records whose regionPath field equals the name, for all roles
        // and for both allow and deny. The roles' DEPENDS_ON grid records and column records are
        // not touched.
        String securityRegionName = DataSecurityRegionHelper.REGION_NAMES.ROLE_PERMISSION.name();
        Map<String, Object> params = Maps.newHashMap();
        //regionPath
        params.put("regionPath", regionName);
        removeDataFromLocalRegion(securityRegionName, params);
    }

    public Collection<DataRolePermission> queryForRegionPermission(String regionName) {
        String securityRegionName = DataSecurityRegionHelper.REGION_NAMES.ROLE_PERMISSION.name();
        Map<String, Object> params = Maps.newHashMap();
        // With a null or empty name no criterion is added, and the query helper receives an empty
        // map.
        if (StringUtils.isNotEmpty(regionName)) {
            //regionPath
            params.put("regionPath", regionName);
        }
        Collection<DataRolePermission> results = queryForPermission(securityRegionName, params);
        return results;
    }

    public void clearRemoteServicePermission(String serviceName) {
        // Removes REMOTE_SERVICE_PERMISSION records whose serviceName field matches, for all
        // roles. The DEPENDS_ON grid records are left as they are.
        String securityRegionName = DataSecurityRegionHelper.REGION_NAMES.REMOTE_SERVICE_PERMISSION.name();
        Map<String, Object> params = Maps.newHashMap();
        //serviceName
        params.put("serviceName", serviceName);
        removeDataFromLocalRegion(securityRegionName, params);
    }

    public void clearGroupPermission(String groupId) {
        // Clears in three steps: first the group's grants by groupId, then its relationship
        // records, then its metadata entry. The last two steps use the object key built from the
        // GROUP type and the id.
        String securityRegionName = DataSecurityRegionHelper.REGION_NAMES.GROUP_ROLE_PERMISSION.name();
        Map<String, Object> params = Maps.newHashMap();
        //groupId
        params.put("groupId", groupId);
        removeDataFromLocalRegion(securityRegionName, params);

        //remove parent meta and relations
        //according groupId to find identityKey
        String objectKey = SecUtils.getGridObjectsIdentityKey(GridObjectType.GROUP, groupId);
        //remove relations
        securityRegionName = DataSecurityRegionHelper.REGION_NAMES.GRID_OBJECTS_RELATIONSHIP.name();
        // A fresh map replaces the group filter, so the relationship query matches on objectKey
        // alone. Records that name this group as a parent in parentObjectKey or in parentGroupSet
        // are not matched.
        params = Maps.newHashMap();
        params.put("objectKey", objectKey);
        removeDataFromLocalRegion(securityRegionName, params);

        //remove meta
        securityRegionName = DataSecurityRegionHelper.REGION_NAMES.GRID_OBJECTS_META.name();
        // Metadata is removed by exact key rather than by a field query, because the object key is
        // also the region key under which updateObjectsMetaFromLocal stores the entry.
        removeDataFromLocalRegionByKey(securityRegionName, objectKey);
    }

    public Collection<RemoteRolePermission> queryForRemoteServicePermission(String serviceName) {
        String securityRegionName = DataSecurityRegionHelper.REGION_NAMES.REMOTE_SERVICE_PERMISSION.name();
        Map<String, Object> params = Maps.newHashMap();
        // As in queryForRegionPermission, a null or empty name leaves the filter map empty.
        if (StringUtils.isNotEmpty(serviceName)) {
            //serviceName
            params.put("serviceName", serviceName);
        }
        Collection<RemoteRolePermission> results = queryForPermission(securityRegionName, params);
        return results;
    }

    public void cleanAllGridPermission() {
        // Each listed region is emptied in array order with removeAll over its key set. If one
        // removal throws, regions earlier in the array are already cleared and later ones keep
        // their data.
        DataSecurityRegionHelper.REGION_NAMES[] region_names = new DataSecurityRegionHelper.REGION_NAMES[]{
                DataSecurityRegionHelper.REGION_NAMES.ROLE_PERMISSION,
                DataSecurityRegionHelper.REGION_NAMES.GRID_ROLE_PERMISSION,
                DataSecurityRegionHelper.REGION_NAMES.REMOTE_SERVICE_PERMISSION,
                DataSecurityRegionHelper.REGION_NAMES.GRID_OBJECTS_RELATIONSHIP,
                DataSecurityRegionHelper.REGION_NAMES.GROUP_ROLE_PERMISSION,
                DataSecurityRegionHelper.REGION_NAMES.GRID_OBJECTS_RELATIONSHIP
        };
        LogUtil.getCoreLog().debug("cleanAllGridPermission.start.");
        for (DataSecurityRegionHelper.REGION_NAMES region_name : region_names) {
            LogUtil.getCoreLog().debug("cleanAllGridPermission.clear {}.", region_name);
            Region r = RegionHelper.getMetaRegion(region_name.name());
            r.removeAll(r.keySet());
            LogUtil.getCoreLog().debug("cleanAllGridPermission.clear {} successful.", region_name);
        }
        LogUtil.getCoreLog().debug("cleanAllGridPermission.end.");
    }

    /**
     * @return DataGridPermission
     */
    public DataGridPermission getDataGridPrivilegeByRegion(String identityKey) {
        // A plain key lookup that returns null when the key is absent. The key must be in the form
        // getGridRoleKey builds, from role and permission name.
        Region<String, DataGridPermission> region = RegionHelper.getMetaRegion(DataSecurityRegionHelper.REGION_NAMES.GRID_ROLE_PERMISSION.name());
        LogUtil.getCoreLog().debug("getDataGridPrivilegeByRegion.start, identityKey:{}", identityKey);
        DataGridPermission dataGridPrivilege = region.get(identityKey);
        LogUtil.getCoreLog().debug("getDataGridPrivilegeByRegion.start, identityKey:{}, data:{}", identityKey, dataGridPrivilege);
        return dataGridPrivilege;
    }

    /**
     * @return DataGroupPermission
     */
    public DataGroupPermission getDataGroupPrivilegeByRegion(String identityKey) {
        // Returns null when the key is absent. The key must match the form saveRoleGroupPermission
        // stores under, built from role, group id and the NO_ALLOW flag.
        Region<String, DataGroupPermission> region = RegionHelper.getMetaRegion(DataSecurityRegionHelper.REGION_NAMES.GROUP_ROLE_PERMISSION.name());
        LogUtil.getCoreLog().debug("getDataGroupPrivilegeByRegion.start, identityKey:{}", identityKey);
        DataGroupPermission dataGroupPrivilege = region.get(identityKey);
        LogUtil.getCoreLog().debug("getDataGroupPrivilegeByRegion.start, identityKey:{}, data:{}", identityKey, dataGroupPrivilege);
        return dataGroupPrivilege;
    }

    /**
     * @param identityKey
     * @return DataRolePermission
     */
    public DataRolePermission getDataRolePrivilegeByRegion(String identityKey) {
        // Returns null when the key is absent. A matching key is built from role, escaped path and
        // the NO_ALLOW flag, as in saveRolePathPermission.
        Region<String, DataRolePermission> region = RegionHelper.getMetaRegion(DataSecurityRegionHelper.REGION_NAMES.ROLE_PERMISSION.name());
        LogUtil.getCoreLog().debug("getDataRolePrivilegeByRegion.start, identityKey:{}", identityKey);
        DataRolePermission data = region.get(identityKey);
        LogUtil.getCoreLog().debug("getDataRolePrivilegeByRegion.start, identityKey:{}, data:{}", identityKey, data);
        return data;
    }

    /**
     * @param identityKey
     * @return GridObjectsMeta
     */
    @SuppressWarnings("unchecked")
    public GridObjectsMeta getRegionMetaByRegion(String identityKey) {
        // Returns null when the key is absent. Keys come from getGridObjectsIdentityKey with the
        // object type and name, and logging here is at trace level rather than debug.
        Region<String, GridObjectsMeta> region = RegionHelper.getMetaRegion(DataSecurityRegionHelper.REGION_NAMES.GRID_OBJECTS_META.name());
        LogUtil.getCoreLog().trace("getRegionMetaByRegion.start, identityKey:{}", identityKey);
        GridObjectsMeta data = region.get(identityKey);
        LogUtil.getCoreLog().trace("getRegionMetaByRegion.start, identityKey:{}, data:{}", identityKey, data);
        return data;
    }

    /**
     * @return names of invalid region objects
     */
    @SuppressWarnings("unchecked")
    public List<String> listRegionMetaByRegion() {
        Region<String, GridObjectsMeta> region = RegionHelper.getMetaRegion(DataSecurityRegionHelper.REGION_NAMES.GRID_OBJECTS_META.name());
        List<GridObjectsMeta> resultList = null;
        List<String> result = Lists.newArrayList();
        LogUtil.getCoreLog().debug("listRegionMetaByRegion.start");
        try {
            // Region.query takes only the predicate part of an OQL query; here it matches REGION
            // objects whose valid status is INVALID, comparing both enums through their name
            // property.
            SelectResults<GridObjectsMeta> selectResults = region.query(
                    " objectType.name='" + GridObjectType.REGION.name() + "' and valid.name='" + ValidStatus.INVALID.name() + "'");

            resultList = selectResults.asList();
        } catch (FunctionDomainException | TypeMismatchException | NameResolutionException | QueryInvocationTargetException e) {
            // Query errors are logged and not rethrown, which leaves resultList null. The method
            // then returns an empty list, the same result it gives when no region is invalid.
            LogUtil.getCoreLog().error("query execute error.", e);
        }
        LogUtil.getCoreLog().debug("listRegionMetaByRegion.start, results:{}", resultList);
        // Only the object names are returned, in the order of the query result list.
        if (resultList != null) {
            for (GridObjectsMeta objectsMeta : resultList) {
                result.add(objectsMeta.getObjectName());
            }
        }
        LogUtil.getCoreLog().debug("listRegionMetaByRegion.start, results:{}", result);
        return result;
    }

    public Set<String> getIdentityKeySetsOfRemoteServicePermission() {
        LogUtil.getCoreLog().debug("getIdentityKeySetsOfRemoteServicePermission.start.");

        Region<String, PdxInstance> region = RegionHelper.getMetaRegion(DataSecurityRegionHelper.REGION_NAMES.REMOTE_SERVICE_PERMISSION.name());
        // A missing region yields null rather than an empty set, so callers must check for null.
        // Otherwise the region's key set is returned directly.
        if (region == null) {
            LogUtil.getCoreLog().debug("getIdentityKeySetsOfRemoteServicePermission. region REMOTE_SERVICE_PERMISSION NOT FOUND.");
            return null;
        }
        LogUtil.getCoreLog().debug("getIdentityKeySetsOfRemoteServicePermission. Found KeySet.");
        return region.keySet();
    }

    /**
     * Update GridObjectsRelationShip Region records from server(local).
     *
     * @param objectKey
     * @param parentObjectKey
     * @param parentGroupSet
     * @param remove
     */
    public void updateObjectsRelationShipFromLocal(String objectKey, String parentObjectKey, Set<String> parentGroupSet, boolean remove) {
        Region<String, GridObjectsRelationship> region = RegionHelper.getMetaRegion(DataSecurityRegionHelper.REGION_NAMES.GRID_OBJECTS_RELATIONSHIP.name());
        // The key joins the object and parent keys, so each object-and-parent pair has its own
        // record, and an object with several parents has several records.
        String identityKey = SecUtils.getGridObjectsRelationIdentityKey(objectKey, parentObjectKey);
        // A removal deletes just this one link; the object's other links stay.
        if (remove) {
            region.remove(identityKey);
        } else {
            // An add builds a new record and puts it over any existing record for the same pair.
            GridObjectsRelationship relationship = new GridObjectsRelationship();
            relationship.setObjectKey(objectKey);
            relationship.setParentObjectKey(parentObjectKey);
            // A null or empty group set is stored as null, so a stored record holds either null or
            // a non-empty set.
            if (parentGroupSet != null && parentGroupSet.size() > 0) {
                relationship.setParentGroupSet(parentGroupSet);
            } else {
                relationship.setParentGroupSet(null);
            }
            region.put(identityKey, relationship);
        }
    }

    /**
     * recursive list relationships.
     * @param identityKey
     * @return
     */
    public List<GridObjectsRelationship> listRelationShipsRecursiveByIdentityKey(String identityKey) {
        List<GridObjectsRelationship> relationships = Lists.newArrayList();
        // A null or empty key returns an empty list, which is also the point where the recursion
        // stops.
        if (StringUtils.isEmpty(identityKey)) {
            return relationships;
        }
        // Only the first relationship record found for the object is followed; the object's other
        // parent links are not walked.
        List<GridObjectsRelationship> ships = listRelationShipsByIdentityKey(identityKey);
        //recursive get parent
        if (!ships.isEmpty()) {
            //first record
            GridObjectsRelationship ship = ships.get(0);
            // A record with no parent groups is not added to the result, so a top-level group
            // contributes nothing. Example: X lists g1, g1 lists g2 and g2 lists none: the g2 call
            // returns empty, g1 yields its own record, and X yields g1's record followed by X's.
            if (ship.getParentGroupSet() != null && ship.getParentGroupSet().size() > 0) {
                // Each parent group id is turned into its GROUP object key and walked first, so
                // ancestors come before the record itself. Parents must form no cycle, because
                // nothing tracks the keys already visited.
                for (String groupId : ship.getParentGroupSet()) {
                    List<GridObjectsRelationship> tmplist = Lists.newArrayList();
                    String parentObjectKey = SecUtils.getGridObjectsIdentityKey(GridObjectType.GROUP, groupId);
                    tmplist = listRelationShipsRecursiveByIdentityKey(parentObjectKey);
                    relationships.addAll(tmplist);
                }
                relationships.add(ship);
            }
        }
        return relationships;
    }

    /**
     * Retrieve GridObjectsRelationship object list from server(local).
     *
     * @param identityKey
     * @return
     */
    public List<GridObjectsRelationship> listRelationShipsByIdentityKey(String identityKey) {
        // Matches the objectKey field, so the list holds the object's parent links, one record per
        // parent.
        String securityRegionName = DataSecurityRegionHelper.REGION_NAMES.GRID_OBJECTS_RELATIONSHIP.name();
        Map<String, Object> params = Maps.newHashMap();
        //objectKey
        params.put("objectKey", identityKey);
        List<GridObjectsRelationship> results = queryForPermission(securityRegionName, params);
        return results;
    }

    /**
     * Remove region or group object meta from server(local).
     *
     * @param objName
     * @param type    GridObjectType
     */
    public void removeObjectsMetaFromLocal(String objName, GridObjectType type) {
        Region<String, GridObjectsMeta> region = RegionHelper.getMetaRegion(DataSecurityRegionHelper.REGION_NAMES.GRID_OBJECTS_META.name());
        // Only the metadata entry is removed; relationship and permission records that name the
        // object are kept.
        String identityKey = SecUtils.getGridObjectsIdentityKey(type, objName);
        LogUtil.getCoreLog().debug("removeObjectsMetaFromLocal.remove. identityKey:{}", identityKey);
        region.remove(identityKey);
        LogUtil.getCoreLog().debug("removeObjectsMetaFromLocal.remove. successful, identityKey:{}", identityKey);
    }

    /**
     * Update region or group object meta from server(local) with an empty description.
     *
     * @param objName
     * @param type
     */
    public void updateObjectsMetaFromLocal(String objName, GridObjectType type, ValidStatus valid) {
        // Passes an empty description, which replaces any stored description on an existing entry.
        updateObjectsMetaFromLocal(objName, "", type, valid);
    }

    /**
     * Save region or group to meta if not exist.
     * @param objName
     * @param type
     * @param valid
     */
	public void saveObjectsMetaFromLocalIfNotExist(String objName, GridObjectType type, ValidStatus valid) {
		Region<String, GridObjectsMeta> region = RegionHelper.getMetaRegion(DataSecurityRegionHelper.REGION_NAMES.GRID_OBJECTS_META.name());
		String identityKey = SecUtils.getGridObjectsIdentityKey(type, objName);
		// An existing entry is left as it is, valid status and description included; only a
		// missing entry is created, with an empty description. The check and the create are
		// separate region calls.
		if (!region.containsKey(identityKey)) {
			LogUtil.getCoreLog().debug("not find objects, start to create. objName:{}, objType:{}", objName, type);
			updateObjectsMetaFromLocal(objName, "", type, valid);
			LogUtil.getCoreLog().debug("successful create. objName:{}, objType:{}", objName, type);
		}
	}

    /**
     * Update region or group object meta from server(local).
     *
     * @param objName
     * @param type
     * @param valid
     */
    public void updateObjectsMetaFromLocal(String objName, String objectDesc, GridObjectType type, ValidStatus valid) {
        Region<String, GridObjectsMeta> region = RegionHelper.getMetaRegion(DataSecurityRegionHelper.REGION_NAMES.GRID_OBJECTS_META.name());
        // When the meta region is missing, this method returns without doing anything.
        if (region == null) {
            return;
        }
        String identityKey = SecUtils.getGridObjectsIdentityKey(type, objName);
        GridObjectsMeta objectsMeta = region.get(identityKey);
        // Both branches set the same four fields, so the stored result is the same whether or not
        // the entry existed. The existing object is reused, and the put below replaces the region
        // entry with it.
        if (objectsMeta != null) {
            LogUtil.getCoreLog().debug("updateObjectsMetaFromLocal.found oldValue. identityKey:{}", identityKey);
            objectsMeta.setObjectType(type);
            objectsMeta.setObjectName(objName);
            objectsMeta.setValid(valid);
            objectsMeta.setObjectDescription(objectDesc);

        } else {
            LogUtil.getCoreLog().debug("updateObjectsMetaFromLocal.create a new value. identityKey:{}", identityKey);
            objectsMeta = new GridObjectsMeta();
            objectsMeta.setObjectType(type);
            objectsMeta.setObjectName(objName);
            objectsMeta.setValid(valid);
            objectsMeta.setObjectDescription(objectDesc);
        }
        region.put(identityKey, objectsMeta);
    }

    /**
     * 查询数据权限各个栏位的操作
     *
     * @param role
     * @param regionPath
     * @param permission
     * @param operation
     * @return
     */
    public List<DataColumnPermission> listDataColumnPermissionByKeys(String role, String regionPath, GridPermission permission, Operations operation) {
        // Each of the four arguments becomes an equality criterion, on the same fields that
        // saveColumnPermission builds its key from. Column name is left open, so one call returns
        // the record of each column for that role, path, permission and operation.
        String securityRegionName = DataSecurityRegionHelper.REGION_NAMES.COLUMN_PERMISSION.name();
        Map<String, Object> params = Maps.newHashMap();
        params.put("role", role);
        params.put("regionPath", regionPath);
        params.put("permission", permission);
        params.put("operation", operation);
        List<DataColumnPermission> results = queryForPermission(securityRegionName, params);
        return results;
    }

}
