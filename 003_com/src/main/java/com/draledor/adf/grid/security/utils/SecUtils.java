/*
 * Builds and reads the string keys used by the grid's security data, and derives a caller's role
 * set. Each key builder joins its arguments into a small JSON object text. The boolean overloads
 * turn a noAllow flag into the GridPermission name ALLOW or NO_ALLOW, then call a variant that
 * takes the permission name as a String. The role helpers test a role set for fixed marker roles.
 * getRolesFromProperties merges roles given directly in a principal's properties with roles mapped
 * from its groups through LocalXmlFileMappingLoader. Two checks read the RemoteService annotation
 * of a service object, which is either looked up by id through HotdeployHelper or passed in.
 */
package com.draledor.adf.grid.security.utils;

import com.google.common.collect.Sets;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.auth.AuthKeyConstants;
import com.draledor.adf.grid.auth.local.LocalXmlFileMappingLoader;
import com.draledor.adf.grid.manager.HotdeployHelper;
import com.draledor.adf.grid.manager.ManagerTypes;
import com.draledor.adf.grid.security.data.GridObjectType;
import com.draledor.adf.grid.utils.JsonUtils;

import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * 
 * Security access/principal generator
 * 
 *
 */
@SuppressWarnings("unchecked")
public class SecUtils {

	public static String DEFAULT_GROUP = "DEFAULT_GROUP";
	public static String GROUP_ID = "groupId";
	public static String PARENT_GROUP_ID = "parentGroupId";
	public static String GRID_ID = "gridId";
	
	/**
	 * Arguments are inserted verbatim between quotes, so role "ops" and permission "READ" give
	 * {"_ROLE":"ops","_PERMISSION":"READ"}.
	 */
	public static String getGridRoleKey(String role, String permissionName) {
		return "{\"_ROLE\":\"" + role + "\",\"_PERMISSION\":\"" + permissionName + "\"}";
	}

	public static String getRolePathRegionKey(String role, String regionPath) {
		// Defaults to the ALLOW permission; the boolean overload below picks NO_ALLOW when noAllow
		// is true.
		return getRolePathRegionKey(role, regionPath, AuthKeyConstants.GridPermission.ALLOW.name());
	}
	
	public static String getRolePathRegionKey(String role, String regionPath, boolean noAllow) {
		return getRolePathRegionKey(role, regionPath, noAllow?AuthKeyConstants.GridPermission.NO_ALLOW.name():AuthKeyConstants.GridPermission.ALLOW.name());
	}	
	
	/**
	 * generate region path/key for ROLE_RES_REGION.
	 * 
	 * @param role
	 * @param regionPath
	 * @param permissionName
	 * @return
	 */
	private static String getRolePathRegionKey(String role, String regionPath, String permissionName) {
		// For example, role "ops", path "/orders" and noAllow true give {"_ROLE_OPR":"ops",
		// "_REGION_PATH_": "/orders","_PERMISSION":"NO_ALLOW"}; the spaces are part of the text,
		// so two such keys are equal strings only if their spacing matches too.
		return "{\"_ROLE_OPR\":\"" + role + "\", \"_REGION_PATH_\": \"" + regionPath + "\",\"_PERMISSION\":\"" + permissionName + "\"}";
	}
	
	/**
	 * generate key for  == ADGroupRegion
	 * @return
	 */
	public static String getUserGroupRegionKey(String groupName) {
		return "{\"_ADGROUP\":\"" + groupName + "\"}";
	}

	public static String getRoleRemoteServiceRegionKey(String role, String remoteServiceName) {
		return getRoleRemoteServiceRegionKey(role, remoteServiceName, AuthKeyConstants.GridPermission.ALLOW.name());
	}
	
	public static String getRoleRemoteServiceRegionKey(String role, String remoteServiceName, boolean noAllow) {
		return getRoleRemoteServiceRegionKey(role, remoteServiceName, noAllow?AuthKeyConstants.GridPermission.NO_ALLOW.name():AuthKeyConstants.GridPermission.ALLOW.name());
	}	
	
	/**
	 * generate key for RoleRemoteServiceRegion
	 * @param role
	 * @param remoteServiceName
	 * @param permissionName
	 * @return
	 */
	private static String getRoleRemoteServiceRegionKey(String role, String remoteServiceName, String permissionName) {
		return "{\"_ROLE_OPR\":\"" + role + "\", \"_REMOTE_SERVICE_\": \"" + remoteServiceName + "\",\"_PERMISSION\":\"" + permissionName + "\"}";
	}
	
	/**
	 * generate key for RoleGroupRegion
	 * @param role
	 * @param groupId
	 * @return
	 */
	public static String getRoleGroupRegionKey(String role, String groupId){
		return getRoleGroupRegionKey(role, groupId, AuthKeyConstants.GridPermission.ALLOW.name());
	}
	
	public static String getRoleGroupRegionKey(String role, String groupId, boolean noAllow) {
		return getRoleGroupRegionKey(role, groupId, noAllow?AuthKeyConstants.GridPermission.NO_ALLOW.name():AuthKeyConstants.GridPermission.ALLOW.name());
	}	
	
	/**
	 * This public variant accepts any permission text, not only the two GridPermission names.
	 */
	public static String getRoleGroupRegionKey(String role, String groupId, String permissionName){
		return "{\"_ROLE_OPR\":\"" + role + "\", \"_GROUPID_\": \"" + groupId + "\",\"_PERMISSION\":\"" + permissionName + "\"}";
	}
	
