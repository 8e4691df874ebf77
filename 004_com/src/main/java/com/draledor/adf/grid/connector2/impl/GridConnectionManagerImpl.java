/*
 * Keeps process-wide routing tables that tie naming servers, grids and region paths together, and
 * hands out grid connections from them. A master connection per naming is opened on demand and
 * asked for its grid names, which are mapped back to that naming. Data-grid connections are then
 * opened with locators fetched from the master and cached per grid id. Each new data-grid
 * connection lists its normal regions so full paths map to grid ids, and getGridIdByPath reads
 * these tables first, asking a master only on a miss.
 */
package com.draledor.adf.grid.connector2.impl;

import com.gemstone.gemfire.cache.client.ClientCacheFactory;
import com.gemstone.gemfire.cache.client.ClientRegionFactory;
import com.gemstone.gemfire.cache.client.ClientRegionShortcut;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.client.api.IRemoteService;
import com.draledor.adf.connector.adf.function.ListRegionService;
import com.draledor.adf.curation.jmx.MBeanHelper;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.connector2.ADFConnectException;
import com.draledor.adf.grid.connector2.GridConnection;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.data.RegionDefine;
import com.draledor.adf.grid.master.IHostAuthenticateRemoteService;
import com.draledor.adf.grid.master.IHostGridRemoteService;
import com.draledor.adf.grid.master.domain.RegionPath;
import com.draledor.adf.grid.namespace.ExecutionContextHelper;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import org.apache.commons.lang3.StringUtils;
import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

public class GridConnectionManagerImpl {
    /**
     * Each getter copies its static map, so JMX readers see a snapshot; getNamingConntions renders
     * each connection with toString.
     */
    @ManagedResource
    public class ConnectionMBean {
        @ManagedAttribute
        public String getNamingMapping() {
            return namingMapping.toString();
        }

        @ManagedAttribute
        public Map<String, String> getNamingConntions() {
            Map<String, String> map = new HashMap<>();

            namingConnectionMap.entrySet().iterator().forEachRemaining(e -> {
                String s = map.put(e.getKey(), e.getValue().toString());
            });

            return map;
        }

        @ManagedAttribute
        public Map getNamingGrids() {
            return new HashMap(namingToGrid);
        }

        @ManagedAttribute
        public Map getGridToNaming() {
            return new HashMap(gridToNaming);
        }

        @ManagedAttribute
        public Map getGridInfos() {
            return new HashMap(gridToGridInfo);
        }

        @ManagedAttribute
        public Map getConnections() {
            return new HashMap(connectionMappings);
        }

        @ManagedAttribute
        public Map getPath2gridMappings() {
            return new HashMap(path2gridMappings);
        }

        @ManagedAttribute
        public Map getgrid2pathsMappings() {
            return new HashMap(grid2pathsMappings);
        }
    }

    public GridConnectionManagerImpl() {
        // Registers a new MBean under the same object name each time an instance is built.
        MBeanHelper.registerModelMBean("adf:type=connection", new ConnectionMBean());
    }

    /**
     * Key for the naming used when callers pass none; its address comes from the NAMING_SERVER
     * config item.
     */
    public static final String NAMING_LOCAL = "_DEFAULT_NAMING";
    /**
     * namingId to its address and the latency of its last master connect.
     */
    final static Map<String, NamingInfo> namingMapping = new ConcurrentHashMap<>();
    /**
     * Master connection per namingId, reused while it reports connected.
     */
    final static Map<String, GridConnection> namingConnectionMap = new ConcurrentHashMap<>();
    /**
     * namingId to the grid names its master listed; a key here marks that naming as already
     * connected, which checkOtherNamings relies on.
     */
    final static Map<String, Set<String>> namingToGrid = new ConcurrentHashMap<>();
    /**
     * gridId to the first naming that listed it; later namings listing the same grid do not
     * override it.
     */
    final static Map<String, String> gridToNaming = new ConcurrentHashMap<>();
    final static Map<String, GridInfo> gridToGridInfo = new ConcurrentHashMap<>();
    /**
     * Data-grid connections by gridId, written by connectDataGrid.
     */
    final static Map<String, GridConnection> connectionMappings = new ConcurrentHashMap<>();
    /**
     * Full region path to owning gridId; a later write for the same path replaces the earlier one.
     */
    final static Map<String, String> path2gridMappings = new ConcurrentHashMap<>();
    final static Map<String, Set<RegionDefine>> grid2pathsMappings = new ConcurrentHashMap<>();
    /**
     * GridInfo per gridId fetched from a master, so borrowConnection asks a master only once per
     * grid.
     */
    final static Map<String, GridInfo> gridInfos = new ConcurrentHashMap<>();

