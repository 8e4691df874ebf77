package com.draledor.adf.curation.entity;

/**
 * A variable the generated logic class declares: from a viewRegion var, a ref's value list, a
 * multi's value list or a multiply's var list. Two variables are the same when their names are,
 * so CodeEntity's set keeps the first one added under a name.
 */
public class Variable {

	private String name;

	private String value;

	private String hook;

	private boolean trim;

	private String type;

	public Variable() {
	}

	public Variable(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getHook() {
		return hook;
	}

	public void setHook(String hook) {
		this.hook = hook;
	}

	public boolean isTrim() {
		return trim;
	}

	public void setTrim(boolean trim) {
		this.trim = trim;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Variable)) {
			return false;
		}
		Variable other = (Variable) o;
		return name == null ? other.name == null : name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

}
