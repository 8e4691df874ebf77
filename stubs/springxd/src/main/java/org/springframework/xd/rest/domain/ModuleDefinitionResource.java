/*
 * Stand-in for Spring XD's org.springframework.xd.rest.domain.ModuleDefinitionResource
 * (spring-xd-rest-domain 1.2/1.3), which no registry serves. Only the members the program calls;
 * read from the admin server's JSON.
 */
package org.springframework.xd.rest.domain;

/**
 * A module known to the XD admin server.
 */
public class ModuleDefinitionResource {

	private String name;

	/**
	 * a RESTModuleType name
	 */
	private String type;

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}
}
