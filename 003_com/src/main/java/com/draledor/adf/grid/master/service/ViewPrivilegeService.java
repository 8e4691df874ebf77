/*
 * Publishes read access to a view's region path by writing security records through
 * SecurityConfigService: object groups, roles, role-to-AD-group links, group privileges and
 * group-to-region/grid links. The view's raw paths come from the main paths of its union groups.
 * The service then picks the roles whose groups already reach one of those paths, by walking role,
 * then group, then path. createGroupData and createGroupDataToAdGroup build a new timestamped
 * group and grant it through existing roles or through a fresh role tied to AD groups. The
 * map-based publishViewPrivilege instead names each group after its role and links it to many
 * region paths at once.
 */
package com.draledor.adf.grid.master.service;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.draledor.adf.grid.auth.AuthKeyConstants;
import com.draledor.adf.grid.auth.impl.AuthSessionContextHelper;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.master.domain.GroupPrivileges;
import com.draledor.adf.grid.master.domain.ObjectsGroup;
import com.draledor.adf.grid.master.domain.RegionGridAndGroup;
import com.draledor.adf.grid.master.domain.RegionPathAndGroup;
import com.draledor.adf.grid.master.domain.UserRoles;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.api.IViewMetaProvider;
import com.draledor.adf.grid.view.domain.ViewGroup;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose two autowired collaborators are used by every lookup and save, so an instance
 * made with new, as in main, can only call the helpers that build codes.
 */
@Component
public class ViewPrivilegeService extends AbstractHostService {

	/**
	 * Start of the role names built by getRoleCode, which adds an underscore, the upper-cased user
	 * and the time in milliseconds.
	 */
	public static String ROLE_PREFIX = "PB_ROLE";
	/**
	 * Start of every group code; getQueryGroupName returns the part shared by all codes that
	 * getGroupCode builds for one view path.
	 */
	public static String GROUP_PREFIX = "PB_GROUP";
	/**
	 * Category id set on each ObjectsGroup this service saves.
	 */
	public static String PUBLISH_GROUP = "PUBLISH GROUP";
	
	@Autowired
	private SecurityConfigService secConfigSrv;
	
	@Autowired
	private IViewMetaProvider viewMetaProvider;
	
	/**
	 * Builds the prefix that getGroupCode's codes start with, for example "/test/aaa" becomes
	 * "PB_GROUP_TEST_AAA_". A null or empty path gives "".
	 */
	public static String getQueryGroupName(String viewPath) {
		String groupCode = "";
		if (StringUtils.isNotEmpty(viewPath)) {
			String path = viewPath.replaceAll("/", "_");
			groupCode = ViewPrivilegeService.GROUP_PREFIX + StringUtils.upperCase(path) +  "_";
		}
		return groupCode;
	}
	
	/**
	 * For each user key in usersMap, finds that user's stored roles whose groups reach a raw path
	 * of the view, then calls createGroupData with the user's entry as the AD groups. The result
	 * of each call is only logged, and the method returns true even when usersMap is null.
	 */
	public boolean publishViewPrivilege(String viewPath, String gridId, HashMap<String, Set<String>> usersMap) {
		// get data tables from update group
		Set<String> rawPaths = getRawPathListByViewPath(viewPath);
		LogUtil.getCoreLog().info("publishViewPrivilege getRawPathListByViewPath rawPaths is {} " , rawPaths);
		if (usersMap != null) {
			for (Iterator<String> it = usersMap.keySet().iterator(); it.hasNext();) {
				String userId = it.next();
				LogUtil.getCoreLog().info("publishViewPrivilege userId is {} " , userId);
				// get user role from user_role_groups for this tables.
				Set<String> roleset = getRelatedRolesByRawPaths(rawPaths, userId, null);
				LogUtil.getCoreLog().info("publishViewPrivilege getRelatedRolesByRawPaths roleset is {} " , roleset);
				boolean b = createGroupData(viewPath, gridId, roleset, usersMap.get(userId), userId, false);
				LogUtil.getCoreLog().info("publishViewPrivilege createGroupData for {} is {} " , userId, b);
			}
		}
		return true;
	}
	
