/*
 * Configuration whose only role is to enable remote service executions through its annotation.
 */
package com.gemstone.gemfire.internal;

import org.springframework.data.gemfire.remoteService.EnableRemoteServiceExecutions;

@EnableRemoteServiceExecutions
public class RemoteServiceAPIConfig {}
