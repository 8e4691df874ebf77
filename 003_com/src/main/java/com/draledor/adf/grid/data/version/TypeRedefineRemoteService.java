/*
 * Exposes the grid field-definition operations as remote methods. Each call creates a new
 * VersionServiceImpl, passes the grid path through to it, and wraps the result in a list for the
 * remote caller.
 */
package com.draledor.adf.grid.data.version;

import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.data.version.impl.VersionServiceImpl;
import com.draledor.adf.grid.indexer.AdfField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RemoteService(securityCheckFlag = true, value = TypeRedefineRemoteService.srvId)
public class TypeRedefineRemoteService {
    public static final String srvId = "com.draledor.adf.grid.data.version.TypeRedefineRemoteService";

    @RemoteMethod
    public List<AdfField[]> getFieldDefs(String gridPath) {
        // The list always holds exactly one element: the array returned for this grid path, which
        // is added even if it is null.
        List<AdfField[]> list = new ArrayList<>();
        VersionService vs = new VersionServiceImpl();
        list.add(vs.getFieldDefs(gridPath));
        return list;
    }

    @RemoteMethod
    public List<String> setFieldDefs(String gridPath, AdfField[] fieldDefs) {
        VersionService vs = new VersionServiceImpl();
        // Arrays.asList of a single String gives a fixed-size one-element list, so callers cannot
        // add to it.
        return Arrays.asList(vs.setFieldDefs(gridPath, fieldDefs));
    }

    @RemoteMethod
    public List<List<String>> getKeyAndColNames(String gridPath) {
        VersionService vs = new VersionServiceImpl();
        List<List<String>> ret = vs.getKeyAndColNames(gridPath);
        return ret;
    }
}
