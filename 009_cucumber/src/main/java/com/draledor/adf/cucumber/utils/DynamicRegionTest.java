/*
 * Creates or destroys grid regions in bulk from a list of region paths read line by line from
 * regions.txt on the classpath. Each line is trimmed and given a leading slash, then sent as a
 * create or destroy request through IUserRegionService over the GemFire pool that GridManager
 * holds for the grid id. The processed paths are written to a result file under /tmp. main calls
 * connect, which loads env.properties, builds the Spring context and sets the static adfService,
 * and then creates every listed region on "adf-it-grid".
 */
package com.draledor.adf.cucumber.utils;

import com.gemstone.gemfire.cache.client.Pool;
import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.config.annotations.EnableADF;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.manager.GridManager;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.domain.RemoteResult;
import com.draledor.adf.grid.support.management.DiskRequest;
import com.draledor.adf.grid.support.management.IUserRegionService;
import com.draledor.adf.grid.support.management.PathRequest;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.SpringBeanUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.data.gemfire.remoteService.EnableRemoteServiceExecutions;

public class DynamicRegionTest {
    /**
     * Passed as the oplog size of every disk store this class requests.
     */
    public static final int maxOplogSize = 1024;
    public static final String configFileName = "regions.txt";

    /**
     * diskSet holds the disk store names already created in this run and is shared across calls by
     * createAll; a name is added only on a successful result, so a failed store is requested again
     * for the next region that needs it. The path request is sent whether or not the store was
     * created.
     */
    public void createRegion(String gridId, String regionPath, Set<String> diskSet, String diskStoreName) {
        IUserRegionService srv = IBiz.lookup(IUserRegionService.class);
        Pool pool = getPool(gridId);
        if (!diskSet.contains(diskStoreName)) {
            DiskRequest dr = new DiskRequest(diskStoreName, maxOplogSize);
            RemoteResult result = srv.createDisk(pool, dr);
            LogUtil.getCoreLog().info("Diskstore {} create request executed,results:{}", diskStoreName, result);
            if (result.isSuccess())
                diskSet.add(diskStoreName);
        }

        PathRequest pr = new PathRequest();
        pr.setFullPath(regionPath);
        pr.setDiskStoreName(diskStoreName);
        RemoteResult pathResult = srv.createPath(pool, pr);
        LogUtil.getCoreLog().info("Path:{} create results :{}/{} ", regionPath, pathResult.isSuccess(), pathResult.getMessage());
    }

    /**
     * Turns persistence off and names no disk store, so no disk request is made.
     */
    public void createMemoryOnlyRegion(String gridId, String regionPath) {
        IUserRegionService srv = IBiz.lookup(IUserRegionService.class);
        Pool pool = getPool(gridId);

        PathRequest pr = new PathRequest();
        pr.setFullPath(regionPath);
        pr.setPersistence(false);
        RemoteResult pathResult = srv.createPath(pool, pr);
        LogUtil.getCoreLog().info("Path:{} create results :{}/{} ", regionPath, pathResult.isSuccess(), pathResult.getMessage());
    }

    public void deleteRegion(String gridId, String regionPath) {
        IUserRegionService srv = IBiz.lookup(IUserRegionService.class);
        RemoteResult result = srv.destroyPath(getPool(gridId), regionPath, true);
        LogUtil.getCoreLog().info("Path:{} delete results :{}/{} ", regionPath, result.isSuccess(), result.getMessage());
    }

    public Pool getPool(String gridId) {
        Pool pool = GridManager.getInstance().getGemFirePool(gridId);
        return pool;
    }

    /**
     * An IOException while reading is logged and also leaves the empty list, since regions is only
     * replaced once readLines returns.
     */
    public List<String> loadRegions(String configFile) {
        List<String> regions = new ArrayList<>();
        // A configFile missing from the classpath gives a null URL; it is logged and the empty
        // list is returned.
        URL url = (this.getClass().getClassLoader().getResource(configFile));
        if (url == null) {
            LogUtil.getCoreLog().error("Can't open property file:{}", configFile);
            return regions;
        }
        try (InputStream in = url.openStream()) {
            regions = IOUtils.readLines(in);
        } catch (IOException e) {
            LogUtil.getCoreLog().error("Can't open property file:{}", configFile, e);

        }
        return regions;
    }