    public final static String masterName = "master";

    /**
     * Replaces any earlier entry for namingId, dropping its recorded latency; an existing master
     * connection for that id stays cached.
     */
    public NamingInfo addExtraNaming(String namingId, String namingAddr) {
        NamingInfo namingInfo = new NamingInfo(namingId, namingAddr);
        namingMapping.put(namingId, namingInfo);
        LogUtil.getCoreLog().info("Naming mapping is:{}", namingMapping);
        return namingInfo;
    }

    public GridConnection borrowMasterGridConnection() {
        return borrowMasterGridConnection(NAMING_LOCAL);
    }

    /**
     * A blank namingId, null included, means NAMING_LOCAL; this is where a null from gridToNaming
     * in borrowConnection ends up.
     */
    public synchronized GridConnection borrowMasterGridConnection(String namingId) {
        if (StringUtils.isEmpty(namingId)) {
            namingId = NAMING_LOCAL;
        }

        NamingInfo found = namingMapping.get(namingId);
        if (found == null) {
            // Only the default naming falls back to the configured naming server.
            if (!NAMING_LOCAL.equals(namingId)) {
                throw new ADFConnectException("Naming:" + namingId + " not defined.");
            } else {
                String addr = ADFConfigHelper.getProperty(ADFConfigHelper.ITEMS.NAMING_SERVER);
                found = new NamingInfo(namingId, addr);
                namingMapping.put(namingId, found);
            }
        }

        NamingInfo namingInfo = found;

        GridConnection connection = namingConnectionMap.get(namingId);
        // A cached master connection is returned as is while it reports connected; all the setup
        // below runs only on first use or after it dropped.
        if (connection == null || !connection.isConnected()) {
            connection = GridUtils.createGridConnection(masterName, namingInfo.namingAddr);

            long start = System.currentTimeMillis();
            boolean success = connection.connect();
            if (!success)
                throw new ADFException("Can't connect to master grid at " + namingInfo);

            // The latency recorded spans the connect to the master grid and the following getter
            // call.
            connection.getGridInfo();
            // latency is in milliseconds.
            long cost = System.currentTimeMillis() - start;
            namingInfo.latency = cost;

            namingConnectionMap.put(namingId, connection);
            LogUtil.getCoreLog().info("Connect to naming server successful. {}", namingInfo);

            IRemoteService<IHostGridRemoteService> srv = IBiz.remote(IHostGridRemoteService.class);
            List<String> gridIds = srv.onServer(connection.getPool()).listGridName();
            // The first naming to list a grid owns it; for example, if naming A listed "g1"
            // earlier, B listing "g1" only logs the conflict.
            gridIds.forEach((String listedGridId) -> {
                if (!gridToNaming.containsKey(listedGridId)) {
                    gridToNaming.put(listedGridId, namingInfo.namingId);
                    LogUtil.getCoreLog().info("GridId:{}, namingId:{}", listedGridId, namingInfo.namingId);
                } else {
                    LogUtil.getCoreLog().info("GridId conflict , {} for {} has exist.", listedGridId, gridToNaming.get(listedGridId));
                }
            });

            // Only the first listed grid is connected eagerly; the others wait for
            // borrowConnection or getGridIdByPath.
            if (gridIds.size() > 0) {
                String gridId = gridIds.get(0);
                LogUtil.getCoreLog().info("get grid data:{} , pool:{}/{}", gridId, connection.getPool().getName(),
                        connection.getPool().getLocators());

                GridInfo ginfo = srv.onServer(connection.getPool()).getGridData(gridId);
                LogUtil.getCoreLog().info("grid info:{}", ginfo.toString());

                connectDataGrid(gridId, ginfo.getLocators());
            }
            // Replaces this naming's grid set with a copy of the current listing.
            namingToGrid.put(namingInfo.namingId, new HashSet<>(gridIds));

            LogUtil.getCoreLog().info("Fetched gridIds:{} from naming:{} ", gridIds, namingInfo);
        }
        return connection;
    }

