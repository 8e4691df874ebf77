package com.draledor.adf.curation.convert;

import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;

/**
 * XStream reflection provider for the annotated curation elements: each element is built through
 * its no-arg constructor, so field defaults (empty lists, chunkSize "1000", trim false, ...) hold
 * for whatever the XML leaves out. XStream's default provider skips constructors and leaves those
 * fields null.
 */
public class AnnotationJavaReflectionProvider extends PureJavaReflectionProvider {

	public AnnotationJavaReflectionProvider() {
		super();
	}
}
