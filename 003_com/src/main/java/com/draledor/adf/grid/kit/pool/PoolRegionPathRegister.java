/*
 * Registers, deactivates and lists region paths through the MasterRegisterManager singleton. The
 * single-path methods unpack the grid id and region path from a RegionInfo and forward them. The
 * list methods forward the grid id and paths unchanged. Every result comes back exactly as the
 * manager returns it.
 */
package com.draledor.adf.grid.kit.pool;

import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.kit.IRegionPathRegister;
import com.draledor.adf.grid.kit.RegionInfo;
import com.draledor.adf.grid.master.manager.MasterRegisterManager;

import java.util.List;

public class PoolRegionPathRegister extends AbstractRegister implements IRegionPathRegister {

    @Override
    public boolean registerRegionPath(RegionInfo regionInfo) throws ADFException {
        String gridId = regionInfo.getGridId();
        String regionPath = regionInfo.getRegionPath();
        String sources = regionInfo.getSources();
        // Registration also forwards the info's sources value, along with the grid id and path.
        return MasterRegisterManager.getInstance().registerRegionPath(gridId, regionPath,sources);
    }

    @Override
    public boolean inactiveRegionPath(RegionInfo regionInfo) throws ADFException {
        String gridId = regionInfo.getGridId();
        String regionPath = regionInfo.getRegionPath();
        // Deactivation needs only the grid id and region path; sources are not sent.
        return MasterRegisterManager.getInstance().inactiveRegionPath(gridId, regionPath);
    }

    @Override
    public boolean registerRegionPaths(String gridId, List<String> regionPaths) throws ADFException {
        return MasterRegisterManager.getInstance().registerRegionPaths(gridId, regionPaths);
    }

    @Override
    public List<String> listRegionPathInfoByGridId(String gridId) throws ADFException {
        return MasterRegisterManager.getInstance().listRegionPathInfoByGridId(gridId);
    }

    @Override
    public RegionInfo buildRegionInfo() {
        return new RegionInfo();
    }

}
