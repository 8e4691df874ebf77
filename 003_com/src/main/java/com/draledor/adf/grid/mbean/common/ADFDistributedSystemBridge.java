/*
 * Maintains one distributed-level entry per logical name for four proxy kinds, each kind in its
 * own ConcurrentHashMap keyed by a distributed ObjectName derived from the proxy's name key
 * property. Adding a proxy either joins the existing bridge for that name, or creates a bridge,
 * wraps it in a distributed MBean, registers it with the management service and records it.
 * Removing asks the bridge to drop the proxy and unregisters the entry once the bridge reports
 * true. Adds and removes hold the matching map's lock, while updates only read the map. Region
 * bridges are tracked but never registered as MBeans.
 */
package com.draledor.adf.grid.mbean.common;

import com.gemstone.gemfire.management.RegionMXBean;
import com.gemstone.gemfire.management.internal.FederationComponent;
import com.gemstone.gemfire.management.internal.MBeanJMXAdapter;
import com.gemstone.gemfire.management.internal.SystemManagementService;
import com.draledor.adf.grid.mbean.adfmanager.AdfManagerMXBean;
import com.draledor.adf.grid.mbean.adfmanager.distributed.DistributedAdfManagerBridge;
import com.draledor.adf.grid.mbean.adfmanager.distributed.DistributedAdfManagerMBean;
import com.draledor.adf.grid.mbean.adfmanager.distributed.DistributedAdfManagerMXBean;
import com.draledor.adf.grid.mbean.lucene.LuceneMXBean;
import com.draledor.adf.grid.mbean.lucene.distributed.DistributedLuceneBridge;
import com.draledor.adf.grid.mbean.lucene.distributed.DistributedLuceneMBean;
import com.draledor.adf.grid.mbean.lucene.distributed.DistributedLuceneMXBean;
import com.draledor.adf.grid.mbean.region.distributed.DistributeRegionRegisterBridge;
import com.draledor.adf.grid.mbean.remoteservice.RemoteServiceMXBean;
import com.draledor.adf.grid.mbean.remoteservice.distributed.DistributedRemoteServiceBridge;
import com.draledor.adf.grid.mbean.remoteservice.distributed.DistributedRemoteServiceMBean;
import com.draledor.adf.grid.mbean.remoteservice.distributed.DistributedRemoteServiceMXBean;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.management.ObjectName;

public class ADFDistributedSystemBridge
{
 
   /**
    * Each map value aggregates every member proxy that shares one distributed name. Entries are
    * created and removed only inside synchronized blocks on the map itself, so the lock object
    * must stay the map instance.
    */
   private Map<ObjectName, DistributedRemoteServiceBridge> distributedRemoteServiceMap;

   //Lucene
   private Map<ObjectName, DistributedLuceneBridge> distributedLuceneMap;
   
   //Adf Manager
   private Map<ObjectName, DistributedAdfManagerBridge> distributedAdfManagerMap;
   
   //Region type Distributed mbean register bridge
   private Map<ObjectName, DistributeRegionRegisterBridge> distributedRegionMap;
   
   /**
    * Management service used to register and unregister the distributed MBeans; only the
    * constructor sets it.
    */
   SystemManagementService service;

   public ADFDistributedSystemBridge(SystemManagementService service)
   {
      this.service = service;
      this.distributedRemoteServiceMap = new ConcurrentHashMap<ObjectName, DistributedRemoteServiceBridge>();
      this.distributedLuceneMap = new ConcurrentHashMap<ObjectName, DistributedLuceneBridge>();
      this.distributedRegionMap = new ConcurrentHashMap<ObjectName, DistributeRegionRegisterBridge>();
      this.distributedAdfManagerMap = new ConcurrentHashMap<ObjectName, DistributedAdfManagerBridge>();
   }
   