    /**
     * Reconnects when the cached connection is missing or down, asking the master for the grid's
     * info only when it is not already cached.
     */
    public synchronized GridConnection borrowConnection(String gridId) {
        GridConnection conn = connectionMappings.get(gridId);
        if (conn == null || !conn.isConnected()) {
            GridInfo info = gridInfos.get(gridId);
            if (info == null) {

                String naming = gridToNaming.get(gridId);
                GridConnection master = borrowMasterGridConnection(naming);

                // ask the master grid for the grid's locators.
                IRemoteService<IHostGridRemoteService> srv = IBiz.remote(IHostGridRemoteService.class);
                info = srv.onServer(master.getPool()).getGridData(gridId);
                // A null answer from the master is an error, and nothing is cached for the grid
                // then.
                if (info == null) {
                    throw new ADFConnectException("No grid info for " + gridId);
                }
                gridInfos.put(gridId, info);
            }

            // A fresh connection replaces the map entry; if connect fails, its exception escapes
            // from here.
            conn = connectDataGrid(gridId, info.getLocators());
        }

        return conn;
    }

    /**
     * Tries namings that are defined but whose master has not been connected, stopping at the
     * first after which gridToNaming holds gridId. It throws when no such naming is left, or when
     * none of them leads to the grid.
     */
    protected void checkOtherNamings(String gridId) {
        Set<String> unconnected = new HashSet<>(namingMapping.keySet());
        Set<String> connected = new HashSet<>(namingToGrid.keySet());
        // Example: namings {A, B, C} with only A connected leaves {B, C} to try.
        unconnected.removeAll(connected);

        if (unconnected.size() == 0) {
            throw new ADFConnectException("GridId:" + gridId + " no naming server matched");
        }

        for (String namingId : unconnected) {
            NamingInfo namingInfo = namingMapping.get(namingId);

            borrowMasterGridConnection(namingId);
            // find in gridId to naming mapping.
            if (gridToNaming.containsKey(gridId)) {
                return;
            }
        }
        throw new ADFConnectException("No grid:" + gridId + " in any naming .");
    }

    protected GridConnection connectDataGrid(String gridId, String locators) {
        // The default naming gives this connection the pool name "/pool/" + gridId. The exception
        // is the first connection in the JVM, which takes the cache's default pool.
        GridConnection conn = new GridConnectionImpl(gridId, locators);

        // GridConnectionImpl.connect returns true or throws, so the success branch runs whenever
        // it returns.
        boolean success = conn.connect();
        if (success) {
            // Record grid info into current context.
            ADFServiceContext.recordGridInfo(conn.getGridInfo());

            // Stored before listing regions, so a failure in the region call still leaves the
            // connection cached.
            connectionMappings.put(gridId, conn);

            IRemoteService<ListRegionService> srv = IBiz.remote(ListRegionService.class);
            List<RegionDefine> regionNames = srv.onServer(conn.getPool()).listNormalRegions();
            LogUtil.getCoreLog().info("Fetch {} normal regions from grid:{}/{}", regionNames.size(), gridId, locators);

            // cache the region names and grid id mappings.
            cacheRegionByGridId(gridId, regionNames);
        }

        return conn;
    }

    /**
     * The per-grid set is ordered and deduplicated by full path, so adding a region whose path is
     * already present keeps the earlier RegionDefine. path2gridMappings is overwritten, so the
     * grid cached last wins a shared path.
     */
    public void cacheRegionByGridId(String gridId, List<RegionDefine> regionNames) {
        Set<RegionDefine> exist = grid2pathsMappings.get(gridId);
        if (exist == null) {
            exist = new ConcurrentSkipListSet<>(new Comparator<RegionDefine>() {
                @Override
                public int compare(RegionDefine o1, RegionDefine o2) {
                    return o1.getFullPath().compareTo(o2.getFullPath());
                }
            });
            grid2pathsMappings.put(gridId, exist);
        }

        for (RegionDefine def : regionNames) {
            path2gridMappings.put(def.getFullPath(), gridId);

            exist.add(def);
        }
    }

