package com.draledor.adf.entity;

/**
 * An XD job parsed from a "job create --name ... --definition '...' [--deploy]" string.
 */
public class JobEntity {

	private String name;

	private String definition;

	/**
	 * "--deploy" when the job string asks for deployment, else null
	 */
	private String deploy;

	public JobEntity(String name, String definition, String deploy) {
		this.name = name;
		this.definition = definition;
		this.deploy = deploy;
	}

	public String getName() {
		return name;
	}

	public String getDefinition() {
		return definition;
	}

	public boolean isDeploy() {
		return deploy != null;
	}

	@Override
	public String toString() {
		return "JobEntity{" +
				"name='" + name + '\'' +
				", definition='" + definition + '\'' +
				", deploy='" + deploy + '\'' +
				'}';
	}
}
