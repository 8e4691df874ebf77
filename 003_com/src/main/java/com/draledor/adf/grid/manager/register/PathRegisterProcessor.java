/*
 * Singleton that turns one path entry into calls on the region-path register. An empty path with a
 * grid id registers the grid instead, and reserved paths are skipped as a success. Otherwise the
 * path is registered or made inactive, then marked VALID through a function on a server member.
 * When the register reports paths owned by another grid through InvalidDataException, those paths
 * are marked INVALID locally. processScheduleTask does the same in bulk: it lists every region
 * path in the distributed system, drops those already registered or reserved, and registers the
 * rest.
 */
package com.draledor.adf.grid.manager.register;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.client.NoAvailableServersException;
import com.gemstone.gemfire.management.ManagementService;
import com.gemstone.gemfire.management.internal.SystemManagementService;
import com.google.common.collect.Lists;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.ExceptionTypes;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.kit.ADFRegisterFactory;
import com.draledor.adf.grid.kit.IRegionGridRegister;
import com.draledor.adf.grid.kit.IRegionPathRegister;
import com.draledor.adf.grid.kit.RegionInfo;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.master.domain.ActiveStatus;
import com.draledor.adf.grid.master.domain.ValidStatus;
import com.draledor.adf.grid.master.exception.InvalidDataException;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class PathRegisterProcessor {
    private static PathRegisterProcessor processor = new PathRegisterProcessor();;

    public static PathRegisterProcessor getInstance() {
        return processor;
    }

    /**
     * Returns false for an empty path or grid id, or for a meta, host or runtime region.
     */
    private boolean validObjectName(String fullPath, String gridId) {
        if (StringUtils.isEmpty(fullPath) || StringUtils.isEmpty(gridId)) {
            return false;
        }

        if (RegionHelper.isMetaRegion(fullPath) || RegionHelper.isHostRegion(fullPath) || RegionHelper.isRuntimeRegion(fullPath))
            return false;

        return true;
    }

    public boolean process(PathRegisterQueueManager.PathEnty pathEnty) {
        final String fullPath = pathEnty.fullPath;
        final String gridId = pathEnty.gridId;
        // Enum.valueOf throws on a null or unknown operation name before any register call. In the
        // queue worker that counts as a failed try.
        ActiveStatus status = ActiveStatus.valueOf(pathEnty.operation);

        IRegionPathRegister regionPathRegister = ADFRegisterFactory.getInstance().getRegister(IRegionPathRegister.class);

        // Order matters. Path "" with grid "g1" goes to grid registration, while path "/a" with
        // grid "" fails validObjectName and returns true, so that entry is dropped.
        if (StringUtils.isEmpty(fullPath) && StringUtils.isNotEmpty(gridId)) {
            return process(gridId);
        } else if (!validObjectName(fullPath, gridId)) {// invalid name still processed as success.
            return true;
        }

        try {
            RegionInfo ri = regionPathRegister.buildRegionInfo();
            ri.setRegionPath(fullPath);
            ri.setGridId(gridId);
            boolean result = false;
            // For a successful INACTIVE call, the path goes through toBeValidRegionPath here with
            // its result ignored, and again below.
            if(ActiveStatus.INACTIVE == status) {
                result  = regionPathRegister.inactiveRegionPath(ri);
                if(result) {
                    toBeValidRegionPath(Lists.newArrayList(fullPath));
                }
            }else {
                result = regionPathRegister.registerRegionPath(ri);
            }

            // The VALID marking decides the return value. If it returns false, the queue retries
            // the whole entry, including the register call.
            if (result) {
                result = toBeValidRegionPath(Lists.newArrayList(fullPath));
            }

            return result;
        } catch (ADFException e) {
            // Only an invalidDataException whose cause is InvalidDataException carrying a List is
            // recovered. Other ADFExceptions give false, and non-ADF exceptions propagate.
            if (ExceptionTypes.invalidDataException.getExceptionId().equals(e.getExceptionId())) {
                Throwable thr = e.getCause();
                if (thr instanceof InvalidDataException) {
                    InvalidDataException invalidDEx = (InvalidDataException) thr;
                    LogUtil.getCoreLog().error("the region with path {} exists in other grid.", fullPath);
                    LogUtil.getCoreLog().error("", invalidDEx);
                    Object exceptionData = invalidDEx.getParam("INVALID_REGIONPATH_LIST");
                    if (exceptionData instanceof List) {
                        // The register's list of paths owned by another grid is marked INVALID
                        // locally, and the entry counts as handled once that is done.
                        return toBeInvalidRegionPath((List) exceptionData);
                    }
                }
            }

            return false;
        }
    }

    /**
     * 将同名Region置为INVALID
     *
     * @param fullPaths
     */
    private boolean toBeInvalidRegionPath(List<String> fullPaths) {
        // A null list counts as success. Paths updated before a failure stay updated. An
        // IllegalStateException from updateObject is not in this catch and reaches the caller.
        if (fullPaths != null) {
            try {
                for (String fullPath : fullPaths) {
                    LocalRegisterManager.getInstance().updateRegion(fullPath, ValidStatus.INVALID, true);
                }
            } catch (NoAvailableServersException | ADFException e) {
                LogUtil.getCoreLog().error("failed to mark region paths {} INVALID.", fullPaths);
                LogUtil.getCoreLog().error("", e);
                return false;
            }
        }
        return true;
    }

    /**
     * 将同名Region置为VALID
     *
     * @param fullPaths
     */
    private boolean toBeValidRegionPath(List<String> fullPaths) {
        // With useFunction true, updateRegionByFunction skips the local update and only calls the
        // server member. With no member available, this returns false.
        if (fullPaths != null) {
            try {
                for (String fullPath : fullPaths) {
                    LocalRegisterManager.getInstance().updateRegionByFunction(fullPath, ValidStatus.VALID, true);
                }
            } catch (NoAvailableServersException | ADFException e) {
                LogUtil.getCoreLog().error("failed to mark region paths {} VALID.", fullPaths);
                LogUtil.getCoreLog().error("", e);
                return false;
            }
        }
        return true;
    }
    /**
     * Grid信息注册
     *
     * @param gridId
     * @return
     */
    private boolean process(String gridId) {
        IRegionGridRegister regionGridRegister = ADFRegisterFactory.getInstance().getRegister(IRegionGridRegister.class);
        try {
            GridInfo gridInfo = regionGridRegister.buildRegionGridInfo();
            gridInfo.setGridName(gridId);
            return regionGridRegister.registerRegionGridIfNotExist(gridInfo);
        } catch (ADFException e) {
            return false;
        }
    }

    /**
     * A null list of registered paths returns false without registering anything. Example: all
     * paths [p1, p2, p3], registered [p1], p3 reserved; the list sent to registerRegionPaths is
     * [p2]. An empty list is still sent.
     */
    public boolean processScheduleTask(final String gridId) {
        IRegionPathRegister regionPathRegister = (IRegionPathRegister) ADFRegisterFactory.getInstance().getRegister(IRegionPathRegister.class);

        List<String> existRegionPaths = regionPathRegister.listRegionPathInfoByGridId(gridId);
        LogUtil.getCoreLog().debug("has exists regions path,{}", existRegionPaths);
        if (existRegionPaths != null) {
            List<String> regionPaths = getAllRegionPaths();
            LogUtil.getCoreLog().debug("get all regions path,{}", regionPaths);
            Iterator<String> it = regionPaths.iterator();
            while (it.hasNext()) {
                String fullPath = it.next();
                //移除已注册的及系统保留名
                if (!existRegionPaths.contains(fullPath) && validObjectName(fullPath, gridId))
                    continue;

                // Removal needs a mutable list, which getAllRegionPaths provides by copying the
                // array.
                it.remove();
            }

            LogUtil.getCoreLog().debug("schedule task start to register path , list= {}", regionPaths);
            boolean result = true;
            try {
                result = regionPathRegister.registerRegionPaths(gridId, regionPaths);

                if(result) {
                    // Unlike process, this result is ignored, so a failed VALID marking still
                    // returns true.
                    toBeValidRegionPath(regionPaths);
                }
            } catch (ADFException e) {
                if (ExceptionTypes.invalidDataException.getExceptionId().equals(e.getExceptionId())) {
                    Throwable thr = e.getCause();
                    if (thr instanceof InvalidDataException) {
                        InvalidDataException invalidDEx = (InvalidDataException) thr;
                        LogUtil.getCoreLog().error("the region with paths {} exist in other grid.", regionPaths);
                        LogUtil.getCoreLog().error("", invalidDEx);
                        Object exceptionData = invalidDEx.getParam("INVALID_REGIONPATH_LIST");
                        if (exceptionData instanceof List) {
                            toBeInvalidRegionPath((List) exceptionData);
                            // Returns true whether or not marking the paths INVALID succeeded.
                            return true;
                        }
                    }
                }
                result = false;
            }
            return result;
        }
        return false;
    }

    /**
     * 获取所有Region
     */
    private List<String> getAllRegionPaths() {
        // CacheFactory.getAnyInstance throws CacheClosedException when no cache is open.
        SystemManagementService managementService = (SystemManagementService) ManagementService.getManagementService(CacheFactory.getAnyInstance());
        String[] allRegionPaths = managementService.getDistributedSystemMXBean().listAllRegionPaths();
        return Lists.newArrayList(allRegionPaths);
    }
}
