package com.gemstone.gemfire.management.internal;

import com.gemstone.gemfire.security.NotAuthorizedException;

import java.security.Principal;

import javax.management.ObjectName;

/**
 * Contract for a pluggable JMX authorizer: init receives the caller's principal, the target MBean
 * and the operation name, then authorizeOperation says whether that call may proceed.
 */
public interface AccessControl {
	  public void init(Principal principal, ObjectName name, String operationName) throws NotAuthorizedException;
	  public boolean authorizeOperation(javax.management.ObjectName mbeanName, java.lang.String operationName, java.lang.Object[] objects, java.lang.String[] strings);

}
