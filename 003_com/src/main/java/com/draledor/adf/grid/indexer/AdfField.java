package com.draledor.adf.grid.indexer;

import java.io.Serializable;

/**
 * Index definition of one field: its name, how it is indexed and whether its value is stored in
 * the document. Fields are equal when their names are.
 */
public class AdfField implements Serializable, Cloneable {

	private static final long serialVersionUID = -3604513432417262427L;

	private String name;
	private AdfFieldType fieldType;
	private boolean stored;
	private boolean required;

	/**
	 * A field without a given type is indexed like the default dynamic field: one stored term of
	 * the whole value.
	 */
	public AdfField(String name) {
		this(name, AdfFieldType.TEXT_STRINGS, true, false);
	}

	public AdfField(String name, AdfFieldType fieldType, boolean stored, boolean required) {
		this.name = name;
		this.fieldType = fieldType;
		this.stored = stored;
		this.required = required;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public AdfFieldType getFieldType() {
		return fieldType;
	}

	public boolean isStored() {
		return stored;
	}

	@Override
	public AdfField clone() throws CloneNotSupportedException {
		return (AdfField) super.clone();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof AdfField)) {
			return false;
		}
		String other = ((AdfField) obj).name;
		return name == null ? other == null : name.equals(other);
	}

	@Override
	public int hashCode() {
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		return "AdfField [name=" + name + ", fieldType=" + fieldType + ", stored=" + stored + ", required=" + required + "]";
	}
}
