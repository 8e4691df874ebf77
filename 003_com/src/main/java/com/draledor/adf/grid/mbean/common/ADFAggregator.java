/*
 * Receives proxy lifecycle callbacks from the GemFire management federation and turns those for
 * four MXBean interfaces into distributed-level aggregates. Each add, remove or update event is
 * first checked against the static interface list. Then getHandler picks the AggregateHandler
 * matched to the exact interface class, and that handler casts the proxy and forwards it to the
 * shared ADFDistributedSystemBridge. The inner handlers are non-static, so they all reach that one
 * bridge through the enclosing instance's field. Membership, quorum, notification and
 * pseudo-create callbacks do nothing here.
 */
package com.draledor.adf.grid.mbean.common;

import com.gemstone.gemfire.distributed.internal.membership.InternalDistributedMember;
import com.gemstone.gemfire.management.RegionMXBean;
import com.gemstone.gemfire.management.internal.FederationComponent;
import com.gemstone.gemfire.management.internal.ProxyListener;
import com.gemstone.gemfire.management.internal.SystemManagementService;
import com.gemstone.gemfire.management.internal.beans.AggregateHandler;
import com.draledor.adf.grid.mbean.adfmanager.AdfManagerMXBean;
import com.draledor.adf.grid.mbean.lucene.LuceneMXBean;
import com.draledor.adf.grid.mbean.region.handler.RegionRegisterHandler;
import com.draledor.adf.grid.mbean.remoteservice.RemoteServiceMXBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.management.Notification;
import javax.management.ObjectName;

  /**
   * 
   * This class takes care of  entries that needs to be added at Distributed MBeanServer.
   *
   */
public class ADFAggregator implements ProxyListener
{
   //Aggregate Handlers for different MBean proxies.
   
   private AggregateHandler remoteServiceHandler= new RemoteServiceHandler();
   private AggregateHandler luceneHandler = new LuceneHandler();
   private AggregateHandler regionRegisterHandler;

   // Mbean handler for ADFManager MBean
   private AggregateHandler adfManagerHandler;
   private ADFDistributedSystemBridge definedDistributedSystemBridge;
   private SystemManagementService service;
   /**
    * Interfaces this listener aggregates, filled once by the static block and shared by every
    * instance. contains compares with equals, so only these exact Class objects pass, not
    * subinterfaces or implementations. Every entry needs a matching branch in getHandler, or the
    * dispatch below would call a method on null.
    */
   private static final  List<Class> distributedMBeanList = new ArrayList<Class>();
   static 
   {
	   //Registering the MBean types that are aggregated at distributed level.
	   distributedMBeanList.add(RemoteServiceMXBean.class);
	   distributedMBeanList.add(LuceneMXBean.class);
	   distributedMBeanList.add(RegionMXBean.class);
	   distributedMBeanList.add(AdfManagerMXBean.class);
   }

   /**
    * The bridge is stored after the handlers are built. That order works because the inner
    * handlers read definedDistributedSystemBridge when an event arrives, not at construction. The
    * region handler instead receives the bridge directly.
    */
   public ADFAggregator(ADFDistributedSystemBridge definedBridge)
   {
	  this.regionRegisterHandler = new RegionRegisterHandler(definedBridge);
      this.adfManagerHandler = new AdfManagerMbeanHander();
      this.definedDistributedSystemBridge = definedBridge;
   }

   /**
    * Maps an interface to its handler by exact Class equality, in the same four cases as
    * distributedMBeanList. Any other class yields null, which is why every caller tests the list
    * first.
    */
   private AggregateHandler getHandler(Class interfaceClass)
   {
      if(interfaceClass.equals(RemoteServiceMXBean.class)){
         return this.remoteServiceHandler;
      }
      else if(interfaceClass.equals(LuceneMXBean.class)){
          return this.luceneHandler;
      }
      else if(interfaceClass.equals(AdfManagerMXBean.class)){
          return this.adfManagerHandler;
      }
      else if(interfaceClass.equals(RegionMXBean.class))
      {
    	  return this.regionRegisterHandler;
      }
      
      return null;
   }

   public void setService(SystemManagementService service)
   {
      this.service = service;
   }

   /**
    * Membership changes need no action, because aggregates here change only when proxies are
    * created, updated or removed.
    */
   @Override
   public void memberJoined(InternalDistributedMember id)
   {
   }

   @Override
   public void memberDeparted(InternalDistributedMember id, boolean crashed)
   {
   }

   @Override
   public void memberSuspect(InternalDistributedMember id,
         InternalDistributedMember whoSuspected, String reason)
   {
   }

   @Override
   public void quorumLost(Set<InternalDistributedMember> failures,
         List<InternalDistributedMember> remaining)
   {
   }

   @Override
   public void afterCreateProxy(ObjectName objectName, Class interfaceClass, Object proxyObject, FederationComponent newVal)
   {
      // Proxies of any other MXBean type reach this listener too and are ignored here, so
      // getHandler never returns null on the path below.
      if(!distributedMBeanList.contains(interfaceClass)){
         return;
      }
      AggregateHandler handler = getHandler(interfaceClass);
      handler.handleProxyAddition(objectName, interfaceClass, proxyObject, newVal);
   }

   @Override
   public void afterRemoveProxy(ObjectName objectName, Class interfaceClass, Object proxyObject, FederationComponent oldVal)
   {
      if(!distributedMBeanList.contains(interfaceClass)){
         return;
      }
      AggregateHandler handler = getHandler(interfaceClass);
      handler.handleProxyRemoval(objectName, interfaceClass, proxyObject, oldVal);
   }