   /**
    * Example: proxies from two members that both carry name=Orders resolve to the same
    * RemoteService distributed name, given that MBeanUtil returns equal ObjectNames for equal
    * arguments. The first call creates the bridge and registers one MBean, and the second only
    * adds its proxy to that bridge.
    */
   public void addRemoteService(ObjectName proxyName, RemoteServiceMXBean remoteServiceProxy, FederationComponent newVal)
   {
      // getKeyProperty returns null when the proxy name has no name key, and that null is passed
      // on to MBeanUtil.
      String serviceName = proxyName.getKeyProperty("name");
      ObjectName distributedRemoteServiceObjectName = MBeanUtil.getDistributedObjectName("RemoteService", serviceName);
      // Locking the map makes the lookup and the create-register-put sequence one step, so two
      // concurrent adds for the same name cannot both register an MBean. ConcurrentHashMap alone
      // would not prevent that.
      synchronized (this.distributedRemoteServiceMap)
      {
         DistributedRemoteServiceBridge bridge = distributedRemoteServiceMap.get(distributedRemoteServiceObjectName);
         //Entry is aready there ,so just update  the proxy's Map.
         if(bridge !=null)
         {
        	 FederationComponent newObj = newVal;
            bridge.addProxyToMap(proxyName, remoteServiceProxy, newObj);
         }
         else
         { 
        	 FederationComponent newObj = newVal;
            bridge = new DistributedRemoteServiceBridge(proxyName, remoteServiceProxy, newObj);
            DistributedRemoteServiceMXBean mbean = new DistributedRemoteServiceMBean(bridge);
            // Registration comes before the put, so if registerInternalMBean throws, the map gains
            // no entry for a name that has no MBean.
            service.registerInternalMBean(mbean, distributedRemoteServiceObjectName);
            distributedRemoteServiceMap.put(distributedRemoteServiceObjectName, bridge);
         }
      }
   }

   /**
    * Runs without the map lock. An update for a name with no bridge, such as one arriving after
    * the last removal, is dropped silently.
    */
   public void updateRemoteService(ObjectName proxyName, FederationComponent oldValue, FederationComponent newValue)
   {
        String serviceName = proxyName.getKeyProperty("name");
        ObjectName distributedRemoteServiceObjectName = MBeanUtil.getDistributedObjectName("RemoteService", serviceName);
        DistributedRemoteServiceBridge bridge = distributedRemoteServiceMap.get(distributedRemoteServiceObjectName);

         if(bridge !=null)
          {
      	 FederationComponent newState = newValue;
      	 FederationComponent oldState = null;
		 if(oldValue != null)
		 {
			 oldState = oldValue;
         }
         // The bridge takes the new state first; a null old value is passed through as null.
         bridge.updateRemoteService(newState, oldState);
      }
   }
   
   public void removeRemoteService(ObjectName proxyName, RemoteServiceMXBean remoteServiceProxy, FederationComponent oldVal)
   {
      String serviceName = proxyName.getKeyProperty("name");
      ObjectName distributedRemoteServiceObjectName = MBeanUtil.getDistributedObjectName("RemoteService", serviceName);
      synchronized (this.distributedRemoteServiceMap)
      {
         // Removing a proxy whose name was never added, or was already unregistered, does nothing.
         if(distributedRemoteServiceMap.get(distributedRemoteServiceObjectName) == null){
            return;
         }
         DistributedRemoteServiceBridge bridge = distributedRemoteServiceMap.get(distributedRemoteServiceObjectName);

         // The MBean is unregistered and the entry removed only when removeProxyFromMap returns
         // true. Both happen under the lock, so a concurrent add cannot reuse a bridge whose MBean
         // is already gone.
         if(bridge.removeProxyFromMap(proxyName, remoteServiceProxy, oldVal))
         {
            service.unregisterMBean(distributedRemoteServiceObjectName);
            distributedRemoteServiceMap.remove(distributedRemoteServiceObjectName);
         }
      }

   }
   
