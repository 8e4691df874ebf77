/*
 * Command-line JMX poller that connects over RMI and, every interval, prints all attributes of one
 * MBean as a pipe-separated row, with the header of names repeated every ten rows. Given no
 * arguments, main substitutes a fixed argument set that targets the "akka:type=Cluster" MBean on
 * port 3251, not the field defaults. Like JmxClient, it runs until a remote call throws or the
 * process is stopped.
 */
package com.draledor.adf.curation.jmx;

import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.grid.utils.Util;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.MBeanInfo;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.naming.ServiceUnavailableException;

import org.kohsuke.args4j.Option;

public class NodeInfo {

  /**
   * These defaults apply only when arguments are given but leave out the matching option.
   */
  @Option(name = "-host")
  private String host = "localhost";

  @Option(name = "-port")
  private int port = 22340;

  @Option(name = "-inv")
  private long interval = 2000;

  @Option(name = "-object")
  private String objectName = "adf:name=curation";

  JMXServiceURL url;
  JMXConnector jmxc = null;

  /**
   * Retries without limit, sleeping 5000 ms after each IOException, until a connector opens.
   */
  private void connect() {
    while (true) {
      try {
        url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
        jmxc = null;
        jmxc = JMXConnectorFactory.connect(url, null);
        return;
      } catch (final IOException e) {
        System.out.println("Error:" + e.getMessage());
        Util.sleep(5000);
      }
    }
  }

  private void status() throws Exception {
    final MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();

    final ObjectName mbeanName = new ObjectName(objectName);
    final MBeanInfo info = mbsc.getMBeanInfo(mbeanName);

    // Names are read once from MBeanInfo and reused for every poll.
    final String[] names = new String[info.getAttributes().length];
    final StringBuilder nss = new StringBuilder();
    for (int i = 0; i < info.getAttributes().length; i++) {
      names[i] = info.getAttributes()[i].getName();
      nss.append("").append(names[i]).append(" | ");
    }

    int n = 0;

    while (true) {
      // n starts at 0, so the header prints before rows 1, 11, 21 and so on.
      if ((n++) % 10 == 0) {
        System.out.println(nss.toString());
      }
      final AttributeList attrList = mbsc.getAttributes(mbeanName, names);

      final StringBuilder buil = new StringBuilder();
      final List<Attribute> list = attrList.asList();
      // Orders the returned attributes by their position in names so values line up with the
      // header columns.
      list.sort(new Comparator<Attribute>() {
        @Override
        public int compare(final Attribute o1, final Attribute o2) {
          return Integer.compare(Arrays.asList(names).indexOf(o1.getName()), Arrays.asList(names).indexOf(o2.getName()));
        }
      });
      // Only returned attributes are printed, with no placeholder, so a row has fewer columns than
      // the header when the server leaves one out.
      list.forEach(attr -> {
        buil.append("").append(attr.getValue()).append(" | ");
      });
      System.out.println(buil.toString());

      Util.sleep(interval);
    }
  }

  private void doit() throws Exception {
    connect();
    status();
  }

  public static void main(final String[] args) {
    final String[] defaultArgs = {"-port", "3251", "-host", "node-host.example", "-object", "akka:type=Cluster"};
    final NodeInfo client = new NodeInfo();
    // Null or empty args trigger the whole default set; any argument at all disables it, and unset
    // options keep the field defaults.
    CurationUtils.parseCommandLine((args == null || args.length <= 0) ? defaultArgs : args, client);
    try {
      // A ServiceUnavailableException gets one full retry of connect and polling; other
      // exceptions, or a second failure, are printed and main returns.
      client.doit();
    } catch (final ServiceUnavailableException e) {
      try {
        client.doit();
      } catch (final Exception e1) {
        e1.printStackTrace();
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }
}