   @Override
   public void afterUpdateProxy(ObjectName objectName, Class interfaceClass, Object proxyObject, FederationComponent newVal, FederationComponent oldVal)
   {
      if(!distributedMBeanList.contains(interfaceClass)){
         return;
      }
      AggregateHandler handler = getHandler(interfaceClass);
      handler.handleProxyUpdate(objectName, interfaceClass, proxyObject, newVal, oldVal);
   }


   /**
    * Handles RemoteServiceMXBean proxies. interfaceClass.cast throws ClassCastException if the
    * proxy is not an instance of the interface, so this happens before the bridge is touched.
    */
   public class RemoteServiceHandler implements AggregateHandler
   {
      @Override
      public void handleProxyAddition(ObjectName objectName, Class interfaceClass, Object proxyObject, FederationComponent newVal)
      {
         RemoteServiceMXBean remoteServiceProxy = (RemoteServiceMXBean)interfaceClass.cast(proxyObject);
         definedDistributedSystemBridge.addRemoteService(objectName, remoteServiceProxy, newVal);
      }
      @Override
      public void handleProxyRemoval(ObjectName objectName, Class interfaceClass, Object proxyObject, FederationComponent oldVal)
      {
         RemoteServiceMXBean remoteServiceProxy = (RemoteServiceMXBean)interfaceClass.cast(proxyObject);
         definedDistributedSystemBridge.removeRemoteService(objectName, remoteServiceProxy, oldVal);
      }
      @Override
      public void handleProxyUpdate(ObjectName objectName, Class interfaceClass, Object proxyObject, FederationComponent newVal, FederationComponent oldVal)
      {
         RemoteServiceMXBean remoteServiceProxy = (RemoteServiceMXBean)interfaceClass.cast(proxyObject);
         // The bridge's update methods take the old state before the new one, the reverse of this
         // callback's parameters, so the two are swapped here. Only the name and the states
         // travel, not the proxy.
         definedDistributedSystemBridge.updateRemoteService(objectName, oldVal, newVal);
      }
      
    /**
     * Pseudo-create events leave the remote-service aggregate unchanged.
     */
    public void handlePseudoCreateProxy(ObjectName objectName,
        Class interfaceClass, Object proxyObject, FederationComponent newVal) {
          
    }
   }
   
   
   /**
    * Follows the same pattern for LuceneMXBean proxies, which the bridge groups under the
    * LuceneIndexer type. Updates again swap to old-then-new order.
    */
   public class LuceneHandler implements AggregateHandler
   {
      @Override
      public void handleProxyAddition(ObjectName objectName, Class interfaceClass, Object proxyObject, FederationComponent newVal)
      {
         LuceneMXBean proxy = (LuceneMXBean)interfaceClass.cast(proxyObject);
         definedDistributedSystemBridge.addLuceneMbean(objectName, proxy, newVal);
      }
      @Override
      public void handleProxyRemoval(ObjectName objectName, Class interfaceClass, Object proxyObject, FederationComponent oldVal)
      {
         LuceneMXBean proxy = (LuceneMXBean)interfaceClass.cast(proxyObject);
         definedDistributedSystemBridge.removeLuceneMbean(objectName, proxy, oldVal);
      }
      @Override
      public void handleProxyUpdate(ObjectName objectName, Class interfaceClass, Object proxyObject, FederationComponent newVal, FederationComponent oldVal)
      {
         LuceneMXBean proxy = (LuceneMXBean)interfaceClass.cast(proxyObject);
         definedDistributedSystemBridge.updateLuceneMbean(objectName, oldVal, newVal);
      }
      
   public void handlePseudoCreateProxy(ObjectName objectName,
       Class interfaceClass, Object proxyObject, FederationComponent newVal) {
         
      }
      
   }
   
   /**
    * Follows the same pattern for AdfManagerMXBean proxies, which the bridge aggregates under the
    * ADFManager type.
    */
   public class AdfManagerMbeanHander implements AggregateHandler
   {
      @Override
      public void handleProxyAddition(ObjectName objectName, Class interfaceClass, Object proxyObject, FederationComponent newVal)
      {
         AdfManagerMXBean proxy = (AdfManagerMXBean)interfaceClass.cast(proxyObject);
         definedDistributedSystemBridge.addAdfManagerMbean(objectName, proxy, newVal);
      }
      @Override
      public void handleProxyRemoval(ObjectName objectName, Class interfaceClass, Object proxyObject, FederationComponent oldVal)
      {
         AdfManagerMXBean proxy = (AdfManagerMXBean)interfaceClass.cast(proxyObject);
         definedDistributedSystemBridge.removeAdfManagerMbean(objectName, proxy, oldVal);
      }
      @Override
      public void handleProxyUpdate(ObjectName objectName, Class interfaceClass, Object proxyObject, FederationComponent newVal, FederationComponent oldVal)
      {
         AdfManagerMXBean proxy = (AdfManagerMXBean)interfaceClass.cast(proxyObject);
         definedDistributedSystemBridge.updateAdfManagerMbean(objectName, oldVal, newVal);
      }
      
   public void handlePseudoCreateProxy(ObjectName objectName,
       Class interfaceClass, Object proxyObject, FederationComponent newVal) {
         
      }
      
   }


   /**
    * JMX notifications from proxies are not aggregated; the body is empty.
    */
   @Override
   public void handleNotification(Notification notification) {
    
   }


public void afterPseudoCreateProxy(ObjectName objectName, Class interfaceClass, Object proxyObject,
    FederationComponent newVal) {
  
  
}
   
   
}
