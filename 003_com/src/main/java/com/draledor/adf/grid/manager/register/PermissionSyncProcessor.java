/*
 * Pulls role permission data for one grid from the master grid and rewrites the local security
 * store with it. Each public process method fetches one kind of data (grid-wide, one region, one
 * group, one remote service, or everything) through the remote service bound to the master pool.
 * It checks that the reply matches the requested ids and hands the reply to a private save method
 * that calls SecurityLocalService. Apart from the no-transaction variant, the writes run inside a
 * GemFire cache transaction, so a failure rolls back the clears together with the saves. The
 * instance, the cache and the security service are shared through the static singleton.
 */
package com.draledor.adf.grid.manager.register;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.CacheTransactionManager;
import com.gemstone.gemfire.cache.CommitConflictException;
import com.gemstone.gemfire.cache.client.Pool;
import com.gemstone.gemfire.cache.client.PoolManager;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.connect.GridConnectionManager;
import com.draledor.adf.grid.master.domain.ValidStatus;
import com.draledor.adf.grid.master.domain.sync.GridAllPermission;
import com.draledor.adf.grid.master.domain.sync.GridPermission;
import com.draledor.adf.grid.master.domain.sync.GroupPermission;
import com.draledor.adf.grid.master.domain.sync.RegionPermission;
import com.draledor.adf.grid.master.domain.sync.RemoteServicePermission;
import com.draledor.adf.grid.master.function.HostPrivilegeSyncRemoteService;
import com.draledor.adf.grid.security.data.GridObjectType;
import com.draledor.adf.grid.security.manager.SecurityLocalService;
import com.draledor.adf.grid.security.utils.SecUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.Assert;

/**
 * Holds no state besides the two references captured at construction; callers reach it through
 * getInstance.
 */
public class PermissionSyncProcessor {
	
	/**
	 * Created eagerly when the class loads, and the field initializers below run as part of this
	 * construction, so a GemFire cache must already exist at that moment.
	 */
	private static PermissionSyncProcessor processor =  new PermissionSyncProcessor();
	
	public static PermissionSyncProcessor getInstance(){ return processor; }
	
	/**
	 * getAnyInstance looks up the cache already created in this JVM; only its transaction manager
	 * is used here.
	 */
	private Cache gemfireCache = CacheFactory.getAnyInstance();
	
	/**
	 * Most save paths check this for null before use; the group save throws ADFException when it
	 * is null, while the all-permission paths call it directly inside their try blocks.
	 */
	private SecurityLocalService securityRs = SecurityLocalService.getInstance();
	
	/**
	 * just sync grid data role permission
	 * 
	 * @return
	 */
	public boolean processGridPermission( String gridId){ 
		// The result is dereferenced at once, so the master pool must be named and registered
		// before any process method is called.
		HostPrivilegeSyncRemoteService syncRemoteService = getSyncRemoteService() ;
		GridPermission permission = syncRemoteService.syncGridDataRolePermission(gridId);
		if( permission != null){
			//check permission grid id
			Assert.isTrue( gridId.equals(  permission.getGridId()));
			
			// The Assert above runs before the transaction begins, so a grid id mismatch throws
			// IllegalArgumentException to the caller instead of returning false.
			CacheTransactionManager txMgr = gemfireCache.getCacheTransactionManager();
			try{
				txMgr.begin();
				
				// Passing true clears the existing grid permissions first, even when the fetched
				// node list is empty.
				saveGridPermissionToLocal( permission ,true);
			
				txMgr.commit();
				return true;
				
			}catch( CommitConflictException e){
				txMgr.rollback();

				// A commit conflict logs only the exception message, while any other failure below
				// logs the full stack trace; both paths end in the false return.
				LogUtil.getCoreLog().error("CommitConflictException:{}", e.getMessage());
			}catch( Exception e){
				txMgr.rollback();

				LogUtil.getCoreLog().error("", e);
			}
		}
		
		// Returns true when nothing was fetched or the transaction committed; false when the
		// transaction was rolled back.
		return permission == null;
	}
	
