/*
 * Base for builders that turn an adf-curation element into generated XML and Java files. Every
 * constructor call passes the DateInner and StringInner sources to FileUtil.loadFileToTarget and
 * records both file names under one package path in the shared VOEntity map. Subclasses then fill
 * the XML entity, code entity and Velocity context declared here.
 */
package com.draledor.adf.curation.schema;

import com.draledor.adf.curation.element.AdfCurationElement;
import com.draledor.adf.curation.entity.CodeEntity;
import com.draledor.adf.curation.entity.VOEntity;
import com.draledor.adf.curation.entity.XMLEntity;
import com.draledor.adf.curation.util.FileUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.velocity.VelocityContext;

public abstract class CurationBuilder implements Customize {
	Log log = LogFactory.getLog(CurationBuilder.class);

	public CurationBuilder() {
		String dateInnerSource = "inner/DateInner.java";
		String stringInnerSource = "inner/StringInner.java";
		FileUtil.loadFileToTarget(dateInnerSource, "/DateInner.java");
		FileUtil.loadFileToTarget(stringInnerSource, "/StringInner.java");
		VOEntity voEntity = VOEntity.getInstance();
		voEntity.put("DateInner.java", "com/draledor/inner");
		voEntity.put("StringInner.java", "com/draledor/inner");
	}

	protected XMLEntity xmlEntity = new XMLEntity();
	protected CodeEntity codeEntity = new CodeEntity();
	protected VelocityContext context = new VelocityContext();
	protected AdfCurationElement adfCuration = null;
	/**
	 * Subclasses set this once validation has run, so that the check is done only once.
	 */
	protected boolean flag = false;

	/**
	 * Returns the text after the last dot, e.g. "a.b.Job" gives "Job"; with no dot lastIndexOf is
	 * -1, so the whole string is returned. Null or empty input logs an error and returns null.
	 */
	protected String getExecutionClassName(String s) {
		if (StringUtils.isEmpty(s)) {
			log.error("========== ERROR ==========: the executionClassName is required in tag adf-curation");
            return null ;
		}
		int indexOf = s.lastIndexOf(".");
		String substring = s.substring(indexOf + 1);
		return substring;
	}
}
