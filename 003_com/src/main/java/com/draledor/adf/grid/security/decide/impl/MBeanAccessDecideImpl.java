/*
 * Decides whether a principal may invoke an operation on a JMX MBean. Holders of any manager role
 * are allowed everything. Otherwise, an MBean with a registered method list allows only the
 * operation names in that list, and any other MBean is allowed only when its service key property
 * names a public MBean service. The method table and the public service list are built lazily on
 * the first decide call from the running cache's management service.
 */
package com.draledor.adf.grid.security.decide.impl;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.management.ManagementService;
import com.gemstone.gemfire.management.MemberMXBean;
import com.gemstone.gemfire.management.internal.MBeanJMXAdapter;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.draledor.adf.grid.auth.AuthKeyConstants;
import com.draledor.adf.grid.security.decide.MBeanAccessDecide;
import com.draledor.adf.grid.security.principal.UsernamePrincipal_v3;
import com.draledor.adf.grid.security.utils.SecUtils;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.management.ObjectName;

import org.springframework.stereotype.Component;

/**
 * Component for Gemfire MBean access permission
 */
@Component
public class MBeanAccessDecideImpl  implements MBeanAccessDecide {

    /**
     * Static concurrent table from MBean ObjectName to the operation names ordinary users may
     * invoke on that MBean; initDecide fills it once.
     */
    private static final Map<ObjectName, List<String>> supportMethods = Maps.newConcurrentMap();
    /**
     * Values of an MBean's service key property that are open to every user, filled from the
     * PublicMBeanServiceNames enum.
     */
    private List<String> publicMBeanServiceNames =  Lists.newArrayList();

    /**
     * Set to true once initialisation has finished. initDecide() is synchronized, so only one
     * thread initialises at a time.
     */
    private static final AtomicBoolean mutex = new AtomicBoolean(false);

    @Override
    public boolean decide(UsernamePrincipal_v3 principal, ObjectName name,  String operationName, Object[] params) {
        // Must run before the lookups below, because both tables stay empty until it completes. It
        // reads the running cache through CacheFactory.getAnyInstance.
        initDecide();
        Set<String> userRole = principal.getRoles();
        if(SecUtils.hasAnyManagerRole(userRole)){
            return true;
        }else if( supportMethods.containsKey(name) || supportMethods.containsKey("*") ){
            List<String> methods = supportMethods.get(name);
            return  methods!= null && methods.contains(operationName);
        }else{
            String serviceProperty = name.getKeyProperty("service");
            if(serviceProperty != null && publicMBeanServiceNames.contains(serviceProperty) ){
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean enabled() {
        return true;
    }

    /**
     * Both the synchronized modifier and the flag are needed: the flag skips rebuilding on later
     * calls, and synchronization stops two first calls from filling the tables at the same time.
     */
    private synchronized void initDecide() {
        if (mutex.get() == false) {
            ManagementService managementService = ManagementService.getManagementService(CacheFactory.getAnyInstance());
            MemberMXBean memberMXBean = managementService.getMemberMXBean();
            ObjectName memberBeanObjectName = MBeanJMXAdapter.getMemberMBeanName(memberMXBean.getName());
            supportMethods.put(memberBeanObjectName, Lists.newArrayList("processCommand"));
            ObjectName distributeSystemName = MBeanJMXAdapter.getDistributedSystemName();
            supportMethods.put(distributeSystemName, Lists.newArrayList("listRegions", "listAllRegionPaths"));
            for (AuthKeyConstants.PublicMBeanServiceNames publicServiceName : AuthKeyConstants.PublicMBeanServiceNames.values()) {
                publicMBeanServiceNames.add(publicServiceName.getValue());
            }
            mutex.set(true);
        }
    }
}
