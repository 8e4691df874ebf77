package com.draledor.adf.springxd.commonDataExport.remoteService;

/**
 * The reader's entry to the grid's remote services: the client proxy of an API interface
 * annotated with @RemoteServiceApi, as com.draledor.adf.IBizExt.lookup makes it.
 */
public class IBizExt {

	public static <T> T getRemoteService(Class<T> remoteApiInterface) {
		return com.draledor.adf.IBizExt.lookup(remoteApiInterface);
	}
}