	/**
	 * save grid permission to local grid
	 * 
	 * @param permission
	 * @param needClearBefore
	 */
	private void saveGridPermissionToLocal( GridPermission permission, boolean needClearBefore){
		
		if( permission != null  ){
			LogUtil.getCoreLog().debug("start to saveGridPermissionToLocal..., permission:{}", permission );
			List<GridPermission.PermissionNode> permissionNodeList = permission.getPermissionNodes();
			
			// With needClearBefore, earlier grid permissions are cleared even when the list is null
			// or empty; the saves run only when there is at least one node.
			if(  needClearBefore && securityRs != null ){
				LogUtil.getCoreLog().debug("saveGridPermissionToLocal..needClearBefore.");
				securityRs.clearGridPermission();
			}
			
			if( permissionNodeList != null && !permissionNodeList.isEmpty() && securityRs != null ){
				
				for( GridPermission.PermissionNode permissionNode : permissionNodeList ){
					LogUtil.getCoreLog().debug("saveGridPermissionToLocal..saveGridPermission. permissionNode:{}", permissionNode);
					// Each node becomes one stored role permission, with the operation enum passed
					// by its name() rather than as the enum itself.
					securityRs.saveRoleGridPermission( permissionNode.getRole(), permissionNode.getOperation().name(), permissionNode.getPermission(), false);
				}
			}
		}
	}
	
	/**
	 * just sync region permission
	 * @param gridId
	 * @param regionPath
	 * @return
	 */
	public boolean processRegionPermission( String gridId, String regionPath){ 
		HostPrivilegeSyncRemoteService syncRemoteService = getSyncRemoteService() ;
		RegionPermission regionPermission = syncRemoteService.syncRegionPathDataRolePermission(gridId, regionPath);
		LogUtil.getCoreLog().debug("get region permission from master. permission={}", regionPermission);
		if( regionPermission != null){
			
			String perGridId =regionPermission.getGridId(); 
			String perRegionPath= regionPermission.getRegionPath() ;
			//	check permission grid id
			Assert.isTrue( gridId.equals(  perGridId), "is not the same grid id");
			//	check permission region name
			Assert.isTrue( regionPath.equals(  perRegionPath ), "is not the same region name");
			
			// Both asserts run before begin, so a mismatched grid id or region path escapes with
			// its message as IllegalArgumentException rather than being rolled back and logged.
			CacheTransactionManager txMgr = gemfireCache.getCacheTransactionManager();
			try{
				txMgr.begin();
				saveRegionPermissionToLocal( regionPermission ,true);
				txMgr.commit();
				return true;
			}catch( CommitConflictException e){
				txMgr.rollback();

				LogUtil.getCoreLog().error("CommitConflictException:{}", e.getMessage());
			}catch( Exception e){
				txMgr.rollback();

				LogUtil.getCoreLog().error("", e);
			}
		}
		
		// Returns true when nothing was fetched or the save committed, as the grid variant does.
		return regionPermission == null;
	}
	
	/**
	 * just sync group permission
	 * @return
	 */
	public boolean processGroupPermission( String gridId, String groupId){ 
		HostPrivilegeSyncRemoteService syncRemoteService = getSyncRemoteService() ;
		Map<String,GroupPermission> groupPermissions = syncRemoteService.syncGroupDataRolePermission(gridId, groupId);
		LogUtil.getCoreLog().debug("get region permission from master. permission={}", groupPermissions);
		// Unlike the grid and region variants, the id checks run inside the try, so a mismatch on
		// any group is caught, rolls back every group already saved in this call, and is only
		// logged.
		if( groupPermissions != null){
			
			
			CacheTransactionManager txMgr = gemfireCache.getCacheTransactionManager();
			try{
				txMgr.begin();
				// Each returned group is rewritten with needClearBefore true, which clears that
				// group's role permissions only when the reply carries permission nodes for it.
				for( GroupPermission groupPermission : groupPermissions.values() ){
					String perGridId =groupPermission.getGridId(); 
					String perGroupId= groupPermission.getGroupId() ;
					//	check permission grid id
					Assert.isTrue( gridId.equals(  perGridId), "is not the same grid id");
					//	check permission group id
					Assert.isTrue( groupId.equals(  perGroupId ), "is not the same group name");
					
					saveGroupPermissionToLocal( groupPermission ,true);
				}
				txMgr.commit();
			}catch( CommitConflictException e){
				txMgr.rollback();

				LogUtil.getCoreLog().error("CommitConflictException:{}", e.getMessage());
			}catch( Exception e){
				txMgr.rollback();

				LogUtil.getCoreLog().error("", e);
			}
		}
		
		// Returns true in every case, including after a rollback or when the master returned null.
		return true;
	}
	
