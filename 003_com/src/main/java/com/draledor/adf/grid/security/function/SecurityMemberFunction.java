/*
 * Exposes security lookups and updates as GemFire functions through Spring Data GemFire
 * annotations, each registered under one of the id constants declared here. Most functions hand
 * their argument straight to the injected SecurityLocalService and return its result.
 * listObjectTreeRecursive builds, for each parent group of an object, the chain of groups up to
 * the root. updateRegionMetaByRegion and attemptPermissionSync act through LocalRegisterManager
 * and PermissionSyncAttempt instead.
 */
package com.draledor.adf.grid.security.function;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.draledor.adf.grid.manager.register.LocalRegisterManager;
import com.draledor.adf.grid.master.domain.ValidStatus;
import com.draledor.adf.grid.security.data.DataGridPermission;
import com.draledor.adf.grid.security.data.DataGroupPermission;
import com.draledor.adf.grid.security.data.DataRolePermission;
import com.draledor.adf.grid.security.data.GridObjectType;
import com.draledor.adf.grid.security.data.GridObjectsMeta;
import com.draledor.adf.grid.security.data.GridObjectsRelationship;
import com.draledor.adf.grid.security.manager.AttemptCallback;
import com.draledor.adf.grid.security.manager.PermissionSyncAttempt;
import com.draledor.adf.grid.security.manager.SecurityLocalService;
import com.draledor.adf.grid.security.utils.SecUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.gemfire.function.annotation.GemfireFunction;
import org.springframework.stereotype.Component;

@Component
public class SecurityMemberFunction {

    /**
    a1. call function getDataGridPrivilegeByRegion 
    a2. call function getDataRolePrivilegeByRegion 
    a3. call function getDataGroupPrivilegeByRegion 
    */
    public static final String FUNCTIONNAME_GRIDPERMISSION = "SecurityMemberFunction.getDataGridPrivilegeByRegion";
    /**
     * Each constant is the id a caller must use to execute the matching function; ids and Java
     * method names do not always agree.
     */
    public static final String FUNCTIONNAME_GROUPPERMISSION = "SecurityMemberFunction.getDataGroupPrivilegeByRegion";
    public static final String FUNCTIONNAME_ROLEPERMISSION = "SecurityMemberFunction.getDataRolePrivilegeByRegion";

    /**
     * Registered on getRegionMetaByRegion, not on a method named getObjectMetaByKey; the list and
     * update ids below likewise differ from their method names.
     */
    public static final String FUNCTIONNAME_OBJECTMETA = "SecurityMemberFunction.getObjectMetaByKey";
    public static final String FUNCTIONNAME_LIST_OBJECTMETA = "SecurityMemberFunction.listObjectMetaByKey";
    public static final String FUNCTIONNAME_UPDATE_OBJECTMETA = "SecurityMemberFunction.updateObjectMetaByKey";
    public static final String FUNCTIONNAME_ATTEMPT_PERMISSION_SYNC = "SecurityMemberFunction.attemptPermissionSync";
    public static final String FUNCTIONNAME_LIST_OBJECT_TREE_RECURSIVE = "SecurityMemberFunction.listObjectTreeRecursive";

    @Autowired
    private SecurityLocalService securityLocalService;

    @GemfireFunction(id = FUNCTIONNAME_GRIDPERMISSION, hasResult = true)
    public DataGridPermission getDataGridPrivilegeByRegion(String identityKey) {
        return securityLocalService.getDataGridPrivilegeByRegion(identityKey);
    }

    @GemfireFunction(id = FUNCTIONNAME_ROLEPERMISSION, hasResult = true)
    public DataRolePermission getDataRolePrivilegeByRegion(String identityKey) {
        return securityLocalService.getDataRolePrivilegeByRegion(identityKey);
    }

    @GemfireFunction(id = FUNCTIONNAME_GROUPPERMISSION, hasResult = true)
    public DataGroupPermission getDataGroupPrivilegeByRegion(String identityKey) {
        return securityLocalService.getDataGroupPrivilegeByRegion(identityKey);
    }

    @GemfireFunction(id = FUNCTIONNAME_OBJECTMETA, hasResult = true)
    public GridObjectsMeta getRegionMetaByRegion(String identityKey) {
        return securityLocalService.getRegionMetaByRegion(identityKey);
    }

    @GemfireFunction(id = FUNCTIONNAME_LIST_OBJECT_TREE_RECURSIVE, hasResult = true)
    public Map<String, List<String>> listObjectTreeRecursive(String identityKey) {
        // Each relationship contributes its parent key, and one chain is built per distinct parent
        // key.
        List<GridObjectsRelationship> relationships = securityLocalService.listRelationShipsByIdentityKey(identityKey);
        Map<String, List<String>> objectTrees = Maps.newHashMap();
        /**
         * identifyKey ==> [
         * groupIdentifyKey ,
         * parentGroupIdentifyKey ,
         * parentParentGroupIdentifyKey ,
         * ...
         * rootGroupIdentifyKey
         * ]
         */
        for(GridObjectsRelationship relationship : relationships) {
            String groupIdentityKey = relationship.getParentObjectKey();
            // A group reached through several relationships is resolved only once.
            if(objectTrees.containsKey(groupIdentityKey)) continue;
            objectTrees.put(groupIdentityKey, Lists.<String>newArrayList());
            // The list just stored is filled in place, so the map entry sees every addition.
            List<String> groupIds = objectTrees.get(groupIdentityKey);
            List<GridObjectsRelationship> prs = securityLocalService.listRelationShipsRecursiveByIdentityKey(groupIdentityKey);
            for(GridObjectsRelationship pr : prs) {
                // Collects every parent group from the group's recursive relationships, in the
                // order the service and each parent set return them.
                groupIds.addAll( pr.getParentGroupSet() );
            }
            groupIds.add( SecUtils.getObjectNameFromIdentityKey(groupIdentityKey) );
            // Reversing puts the group's own name first. For example, parents gathered as [root,
            // mid] plus own name g give [root, mid, g], which reverses to [g, mid, root], the
            // shape the comment above describes.
            Collections.reverse(groupIds);
        }

        return objectTrees;
    }

    @GemfireFunction(id = FUNCTIONNAME_LIST_OBJECTMETA, hasResult = true)
    public List<String> listRegionMetaByRegion() {
        return securityLocalService.listRegionMetaByRegion();
    }

    @GemfireFunction(id = FUNCTIONNAME_UPDATE_OBJECTMETA, hasResult = true)
    public boolean updateRegionMetaByRegion(String regionName, ValidStatus valid) {
        // The result is true whenever updateRegion returns normally.
        LocalRegisterManager.getInstance().updateRegion(regionName, valid, false);
		return true;
    }

    @GemfireFunction(id = FUNCTIONNAME_ATTEMPT_PERMISSION_SYNC, hasResult = true)
    public boolean attemptPermissionSync(String objName, GridObjectType objType) {
        // The callback is always enabled, so the result depends only on what trying returns.
        return PermissionSyncAttempt.getAttempt().trying(objName, objType, new AttemptCallback() {
            @Override
            public boolean enabled() {
            	return true;
            }
		});
    }

}
