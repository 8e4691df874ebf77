/*
 * Declares how remote service names are recorded under a grid id, one at a time or as a list, and
 * read back for each grid; every method except the builder may throw ADFException.
 */
package com.draledor.adf.grid.kit;

import com.draledor.adf.grid.common.ADFException;

import java.util.List;

/**
 * Service注册接口
 */
public interface IRemoteServiceRegister {

    /**
     * 注册单个RemoteService信息
     * @param serviceInfo
     */
    boolean registerRemoteService(RemoteServiceInfo serviceInfo) throws ADFException;

    /**
     * 注册RemoteService信息列表
     * @param gridId
     * @param serviceNames
     */
    boolean registerRemoteServices(String gridId, List<String> serviceNames) throws ADFException;

    /**
     * 通过网格Id 获取RemoteService信息列表
     * @param gridId
     */
    List<String> listRemoteServiceInfoByGridId(String gridId) throws ADFException;


    /**
     * Supplies an empty info object for callers to fill in before calling registerRemoteService.
     */
    RemoteServiceInfo buildRemoteServiceInfo();
}
