/*
 * Connects a client to one grid through a GemFire client pool and keeps track of that pool by its
 * name. connect takes one of two paths. If no GemFire cache exists yet, it builds the client cache
 * with a default pool from the locators and settings. Otherwise it creates or reuses a named pool
 * from a PoolFactory. getPool and close both find the pool through PoolManager under
 * usingPoolName, so that name must match the pool that connect made.
 */
package com.draledor.adf.grid.connector2.impl;

import com.gemstone.gemfire.cache.client.ClientCache;
import com.gemstone.gemfire.cache.client.ClientCacheFactory;
import com.gemstone.gemfire.cache.client.Pool;
import com.gemstone.gemfire.cache.client.PoolFactory;
import com.gemstone.gemfire.cache.client.PoolManager;
import com.gemstone.gemfire.cache.client.internal.SingleHopClientThreadPoolExecutor;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.gemstone.gemfire.internal.cache.PoolFactoryImpl;
import com.draledor.adf.grid.auth.credential.ADFClientCredentialInit;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.connect.attri.ADFPoolAttributes;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.connect.domain.IPAddress;
import com.draledor.adf.grid.connector2.GridConnection;
import com.draledor.adf.grid.support.gemfire.TypeRegistryExt;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.RegexParse;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;

public final class GridConnectionImpl implements GridConnection {
    /**
     * Flag read by isConnected; set true at the end of a successful connect and false in close.
     */
    protected AtomicBoolean connectStatus = new AtomicBoolean(false);
    protected String usingPoolName;
    private String masterPoolName;
    protected ADFPoolAttributes attributes = null;
    protected String gridId;
    protected String locators;
    protected List<IPAddress> locatorHostAndPort;
    protected boolean isMaster;
    protected GridInfo gridInfo;
    private String naming;

    public GridConnectionImpl(String gridId, String locators) {
        this("", gridId, locators, ADFPoolAttributes.getDefaultAttributes());
    }

    public GridConnectionImpl(String naming, String gridId, String locators) {
        this(naming, gridId, locators, ADFPoolAttributes.getDefaultAttributes());
    }

    public GridConnectionImpl(String naming, String gridId, String locators, ADFPoolAttributes attr) {
        this.naming = StringUtils.trimToEmpty(naming);
        this.gridId = gridId;
        this.locators = locators;
        // Parsed once here; both pool builders add one locator per entry of this list.
        this.locatorHostAndPort = RegexParse.parseAddress(locators);
        // Built from the untrimmed naming argument; the two-argument constructor passes "", so
        // gridId "g1" gives "/pool/g1". connect replaces it with the default pool's name when it
        // creates the cache.
        this.usingPoolName = naming + "/pool/" + gridId;
        // With naming "" this is "pool/master", the key under which initCacheWithPool also files
        // the default pool.
        this.masterPoolName = naming + "pool/" + "master";
        this.attributes = attr;
    }

    /**
     * Returns null for a null name and an empty Properties when the resource is missing. When
     * reading fails, it prints the stack trace and returns whatever was read so far.
     */
    public Properties loadPropertyFile(String configFile) {
        if (configFile == null) {
            return null;
        }

        Properties prop = new Properties();
        // getResource gives null when the file is not on the classpath; an empty Properties is
        // returned then.
        URL url = Thread.currentThread().getContextClassLoader().getResource(configFile);
        if (url == null) {
            return prop;
        }
        LogUtil.getCoreLog().info("Load prop file from:{}", url.toString());

        try (InputStream in = url.openStream()) {
            prop.load(in);
            // Re-puts each entry under the string form of its key.
            prop.forEach((k, v) -> {
                prop.put(k.toString(), v);
            });
        } catch (IOException e) {
            e.printStackTrace();

        }
        return prop;
    }


    /*
    * Creates a client cache whose default pool points to the configured
    * locators, and registers that pool under the master pool name.
    * */
    protected Pool initCacheWithPool() {
        LogUtil.getCoreLog().debug("start to create client cache with pool, locators:{}/{}, attributes:{}", usingPoolName, locators,
                attributes);

        ClientCacheFactory cf = new ClientCacheFactory();
        // With the multi-user flag on, the auth-init class and the service account settings are
        // passed to ADFConfigHelper.getProperty with a fallback. The auth-init fallback is the
        // ADFClientCredentialInit factory name; the account fallbacks come from
        // gfsecurity.properties. When that file is missing, the fallback values are null.
        if (ADFConfigHelper.getBoolean("client.multiple.user.enabled")) {
            Properties prop = this.loadPropertyFile("gfsecurity.properties");
            cf.set("security-client-auth-init",
                    ADFConfigHelper.getProperty("security-client-auth-init", ADFClientCredentialInit.class.getName() + ".create"));
            cf.set("security-service-account-username",
                    ADFConfigHelper.getProperty("security-service-account-username", prop.getProperty("security-service-account-username")));
            cf.set("security-service-account-password",
                    ADFConfigHelper.getProperty("security-service-account-password", prop.getProperty("security-service-account-password")));
        }

        // These pool settings mirror those buildPoolFactory applies, plus single-hop and PDX
        // read-serialized, which only this cache path sets.
        cf.setPoolPRSingleHopEnabled(attributes.isPrSingleHopEnabled());

        cf.setPoolMultiuserAuthentication(attributes.isMultiuserAuthentication());
        cf.setPoolReadTimeout(attributes.getReadTimeout());
        cf.setPoolRetryAttempts(attributes.getRetryAttempts());
        cf.setPoolMaxConnections(attributes.getMaxConnections());
        cf.setPoolMinConnections(attributes.getMinConnections());
        cf.setPoolFreeConnectionTimeout(attributes.getFreeConnectionTimeout());
        cf.setPoolSubscriptionEnabled(attributes.isSubscriptionEnabled());
        cf.setPdxReadSerialized(attributes.isPdxReadSerialized());
        for (IPAddress hop : locatorHostAndPort) {
            cf.addPoolLocator(hop.getHost(), hop.getPort());
        }

        // create builds the JVM-wide client cache; its default pool carries the settings above,
        // and connect then adopts that pool's name as usingPoolName.
        ClientCache cache = cf.create();
        Pool pool = cache.getDefaultPool();

        // Also files the pool under masterPoolName in the map PoolManager.getAll returns.
        PoolManager.getAll().put(masterPoolName, pool);
        // These two upgrade calls run after the cache exists, and only on this first-connection
        // path.
        TypeRegistryExt.upgradeClientTypeRegistration();
        SingleHopClientThreadPoolExecutor.upgradeSingleHopClientThreadPoolExecutor();
        return pool;
    }