	/**
	 * save region permission to local grid 
	 * @param permission
	 * @param needClearBefore
	 */
	private void saveRegionPermissionToLocal( RegionPermission permission, boolean needClearBefore){
		
		if( permission != null  ){
			LogUtil.getCoreLog().debug("start to saveRegionPermissionToLocal..., permission:{}", permission );
			List<RegionPermission.PermissionNode> permissionNodeList = permission.getPermissionNodes();
			
			if(  needClearBefore && securityRs != null ){
				LogUtil.getCoreLog().debug("saveRegionPermissionToLocal..needClearBefore.");
				// Clearing is scoped to this region path, so permissions of other regions are left
				// as they were.
				securityRs.clearRegionPermission( permission.getRegionPath());
			}
			
			if( permissionNodeList != null && !permissionNodeList.isEmpty() && securityRs != null ){
				
				for( RegionPermission.PermissionNode permissionNode : permissionNodeList ){
					LogUtil.getCoreLog().debug("saveRegionPermissionToLocal..saveRegionPermission. permissionNode:{}", permissionNode);
					// The region path comes from the permission object, not the node, so every
					// node in the list is stored under the same path.
					securityRs.saveRolePathPermission( permission.getRegionPath(), permissionNode.getRole(), permissionNode.getOperation().name(), permissionNode.getPermission(), false);
				}
			}
		}
	}
	
	/**
	 * just sync data remote permission
	 * 
	 * @return
	 */
	public boolean processRemoteServicePermission( String gridId, String serviceName){ 
		HostPrivilegeSyncRemoteService syncRemoteService = getSyncRemoteService() ;
		RemoteServicePermission rsPermission = syncRemoteService.syncRemoteServiceDataRolePermission(gridId, serviceName);
		LogUtil.getCoreLog().debug("get remoteservice permission from master. permission={}", rsPermission);
		if( rsPermission != null){
			
			String perGridId =rsPermission.getGridId(); 
			String perServiceName= rsPermission.getServiceName() ;
			//	check permission grid id
			Assert.isTrue( gridId.equals(  perGridId), "is not the same grid id");
			//	check permission remoteservice name
			Assert.isTrue( serviceName.equals(  perServiceName ), "is not the same service name");
			
			// The asserts above run before begin, so a mismatched grid id or service name escapes
			// as IllegalArgumentException instead of being caught below.
			CacheTransactionManager txMgr = gemfireCache.getCacheTransactionManager();
			try{
				
				txMgr.begin();
				
				saveRemoteServicePermissionToLocal( rsPermission ,true);

				txMgr.commit();
				
			}catch( CommitConflictException e){
				txMgr.rollback();

				LogUtil.getCoreLog().error("CommitConflictException:{}", e.getMessage());
			}catch( Exception e){
				txMgr.rollback();

				LogUtil.getCoreLog().error("", e);
			}
		}
		
		// Returns true in every case, including after a rollback or a null reply.
		return true;
	}
	
	/**
	 * save remote service and it's permission to local grid
	 * @param rsPermission
	 * @param needClearBefore
	 */
	private void saveRemoteServicePermissionToLocal( RemoteServicePermission rsPermission, boolean needClearBefore){
		
		if( rsPermission != null  ){
			LogUtil.getCoreLog().debug("start to saveRemoteServicePermissionToLocal..., permission:{}", rsPermission );
			List<RemoteServicePermission.PermissionNode> permissionNodeList = rsPermission.getPermissionNodes();
			
			if(  needClearBefore && securityRs != null ){
				LogUtil.getCoreLog().debug("saveRemoteServicePermissionToLocal..needClearBefore.");
				// Clearing is scoped to this service name, leaving permissions of other remote
				// services untouched.
				securityRs.clearRemoteServicePermission( rsPermission.getServiceName());
			}
			
			if( permissionNodeList != null && !permissionNodeList.isEmpty() && securityRs != null ){
				
				for( RemoteServicePermission.PermissionNode permissionNode : permissionNodeList ){
					LogUtil.getCoreLog().debug("saveRemoteServicePermissionToLocal..saveRemoteServicePermission. permissionNode:{}", permissionNode);
					// Remote service nodes are stored without an operation, unlike grid, region
					// and group nodes, so only role and permission are passed per node.
					securityRs.saveRoleRemoteServicePermission( rsPermission.getServiceName(), permissionNode.getRole(),  permissionNode.getPermission(), false);
				}
			}
		}
	}
	
