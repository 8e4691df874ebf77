package com.draledor.adf.grid.kit;

import com.draledor.adf.grid.common.ADFException;

import java.util.List;

/**
 * region注册接口
 */
public interface IRegionPathRegister {

    /**
     * 注册Region信息
     * @param regionInfo
     */
    boolean registerRegionPath(RegionInfo regionInfo) throws ADFException;

    /**
     * 失效Region信息
     * @param regionInfo
     */
    boolean inactiveRegionPath(RegionInfo regionInfo) throws ADFException;

    /**
     * 注册Region信息列表
     * @param gridId
     * @param regionPaths
     */
    boolean registerRegionPaths(String gridId, List<String> regionPaths) throws ADFException;


    /**
     * 通过网格Id 获取region信息列表
     * @param gridId
     */
    List<String> listRegionPathInfoByGridId(String gridId) throws ADFException;

    RegionInfo buildRegionInfo();
}