	// if current user is in certain role means have auth for it
	public boolean publishSelfViewPrivilege(String viewPath, String gridId, String userId, Set<String> userRoles) {
		// Exits early, writing nothing, when a group reachable from the given roles already lists
		// viewPath itself. Otherwise only the matching roles are granted, through the owner branch
		// of createGroupData, and that call is skipped when none match.
		Set<String> userPathSet = getAvailableRegionPathsByUserRoles(userRoles);
		if (userPathSet.contains(viewPath)) {
			return true;
		}
		// get data tables from update group
		Set<String> rawPaths = getRawPathListByViewPath(viewPath);
		LogUtil.getCoreLog().info("publishSelfViewPrivilege getRawPathListByViewPath rawPaths is {} " , rawPaths);
		// get user role from user_role_groups for this tables.
		Set<String> roles = getRelatedRolesByRawPaths(rawPaths, userId, userRoles);
		LogUtil.getCoreLog().info("publishSelfViewPrivilege getRelatedRolesByRawPaths roles is {} " , roles);
		if(roles != null && roles.size() > 0) {
			boolean b = createGroupData(viewPath, gridId, roles, null, userId, true);
			LogUtil.getCoreLog().info("publishViewPrivilege createGroupData is {} " , b);
		}

		return true;
	}
	

	/**
	 * Returns false without writing when SecUtils.hasAnyManagerRole reports true for the roles, or
	 * when there are no roles and no AD groups. roles must not be null, because its size is read.
	 */
	private boolean createGroupData(String viewPath, String gridId, Set<String> roles, Set<String> adGroups, String userId, boolean isOwner) {
		if(SecUtils.hasAnyManagerRole(roles)) {
			LogUtil.getCoreLog().info("createGroupData hasAnyManagerRole is {} " , roles);
			return false;
		}
		if(roles.size() == 0 && (adGroups == null || adGroups.size() ==0)) {
			LogUtil.getCoreLog().info("viewPath: {} createGroupData roles && adGroup is null" , viewPath);
			return false;
		}
		
		// Each call makes a new group id, because getGroupCode ends the id with the current time.
		String groupId = getGroupCode(viewPath, userId);
		LogUtil.getCoreLog().info("createGroupData groupId is {} " , groupId);
		ObjectsGroup objGroup = makeObjGroupData(viewPath, groupId);
		boolean bOG = secConfigSrv.saveObjectGroup(objGroup);
		LogUtil.getCoreLog().info("createGroupData saveObjectGroup is {} " , bOG);

		// For a non-owner with AD groups, the matched roles are not granted: a new role is saved,
		// re-read by name to get its stored id, linked to each AD group and granted read. In every
		// other case each matched role is looked up by name and granted read on the group.
		if(!isOwner && adGroups != null && adGroups.size() > 0) {
			UserRoles userRoleNew = makeUserRolesData(getRoleCode(userId));
			boolean bUR = secConfigSrv.saveUserRoles(userRoleNew);
			LogUtil.getCoreLog().info("createGroupData saveUserRoles is {} " , bUR);
			UserRoles userRoleSaved = secConfigSrv.getExistUserRoles(userRoleNew.getRoleName());
			for(String adGroup : adGroups) {
				secConfigSrv.saveUserRoleGroup(userRoleSaved.getRoleId(), adGroup);
			}
			GroupPrivileges groupPrivileges = makeGroupPrivilegesData(groupId, userRoleSaved.getRoleId());
			boolean bGP = secConfigSrv.saveGroupPrivileges(groupPrivileges);
			LogUtil.getCoreLog().info("createGroupData saveGroupPrivileges saved {}  is {} " , userRoleNew.getRoleName(), bGP);
		} else {
			for (String role : roles) {
				UserRoles userRole = secConfigSrv.getExistUserRoles(role);
				GroupPrivileges groupPrivileges = makeGroupPrivilegesData(groupId, userRole.getRoleId());
				boolean bGP = secConfigSrv.saveGroupPrivileges(groupPrivileges);
				LogUtil.getCoreLog().info("createGroupData saveGroupPrivileges saved {}  is {} " , role, bGP);
			}
		}
		
		
		
		// The group is linked to both the view path and the grid in a single save, after all
		// privileges are written.
		RegionPathAndGroup pathAndGroup = makePathGroupData(viewPath, gridId, groupId);
		
		RegionGridAndGroup gridAndGroup = makeGridGroupData(gridId, groupId);
		
		boolean bGR = secConfigSrv.saveGroupWithRegion(pathAndGroup, gridAndGroup);
		LogUtil.getCoreLog().info("createGroupData saveGroupWithRegion saved is {} " , bGR);

		return true;
	}
	