	/**
	 * save group and it's permission to local grid
	 * @param groupPermission
	 * @param needClearBefore
	 */
	private void saveGroupPermissionToLocal( GroupPermission groupPermission, boolean needClearBefore){
		// Checked first because every step below uses the service; the thrown ADFException reaches
		// the caller's catch and rolls back the surrounding transaction.
		if(securityRs == null){
			throw new ADFException("can not found securityRemoteService");
		}
		// A null group or one without an id is skipped silently and writes nothing.
		if( groupPermission != null && StringUtils.isNotEmpty( groupPermission.getGroupId()) ){
			LogUtil.getCoreLog().debug("start to saveGroupPermissionToLocal..., permission:{}", groupPermission );
			// The identity key built from the GROUP type and the group id serves as the child key
			// in the parent link below and as the parent key in the region and service links.
			String objectKey = SecUtils.getGridObjectsIdentityKey(GridObjectType.GROUP, groupPermission.getGroupId());
			
			//对象元数据
			securityRs.saveObjectsMetaFromLocalIfNotExist(groupPermission.getGroupId(), GridObjectType.GROUP, ValidStatus.VALID );
			//父级
			String parentObectKey = SecUtils.getGridObjectsIdentityKey(GridObjectType.GROUP, groupPermission.getParentGroupId());
			// Links this group under its parent group's key, passing the reply's parent set along.
			securityRs.updateObjectsRelationShipFromLocal(objectKey, parentObectKey, groupPermission.getParentGroupSet(),false);
			//Group 与region的关系
			Set<String> groupRegionPaths = groupPermission.getRegionPaths();
			if (groupRegionPaths != null && !groupRegionPaths.isEmpty()) {
				for(String groupRegionPath : groupRegionPaths){
					String regionObjectKey = SecUtils.getGridObjectsIdentityKey(GridObjectType.REGION, groupRegionPath);
					// Here the region key is the child and the group key the parent, the reverse
					// direction of the group-to-parent link above, and null is passed where that
					// link passes the parent set.
					securityRs.updateObjectsRelationShipFromLocal(regionObjectKey, objectKey ,null,false);                           
				}
			}
			Set<String> groupServiceNames = groupPermission.getRemoteServices();
			if (groupServiceNames != null && !groupServiceNames.isEmpty()) {
				for (String serviceName : groupServiceNames) {
					// Remote services are linked to the group the same way as regions, with the
					// service key as child.
					String rsObjectKey = SecUtils.getGridObjectsIdentityKey(GridObjectType.REMOTE_SERVICE, serviceName);
					securityRs.updateObjectsRelationShipFromLocal(rsObjectKey, objectKey,null,false);                           
				}
			}
			//权限
			List<GroupPermission.PermissionNode> permissionNodeList = groupPermission.getPermissionNodes();
			// Unlike the grid, region and service saves, clearing happens only when nodes are
			// present, so a group whose reply has no nodes keeps its earlier role permissions even
			// with needClearBefore true.
			if( permissionNodeList != null && !permissionNodeList.isEmpty()  ){
				
				if(  needClearBefore ){
					LogUtil.getCoreLog().debug("saveGroupPermissionToLocal..needClearBefore.");
					securityRs.clearGroupPermission( groupPermission.getGroupId());
				}
				
				securityRs.saveObjectsMetaFromLocalIfNotExist(groupPermission.getGroupId(), GridObjectType.GROUP, ValidStatus.VALID );
				String pObectKey = SecUtils.getGridObjectsIdentityKey(GridObjectType.GROUP, groupPermission.getParentGroupId());
				securityRs.updateObjectsRelationShipFromLocal(objectKey, pObectKey, groupPermission.getParentGroupSet(),false);

				// For example, two nodes for roles A and B give two saveRoleGroupPermission calls
				// under the same group id, one per role, each with its own operation name.
				for( GroupPermission.PermissionNode permissionNode : permissionNodeList ){
					LogUtil.getCoreLog().debug("saveGroupPermissionToLocal.saveRemoteServicePermission. permissionNode:{}", permissionNode);
					securityRs.saveRoleGroupPermission( groupPermission.getGroupId(), permissionNode.getRole(), permissionNode.getOperation().name(), permissionNode.getPermission(), false);
				}
			}
		}
	}
	
