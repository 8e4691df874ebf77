/*
 * Decides, as a GemFire AccessControl for one connecting principal, whether each cache operation
 * is allowed. init records the user name, roles and any ALLOW grant from the principal when
 * authentication is enabled; authorizeOperation then checks grid status, tags key operations with
 * the user id and lets super admin and manager roles through. Other requests are classed as read,
 * write or function execution and handed to deciders from AccessDecideFactory for a remote
 * service, a function or a region. The state set in init is read by each later authorizeOperation
 * call on the same instance.
 */
package com.draledor.adf.grid.security.credential;

import com.gemstone.gemfire.LogWriter;
import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.operations.KeyOperationContext;
import com.gemstone.gemfire.cache.operations.OperationContext;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.distributed.internal.membership.InternalDistributedMember;
import com.gemstone.gemfire.security.AccessControl;
import com.gemstone.gemfire.security.NotAuthorizedException;
import com.google.common.collect.Sets;
import com.draledor.adf.grid.auth.AuthKeyConstants;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.security.decide.AccessDecideFactory;
import com.draledor.adf.grid.security.decide.GridFunctionAccessDecide;
import com.draledor.adf.grid.security.decide.GridRegionPathAccessDecide;
import com.draledor.adf.grid.security.decide.GridStatusAccessDecide;
import com.draledor.adf.grid.security.decide.RemoteServiceAccessDecide;
import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;
import com.draledor.adf.grid.security.utils.OperationContextUtils;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.security.Principal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ADFGridAccessControl implements AccessControl {

	private static String defaultAnonymousUserName = "anonymous";
	
	/**
	 * Set in init and used only in log messages.
	 */
	private DistributedMember remoteDistributedMember;

	/**
	 * Security logger of the cache, set in init only when authentication is enabled.
	 */
	private LogWriter logger;

	/**
	 * Lower-cased principal name; it stays null without a principal or with authentication off,
	 * and is then written as null into callback arguments.
	 */
	private String userName = null;
	private Set<String> userRoles;

	public static final OperationContext.OperationCode[] READER_OPS = {
			OperationContext.OperationCode.GET, OperationContext.OperationCode.QUERY, OperationContext.OperationCode.EXECUTE_CQ, OperationContext.OperationCode.CLOSE_CQ, OperationContext.OperationCode.STOP_CQ, OperationContext.OperationCode.REGISTER_INTEREST, OperationContext.OperationCode.UNREGISTER_INTEREST,
			OperationContext.OperationCode.KEY_SET, OperationContext.OperationCode.CONTAINS_KEY };
	public static final OperationContext.OperationCode[] WRITER_OPS = { OperationContext.OperationCode.PUT, OperationContext.OperationCode.PUTALL, OperationContext.OperationCode.DESTROY, OperationContext.OperationCode.INVALIDATE, OperationContext.OperationCode.REGION_CLEAR };

	public static final OperationContext.OperationCode[] FUNCTION_OPS = { OperationContext.OperationCode.EXECUTE_FUNCTION };

	/**
	 * Starts as DEPENDS_ON; init switches it to ALLOW when the principal holds that permission.
	 */
	private AuthKeyConstants.GridPermission permission = AuthKeyConstants.GridPermission.DEPENDS_ON;
	/**
	 * Operations the principal grants under ALLOW; empty when no such grant exists.
	 */
	private Set<String> gridPermissionOprations = Sets.newHashSet();
	
	/**
	 * The cast requires the principal to be a UsernamePrincipal_v3, so any other Principal type
	 * fails with ClassCastException; a null principal leaves user name, roles and permission at
	 * their defaults.
	 */
	public void init(Principal principal, DistributedMember remoteMember, Cache cache) throws NotAuthorizedException {
		boolean needAuth = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.GRID_AUTHENTICATION_ENABLED);
		if (!needAuth) {
			LogUtil.getAuditLog().debug("DataStore Authentication Disabled. ");
			return;
		}
		if (principal != null) {
			UsernamePrincipal_v3 uPrincipal = ((UsernamePrincipal_v3) principal);
			userName = uPrincipal.getName().toLowerCase();
			userRoles = uPrincipal.getRoles();
			if(uPrincipal.containsPermission(AuthKeyConstants.GridPermission.ALLOW)){
			    permission = AuthKeyConstants.GridPermission.ALLOW;
			    gridPermissionOprations = uPrincipal.getOperations(permission);
			}
		}

		remoteDistributedMember = remoteMember;

		logger = cache.getSecurityLogger();
		LogUtil.getAuditLog().info("DataStore Access Controll with username={}, roles={}, for client: {}", userName, StringUtils.join(userRoles, ","), remoteDistributedMember);
	}

	/**
	 * The grid status check and the callback tagging both run before the authentication switch is
	 * read, so a bad grid status refuses even with authorization off.
	 */
	public boolean authorizeOperation(String regionName, OperationContext context) {

		boolean result = false;

		if (StringUtils.isEmpty(regionName)) {
			regionName = OperationContextUtils.getRegionNameFromOperationContext(context);
		}

		if (StringUtils.isNotEmpty(regionName)) {
			// 先判断 grid 状态
			GridStatusAccessDecide gridStatusAccessDecide = AccessDecideFactory.getAccessDecide(GridStatusAccessDecide.class);
			String gridStatusCheckMessage = gridStatusAccessDecide.decide(regionName);
			// A non-null message means refusal, signalled by throwing rather than by returning
			// false.
			if (gridStatusCheckMessage != null) {
				LogUtil.getAuditLog().info("DataStore Authorization error. grid status invalid.{}", gridStatusCheckMessage);
				throw new NotAuthorizedException("DataStore Authorization error. grid status invalid." + gridStatusCheckMessage);
			}
		}

		resolverOperationCallbackArg(context);

		boolean needAuth = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.GRID_AUTHENTICATION_ENABLED);
		if (!needAuth) {
			LogUtil.getAuditLog().debug("DataStore Authorization Disabled. So, all operations allowed.");
			return true;
		}

		// 支持超级管理员角色。
		if (userRoles != null && SecUtils.hasSuperAdminRole(userRoles)) {
			LogUtil.getAuditLog().debug("DataStore Authorization Success. As a super admin role.");
			return true;
		} else if (userRoles != null && SecUtils.hasAnyManagerRole(userRoles)) {
			// 如果人员存在任一manager组，默认放行
			LogUtil.getAuditLog().debug("DataStore Authorization Success. As a role manager role.");
			return true;
		}

		// 标记最后需要检测的目标
		String operationTargetName = regionName;
		String remoteServiceName = null;
		// 获取当前操作函数。
		OperationContext.OperationCode opCode = context.getOperationCode();
		AuthKeyConstants.Operations opration = null;
		// A code in neither list leaves opration null unless the context is a function call, and
		// that null is passed on to the deciders.
		if (Arrays.asList(READER_OPS).contains(context.getOperationCode())) {
			opration = AuthKeyConstants.Operations.OPERATION_R;
		}
		if (Arrays.asList(WRITER_OPS).contains(context.getOperationCode())) {
			opration = AuthKeyConstants.Operations.OPERATION_W;
		}
		// 获取当前 Function 的 ID
		if (OperationContextUtils.isFunctionOperationContext(context)) {
			opration = AuthKeyConstants.Operations.FUNCTION_E;
			String functionId = OperationContextUtils.getFunctionIdFromOperationContext(context);
			Object[] arguments = OperationContextUtils.getFunctionArgumentsFromOperationContext(context); // 参数数据
			operationTargetName = functionId;

			GridFunctionAccessDecide functionAccessDecide = AccessDecideFactory.getAccessDecide(GridFunctionAccessDecide.class);
			//实现支持对 OnServer 和 OnRegion 两个函数 的拦截。
			if ("adf.remoteServiceExecutor.onSever".equals(functionId) || "adf.remoteServiceExecutor.onSever.v2".equals(functionId)) {
				// 两个参数，第二个参数是远程服务名称
				remoteServiceName = arguments[1].toString();
			} else if ("adf.remoteServiceExecutor.onRegion".equals(functionId) || "adf.remoteServiceExecutor.onRegion.v2".equals(functionId)) {
				// Region-scoped remote calls are checked as reads against the region name.
				opration = AuthKeyConstants.Operations.OPERATION_R;
				if (StringUtils.isEmpty(regionName)) {
					regionName = OperationContextUtils.getRegionNameFromOperationContext(context);
				}
			} else if (functionAccessDecide != null) {
				// Any other function is decided entirely by the function decider and skips the
				// checks below; without a decider it falls through with no service name, so only
				// the region check can still allow it.
				return functionAccessDecide.decide(functionId, userRoles);
			}
		}
		
		// Either decider returning true allows the operation; false from both falls through to the
		// checks below instead of refusing.
		if(AuthKeyConstants.GridPermission.ALLOW == permission && gridPermissionOprations != null){
			LogUtil.getCoreLog().debug("check access control, GridPermission.ALL; operation={}", opration );
			//1. 判断区域访问权限
			GridRegionPathAccessDecide accessDecide = AccessDecideFactory.getAccessDecide(GridRegionPathAccessDecide.class);
			if(accessDecide.decide(userRoles,gridPermissionOprations, opration, null)){
				return true;
			}
			//2. 判断 调用remoteService的权限
	        RemoteServiceAccessDecide rsAccessDecide = AccessDecideFactory.getAccessDecide(RemoteServiceAccessDecide.class);
	        if (rsAccessDecide.decide(userRoles,gridPermissionOprations, opration, null)){
	            return true;
	        }
		}
		
		if(permission == AuthKeyConstants.GridPermission.NO_ALLOW){
			LogUtil.getAuditLog().info("grid permission nothing allowed.");
		    return false;
		}
		
		LogUtil.getAuditLog().info("DataStore Invoked authorize operation for[{}] in target [{}], with roles={}, for client: {}", opCode, operationTargetName, StringUtils.join(userRoles, ","),
				remoteDistributedMember);

		// A remote service name takes precedence over the region; with neither known, result stays
		// false.
		if (remoteServiceName != null) {
			result = checkRServiceAccess(remoteServiceName, AuthKeyConstants.Operations.FUNCTION_E);
		} else if (regionName != null) {
			result = checkRegionAccess(regionName, opration);
		}

		if (result) {
			LogUtil.getAuditLog().info("DataStore Invoked authorize operation successful for[{}] in target [{}/{}], with roles={}, for client: {}", opCode, operationTargetName, remoteServiceName,
					StringUtils.join(userRoles, ","), remoteDistributedMember);
		} else {
			LogUtil.getAuditLog().error("DataStore Invoked authorize operation unsuccessful for[{}] in target [{}], with roles={}, for client: {}", opCode, operationTargetName,
					StringUtils.join(userRoles, ","), remoteDistributedMember);
			logger.error("DataStore Invoked authorize operation for [" + opCode + "] in region [" + regionName + "] for client: " + remoteDistributedMember);
		}
		return result;
	}

	/**
	 * Each call returns a new instance, so the user state set in init belongs to that one
	 * instance.
	 */
	public static AccessControl create() {
		return new ADFGridAccessControl();
	}

	public void close() {

	}

	/**
	 * The cast means a member of another DistributedMember type fails with ClassCastException.
	 */
	private boolean isGateWayDistributedMember(DistributedMember distributedMember) {
		return ((InternalDistributedMember) distributedMember).getVmKind() == 10;
	}

	/**
	 * Only key operations are tagged; the user id is stored under adf.import.userid in a Map
	 * callback argument, or in a new map when there is none, and a non-Map argument is left
	 * untouched.
	 */
	private void resolverOperationCallbackArg(OperationContext context) {
		if (context instanceof KeyOperationContext) {
			String userNameArgumentName = "adf.import.userid";
			KeyOperationContext keyOperationContext = (KeyOperationContext) context;
			Object callbackArg = keyOperationContext.getCallbackArg();
			if (callbackArg != null && callbackArg instanceof Map) {
				@SuppressWarnings("unchecked")
				Map<String, Object> arguments = (Map<String, Object>) callbackArg;
				// A known user name always overwrites the entry; with a null user name an existing
				// value is kept and only a missing key is filled with null. E.g. "alice" replaces
				// {adf.import.userid=bob}, while null leaves it unchanged.
				if (userName != null || !arguments.containsKey(userNameArgumentName)) {
					arguments.put(userNameArgumentName, userName);
					keyOperationContext.setCallbackArg(arguments);
				}
			} else if (callbackArg == null) {
				Map<String, Object> arguments = new HashMap<>();
				arguments.put(userNameArgumentName, userName);
				keyOperationContext.setCallbackArg(arguments);
			}
		}
	}

	/**
	 * The caller's roles, null included, go to the remote-service decider together with the
	 * service name.
	 */
	private boolean checkRServiceAccess(String serviceName, AuthKeyConstants.Operations opration) {
		RemoteServiceAccessDecide accessDecide = AccessDecideFactory.getAccessDecide(RemoteServiceAccessDecide.class);
		//角色
		return accessDecide.decide(userRoles, serviceName, opration, null);
	}

	private boolean checkRegionAccess(String regionName, AuthKeyConstants.Operations opration) {
		// only check permission, do nothing if meta data region.
		if (RegionHelper.isMetaRegion(regionName)) {
			return true;
		}
		
		// Without roles the region check refuses.
		if (userRoles != null) {
		    //1. 判断区域访问权限
			GridRegionPathAccessDecide accessDecide = AccessDecideFactory.getAccessDecide(GridRegionPathAccessDecide.class);
			return accessDecide.decide(userRoles, regionName, opration, null);
		} else {
			return false;
		}
	}

}