	/**
	 * Collects the main path of each union group of the view. Duplicates collapse, and a null list
	 * gives an empty set.
	 */
	public Set<String> getRawPathListByViewPath(String viewPath) {
		Set<String> rtnSet = Sets.newHashSet();
		List<ViewGroup> viewGroupList = viewMetaProvider.listUnionGroups(viewPath);
		if (viewGroupList != null) {
			for(ViewGroup vgItem : viewGroupList) {
				rtnSet.add(vgItem.getMainPath());
			}
		}
		return rtnSet;
	}
	
	/**
	 * Walks role, then group, then path for the user's stored roles and returns the union of the
	 * paths.
	 */
	public Set<String> getAvailableRegionPathsByUserId(String userId) {
		Set<String> rtnPathSet = Sets.newHashSet();
		Set<String> roleSet = secConfigSrv.findUserRolesByUserId(userId);
		for(String roleItem : roleSet) {
			Set<String> groupSet = secConfigSrv.findGroupsByRoleName(roleItem);
			for(String groupItem : groupSet) {
				Set<String> pathSet = secConfigSrv.findPathsByGroup(groupItem);
				rtnPathSet.addAll(pathSet);
			}
		}
		return rtnPathSet;
	}
	
	/**
	 * Same walk as getAvailableRegionPathsByUserId, but over given role names; a null set gives an
	 * empty result.
	 */
	public Set<String> getAvailableRegionPathsByUserRoles(Set<String> roleSet) {
		Set<String> rtnPathSet = Sets.newHashSet();
		if (roleSet != null) {
			for(String roleItem : roleSet) {
				Set<String> groupSet = secConfigSrv.findGroupsByRoleName(roleItem);
				for(String groupItem : groupSet) {
					Set<String> pathSet = secConfigSrv.findPathsByGroup(groupItem);
					rtnPathSet.addAll(pathSet);
				}
			}
		}
		return rtnPathSet;
	}
	
	/**
	 * Given roles take precedence when non-empty. Otherwise the roles are loaded by userId, and
	 * with no userId the result is empty. rawPaths must not be null.
	 */
	public Set<String> getRelatedRolesByRawPaths(Set<String> rawPaths, String userId,Set<String> userRoles ) {
		Set<String> rtnRoleSet = Sets.newHashSet();
		Set<String> roleSet = Sets.newHashSet();
		
		if (userRoles != null && userRoles.size() > 0) {
			roleSet.addAll(userRoles);
		} else {
			if (StringUtils.isNotEmpty(userId)) {
				roleSet.addAll(secConfigSrv.findUserRolesByUserId(userId));
			}
		}
		
		if(roleSet != null) {
			boolean flag = false;
			// Each role stops at its first group path found in rawPaths: the inner break leaves
			// the path loop, and flag then leaves the group loop. Example: role R with groups G1
			// {A} and G2 {B}, and rawPaths {B}: G1 gives no match, G2 matches B, and R is added
			// once.
			for(String roleItem : roleSet) {
				flag = false;
				Set<String> groupSet = secConfigSrv.findGroupsByRoleName(roleItem);
				for(String groupItem : groupSet) {
					Set<String> pathSet = secConfigSrv.findPathsByGroup(groupItem);
					for(String pathItem : pathSet) {
						if (rawPaths.contains(pathItem)) {
							rtnRoleSet.add(roleItem);
							flag = true;
							break;
						}
					}
					if (flag) {
						break;
					}
				}
			}
		}
		LogUtil.getCoreLog().info("getRelatedRolesByRawPaths rtnRoleSet is {} " , rtnRoleSet);
		return rtnRoleSet;
	}
	
