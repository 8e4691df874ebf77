/*
 * Shared helpers for services that keep security data in meta regions looked up through
 * RegionHelper. One helper adds or removes a single operation name on a permission object. The
 * others build OQL text with numbered parameters from a field-name-to-value map and run it through
 * the cache's query service to remove, count or list matching entries. Every query starts with
 * where 1=1 so each condition can be appended as AND field = $n, with the value bound at position
 * n in map iteration order.
 */
package com.draledor.adf.grid.security.manager;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.query.FunctionDomainException;
import com.gemstone.gemfire.cache.query.NameResolutionException;
import com.gemstone.gemfire.cache.query.QueryInvocationTargetException;
import com.gemstone.gemfire.cache.query.QueryService;
import com.gemstone.gemfire.cache.query.SelectResults;
import com.gemstone.gemfire.cache.query.TypeMismatchException;
import com.gemstone.gemfire.cache.query.internal.DefaultQuery;
import com.gemstone.gemfire.cache.query.internal.ResultsBag;
import com.gemstone.gemfire.cache.query.internal.ResultsCollectionPdxDeserializerWrapper;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.google.common.collect.Sets;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.security.data.AbstractDataPermissionWithOperation;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AbstractSecurityLocalService {

	/**
	 * Does nothing for a null permission. The set is changed in place and then set back, which
	 * also stores a newly created set when none existed.
	 */
	protected void updateDataPermissionWithOperation(AbstractDataPermissionWithOperation permissionWithOperation, String operationName, boolean remove) {

		if(permissionWithOperation != null) {

			LogUtil.getCoreLog().debug("saveRolePathPermission.data:{}", permissionWithOperation);
			HashSet<String> privilegeOperations = permissionWithOperation.getOperations();
			// Removes only when present and adds only when absent. Removing from a null set, or
			// asking for a state that already holds, leaves the operations unchanged.
			if( privilegeOperations != null && privilegeOperations.contains(operationName) && remove) {

				privilegeOperations.remove(operationName);

			}else if(privilegeOperations != null && !privilegeOperations.contains(operationName) && !remove){

				privilegeOperations.add(operationName);

			}else if(privilegeOperations == null && !remove) {
				// A null set with an add creates a one-element set, for example {x} for operation
				// x.
				privilegeOperations = Sets.newHashSet(operationName);
			}

			permissionWithOperation.setOperations(privilegeOperations);
		}
	}

	protected boolean isEmptyOperations(AbstractDataPermissionWithOperation permissionWithOperation) {

		// The argument must not be null; null and empty operation sets both count as empty.
		Set<String> opers = permissionWithOperation.getOperations();

		return opers == null || opers.isEmpty();

	}


	/**
	 * Remove data matching the condition params from the meta region.
	 */
	protected boolean removeDataFromLocalRegion(String regionName, Map<String, Object> paramMaps) {


		final Region<String, Object> securityRegion = (Region<String, Object>) RegionHelper.getMetaRegion(regionName);
		QueryService queryService = GemFireCacheImpl.getExisting().getQueryService();
		LogUtil.getCoreLog().debug("removeDataFromLocalRegion.start");
		try {

			//query all keys
			LogUtil.getCoreLog().debug("removeDataFromLocalRegion.queryGridKeys ALL.");

			Object[] parameters = null;
			StringBuilder sb = new StringBuilder();
			// Selecting keys from the entry set lets the matches be passed straight to removeAll,
			// while conditions address fields of e.value.
			sb.append("select e.key from ").append(securityRegion.getFullPath());
			sb.append(".entrySet e where 1=1 ");
			if(paramMaps != null) {
				parameters = new Object[paramMaps.size()];

				Iterator<Map.Entry<String, Object>> it = paramMaps.entrySet().iterator();
				int j = 0;
				while(it.hasNext()) {
					Map.Entry<String, Object> entry = it.next();
					String fieldName = entry.getKey();
					Object fieldValue = entry.getValue();
					parameters[j] = fieldValue;
					// For example, paramMaps {roleName=admin} yields select e.key from
					// <path>.entrySet e where 1=1  AND e.value.roleName= $1 with parameters
					// [admin].
					sb.append(" AND e.value.").append(fieldName);

					// An enum value is matched by its name. The condition becomes field.name=$n,
					// and the slot already filled with the enum is overwritten with name(), so
					// position n still lines up.
					if(fieldValue.getClass().isEnum()) {//special logic for enum type fields
						sb.append(".name=$").append(++j);
						parameters[j - 1] = ((Enum)fieldValue).name();
					} else {
						sb.append("= $").append(++j);
					}
				}
			}

			// With no conditions the query runs with an empty parameter array and selects every
			// key.
			if(parameters == null) parameters = new Object[0];

			Object result = queryService.newQuery(sb.toString()).execute(parameters);

			// Only these two result types trigger removal; any other result removes nothing yet
			// still returns true.
			if(result != null && result instanceof ResultsBag) {

				ResultsBag rb = (ResultsBag)result;
				List keyList = rb.asList();
				LogUtil.getCoreLog().debug("removeDataFromLocalRegion.removeAll. keyList:{}", keyList);
				securityRegion.removeAll(keyList);
			} else if(result != null && result instanceof ResultsCollectionPdxDeserializerWrapper) {

				ResultsCollectionPdxDeserializerWrapper rb = (ResultsCollectionPdxDeserializerWrapper)result;
				List keyList = rb.asList();
				LogUtil.getCoreLog().debug("removeDataFromLocalRegion.removeAll. keyList:{}", keyList);
				securityRegion.removeAll(keyList);
			}
			return true;
		} catch (FunctionDomainException | TypeMismatchException | NameResolutionException | QueryInvocationTargetException e) {
			LogUtil.getCoreLog().error("", e);
			return false;
		}
	}

	/**
	 * Removes a single entry by key and reports true without checking whether the key existed.
	 */
	protected boolean removeDataFromLocalRegionByKey(String regionName, String key) {
		final Region<String, Object> securityRegion = (Region<String, Object>) RegionHelper.getMetaRegion(regionName);
		securityRegion.remove(key);
		return true;
	}

	/**
	 * Count data matching the condition params in the meta region.
	 */
	protected int countDataFromLocalRegion(String regionName, Map<String, Object> paramMaps) {
		final Region<String, Object> securityRegion = (Region<String, Object>) RegionHelper.getMetaRegion(regionName);
		QueryService queryService = GemFireCacheImpl.getExisting().getQueryService();
		LogUtil.getCoreLog().debug("removeDataFromLocalRegion.start");
		int recordSize = 0;
		try {

			LogUtil.getCoreLog().debug("removeDataFromLocalRegion.queryGridKeys ALL.");

			Object[] parameters = null;
			StringBuilder sb = new StringBuilder();
			// Unlike the remove query, conditions here compare fields of the region's values
			// directly, and enums get no special handling.
			sb.append("select count(*) from ").append(securityRegion.getFullPath());
			sb.append(" e where 1=1 ");
			if(paramMaps != null) {
				parameters = new Object[paramMaps.size()];

				Iterator<Map.Entry<String, Object>> it = paramMaps.entrySet().iterator();
				int j = 0;
				while(it.hasNext()) {
					Map.Entry<String, Object> entry = it.next();
					String fieldName = entry.getKey();
					Object fieldValue = entry.getValue();
					parameters[j] = fieldValue;
					sb.append(" AND e.").append(fieldName);
					sb.append("= $").append(++j);
				}
			}

			if(parameters == null) parameters = new Object[0];

			Object result = queryService.newQuery(sb.toString()).execute(parameters);

			if(result != null && result instanceof ResultsBag) {

				ResultsBag rb = (ResultsBag)result;
				List list = rb.asList();
				if(!list.isEmpty()){
					// count(*) yields one row, whose value is read as the count.
					recordSize = (int) list.get(0);
				}
			} else if(result != null && result instanceof ResultsCollectionPdxDeserializerWrapper) {

				ResultsCollectionPdxDeserializerWrapper rbag = (ResultsCollectionPdxDeserializerWrapper)result;
				List list = rbag.asList();
				if(!list.isEmpty()){
					recordSize = (int) list.get(0);
				}

			}
		} catch (FunctionDomainException | TypeMismatchException | NameResolutionException | QueryInvocationTargetException e) {
			// A failed query is logged and reported as 0, the same as no matching entries.
			LogUtil.getCoreLog().error("", e);
		}

		return recordSize;
	}

	/**
	 * Returns every matching value using the same condition building as the count query; the list
	 * is null when one of the four query exceptions is caught.
	 */
	public <T> List<T> queryForPermission(String securityRegionName, Map<String, Object> paramMaps) {
		final Region<String, T> securityRegion = (Region<String, T>) RegionHelper.getMetaRegion(securityRegionName);
        QueryService queryService = GemFireCacheImpl.getExisting().getQueryService();
        List<T> results = null;
        try {
			Object[] parameters = null;
			StringBuilder sb = new StringBuilder();
			sb.append("select * from ").append(securityRegion.getFullPath());
			sb.append(" e where 1=1 ");
			if (paramMaps != null) {
				parameters = new Object[paramMaps.size()];

				Iterator<Map.Entry<String, Object>> it = paramMaps.entrySet().iterator();
				int j = 0;
				while (it.hasNext()) {
					Map.Entry<String, Object> entry = it.next();
					String fieldName = entry.getKey();
					Object fieldValue = entry.getValue();
					parameters[j] = fieldValue;
					sb.append(" AND e.").append(fieldName);
					sb.append("= $").append(++j);
				}
			}

			if (parameters == null) parameters = new Object[0];

			DefaultQuery query = (DefaultQuery) queryService.newQuery(sb.toString());
			if (query != null) {
				SelectResults<T> selectResults = (SelectResults<T>) query.execute(parameters);
				results = selectResults.asList();
			}
        } catch (FunctionDomainException | TypeMismatchException | NameResolutionException | QueryInvocationTargetException e) {
        	LogUtil.getCoreLog().error(e);
        }
        return results;
	}

}