	/**
	 * sync whole permission data
	 * 
	 * @return
	 */
	public boolean processGridAllPermission( String gridId){ 
		HostPrivilegeSyncRemoteService syncRemoteService = getSyncRemoteService() ;
		GridAllPermission allPermission = syncRemoteService.syncGridAllDataRolePermission(gridId);
		LogUtil.getCoreLog().debug("processGridAll.getDataPermission permission from master. permission={}", allPermission);
		// Returns false when the master returns nothing, unlike processGridPermission, which
		// returns true for a null reply.
		if( allPermission != null){
			
			CacheTransactionManager txMgr = gemfireCache.getCacheTransactionManager();
			try{
				txMgr.begin();
				LogUtil.getCoreLog().debug("processGridAll  cleanAllGridPermission");
				
				// Wipes every stored permission before refilling, which is why each save below
				// passes needClearBefore false; since it runs inside the transaction, a later
				// failure undoes the wipe on rollback.
				securityRs.cleanAllGridPermission();
				// Saves run in a fixed order: grid-wide permissions, then regions, then remote
				// services, then groups.
				if( allPermission.getGridPermission( )!= null ){
					LogUtil.getCoreLog().debug("processGridAll  saveGridPermissionToLocal");
					saveGridPermissionToLocal( allPermission.getGridPermission(), false );
				}
				if( allPermission.getRegionPermissions() != null ){
					Map<String,RegionPermission> maps = allPermission.getRegionPermissions();
					Iterator<RegionPermission> it = maps.values().iterator();
					LogUtil.getCoreLog().debug("processGridAll  getRegionPermissions");
					LogUtil.getCoreLog().debug("processGridAll  saveRegionToLocal one by one.size:{}", maps.size());
					while ( it.hasNext() ){
						RegionPermission p = it.next();
						LogUtil.getCoreLog().debug("processGridAll saveRegionToLocal.{}", p);

						// The iteration order of the map values decides the save order among
						// regions; each region is written independently, so the order does not
						// change the result.
						saveRegionPermissionToLocal( p, false );
					}
				}
				if( allPermission.getRemoteServicePermissions() != null ){
					Map<String,RemoteServicePermission> maps = allPermission.getRemoteServicePermissions();
					Iterator<RemoteServicePermission> it = maps.values().iterator();
					LogUtil.getCoreLog().debug("processGridAll  getRemoteServicePermissions");
					LogUtil.getCoreLog().debug("processGridAll  saveRemoteServicePermissionToLocal one by one. size:{}", maps.size());
					while ( it.hasNext() ){
						RemoteServicePermission p = it.next();
						LogUtil.getCoreLog().debug("processGridAll saveRemoteServicePermissionToLocal.{}", p);
						saveRemoteServicePermissionToLocal( p, false );
					}
				}
				if( allPermission.getGroupPermissions() != null){
					Map<String,GroupPermission> maps = allPermission.getGroupPermissions();
					Iterator<GroupPermission> it = maps.values().iterator();
					LogUtil.getCoreLog().debug("processGridAll  getGroupPermissions");
					LogUtil.getCoreLog().debug("processGridAll  getGroupPermissions one by one. size:{}", maps.size());
					while ( it.hasNext() ){
						GroupPermission p = it.next();
						LogUtil.getCoreLog().debug("processGridAll saveGroupPermissionToLocal.{}", p);
						// Groups come last, after the regions and services they link to have been
						// rewritten in the same transaction.
						saveGroupPermissionToLocal( p, false );
					}
				}
				// The whole refill commits as one unit, so other members see either the old
				// permission set or the complete new one.
				txMgr.commit();
				return true;
			}catch( CommitConflictException e){
				txMgr.rollback();

				LogUtil.getCoreLog().error("CommitConflictException:{}", e.getMessage());
			}catch( Exception e){
				txMgr.rollback();

				LogUtil.getCoreLog().error("", e);
			}
		}
		return false;
	}
	