	/**
	 * Copies the roles of the session returned by AuthSessionContextHelper.getTlSession into a new
	 * set, which is empty when there is no session.
	 */
	public Set<String> getCurrentUserRoles() {
		Set<String> roles = Sets.newHashSet();
		if(AuthSessionContextHelper.getTlSession() != null) {
			roles.addAll(AuthSessionContextHelper.getTlSession().getUserPrivilege().getRoles());
		}
		return roles;
	}
	
	/**
	 * Returns the session user id upper-cased, or "" when it is null or empty.
	 */
	public String getCurrentUserId() {
		String userId = AuthSessionContextHelper.getUserId();
		if(StringUtils.isNotEmpty(userId)) {
			return StringUtils.upperCase(userId);
		}
		return "";
	}
	
	private String getGroupCode(String viewPath, String userId) {
		// Unlike getQueryGroupName, the group code ends in the current millisecond time, so each
		// call makes a new group. Example: "/test/aaa" at time 1700000000000 gives
		// "PB_GROUP_TEST_AAA_1700000000000". A non-empty userId is put, upper-cased, before the
		// time, as in "PB_GROUP_TEST_AAA_USER1_1700000000000".
		String groupCode = "";
		if (StringUtils.isNotEmpty(viewPath)) {
			String path = viewPath.replaceAll("/", "_");
			String user = StringUtils.isNotEmpty(userId) ? StringUtils.upperCase(userId) + "_" : "";
			groupCode = ViewPrivilegeService.GROUP_PREFIX + StringUtils.upperCase(path) +  "_" + user + System.currentTimeMillis();
		}
		return groupCode;
	}
	
	/**
	 * Example: "user1" at 1700000000000 gives "PB_ROLE_USER1_1700000000000". An empty user gives
	 * "PB_ROLE__" followed by the time.
	 */
	private String getRoleCode(String userId) {
		String user = StringUtils.isNotEmpty(userId) ? userId : "";
		String roleCode = ViewPrivilegeService.ROLE_PREFIX + "_" + StringUtils.upperCase(user) + "_" + System.currentTimeMillis();
		return roleCode;
	}

	/**
	 * The group name repeats the id.
	 */
	private ObjectsGroup makeObjGroupData(String viewPath, String groupId) {
		ObjectsGroup objGroup = new ObjectsGroup();
		objGroup.setCategoryId(ViewPrivilegeService.PUBLISH_GROUP);
		objGroup.setGroupId(groupId);
		objGroup.setGroupName(groupId);
		
		return objGroup;
	}

	/**
	 * Every privilege built here is a read operation with the ALLOW permission.
	 */
	private GroupPrivileges makeGroupPrivilegesData(String groupId, String roleId) {
		GroupPrivileges groupPrivileges = new GroupPrivileges();
		groupPrivileges.setGroupId(groupId);
		groupPrivileges.setOperation(AuthKeyConstants.Operations.OPERATION_R);
		groupPrivileges.setPermission(AuthKeyConstants.GridPermission.ALLOW);
		groupPrivileges.setRoleId(roleId);

		return groupPrivileges;
	}

	/**
	 * Sources and relId are set to empty strings, not left unset.
	 */
	private RegionPathAndGroup makePathGroupData(String viewPath, String gridId, String groupId) {
		RegionPathAndGroup pathAndGroup = new RegionPathAndGroup();
		pathAndGroup.setGridId(gridId);
		pathAndGroup.setGroupId(groupId);
		pathAndGroup.setRegionPath(viewPath);
		pathAndGroup.setSources("");
		pathAndGroup.setRelId("");
		
		return pathAndGroup;
	}

