/*
 * Renders Velocity templates into text buffers. generateCEInstance builds a new engine on each
 * call and configures it with all the shared PropertiesUtil settings, so template lookup follows
 * whatever resource loader those properties name. processVMWithInlineFunction instead loads
 * templates as files under file.storage.path.
 */
package com.draledor.adf.curation.util;

import java.io.InputStream;
import java.io.StringWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public final class VelocityUtil {

	static Log log = LogFactory.getLog(FileUtil.class);

	/**
	 * Merges the context into the given velocity template.
	 *
	 * @param context
	 * @param vm
	 * @return
	 */
	public static StringBuffer generateCEInstance(VelocityContext context, String vm) {
		VelocityEngine engine = new VelocityEngine();
		// Read properties.
		PropertiesUtil propertiesUtil = PropertiesUtil.getInstance();
		// Because each call builds a new engine, property changes made in PropertiesUtil take
		// effect on the next render.
		engine.init(propertiesUtil.getProperties());
		String basepaht = propertiesUtil.getProperty("file.storage.path");
		Template template = engine.getTemplate(vm);
		StringWriter writer = new StringWriter();
		template.merge(context, writer);
		// getBuffer returns the writer's own buffer, so the text is not copied again.
		return writer.getBuffer();
	}

	public static StringBuffer processVMWithInlineFunction(VelocityContext context, String vm) {
		PropertiesUtil propertiesUtil = PropertiesUtil.getInstance();
		String basePath = propertiesUtil.getProperty("file.storage.path");
		VelocityEngine engine = new VelocityEngine();
		engine.setProperty("resource.loader", "file");
		// vm is then a path relative to file.storage.path, e.g. job.vm for <base>/job.vm.
		engine.setProperty("file.resource.loader.path", basePath);
		StringWriter writer = new StringWriter();
		Template template = engine.getTemplate(vm);
		template.merge(context, writer);
		return writer.getBuffer();
	}
	public static void main(String[] args) {
		ClasspathResourceLoader loader = new ClasspathResourceLoader();
		loader.getClass().getResource("velocity.properties");
		String sysRoot = VelocityUtil.class.getResource("").getPath();
		System.out.println(sysRoot);
		InputStream resourceStream = loader.getResourceStream("velocity.properties");
		System.out.println(resourceStream);
	}

}