    protected PoolFactoryImpl buildPoolFactory() {
        LogUtil.getCoreLog().debug("start to buildPoolFactory ,ipAddresses:{}, attributes:{}", locatorHostAndPort, attributes);

        PoolFactory pf = PoolManager.createFactory();
        pf.setReadTimeout(attributes.getReadTimeout());
        pf.setRetryAttempts(attributes.getRetryAttempts());
        pf.setMaxConnections(attributes.getMaxConnections());
        pf.setMinConnections(attributes.getMinConnections());
        pf.setFreeConnectionTimeout(attributes.getFreeConnectionTimeout());
        pf.setSubscriptionEnabled(attributes.isSubscriptionEnabled());
        pf.setMultiuserAuthentication(attributes.isMultiuserAuthentication());
        for (IPAddress locator : locatorHostAndPort) {
            pf.addLocator(locator.getHost(), locator.getPort());
        }

        // The factory is cast so createPool can call create on the implementation type; any other
        // factory type raises ADFException.
        if (pf instanceof PoolFactoryImpl) {
            return (PoolFactoryImpl) pf;
        } else
            throw new ADFException("poolFactory is not instance of PoolFactoryImpl");
    }

    /**
     * True once any GemFire cache exists in the JVM, which sends connect down the named-pool path
     * instead of building a cache.
     */
    protected boolean validateGemfireCache() {
        GemFireCacheImpl cache = GemFireCacheImpl.getInstance();
        return cache != null;
    }

    @Override
    public boolean connect() {
        try {
            Pool pool = null;
            if (validateGemfireCache()) {
                pool = createPool();
            } else {
                pool = initCacheWithPool();
                // The default pool's name replaces usingPoolName so getPool and close find it
                // later.
                this.usingPoolName = pool.getName();
            }

            // The connected flag is set only on success; close clears it and disconnect does not.
            connectStatus.set(true);
            gridInfo = new GridInfo();
            gridInfo.setGridName(gridId);
            gridInfo.setLocators(locators);
            LogUtil.getCoreLog().debug("Grid connected , gridId:{}/{}", gridId, locators);
            return true;
        } catch (Exception e) {
            LogUtil.getCoreLog().error("Connct to grid error, gridId={} hosts={}, reason:{}", gridId, locators, e.getMessage());
            throw e;
        }
    }

    public void close() {
        LogUtil.getCoreLog().info("Close grid connection ");
        // Nothing happens when no pool is registered under usingPoolName, and connectStatus then
        // stays as it was.
        if (this.getPool() != null) {
            this.getPool().destroy();
            // Destroying the pool clears connectStatus, so isConnected no longer reports a
            // connection afterwards.
            connectStatus.set(false);
            PoolManager.getAll().remove(usingPoolName);
        }
    }

    public String getPoolName() {
        return usingPoolName;
    }

    @Override
    public Pool getPool() {
        // Looked up on every call rather than held, so the result is null before connect and after
        // close removes the name.
        return PoolManager.find(usingPoolName);
    }

    protected Pool createPool() {
        String poolName = usingPoolName;

        // An existing pool with the same name is reused, so two connections to one gridId under
        // the same naming share one pool.
        Pool pool = PoolManager.find(poolName);

        if (pool == null) {
            LogUtil.getCoreLog().debug("not found pool in Poolmanager. start to create pool use PoolFactory. attributes:{}", attributes);

            PoolFactoryImpl pf = buildPoolFactory();
            pool = pf.create(poolName);
        }

        LogUtil.getCoreLog().debug("find Pool in Poolmanager. poolName:{}, Pool:{}", pool.getName(), pool);

        return pool;
    }

    @Override
    public boolean isConnected() {
        return connectStatus.get();
    }

    @Override
    public boolean disconnect() {
        // Returns false and changes neither the pool nor connectStatus.
        return false;
    }

    public boolean isMaster() {
        return isMaster;
    }

    public void setMaster(boolean isMaster) {
        this.isMaster = isMaster;
    }

    @Override
    public GridInfo getGridInfo() {
        // Null until connect succeeds; it then holds the grid id as its name and the raw locator
        // string.
        return this.gridInfo;
    }

    @Override
    public String toString() {
        return "{" +
                "connectStatus=" + connectStatus +
                ", usingPoolName='" + usingPoolName + '\'' +
                ", gridId='" + gridId + '\'' +
                ", locators='" + locators + '\'' +
                ", isMaster=" + isMaster +
                ", gridInfo=" + gridInfo +
                ", naming='" + naming + '\'' +
                '}';
    }
}