   /**
    * Method is to add Lucene MBean at Distributed Level.
    * @param proxyName
    * @param proxy
    * @param newVal
    */
   public void addLuceneMbean(ObjectName proxyName, LuceneMXBean proxy, FederationComponent newVal)
   {
      // Uses the same add pattern as remote services, under the LuceneIndexer type, with the
      // lookup and create-register-put done under the Lucene map's lock.
      String name = proxyName.getKeyProperty("name");
      ObjectName distributedObjectName = MBeanUtil.getDistributedObjectName("LuceneIndexer", name);
      synchronized (this.distributedLuceneMap)
      {
         DistributedLuceneBridge bridge = distributedLuceneMap.get(distributedObjectName);
         //Entry is aready there ,so just update  the proxy's Map.
         if(bridge !=null)
         {
        	 FederationComponent newObj = newVal;
            bridge.addProxyToMap(proxyName, proxy, newObj);
         }
         else
         { 
        	 FederationComponent newObj = newVal;
            bridge = new DistributedLuceneBridge(proxyName, proxy, newObj);
            DistributedLuceneMXBean mbean = new DistributedLuceneMBean(bridge);
            service.registerInternalMBean(mbean, distributedObjectName);
            distributedLuceneMap.put(distributedObjectName, bridge);
         }
      }
   }
   
   /**
    * The old Proxy is updated with New proxy.
    * @param proxyName
    * @param oldValue
    * @param newValue
    */
   public void updateLuceneMbean(ObjectName proxyName, FederationComponent oldValue, FederationComponent newValue)
   {
	   String name = proxyName.getKeyProperty("name");
	   ObjectName distributedeObjectName = MBeanUtil.getDistributedObjectName("LuceneIndexer", name);
	   // As with remote services, this lookup is unlocked, and a missing bridge makes the update a
	   // no-op.
	   DistributedLuceneBridge bridge = distributedLuceneMap.get(distributedeObjectName);

       if(bridge !=null)
       {
           FederationComponent newState = newValue;
           FederationComponent oldState = null;
		   
		   if(oldValue != null)
		   {
			   oldState = oldValue;
           }
		   bridge.updateLucene(newState, oldState);
	  }
      
   }
   
   /**
    * This method is used to remove the MBean from Distributed Level.
    * @param proxyName
    * @param proxy
    * @param oldVal
    */
   public void removeLuceneMbean(ObjectName proxyName, LuceneMXBean proxy, FederationComponent oldVal)
   {
	   String name = proxyName.getKeyProperty("name");
	   ObjectName distributedeObjectName = MBeanUtil.getDistributedObjectName("LuceneIndexer", name);
      synchronized (this.distributedLuceneMap)
      {
         if(distributedLuceneMap.get(distributedeObjectName) == null){
            return;
         }
         DistributedLuceneBridge bridge = distributedLuceneMap.get(distributedeObjectName);

         // Only a true result from the bridge unregisters the distributed Lucene MBean and drops
         // its entry.
         if(bridge.removeProxyFromMap(proxyName, proxy, oldVal))
         {
            service.unregisterMBean(distributedeObjectName);
            distributedLuceneMap.remove(distributedeObjectName);
         }
      }
   }
   
