package com.draledor.adf.curation.element;

import com.draledor.adf.curation.entity.Constant;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps a <parameter> element of a method, e.g.
 * <parameter name="userId" value="userId" operator=">=" relationship="and" group="group1"/>;
 * MethodElement turns each into one ADFCriteria variable of the generated query.
 */
@XStreamAlias("parameter")
public class ParameterElement implements Serializable {

	@XStreamAsAttribute
	String name;

	@XStreamAsAttribute
	String value;

	@XStreamAsAttribute
	String operator;

	@XStreamAsAttribute
	String relationship = "and";

	@XStreamAsAttribute
	String group;

	@XStreamAsAttribute
	String hardCode;

	/**
	 * Name of the ADFCriteria variable this parameter is declared as; not read from XML.
	 */
	@XStreamOmitField
	String var;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getGroup() {
		return group;
	}

	public String getRelationship() {
		return relationship;
	}

	public String getHardCode() {
		return hardCode;
	}

	/**
	 * Named once on first use, e.g. criteria3, from the parameter counter that also numbers the
	 * group variables, so names stay unique across all methods generated in one run.
	 */
	public String getVar() {
		if (StringUtils.isEmpty(var)) {
			var = StringUtils.join("criteria", Constant.ATOMIC_INTEGER_PARAMETER.incrementAndGet());
		}
		return var;
	}
}
