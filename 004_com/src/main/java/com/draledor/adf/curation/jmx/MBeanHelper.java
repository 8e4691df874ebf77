package com.draledor.adf.curation.jmx;

import com.draledor.adf.grid.utils.LogUtil;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.modelmbean.ModelMBean;

import org.springframework.jmx.export.annotation.AnnotationJmxAttributeSource;
import org.springframework.jmx.export.assembler.MetadataMBeanInfoAssembler;

/**
 * Registers a bean annotated with Spring's @ManagedResource/@ManagedAttribute/@ManagedOperation
 * as a model MBean on the platform MBean server.
 */
public class MBeanHelper {

	/**
	 * An MBean already registered under the name is replaced, so a run (or a new instance) may
	 * register again. A failure is logged, not thrown.
	 */
	public static synchronized void registerModelMBean(String name, Object bean) {
		try {
			JmxMBeanExporter exporter = new JmxMBeanExporter();
			exporter.setAssembler(new MetadataMBeanInfoAssembler(new AnnotationJmxAttributeSource()));
			ModelMBean mbean = exporter.createAndConfigureMBean(bean, name);

			MBeanServer server = ManagementFactory.getPlatformMBeanServer();
			ObjectName objectName = new ObjectName(name);
			if (server.isRegistered(objectName)) {
				server.unregisterMBean(objectName);
			}
			server.registerMBean(mbean, objectName);
			LogUtil.getCoreLog().info("MBean registered:{}", name);
		} catch (Exception e) {
			LogUtil.getCoreLog().error("MBean not registered:{}", name, e);
		}
	}
}
