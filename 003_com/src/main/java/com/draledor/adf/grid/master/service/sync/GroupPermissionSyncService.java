/*
 * Builds, for one grid, a map from group id to GroupPermission holding each group's direct
 * parents, region paths, remote services and role-based privileges, all read from host regions.
 * getGroupPermissionFromMaster loads the child-to-parent mapping set once, picks the start groups,
 * and calls fillGroupRelationShipAndPrivileges for each, passing the same mapping set and result
 * map down. That method runs three grouped OQL queries through
 * queryGroupRelationsOrPrivilegesForList and merges what they return into the shared map.
 * Group-to-grid links and group mappings are stored as JSON in region keys, so both are read by
 * parsing keys, not values.
 */
package com.draledor.adf.grid.master.service.sync;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.query.FunctionDomainException;
import com.gemstone.gemfire.cache.query.NameResolutionException;
import com.gemstone.gemfire.cache.query.QueryInvocationTargetException;
import com.gemstone.gemfire.cache.query.QueryService;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.query.TypeMismatchException;
import com.gemstone.gemfire.cache.query.internal.DefaultQuery;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.master.domain.AbstractAndGroup;
import com.draledor.adf.grid.master.domain.GroupPrivileges;
import com.draledor.adf.grid.master.domain.ObjectsGroup;
import com.draledor.adf.grid.master.domain.RegionPathAndGroup;
import com.draledor.adf.grid.master.domain.RemoteServiceAndGroup;
import com.draledor.adf.grid.master.domain.UserRoles;
import com.draledor.adf.grid.master.domain.sync.GroupPermission;
import com.draledor.adf.grid.master.federal.FederalHostRegionHelper;
import com.draledor.adf.grid.master.service.AbstractHostService;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class GroupPermissionSyncService extends AbstractHostService {
    public Map<String, GroupPermission> getGroupPermissionFromMaster(String gridId) {
        return getGroupPermissionFromMaster(gridId, null);
    }

    /**
     * With no group id, the start set is every non-default group linked to the grid plus all of
     * their ancestors. With a group id, it is just that group, and its ancestors get no entry of
     * their own. Because the start set is a Set, a group reached both directly and as an ancestor
     * is filled once.
     */
    public Map<String, GroupPermission> getGroupPermissionFromMaster(String gridId, String groupId) {
        Map<String, GroupPermission> groupPermissionMap = Maps.newHashMap();
        Set<JsonObject> mappingSet = listAllGroupMapping();

        Set<String> firstLevelGroupIds = Sets.newHashSet();
        if (StringUtils.isEmpty(groupId)) {
            firstLevelGroupIds.addAll(listGroupIdFromMaster(gridId, mappingSet));
        } else {
            firstLevelGroupIds.add(groupId);
        }
        if (firstLevelGroupIds != null && !firstLevelGroupIds.isEmpty()) {

            for (String firstLevelGroupId : firstLevelGroupIds) {

                fillGroupRelationShipAndPrivileges(groupPermissionMap, gridId, firstLevelGroupId, mappingSet);
            }
        }

        return groupPermissionMap;
    }

    /**
     * It fills one group, and ancestors are covered because the caller already put them in the
     * start set.
     */
    private void fillGroupRelationShipAndPrivileges(Map<String, GroupPermission> groupPermissionMap,
                                                    String gridId, String firstLevelGroupId, Set<JsonObject> mappingSet) {
        // A start id with no ObjectsGroup record gets no entry at all, and none of its three
        // queries run.
        ObjectsGroup objGroup = getObjectGroup(firstLevelGroupId);
        if (objGroup == null) {
            return;
        }

        // The three queries take a set for their IN clause; here it holds only this one group, so
        // each returned map has at most this group's key.
        Set<String> groupIds = Sets.newHashSet();
        groupIds.add(firstLevelGroupId);

        LogUtil.getCoreLog().debug("start to get GroupPrivileges from master region.");
        Map<String, List<GroupPrivileges>> privileges = queryGroupPrivilegesForList(groupIds);
        LogUtil.getCoreLog().debug("found group Privileges {} ", new Object[]{privileges});
        LogUtil.getCoreLog().debug("start to get group and region releationship from master region.");
        Map<String, List<RegionPathAndGroup>> groupRegionPaths = queryGroupRegionsForList(groupIds);
        LogUtil.getCoreLog().debug("found group releationship {} ", new Object[]{groupRegionPaths});
        LogUtil.getCoreLog().debug("start to get group and RS releationship from master region.");
        Map<String, List<RemoteServiceAndGroup>> groupRs = queryGroupRSForList(groupIds);
        LogUtil.getCoreLog().debug("found group releationship {} ", new Object[]{groupRs});
        LogUtil.getCoreLog().debug("get data from master region end.");

        GroupPermission p = null;

        String groupId = objGroup.getGroupId();
        // If an entry already exists under this id, paths, services and nodes are added to it
        // rather than replacing it.
        if (groupPermissionMap.containsKey(groupId)) {
            p = groupPermissionMap.get(groupId);
        } else {
            p = new GroupPermission();
            p.setGridId(gridId);
            p.setGroupId(groupId);
            // Only direct parents, one mapping level up, are stored; the full ancestor walk serves
            // only to choose start groups.
            p.setParentGroupSet(listParentGroupIdByChildGroupId(groupId, mappingSet));
            p.setGroupName(objGroup.getGroupName());
            groupPermissionMap.put(groupId, p);
        }

        List<RegionPathAndGroup> gPathList = null;
        if (groupRegionPaths != null) {
            gPathList = groupRegionPaths.get(groupId);
            LogUtil.getCoreLog().debug("found group regions: {}, groupId:{}", new Object[]{gPathList, groupId});
        }
        if (gPathList != null && !gPathList.isEmpty()) {
            for (RegionPathAndGroup pathAndGroup : gPathList) {
                // The link queries filter by group id alone, so links this group has to other
                // grids are skipped here.
                if (gridId.equals(pathAndGroup.getGridId())) {
                    p.addRegionPath(pathAndGroup.getRegionPath());
                }
            }
        }


        List<RemoteServiceAndGroup> gRsList = null;
        if (groupRs != null) {
            gRsList = groupRs.get(groupId);
            LogUtil.getCoreLog().debug("found group RemoteServices: {}, groupId:{}", new Object[]{gRsList, groupId});
        }
        if (gRsList != null && !gRsList.isEmpty()) {
            for (RemoteServiceAndGroup serviceAndGroup : gRsList) {
                if (gridId.equals(serviceAndGroup.getGridId())) {
                    p.addRemoteService(serviceAndGroup.getRemoteServiceId());
                }
            }
        }


        List<GroupPrivileges> privis = null;
        if (privileges != null) {
            privis = privileges.get(groupId);
            LogUtil.getCoreLog().debug("found group Privileges: {}, groupId:{}", new Object[]{privis, groupId});
        }
        // Role resolution works as in the other permission services. Records whose role id is
        // empty or has no named role add no node, but the group's entry stays in the map.
        if (privis != null && !privis.isEmpty()) {
            for (GroupPrivileges pdx : privis) {
                GroupPermission.PermissionNode node = new GroupPermission.PermissionNode();

                String roleId = pdx.getRoleId();
                String roleName = null;
                if (StringUtils.isNotEmpty(roleId)) {
                    UserRoles r = getUserRole(roleId);
                    roleName = r != null ? r.getRoleName() : null;
                }

                if (StringUtils.isNotEmpty(roleName)) {
                    node.setRole(roleName);
                    node.setPermission(pdx.getPermission());
                    node.setOperation(pdx.getOperation());
                    p.addPermissionNode(node);
                }
            }
        }
    }

    /**
     * list non-default group ids which have association with given grid id,
     * together with their parent groups.
     */
    private Set<String> listGroupIdFromMaster(String gridId, Set<JsonObject> mappingSet) {
        Set<String> groupSet = Sets.newHashSet();
        Region region = super.getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_WITH_GRID.name());
        LogUtil.getCoreLog().debug("GroupPermissionSyncService.listGroupIdFromMaster.start");
        if (region.keySet() != null) {
            Iterator<String> it = region.keySet().iterator();
            while (it.hasNext()) {

                // Each key of this region is a JSON string naming a grid id and a group id; the
                // region's values are not read.
                JsonObject jo = JsonObject.append(it.next());
                if (gridId.equals(jo.getValue(SecUtils.GRID_ID))) {
                    String groupId = jo.getValue(SecUtils.GROUP_ID);
                    ObjectsGroup objGroup = getObjectGroup(groupId);
                    // Groups whose category is the default group are left out, and so are
                    // ancestors reached only through such groups.
                    if (!SecUtils.DEFAULT_GROUP.equals(objGroup.getCategoryId())) {
                        groupSet.add(groupId);

                        // Example: with mappings A to parent B and B to parent C, a grid linked to
                        // A yields the start set {A, B, C}.
                        Set<String> relatedGroupSet = listRelationShipsRecursiveByGroupId(groupId, mappingSet);
                        groupSet.addAll(relatedGroupSet);
                    }
                }
            }
        }
        LogUtil.getCoreLog().debug("GroupPermissionSyncService.listGroupIdFromMaster.end");
        return groupSet;
    }

    /**
     * Collects the group id stored in each non-default ObjectsGroup value of the objects-group
     * region, skipping keys whose value is null. It reads its own region and does not use the
     * mapping set.
     */
    public Set<String> listAllObjectsGroupId() {
        Set<String> groupIdSet = Sets.newHashSet();
        Region region = super.getHostRegion(FederalHostRegionHelper.REGION_NAMES.OBJECTS_GROUP.name());
        if (region.keySet() != null) {
            Iterator<String> it = region.keySet().iterator();
            while (it.hasNext()) {
                String groupId = it.next();
                ObjectsGroup objGroup = (ObjectsGroup) region.get(groupId);

                if (objGroup != null && !SecUtils.DEFAULT_GROUP.equals(objGroup.getCategoryId())) {
                    groupIdSet.add(objGroup.getGroupId());
                }
            }
        }
        return groupIdSet;
    }

    /**
     * Walks the mapping set depth first: every mapping whose child is groupId adds its parent and,
     * by recursion, that parent's own ancestors. A group with several parents collects the
     * ancestors of all of them, and each level rescans the whole set.
     */
    private Set<String> listRelationShipsRecursiveByGroupId(String groupId, Set<JsonObject> mappingSet) {
        Set<String> parentGroupIdSet = Sets.newHashSet();

        Iterator<JsonObject> it = mappingSet.iterator();
        while (it.hasNext()) {
            JsonObject jo = it.next();
            if (groupId.equals(jo.getValue(SecUtils.GROUP_ID))) {
                String pGroupId = jo.getValue(SecUtils.PARENT_GROUP_ID);
                parentGroupIdSet.addAll(listRelationShipsRecursiveByGroupId(pGroupId, mappingSet));
                parentGroupIdSet.add(pGroupId);
            }
        }

        return parentGroupIdSet;
    }

    /**
     * Returns one level of parents only; a group that appears in no mapping as a child gets an
     * empty set.
     */
    private Set<String> listParentGroupIdByChildGroupId(String groupId, Set<JsonObject> mappingSet) {
        Set<String> parentGroupIdSet = Sets.newHashSet();

        Iterator<JsonObject> it = mappingSet.iterator();
        while (it.hasNext()) {
            JsonObject jo = it.next();
            if (groupId.equals(jo.getValue(SecUtils.GROUP_ID))) {
                parentGroupIdSet.add(jo.getValue(SecUtils.PARENT_GROUP_ID));
            }
        }

        return parentGroupIdSet;
    }

    /**
     * Parses each key of the group-mapping region into a JsonObject holding a group id and a
     * parent group id, so each key is one child-to-parent edge. It is read once per top-level call
     * and reused by both the ancestor walk and the parent lookup.
     */
    private Set<JsonObject> listAllGroupMapping() {
        Set<JsonObject> mappingSet = Sets.newHashSet();
        Region region = super.getHostRegion(FederalHostRegionHelper.REGION_NAMES.GROUP_MAPPING.name());
        if (region.keySet() != null) {
            Iterator<String> it = region.keySet().iterator();
            while (it.hasNext()) {
                mappingSet.add(JsonObject.append(it.next()));
            }
        }
        return mappingSet;
    }

    /**
     * This method and the next two differ only in the region they name. The element type of each
     * map comes from the declared return type through the unchecked generic helper.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private Map<String, List<GroupPrivileges>> queryGroupPrivilegesForList(Set<String> groupIds) {
        String regionManagerPath = FederalHostRegionHelper.REGION_NAMES.GROUP_PRIVILEGES.name();

        Map<String, List<GroupPrivileges>> rMap = queryGroupRelationsOrPrivilegesForList(regionManagerPath, groupIds);

        return rMap;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private Map<String, List<RegionPathAndGroup>> queryGroupRegionsForList(Set<String> groupIds) {
        String regionManagerPath = FederalHostRegionHelper.REGION_NAMES.GROUP_WITH_REGION.name();

        Map<String, List<RegionPathAndGroup>> rMap = queryGroupRelationsOrPrivilegesForList(regionManagerPath, groupIds);

        return rMap;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private Map<String, List<RemoteServiceAndGroup>> queryGroupRSForList(Set<String> groupIds) {
        String regionManagerPath = FederalHostRegionHelper.REGION_NAMES.GROUP_WITH_RS.name();

        Map<String, List<RemoteServiceAndGroup>> rMap = queryGroupRelationsOrPrivilegesForList(regionManagerPath, groupIds);

        return rMap;
    }

    /**
     * Selects every row whose groupId is in the given set and groups the rows by their own group
     * id into lists, in result order. A failed newQuery or execute is logged and yields an empty
     * map, so callers see the same result as for groups with no rows.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private <T extends AbstractAndGroup> Map<String, List<T>> queryGroupRelationsOrPrivilegesForList(String regionName, Set<String> groupIds) {
        // The OQL from clause needs the region's full path, unlike Region.query in the other
        // services, which takes a predicate alone.
        String regionFullPath = super.getHostRegionFullPath(GridPathNameUtil.formatPathWithoutPrefix(regionName));

        final QueryService queryService;
        // getExisting needs the cache to be created already; the query service comes from that
        // cache, not from the region.
        queryService = GemFireCacheImpl.getExisting().getQueryService();
        Map<String, List<T>> results = Maps.newHashMap();

        try {
            final DefaultQuery query;
            query = (DefaultQuery) queryService
                    .newQuery("select * from " + regionFullPath
                            + " where groupId in $1");
            if (query != null) {
                // The whole set binds to $1 as one collection, so no group id is spliced into the
                // query text.
                SelectResults<T> selectResults = (SelectResults<T>) query.execute(new Object[]{groupIds});

                for (T selectResult : selectResults) {

                    String groupId = selectResult.getGroupId();
                    List<T> l = null;

                    if (results.containsKey(groupId)) {
                        l = results.get(groupId);
                    } else {
                        l = Lists.newArrayList();
                        results.put(groupId, l);
                    }

                    l.add(selectResult);
                }

            }

        } catch (FunctionDomainException | TypeMismatchException
                | NameResolutionException | QueryInvocationTargetException e) {
            log.error("", e);
        }

        return results;
    }
}
