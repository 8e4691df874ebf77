/*
 * Turns a curation XML definition on the classpath into a Customize object. One shared XStream,
 * set up once for the annotated AdfCurationElement model, parses the file, and
 * CurationBuilderFactory builds the object chosen by type.
 */
package com.draledor.adf.curation.util;

import com.draledor.adf.curation.convert.AnnotationJavaReflectionProvider;
import com.draledor.adf.curation.element.AdfCurationElement;
import com.draledor.adf.curation.schema.CurationBuilderFactory;
import com.draledor.adf.curation.schema.Customize;
import com.thoughtworks.xstream.XStream;

import java.io.File;

public class CurationSchemaUtil {
	private static XStream xstream = new XStream(new AnnotationJavaReflectionProvider());

	static {
		xstream.autodetectAnnotations(true);
		xstream.processAnnotations(AdfCurationElement.class);
	}

	public static Customize init(String path, String type) {
		File file =FileUtil.readFile(path);
		AdfCurationElement model = (AdfCurationElement) xstream.fromXML(file);
		// The name set here is the resource's own file name, whether it was read in place or
		// copied out of a jar.
		model.setXmlName(file.getName());
		Customize customizeCE = CurationBuilderFactory.getInstance().create(type, model);
		return customizeCE;
	}

}
