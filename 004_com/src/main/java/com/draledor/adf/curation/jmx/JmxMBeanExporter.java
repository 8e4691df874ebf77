/*
 * Subclasses Spring's MBeanExporter and overrides createAndConfigureMBean with public access,
 * delegating unchanged to the parent.
 */
package com.draledor.adf.curation.jmx;

import javax.management.modelmbean.ModelMBean;

import org.springframework.jmx.export.MBeanExportException;
import org.springframework.jmx.export.MBeanExporter;

public class JmxMBeanExporter extends MBeanExporter {

  @Override
  public ModelMBean createAndConfigureMBean(final Object managedResource, final String beanKey) throws MBeanExportException {
    return super.createAndConfigureMBean(managedResource, beanKey);
  }


}