    public void deleteAll(String gridId) {
        List<String> regionSet = loadRegions(configFileName);
        List<String> resultRegions = new ArrayList<>();
        // A blank line trims to "" and becomes "/", which is still sent as a destroy request.
        for (String regionPath : regionSet) {
            regionPath = StringUtils.trim(regionPath);
            if (StringUtils.startsWith(regionPath, "/") == false)
                regionPath = "/" + regionPath;
            deleteRegion(gridId, regionPath);
            resultRegions.add(regionPath);

        }

        writeResult(resultRegions, "deleteResult.txt");

    }

    public void createAll(String gridId) {
        List<String> regionSet = loadRegions(configFileName);
        // Starts empty on each call; "/Trade/Deal" and "/Trade/Order" both use tradePersist, but
        // the store is requested only until one request succeeds.
        Set<String> diskSet = new HashSet<>();
        List<String> resultRegions = new ArrayList<>();
        for (String regionPath : regionSet) {
            regionPath = StringUtils.trim(regionPath);
            if (StringUtils.startsWith(regionPath, "/") == false)
                regionPath = "/" + regionPath;
            // substringBetween returns the text between the first and second slash: "/Trade/Deal"
            // gives "Trade", while "/Trade" or a blank line (now "/") has no second slash and
            // gives null, so that path is logged and skipped.
            String firstName = StringUtils.substringBetween(regionPath, "/");
            if (StringUtils.isBlank(firstName)) {
                LogUtil.getCoreLog().error("Can't get disk path from regionPath:{}", regionPath);
                continue;
            }

            // "Trade" becomes "tradePersist", so all paths under one top-level segment share that
            // disk store.
            String diskName = StringUtils.lowerCase(firstName) + "Persist";
            createRegion(gridId, regionPath, diskSet, diskName);
            resultRegions.add(regionPath);

        }
        writeResult(resultRegions, "createResult.txt");

    }

    /**
     * Unlike createAll, no disk name is derived, so single-segment paths such as "/Trade" are not
     * skipped.
     */
    public void createMemoryOnlyAll(String gridId) {
        List<String> regionSet = loadRegions(configFileName);
        List<String> resultRegions = new ArrayList<>();
        for (String regionPath : regionSet) {
            regionPath = StringUtils.trim(regionPath);
            if (StringUtils.startsWith(regionPath, "/") == false)
                regionPath = "/" + regionPath;
            createMemoryOnlyRegion(gridId, regionPath);
            resultRegions.add(regionPath);

        }
        writeResult(resultRegions, "createResult.txt");

    }

    /**
     * FileWriter truncates an existing file, so each call replaces the earlier contents; createAll
     * and createMemoryOnlyAll both write createResult.txt, so the last one run wins. Failures are
     * logged or printed and never thrown to the caller.
     */
    public void writeResult(List<String> resultRegions, String fileName) {
        File file = new File("/tmp/" + fileName);
        FileWriter writer = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            writer = new FileWriter(file);
            IOUtils.writeLines(resultRegions, IOUtils.LINE_SEPARATOR, writer);

        } catch (IOException e) {
            LogUtil.getCoreLog().error("Write file error", e);

        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Static, so it is shared by all instances and stays null until connect runs.
     */
    public static ADFService adfService;

    /**
     * Configuration is loaded before the Spring context is built from ADFServiceConfig, and the
     * ADFService bean is fetched from that context before connecting to "dev".
     */
    public void connect() {

        ADFConfigHelper.initConfig("env.properties");
        SpringBeanUtils.initContext(ADFServiceConfig.class);
        adfService = ADFContext.getBean(ADFService.class);
        // the naming servers of env.properties' naming.server.<id> entries, "dev" among them
        GridUtils.processExtraNaming();
        adfService.connect("dev", null);

    }

    /**
     * Spring configuration class used by connect; its annotations enable ADF and remote service
     * executions from the named package.
     */
    @EnableADF
    @EnableRemoteServiceExecutions("com.draledor.adf.testcase.gemfire.remoteapi")
    static class ADFServiceConfig {
    }

    public static void main(String[] args) {
        DynamicRegionTest test = new DynamicRegionTest();
        String gridId = "adf-it-grid";
        test.connect();
        test.createAll(gridId);
    }

}
