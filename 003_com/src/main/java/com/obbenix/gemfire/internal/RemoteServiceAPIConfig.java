package com.obbenix.gemfire.internal;

import org.springframework.data.gemfire.remoteService.EnableRemoteServiceExecutions;

@EnableRemoteServiceExecutions
public class RemoteServiceAPIConfig {}
