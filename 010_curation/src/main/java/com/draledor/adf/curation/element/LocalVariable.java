package com.draledor.adf.curation.element;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;

/**
 * Maps a <var> element of a viewRegion's vars, e.g.
 * <var name="country" value="'US'" hook="Util.fn" trim="true" type="String"/>; the builder
 * turns each into a Variable of the generated logic class.
 */
@XStreamAlias("var")
public class LocalVariable implements Serializable {

	@XStreamAsAttribute
	String name;

	@XStreamAsAttribute
	String value;

	@XStreamAsAttribute
	String hook;

	@XStreamAsAttribute
	boolean trim = false;

	@XStreamAsAttribute
	String type;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getHook() {
		return hook;
	}

	public boolean isTrim() {
		return trim;
	}

	public String getType() {
		return type;
	}
}
