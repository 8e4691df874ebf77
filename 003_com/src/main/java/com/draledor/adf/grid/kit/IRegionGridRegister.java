package com.draledor.adf.grid.kit;

import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.connect.domain.GridInfo;

/**
 * grid注册接口
 */
public interface IRegionGridRegister {

    /**
     * 注册grid信息
     * @param regionGridInfo
     */
    boolean registerRegionGrid(GridInfo regionGridInfo) throws ADFException;

    /**
     * 注册grid信息，如果信息已经存在，
     * 则返回注册成功
     * @param regionGridInfo
     */
    boolean registerRegionGridIfNotExist(GridInfo regionGridInfo) throws ADFException;

    /**
     * 生成用来注册的GridInfo
     */
    GridInfo buildRegionGridInfo();

}