   /**
    * This Method  exposes  the ADF Manager MBean at Distributed Level.
    * @param proxyName
    * @param proxy
    * @param newVal
    */
   public void addAdfManagerMbean(ObjectName proxyName, AdfManagerMXBean proxy, FederationComponent newVal)
   {
      String name = proxyName.getKeyProperty("name");
      // ADF manager proxies are grouped by name under the ADFManager type, using the same
      // lock-guarded join-or-create steps.
      ObjectName distributedObjectName = MBeanUtil.getDistributedObjectName("ADFManager", name);
      synchronized (this.distributedAdfManagerMap)
      {
         DistributedAdfManagerBridge bridge = distributedAdfManagerMap.get(distributedObjectName);
         //Entry is aready there ,so just update  the proxy's Map.
         if(bridge !=null)
         {
        	 FederationComponent newObj = newVal;
            bridge.addProxyToMap(proxyName, proxy, newObj);
         }
         else
         { 
        	 FederationComponent newObj = newVal;
            bridge = new DistributedAdfManagerBridge(proxyName, proxy, newObj);
            DistributedAdfManagerMXBean mbean = new DistributedAdfManagerMBean(bridge);
            service.registerInternalMBean(mbean, distributedObjectName);
            distributedAdfManagerMap.put(distributedObjectName, bridge);
         }
      }
   }
   /**
    * Updating the local Map with Latest ADF Manager MBean
    * @param proxyName
    * @param oldValue
    * @param newValue
    */
   public void updateAdfManagerMbean(ObjectName proxyName, FederationComponent oldValue, FederationComponent newValue)
   {
      String name = proxyName.getKeyProperty("name");
      ObjectName distributedeObjectName = MBeanUtil.getDistributedObjectName("ADFManager", name);
      DistributedAdfManagerBridge bridge = distributedAdfManagerMap.get(distributedeObjectName);

       if(bridge !=null)
       {
           FederationComponent newState = newValue;
           FederationComponent oldState = null;
       
       if(oldValue != null)
       {
         oldState = oldValue;
         }
       
       // Forwards the new state, then the old one, to the ADF manager bridge; a missing bridge
       // means nothing happens.
       bridge.updateLucene(newState, oldState);
     }
   }
   /**
    * Removing the reference MBeans from ADF Manager MBean server.
    * @param proxyName
    * @param proxy
    * @param oldVal
    */
   public void removeAdfManagerMbean(ObjectName proxyName, AdfManagerMXBean proxy, FederationComponent oldVal)
   {
      String name = proxyName.getKeyProperty("name");
      ObjectName distributedeObjectName = MBeanUtil.getDistributedObjectName("ADFManager", name);
      synchronized (this.distributedAdfManagerMap)
      {
         if(distributedAdfManagerMap.get(distributedeObjectName) == null){
            return;
         }
         DistributedAdfManagerBridge bridge = distributedAdfManagerMap.get(distributedeObjectName);

         // Mirrors the other removals: unregistering and map removal happen together, and only on
         // a true result.
         if(bridge.removeProxyFromMap(proxyName, proxy, oldVal))
         {
            service.unregisterMBean(distributedeObjectName);
            distributedAdfManagerMap.remove(distributedeObjectName);
         }
      }   
   }
   
   /**
    * Tracks a region proxy in the distributed region bridge.
    * @param proxyName
    * @param proxy
    * @param fedComp
    */
   
   public void addRegionMBean(ObjectName proxyName, RegionMXBean proxy, FederationComponent fedComp)
   {
      String fullPath = proxyName.getKeyProperty("name");
      // Region proxies are keyed by GemFire's distributed region name built from the region's full
      // path, not by MBeanUtil.
      ObjectName distributedRegionObjectName = MBeanJMXAdapter.getDistributedRegionMbeanNameInternal(fullPath);
      synchronized (this.distributedRegionMap)
      {
         DistributeRegionRegisterBridge bridge = distributedRegionMap.get(distributedRegionObjectName);
         if(bridge !=null)
         {
        	 FederationComponent newObj = fedComp;
            bridge.addProxyToMap(proxyName, proxy, newObj);//Adding the proxy to the existing bridge of the region
         }
         else
         { 
        	 FederationComponent newObj = fedComp;
            // A new region bridge is only recorded; unlike the other kinds, no MBean is registered
            // for it.
            bridge = new DistributeRegionRegisterBridge(proxyName, proxy, newObj);
            distributedRegionMap.put(distributedRegionObjectName, bridge);
         }
      }
   }

   /**
    * Removing the bridge of the region once it holds no more proxies.
    * @param proxyName
    * @param proxy
    * @param oldVal
    */
  public void removeRegionMBean(ObjectName proxyName, RegionMXBean proxy, FederationComponent oldVal)
  {
      String fullPath = proxyName.getKeyProperty("name");
      ObjectName distributedRegionObjectName = MBeanJMXAdapter.getDistributedRegionMbeanNameInternal(fullPath);
      
      synchronized (this.distributedRegionMap)
      {
         DistributeRegionRegisterBridge bridge = distributedRegionMap.get(distributedRegionObjectName);
         if(bridge !=null)
         {
        	 // The bridge's return value is ignored here. The entry goes once getSetSize reports
        	 // no proxies left, for example after the last of two members' proxies for the same
        	 // region path is removed.
        	 bridge.removeProxyFromMap(proxyName, proxy, oldVal);
            if(bridge.getSetSize() == 0)
            {
               distributedRegionMap.remove(distributedRegionObjectName);
            }
         }
      }
     
  }
  
}