	private RegionGridAndGroup makeGridGroupData(String gridId, String groupId) {
		RegionGridAndGroup gridAndGroup = new RegionGridAndGroup();
		gridAndGroup.setGridId(gridId);
		gridAndGroup.setGroupId(groupId);
		
		return gridAndGroup;
	}

	/**
	 * The id comes from genarateKey on the new object. Callers that save it re-read the role by
	 * name and use the stored id.
	 */
	private UserRoles makeUserRolesData(String roleName) {
		UserRoles userRole = new UserRoles();
		userRole.setRoleName(roleName);
		userRole.setRoleId(userRole.genarateKey());

		return userRole;
	}
	
	/**
	 * Returns true in all cases. Nothing is written when adGroup is null or empty.
	 */
	public boolean publishViewPrivilegeToAdGroup(String viewPath, String gridId, String adGroup) {
		// get data tables from update group
		Set<String> rawPaths = getRawPathListByViewPath(viewPath);
		LogUtil.getCoreLog().info("publishViewPrivilegeToAdGroup getRawPathListByViewPath rawPaths is {} " , rawPaths);

		if (StringUtils.isNotEmpty(adGroup)) {
			LogUtil.getCoreLog().info("publishViewPrivilegeToAdGroup adgroup  is {} " , adGroup);
			boolean b = createGroupDataToAdGroup(viewPath, gridId, adGroup);
			LogUtil.getCoreLog().info("publishViewPrivilege createGroupDataToAdGroup is {} " , b);
		}
		return true;
	}
	
