/*
 * Declares the remote service interface whose identifier is copied from ViewExecRmtImpl.srvID.
 */
package com.draledor.adf.grid.view3.exec;

import com.draledor.adf.config.annotations.RemoteServiceApi;

@RemoteServiceApi(IViewExecRmt.srvID)
public interface IViewExecRmt {
    public final static String srvID = ViewExecRmtImpl.srvID;
}