    public static String getGridObjectsIdentityKey(GridObjectType objectType, String objectName) {
		 // objectType.name() writes the enum constant's identifier as the type value; a null
		 // objectType throws NullPointerException.
		 return "{\"_OBJ_TYPE_\":\"" + objectType.name() + "\", \"_OBJ_NAME_\": \"" + objectName + "\"}";
	}
	
    
    public static String getColumnPermissionRegionKey(String role, String regionPath, String permission,String column,String operation) {
	   // The five fields are always written in the order role, region path, permission, column,
	   // operation.
	   return "{\"_ROLE\":\"" + role + "\", \"_REGIONPATH\": \"" + regionPath + "\",\"_PERMISSION\":\"" + permission + "\",\"_COLUMN\":\"" + column + "\",\"_OPERATION\":\"" + operation + "\"}";
	}


	public static String getObjectNameFromIdentityKey(String identityKey) {
		// Parses the key back into a raw Map; the name comes from the _OBJ_NAME_ field that
		// getGridObjectsIdentityKey writes, and the result is null if the parse yields null.
		Map map = JsonUtils.jsonToObject(identityKey, Map.class);
		if( map != null) {
			return (String)map.get("_OBJ_NAME_");
		}
		return null;
	}

	public static String getGridObjectsRelationIdentityKey(String objKey, String parentObjKey) {
		// Both arguments go in without quotes, so they must already be JSON values, such as keys
		// from getGridObjectsIdentityKey, for the result to be a nested JSON object.
		return "{\"_OBJ_KEY_\":" + objKey + ", \"_P_OBJ_KEY_\": " + parentObjKey + "}";
	}
	
	/**
	 * check if <code>RemoteService</code> security check flag is on
	 * @param serviceId
	 * @return
	 */
	public static boolean remoteserviceSecurityCheckFlag(String serviceId){
		// Looks the service up in the remote-service manager; an id with no service yields false
		// rather than an error.
		Object service = HotdeployHelper.getInstance(ManagerTypes.remoteService).getService(serviceId);
    	if(service != null){
    		// Spring's getAnnotation also finds RemoteService when it is present as a
    		// meta-annotation on the class.
    		RemoteService rs = AnnotationUtils.getAnnotation(service.getClass(), RemoteService.class);
    		return rs.securityCheckFlag();
    	}else{
    		return false;
    	}
	}
	
	/**
	 * check if <code>RemoteService</code> security check flag is on
	 * @param service
	 * @return
	 */
	public static boolean remoteserviceSecurityCheckFlag(Object service){
		if(service != null){
    		RemoteService rs = AnnotationUtils.getAnnotation(service.getClass(), RemoteService.class);
    		return rs.securityCheckFlag();
    	}else{
    		return false;
    	}
	}
	
	public static boolean hasAnyManagerRole(Set<String> roles) {
		// True when the set holds either _SU_ADMIN_ or _GD_MANAGER_, so a super admin also counts
		// as a manager.
		return (roles.contains("_SU_ADMIN_") || roles.contains("_GD_MANAGER_")) ? true : false;
	}
	
	public static boolean hasAnyRegisterRole(Set<String> roles) {
		return roles.contains("_M_REGISTER_") ? true : false;
	}
	
	public static boolean hasSuperAdminRole(Set<String> roles) {
		return roles.contains("_SU_ADMIN_") ? true : false;
	}
	
	public static boolean hasAnonymousRole(Set<String> roles) {
		return roles.contains("_ANONYMOUS_") ? true : false;
	}
	
	public static boolean hasAnyOneRole(Set<String> roles) {
		return roles.contains("_ANY_ONE_") ? true : false;
	}
	
	/**
	 * mapping user groups to roles with the local xml mapping configuration
	 * 
	 * @param userGroups
	 * @return
	 */
	public static Set<String> mappingLocalUserRoles(Set<String> userGroups){
		// A new set is returned even for null or empty input, so callers get an empty set, never
		// null.
		Set<String> additionalRoles = Sets.newHashSet();
		if(userGroups!=null){
			for(String grp:userGroups){
				// Groups with no mapping, null or empty, add nothing; a role mapped from several
				// groups appears once in the set.
				Set<String> roles= LocalXmlFileMappingLoader.getLocalRolesByUserGroup(grp);
				if(roles!=null && !roles.isEmpty()){
					additionalRoles.addAll(roles);
				}
			}
		}
		return additionalRoles;
	}
	
	/**
	 * get roles from authenticated principal properties by searching ad_groups and roles attributes.
	 * 
	 * @param properties
	 * @return
	 */
	public static Set<String> getRolesFromProperties(Properties properties){
		// Both attributes hold JSON arrays as text, and either may be absent.
		String adGroupsStr = properties.getProperty("ad_groups");
		String rolesStr = properties.getProperty("roles");
		
		// Stays null when roles is empty and no mapped roles are found, so this method can return
		// null rather than an empty set.
		Set<String> rolesValue = null;
		if (StringUtils.isNotEmpty(rolesStr)) {
			//=> attr with roles which will be directly retrieved
			rolesValue = JsonUtils.jsonToObject(rolesStr, Set.class);
		}
		
		if(StringUtils.isNotEmpty(adGroupsStr)) {
			Set<String> adGroups= JsonUtils.jsonToObject(adGroupsStr, Set.class);
			//map groups to roles through the local xml mapping configuration
			Set<String> additionalRoles = mappingLocalUserRoles(adGroups);
			
			if(additionalRoles!=null && !additionalRoles.isEmpty()){
				// The set is created here only when mapped roles exist but no direct roles were
				// given.
				if(rolesValue == null){
					rolesValue = Sets.newHashSet();
				}
				// For example, roles ["A"] and ad_groups ["g1"], with g1 mapped to {"B"}, give
				// {"A","B"}.
				rolesValue.addAll(additionalRoles);
			}
		}
		return rolesValue;
	}
	
}
