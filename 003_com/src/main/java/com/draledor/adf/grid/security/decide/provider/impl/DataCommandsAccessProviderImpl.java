/*
 * Decides whether a user may run certain data commands on a DataCommands object, taking the target
 * region from the command arguments or, for a query, from the query text. The read and write
 * method-name lists are filled once Spring has set the bean up. A failed grid status check throws
 * NotAuthorizedException. Otherwise access goes to manager roles, to matching allowed grid
 * operations, or to roles allowed on the region and on each region a query reads.
 */
package com.draledor.adf.grid.security.decide.provider.impl;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.query.Query;
import com.gemstone.gemfire.cache.query.internal.DefaultQuery;
import com.gemstone.gemfire.management.internal.cli.commands.DataCommands;
import com.gemstone.gemfire.security.NotAuthorizedException;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.draledor.adf.grid.auth.AuthKeyConstants;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.security.decide.AccessDecideFactory;
import com.draledor.adf.grid.security.decide.GridRegionPathAccessDecide;
import com.draledor.adf.grid.security.decide.GridStatusAccessDecide;
import com.draledor.adf.grid.security.decide.RemoteServiceAccessDecide;
import com.draledor.adf.grid.security.decide.provider.CommandsAccessProvider;
import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class DataCommandsAccessProviderImpl implements CommandsAccessProvider, InitializingBean {

	/**
	 * Read method names; empty until afterPropertiesSet runs, so support answers false for every
	 * method before then.
	 */
	private List<String> supportReadonlyMethods = Lists.newArrayList();

	private List<String> supportReadwriteMethods = Lists.newArrayList();


	@Override
	public boolean support(Object instance, Method method) {
		return instance instanceof DataCommands
				&& (supportReadonlyMethods.contains(method.getName()) || supportReadwriteMethods.contains(method.getName()));
	}
	
	/**
	 * Asserting access is allowed.
	 * Validates the grid status and the grid permissions of the user.
	 */
	public boolean access(UsernamePrincipal_v3 upp, Object instance, Method method, Map<String, String> arguments) {
		AuthKeyConstants.Operations operation = null;
		boolean result = false;
		final Set<String> userRoles = Sets.newHashSet();
		userRoles.addAll(upp.getRoles());
		
		if(supportReadonlyMethods.contains(method.getName()))
			operation = AuthKeyConstants.Operations.OPERATION_R;
		
		// Checked after the read list, so a name in both lists would count as a write.
		if(supportReadwriteMethods.contains(method.getName()))
			operation = AuthKeyConstants.Operations.OPERATION_W;

		String regionName = this.getRegionName(method.getName(), arguments);
		
		// The status check needs both an operation and a region; without either it is skipped and
		// the rules below still decide.
		if(operation == null || !StringUtils.hasLength(regionName)) {
			//not support to check.
		}else{
	        GridStatusAccessDecide gridStatusAccessDecide = AccessDecideFactory.getAccessDecide(GridStatusAccessDecide.class);
			String gridStatusCheckMessage = gridStatusAccessDecide.decide(regionName);
			// A non-null message means an invalid grid status; the call is audited and refused by
			// exception rather than by returning false.
			if(gridStatusCheckMessage != null) {
				LogUtil.getAuditLog().info("JMX Authorization error username={} roles={}. grid status invalid.{}", upp.getName(), userRoles, gridStatusCheckMessage);
				throw new NotAuthorizedException("Authorization error. grid status invalid." +  gridStatusCheckMessage);
			}
		}

		// Sets the result without returning, so the checks below still run.
		if(SecUtils.hasAnyManagerRole(userRoles)) {
			result = true;
		}

		AuthKeyConstants.GridPermission permission = AuthKeyConstants.GridPermission.ALLOW;
		// When the principal holds no ALLOW operations, both operation-based checks are skipped.
		Set<String> gridPermissionOperations = upp.getOperations(permission);
		if(gridPermissionOperations != null) {
	        GridRegionPathAccessDecide accessDecide = AccessDecideFactory.getAccessDecide(GridRegionPathAccessDecide.class);
			// A match here only sets the result, while the remote-service match below returns true
			// at once.
			if(accessDecide.decide(userRoles, gridPermissionOperations, operation, null)){
				result = true;
			}
	        RemoteServiceAccessDecide rsAccessDecide = AccessDecideFactory.getAccessDecide(RemoteServiceAccessDecide.class);
			if(rsAccessDecide.decide(userRoles, gridPermissionOperations, operation, null)) {
				return true;
			}
		}

		if(permission == AuthKeyConstants.GridPermission.NO_ALLOW) {
			LogUtil.getCoreLog().info("grid permission nothing allowed.");
			return false;
		}

		// With no grant yet, the roles must be allowed the operation on the target region and, for
		// a query, on every region it reads; one refused region makes the answer false.
		if(!result) {
			if(userRoles != null) {
		        GridRegionPathAccessDecide accessDecide = AccessDecideFactory.getAccessDecide(GridRegionPathAccessDecide.class);
				if(accessDecide.decide(userRoles, regionName, operation, null)) {
					result = true;
					for(String queryRegion : this.getQueryRegionNames(method.getName(), arguments)) {
						if(!accessDecide.decide(userRoles, queryRegion, operation, null)) {
							result = false;
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Uses the first non-null of the arguments region, regionPath and regionName. Only a query
	 * call with none of them falls back to the regions named in its query text, and the result is
	 * escaped.
	 */
	private String getRegionName(String methodName, Map<String, String> arguments) {
		String regionPath = arguments.get("region");
		if(regionPath == null) regionPath = arguments.get("regionPath");
		if(regionPath == null) regionPath = arguments.get("regionName");
		//for 'query' method only
		if(regionPath == null && "query".equals(methodName)) {
			String queryString = arguments.get("query");
			// Whitespace and any leading or trailing double quotes are stripped first, so a quoted
			// select * from /orders parses as plain select * from /orders.
			queryString = StringUtils.trimWhitespace(queryString);
			queryString = StringUtils.trimLeadingCharacter(queryString, '"');
			queryString = StringUtils.trimTrailingCharacter(queryString, '"');

			final Set<String> regions;
			Query query = CacheFactory.getAnyInstance().getQueryService().newQuery(queryString);
			// Regions can only be read from a DefaultQuery; other query types leave the name
			// unresolved.
			if(query instanceof DefaultQuery) {
				regions = ((DefaultQuery)query).getRegionsInQuery(new Object[0]);
			} else {
				regions = null;
			}

			if(regions != null && !regions.isEmpty()) {
				// Only the first region the set yields becomes the target; the others are checked
				// through getQueryRegionNames.
				regionPath = regions.iterator().next();
			}
			LogUtil.getCoreLog().info("query={}, first region={}", queryString, regionPath);
		}

		return GridPathNameUtil.escapePath(regionPath);
	}

	private Set<String> getQueryRegionNames(String methodName, Map<String, String> arguments) {
		Set<String> regionNames = Sets.newHashSet();
		// Non-empty only in the case where getRegionName parsed the query, so explicit region
		// arguments add no extra checks.
		if(!"query".equals(methodName) || arguments.get("region") != null
				|| arguments.get("regionPath") != null || arguments.get("regionName") != null) {
			return regionNames;
		}
		String queryString = arguments.get("query");
		queryString = StringUtils.trimWhitespace(queryString);
		queryString = StringUtils.trimLeadingCharacter(queryString, '"');
		queryString = StringUtils.trimTrailingCharacter(queryString, '"');
		Query query = CacheFactory.getAnyInstance().getQueryService().newQuery(queryString);
		if(query instanceof DefaultQuery) {
			Set<String> regions = ((DefaultQuery)query).getRegionsInQuery(new Object[0]);
			if(regions != null) {
				for(String region : regions) {
					regionNames.add(GridPathNameUtil.escapePath(region));
				}
			}
		}
		return regionNames;
	}

	@Override
	public boolean enabled() {
		return true;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		Collections.addAll(supportReadonlyMethods, new String[] {"exportData", "get", "query"});
		Collections.addAll(supportReadwriteMethods, new String[] {"importData", "put", "remove"});
	}
}