	// the accept data structure is roles with groups. return gridid set
	public Set<String> publishViewPrivilege(Map<String, List<String>> roleMap,
			Map<String, Map<String, String>> regionRoleMap, 
			Map<String, Map<String, String>> maskRoleMap) {
		// First pass: makes sure each role in roleMap exists, creating it only when
		// getExistUserRoles finds none, links its AD groups and records name-to-id in
		// savedRoleMap. The second pass depends on that map, so the order of the two loops
		// matters.
		Set<String> gridSet = Sets.newHashSet();
		Map<String, String> savedRoleMap = Maps.newHashMap();
		
		for (Iterator<Map.Entry<String, List<String>>> roleIt = roleMap.entrySet().iterator(); roleIt.hasNext();) {
			Map.Entry<String, List<String>> entry = roleIt.next();
			String roleName = entry.getKey();
			List<String> adList = entry.getValue();
			
			UserRoles userRoleNew = makeUserRolesData(roleName);
			UserRoles userRoleSaved = secConfigSrv.getExistUserRoles(roleName);
			if(userRoleSaved == null) {
				secConfigSrv.saveUserRoles(userRoleNew);
				userRoleSaved = secConfigSrv.getExistUserRoles(roleName);
			}
			for(String adItem : adList) {
				secConfigSrv.saveUserRoleGroup(userRoleSaved.getRoleId(), adItem);
			}
			savedRoleMap.put(roleName, userRoleSaved.getRoleId());
		}
		
		for (Iterator<Map.Entry<String, Map<String, String>>> regionRoleIt = regionRoleMap.entrySet().iterator(); regionRoleIt.hasNext();) {
			Map.Entry<String, Map<String, String>> rrentry = regionRoleIt.next();
			String roleName = rrentry.getKey();
			Map<String, String> rrmap = rrentry.getValue();
			// groupname is the same of rolename
			String groupId = roleName;
			LogUtil.getCoreLog().info("createGroupData groupId is {} " , groupId);
			ObjectsGroup objGroup = makeObjGroupData("", groupId);
			boolean bOG = secConfigSrv.saveObjectGroup(objGroup);
			LogUtil.getCoreLog().info("createGroupData saveObjectGroup is {} " , bOG);
			
			GroupPrivileges groupPrivileges = makeGroupPrivilegesData(groupId, savedRoleMap.get(roleName));
			boolean bGP = secConfigSrv.saveGroupPrivileges(groupPrivileges);
			LogUtil.getCoreLog().info("createGroupData saveGroupPrivileges saved {}  is {} " , roleName , bGP);
			// Only the keys of the inner map are used, as region paths. Example: roleMap {"R1":
			// ["ad1"]} and regionRoleMap {"R1": {"/a/b": ...}} link group "R1" to "/a/b" and to
			// the grid RegionHelper derives from it, and that grid id is returned.
			if(rrmap != null) {
				for (Iterator<String> rrit = rrmap.keySet().iterator(); rrit.hasNext();) {
					String regionPath = rrit.next();
					
					String gridId = RegionHelper.getGridIdByRegionPath(regionPath);
	
					RegionPathAndGroup pathAndGroup = makePathGroupData(regionPath, gridId, groupId);
					
					RegionGridAndGroup gridAndGroup = makeGridGroupData(gridId, groupId);
					
					boolean bGR = secConfigSrv.saveGroupWithRegion(pathAndGroup, gridAndGroup);
					LogUtil.getCoreLog().info("createGroupData saveGroupWithRegion saved is {} " , bGR);
					
					gridSet.add(gridId);
				}
			}

		}

		return gridSet;
	}
	

	
	/**
	 * Mirrors the non-owner AD branch of createGroupData for one AD group, with no user part in
	 * either code. The group becomes "PB_GROUP_<PATH>_<time>" and the role "PB_ROLE__<time>". Each
	 * code reads the clock separately, so the two times can differ.
	 */
	private boolean createGroupDataToAdGroup(String viewPath, String gridId, String adGroup) {
		String groupId = getGroupCode(viewPath, "");
		LogUtil.getCoreLog().info("createGroupData groupId is {} " , groupId);
		ObjectsGroup objGroup = makeObjGroupData(viewPath, groupId);
		boolean bOG = secConfigSrv.saveObjectGroup(objGroup);
		LogUtil.getCoreLog().info("createGroupData saveObjectGroup is {} " , bOG);

		UserRoles userRoleNew = makeUserRolesData(getRoleCode(""));
		boolean bUR = secConfigSrv.saveUserRoles(userRoleNew);
		LogUtil.getCoreLog().info("createGroupData saveUserRoles is {} " , bUR);
		UserRoles userRoleSaved = secConfigSrv.getExistUserRoles(userRoleNew.getRoleName());
		bUR = secConfigSrv.saveUserRoleGroup(userRoleSaved.getRoleId(), adGroup);
		LogUtil.getCoreLog().info("createGroupData saveUserRoleGroup is {} " , bUR);
		GroupPrivileges groupPrivileges = makeGroupPrivilegesData(groupId, userRoleSaved.getRoleId());
		boolean bGP = secConfigSrv.saveGroupPrivileges(groupPrivileges);
		LogUtil.getCoreLog().info("createGroupData saveGroupPrivileges saved {}  is {} " , userRoleNew.getRoleName(), bGP);

		
		
		RegionPathAndGroup pathAndGroup = makePathGroupData(viewPath, gridId, groupId);
		
		RegionGridAndGroup gridAndGroup = makeGridGroupData(gridId, groupId);
		
		boolean bGR = secConfigSrv.saveGroupWithRegion(pathAndGroup, gridAndGroup);
		LogUtil.getCoreLog().info("createGroupData saveGroupWithRegion saved is {} " , bGR);

		return true;
	}

	/**
	 * Prints a group code for "/test/aaa" with no user, then false for a lookup in an empty set.
	 * Neither call needs the autowired fields.
	 */
	public static void main(String[] args) {
		ViewPrivilegeService ss = new ViewPrivilegeService();
		System.out.println(ss.getGroupCode("/test/aaa", ""));
		
		Set<String> rtnPathSet = Sets.newHashSet();
		System.out.println(rtnPathSet.contains("a"));
	}

}
