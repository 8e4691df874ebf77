package com.draledor.adf;

import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.config.CglibRemoteServiceProxy;
import com.draledor.adf.config.annotations.RemoteServiceApi;

/**
 * In this class, you can add all the interfaces need to be bind to remote execution.
 *
 */
public class IBizExt {
	
	public static final <T> T lookup(Class<T> remoteApiInterface) {
		RemoteServiceApi anno = remoteApiInterface.getAnnotation(RemoteServiceApi.class);
		CglibRemoteServiceProxy<T> proxy = new CglibRemoteServiceProxy<T>();
		IRemoteService<T> srv =  proxy.bindClientApi(remoteApiInterface, anno.value());
		// This unchecked cast relies on the proxy implementing the requested interface.
		return (T)srv;
	}

}
