/*
 * Stand-in for Spring XD's org.springframework.xd.rest.domain.JobDefinitionResource
 * (spring-xd-rest-domain 1.2/1.3), which no registry serves. Only the members the program calls;
 * read from the admin server's JSON.
 */
package org.springframework.xd.rest.domain;

/**
 * A job definition on the XD admin server.
 */
public class JobDefinitionResource {

	private String name;

	public String getName() {
		return name;
	}
}
