/*
 * Starts and stops this process's JMX access points and holds the four stat MBeans. startJMX
 * creates an RMI registry, starts an RMI connector server over the platform MBean server, then
 * tries an MX4J HTTP adaptor. The register methods publish the stat beans under
 * "adf:type=curation" names through MBeanHelper. updateStatus later points those same beans at new
 * status objects, so they stay registered. stop releases the connector, adaptor and registry. All
 * state is static and shared by every caller.
 */
package com.draledor.adf.curation.jmx;

import com.gemstone.gemfire.admin.internal.InetAddressUtil;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import mx4j.tools.adaptor.http.HttpAdaptor;

public class JmxManager {

  /**
   * Kept static so stop can release them and a repeated startJMX can see the server already
   * running.
   */
  private static JMXConnectorServer jmxConnectorServer;
  private static Registry registry;
  private static HttpAdaptor httpAdaptor;

  /**
   * Synchronized with an early return while the connector is active, so repeated calls do not
   * create a second registry. The port actually used is not returned; it appears only in the log
   * line.
   */
  public static final synchronized void startJMX(int jmxPort, final int htmlPort) {
    if (jmxConnectorServer != null && jmxConnectorServer.isActive()) {
      return;
    }

    final String host = InetAddressUtil.createLocalHost().getHostAddress();

    // A port found in use is swapped for a random one instead of failing the start.
    if (CurationUtils.checkPortUsed(jmxPort)) {
      jmxPort = CurationUtils.randomPort();
    }

    // Any failure creating the registry or connector lands in the outer catch, which only logs;
    // the method never throws.
    try {
      final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
      registry = LocateRegistry.createRegistry(jmxPort);

      final JMXServiceURL jmxServiceURL = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + jmxPort + "/jmxrmi");
      jmxConnectorServer = JMXConnectorServerFactory.newJMXConnectorServer(jmxServiceURL, null, server);
      jmxConnectorServer.start();
      LogUtil.getCoreLog().info("JMX started at:" + jmxConnectorServer.getAddress().toString());

      int finalHtmlPort = htmlPort;
      // A zero htmlPort means the port after jmxPort, so jmxPort 14003 gives the HTTP adaptor
      // 14004.
      if (finalHtmlPort == 0) {
        finalHtmlPort = jmxPort + 1;
      }
      // An HTTP adaptor failure is caught here and logged as a warning, so the RMI connector keeps
      // running without it.
      try {
        final HttpAdaptor adapter = new HttpAdaptor();
        final ObjectName name = new ObjectName("Server:name=HttpAdaptor");
        // The fixed object name lets stop unregister the adaptor by the same name.
        server.registerMBean(adapter, name);
        // Stored before setPort and start so stop can still tear it down if starting fails.
        httpAdaptor = adapter;
        adapter.setPort(finalHtmlPort);
        adapter.setHost(host);
        adapter.start();
        LogUtil.getCoreLog().info("JMX http adapter started at " + host + ":" + finalHtmlPort);
      } catch (Exception e) {
        LogUtil.getCoreLog().warn("JMX HTML not started " + host + ":" + finalHtmlPort, e);
      }

    } catch (final Exception e) {
      LogUtil.getCoreLog().error("JMX start failed on {}:{}.", new Object[]{host, jmxPort, e});
    }
  }

  /**
   * One instance of each stat bean per JVM; registration and updateStatus act on these same
   * objects.
   */
  static CurationRunningStat stat = new CurationRunningStat();
  static CurationClientStat ccStat = new CurationClientStat();
  static CurationAggrStat aggrStat = new CurationAggrStat();
  static CurationShuffleStat wanShuffleStat = new CurationShuffleStat();

  /**
   * Registers the running-stat bean under the base name, then the aggregation, shuffle and
   * connection beans.
   */
  public static final synchronized void registerCurationStatusBean() {
    MBeanHelper.registerModelMBean("adf:type=curation", stat);
    registerCurationAggrStatusBean();
    registerCurationWanShuffleStatusBean();
    registerClientConnectionBean();
  }

  public static final synchronized void registerCurationAggrStatusBean() {
    MBeanHelper.registerModelMBean("adf:type=curation,name=aggr", aggrStat);
  }

  public static final synchronized void registerCurationWanShuffleStatusBean() {
    MBeanHelper.registerModelMBean("adf:type=curation,name=shuffle", wanShuffleStat);
  }

  public static final synchronized void registerClientConnectionBean() {
    MBeanHelper.registerModelMBean("adf:type=curation,name=connection", ccStat);
  }

  /**
   * Not synchronized; a null argument leaves that bean's current status in place, so
   * updateStatus(s, null, null) changes only the running stats.
   */
  public static final void updateStatus(
      final CurationContext.CurationStatus status,
      final CurationContext.AggrStatus aggrStatus,
      final CurationContext.WanShuffleStatus shuffleStatus) {
    if (status != null) {
      stat.status = status;
    }
    if (aggrStatus != null) {
      aggrStat.aggrStatus = aggrStatus;
    }
    if (shuffleStatus != null) {
      wanShuffleStat.stat = shuffleStatus;
    }
  }

  /**
   * Each resource is stopped in its own try so one failure does not skip the rest. The connector
   * reference is kept, but once stopped it is inactive, so startJMX will start again.
   */
  public static final void stop() {
    if (jmxConnectorServer != null) {
      try {
        jmxConnectorServer.stop();
      } catch (final IOException e) {
        e.printStackTrace();
      }
    }
    if (httpAdaptor != null) {
      try {
        httpAdaptor.stop();
        ManagementFactory.getPlatformMBeanServer().unregisterMBean(new ObjectName("Server:name=HttpAdaptor"));
      } catch (final Exception e) {
        e.printStackTrace();
      }
      httpAdaptor = null;
    }
    if (registry != null) {
      try {
        // Passing true unexports even with calls in progress, which releases the registry port for
        // a later createRegistry.
        UnicastRemoteObject.unexportObject(registry, true);
      } catch (final IOException e) {
        e.printStackTrace();
      }
      registry = null;
    }
  }
}
