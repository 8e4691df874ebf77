/*
 * Handles grid registration through the MasterRegisterManager singleton. registerRegionGrid
 * forwards its argument, and buildRegionGridInfo returns an empty GridInfo.
 */
package com.draledor.adf.grid.kit.pool;

import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.kit.IRegionGridRegister;
import com.draledor.adf.grid.master.manager.MasterRegisterManager;
import com.draledor.adf.grid.utils.DomainConvertUtil;

public class PoolRegionGridRegister extends AbstractRegister implements IRegionGridRegister {

    @Override
    public boolean registerRegionGrid(GridInfo regionGridInfo) throws ADFException {
        return MasterRegisterManager.getInstance().registerRegionGrid(regionGridInfo);
    }

    @Override
    public boolean registerRegionGridIfNotExist(GridInfo regionGridInfo) throws ADFException {
        // 如果已经存在 则直接返回 true
        String gridId = regionGridInfo.getGridName();
        // The grid name is the key used to look up an existing registration.
        GridInfo oldgridInfo = MasterRegisterManager.getInstance().getRegionGridInfo(gridId);

        if (oldgridInfo == null) {
            // When no grid is stored, the GridInfo built by DomainConvertUtil.makeGridInfo is
            // registered and the manager's result is returned.
            GridInfo regionGrid = DomainConvertUtil.makeGridInfo();
            return MasterRegisterManager.getInstance().registerRegionGrid(regionGrid);
        }
        // An existing registration counts as success, and nothing is registered.
        return true;
    }

    @Override
    public GridInfo buildRegionGridInfo() {
        return new GridInfo();
    }
}
