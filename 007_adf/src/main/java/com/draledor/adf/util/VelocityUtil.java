package com.draledor.adf.util;

import java.io.StringWriter;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * 
 * Velocity unit
 *
 */
public final class VelocityUtil {
	
    /**
     * Render a Velocity template with the given context
     * 
     * @param context
     * 		Velocity context.
     * @param vm
     * 		velocity template file.
     * @return StringBuffer
     */
    public static StringBuffer generateCEInstance(VelocityContext context, String vm){
		// A new engine is built and initialised with all loaded properties on every call, so the
		// template settings come from velocity.properties.
		VelocityEngine engine = new VelocityEngine();
		PropertiesUtil propertiesUtil = PropertiesUtil.getInstance();
		engine.init(propertiesUtil.getProperties());
		
		Template template = engine.getTemplate(vm);
		StringWriter writer = new StringWriter();
		template.merge(context, writer);
		// The rendered text is returned in the writer's own buffer.
		return writer.getBuffer();
    }
}
