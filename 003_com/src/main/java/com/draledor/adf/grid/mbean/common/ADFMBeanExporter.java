/*
 * Exports Spring-managed beans through GemFire's SystemManagementService instead of a plain
 * MBeanServer, registering each bean and federating it with that service.
 */
package com.draledor.adf.grid.mbean.common;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.management.ManagementService;
import com.gemstone.gemfire.management.internal.SystemManagementService;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.jmx.export.MBeanExportException;
import org.springframework.jmx.export.MBeanExporter;

public class ADFMBeanExporter extends MBeanExporter
{

	private SystemManagementService service;

	private BeanFactory beanFactory;

	@Override
	public void setBeanFactory(BeanFactory beanFactory)
	{
		super.setBeanFactory(beanFactory);
		this.beanFactory = beanFactory;
	}

	public ADFMBeanExporter()
	{
		// Looks up the management service for the existing cache, so a cache must already exist
		// when Spring builds this exporter.
		service = (SystemManagementService)ManagementService.getManagementService(CacheFactory.getAnyInstance());
	}

	@Override
	public ObjectName registerBeanNameOrInstance(Object mapValue, String beanKey) throws MBeanExportException {
		if(this.service != null){
			// A String map value is treated as a bean name and resolved through the factory saved
			// in setBeanFactory.
			if(mapValue instanceof String && this.beanFactory != null) mapValue = this.beanFactory.getBean((String) mapValue);
			try{
				ObjectName objectName = getObjectName(mapValue, beanKey);
				service.registerInternalMBean(mapValue, objectName);
				// Federation uses the first interface the bean's class declares as the MXBean
				// type, so that interface must come first.
				service.federate(objectName, mapValue.getClass().getInterfaces()[0], true);
			}
			catch(MalformedObjectNameException e){
				throw new MBeanExportException("Unable to generate ObjectName for MBean [" + mapValue + "]", e);
			}
		}
		// Returns null rather than the registered name. When no service was found, nothing is
		// registered at all.
		return null;
	}

}
