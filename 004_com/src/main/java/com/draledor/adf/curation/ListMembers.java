/*
 * Connects to a JMX endpoint over RMI, reads one MBean's Members attribute and prints each
 * member's text after the '@'. main uses built-in arguments when none are given, then connect,
 * status and close run in that order.
 */
package com.draledor.adf.curation;

import java.io.IOException;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.kohsuke.args4j.Option;

/**
 * Lists the members of a cluster over JMX.
 */
public class ListMembers {

    /**
     * args4j binds these fields to -host, -port and -object. A field default holds only when its
     * option is absent.
     */
    @Option(name = "-host")
    private String host = "localhost";

    @Option(name = "-port")
    private int port = 22340;

    @Option(name = "-object")
    private String objectName = "akka:type=Cluster";


    JMXServiceURL url;
    JMXConnector jmxc = null;

    /**
     * On IOException it prints the message and returns false, so doit skips both status and close.
     */
    private boolean connect() {
        try {
            url = new JMXServiceURL(
                    "service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi");
            jmxc = null;
            jmxc = JMXConnectorFactory.connect(url, null);
            return true;
        } catch (IOException e) {
            System.out.println("Error:"+e.getMessage());
            return false;
        }
    }

    /**
     * The attribute's string form is split on commas. indexOf gives -1 when an entry has no '@',
     * so the whole entry prints. Example: sys@node1:2552 prints node1:2552.
     */
    private void status() throws Exception{
        MBeanServerConnection mbsc  = jmxc.getMBeanServerConnection();
        ObjectName mbeanName = new ObjectName(objectName);
        mbsc.getMBeanInfo(mbeanName);
        Object members = mbsc.getAttribute(mbeanName, "Members");
        if(members!=null){
            String[] str = members.toString().split(",");
            for(String ss : str){
                int i = ss.indexOf("@");
                String name = ss.substring(i+1, ss.length());
                System.out.println(name);
            }
        }
    }

    private void doit() throws Exception {
        boolean connectSuccess = connect();
        if (connectSuccess){
            try {
                status();
            } finally {
                jmxc.close();
            }
        }
    }

    public static void main(String[] args) {
        // When run without arguments, port 3251 is used rather than the field default.
        String[] params = {"-port", "3251", "-host", "member-host.example",};
        params = (args == null || args.length <= 0) ? params : args;
        ListMembers client = new ListMembers();
        CurationUtils.parseCommandLine(params, client);
        try {
            client.doit();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