    public String getGridIdByPath(String fullPath) {
        // The path is normalised by namespace and escaping before any lookup, so stored keys must
        // be in escaped form.
        fullPath = ExecutionContextHelper.processNamespace(fullPath);
        fullPath = GridPathNameUtil.escapePath(fullPath);

        NamingPath namingPath = new NamingPath();

        // A path registered by addPath picks its naming; otherwise naming stays null and the
        // default naming is used.
        if (fullPathNaming.containsKey(fullPath)) {
            namingPath.naming = fullPathNaming.get(fullPath);
            namingPath.path = fullPath;

            LogUtil.getCoreLog().debug("Found naming:{} for :{}", namingPath.naming, fullPath);
        } else {
            namingPath.path = fullPath;

            LogUtil.getCoreLog().debug("Naming miss for :{}", fullPath);
        }

        String naming = namingPath.naming;
        String path = namingPath.path;

        String gridId = path2gridMappings.get(fullPath);
        LogUtil.getCoreLog().debug("Found gridId:{} for :{}", gridId, fullPath);
        // On a miss, the master of the chosen naming names the owning grid. This method writes no
        // mapping itself; regions are cached only through connectDataGrid when it has to connect.
        if (StringUtils.isEmpty(gridId)) {
            GridConnection conn = borrowMasterGridConnection(naming);

            IRemoteService<IHostAuthenticateRemoteService> hostSrv = IBiz.remote(IHostAuthenticateRemoteService.class);
            RegionPath rp = new RegionPath();
            rp.setRegionPath(path);
            gridId = hostSrv.onServer(conn.getPool()).getGridIdByRegionPath(rp);

            if (StringUtils.isEmpty(gridId)) {
                throw new ADFConnectException("Path:" + fullPath + " no grid own it.");
            }

            IRemoteService<IHostGridRemoteService> srv = IBiz.remote(IHostGridRemoteService.class);
            GridInfo info = srv.onServer(conn.getPool()).getGridData(gridId);

            GridConnection gridConnection = connectionMappings.get(gridId);
            if (gridConnection == null || !gridConnection.isConnected()) {
                gridConnection = connectDataGrid(gridId, info.getLocators());
            }

            // When connected, the answer is the grid name from the master's GridInfo rather than
            // the id from getGridIdByRegionPath.
            if (gridConnection.isConnected()) {
                return info.getGridName();
            }
        }
        return gridId;
    }

    /**
     * Treats the naming address as the locators of a grid called "_COMPUTING", connects it, and
     * routes "/_compute_routing" to that grid.
     */
    public synchronized boolean connectComputing(NamingInfo namingInfo) {
        GridInfo info = new GridInfo("_COMPUTING", namingInfo.namingAddr);
        gridInfos.put("_COMPUTING", info);

        GridConnection conn = connectDataGrid(info.getGridName(), info.getLocators());
        // Connection failures arrive as exceptions from connectDataGrid, so this false return is
        // reached only if the connection reports not connected after connect returned.
        if (!conn.isConnected()) {
            return false;
        }

        // The PROXY region is created once per cache, on the computing pool; substring drops the
        // leading slash, so it is created as "_compute_routing".
        if (ClientCacheFactory.getAnyInstance().getRegion("/_compute_routing") == null) {
            ClientRegionFactory cf = ClientCacheFactory.getAnyInstance().createClientRegionFactory(ClientRegionShortcut.PROXY);
            cf.setPoolName(conn.getPool().getName());
            String path = "/_compute_routing".substring(1, "/_compute_routing".length());
            cf.create(path);
        }

        GridConnectionManagerImpl.path2gridMappings.put("/_compute_routing", conn.getGridInfo().getGridName());
        LogUtil.getCoreLog().info("{} grid connected,and {} created", "_COMPUTING", "/_compute_routing");
        return true;
    }


    /**
     * Returns true once the master connection is obtained; failures surface as exceptions from
     * borrowMasterGridConnection.
     */
    public synchronized boolean connect(String naming) {
        GridConnection master = borrowMasterGridConnection(naming);
        if (master == null)
            throw new ADFException("Can't connect to master using " + naming);

        return true;
    }

    public void addPath2GridMapping(String gridId, String path) {
        GridConnectionManagerImpl.path2gridMappings.put(path, gridId);
    }


    /**
     * Returns true for every naming without checking any connection.
     */
    public boolean isConnect(String naming) {
        return true;
    }

    public final static Map<String, String> fullPathNaming = new ConcurrentHashMap<>();

    /**
     * Stores the naming under the escaped path so that getGridIdByPath, which escapes the same
     * way, can match it.
     */
    public final void addPath(String naming, String fullPath) {
        fullPath = GridPathNameUtil.escapePath(fullPath);

        fullPathNaming.put(fullPath, naming);
    }
}