	/**
	 * sync whole permission data without a transaction
	 * @param gridId
	 * @return
	 */
	public boolean processGridAllPermissionNoTrans(String gridId){ 
		HostPrivilegeSyncRemoteService syncRemoteService = getSyncRemoteService() ;
		GridAllPermission allPermission = syncRemoteService.syncGridAllDataRolePermission(gridId);
		LogUtil.getCoreLog().debug("processGridAll.getDataPermission permission from master. permission={}", allPermission);
		if( allPermission != null){
			
			// No transaction here: if any save throws, the wipe and the saves already done stay in
			// effect, and the method returns false.
			try{
				LogUtil.getCoreLog().debug("processGridAll  cleanAllGridPermission");
				securityRs.cleanAllGridPermission();
				if( allPermission.getGridPermission( )!= null ){
					LogUtil.getCoreLog().debug("processGridAll  saveGridPermissionToLocal");
					saveGridPermissionToLocal( allPermission.getGridPermission(), false );
				}
				if( allPermission.getRegionPermissions() != null ){
					Map<String,RegionPermission> maps = allPermission.getRegionPermissions();
					Iterator<RegionPermission> it = maps.values().iterator();
					LogUtil.getCoreLog().debug("processGridAll  getRegionPermissions");
					LogUtil.getCoreLog().debug("processGridAll  saveRegionToLocal one by one.size:{}", maps.size());
					while ( it.hasNext() ){
						RegionPermission p = it.next();
						LogUtil.getCoreLog().debug("processGridAll saveRegionToLocal.{}", p);

						saveRegionPermissionToLocal( p, false );
					}
				}
				if( allPermission.getRemoteServicePermissions() != null ){
					Map<String,RemoteServicePermission> maps = allPermission.getRemoteServicePermissions();
					Iterator<RemoteServicePermission> it = maps.values().iterator();
					LogUtil.getCoreLog().debug("processGridAll  getRemoteServicePermissions");
					LogUtil.getCoreLog().debug("processGridAll  saveRemoteServicePermissionToLocal one by one. size:{}", maps.size());
					while ( it.hasNext() ){
						RemoteServicePermission p = it.next();
						LogUtil.getCoreLog().debug("processGridAll saveRemoteServicePermissionToLocal.{}", p);
						saveRemoteServicePermissionToLocal( p, false );
					}
				}
				if( allPermission.getGroupPermissions() != null){
					Map<String,GroupPermission> maps = allPermission.getGroupPermissions();
					Iterator<GroupPermission> it = maps.values().iterator();
					LogUtil.getCoreLog().debug("processGridAll  getGroupPermissions");
					LogUtil.getCoreLog().debug("processGridAll  getGroupPermissions one by one. size:{}", maps.size());
					while ( it.hasNext() ){
						GroupPermission p = it.next();
						LogUtil.getCoreLog().debug("processGridAll saveGroupPermissionToLocal.{}", p);
						saveGroupPermissionToLocal( p, false );
					}
				}
				return true;
			}catch( Exception e){
				LogUtil.getCoreLog().error("", e);
			}
		}
		return false;
	}
	
	/**
	 * Obtain the sync remote service bound to the master grid pool
	 * @return
	 */
	private HostPrivilegeSyncRemoteService getSyncRemoteService(){
		// The master pool name comes from the connection manager; an empty name or a pool not
		// registered with PoolManager makes this return null.
		String  masterPoolName = GridConnectionManager.getMasterPoolName();
		if (StringUtils.isNotEmpty( masterPoolName) ){
			IRemoteService<HostPrivilegeSyncRemoteService> srv = IBiz.remote(HostPrivilegeSyncRemoteService.class);
			Pool pool = PoolManager.find( masterPoolName );
			// onServer binds the proxy's calls to a server reached through that pool.
			return pool != null ? srv.onServer(pool) : null;
		}
		return null;
	}
}
