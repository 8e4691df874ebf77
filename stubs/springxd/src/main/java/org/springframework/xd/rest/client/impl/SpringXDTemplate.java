/*
 * Stand-in for Spring XD's REST client org.springframework.xd.rest.client.impl.SpringXDTemplate
 * (spring-xd-rest-client 1.2/1.3), which no registry serves. Only the members the program calls.
 * Unlike the real client it does not read the admin server's root links first; the job and module
 * operations call the admin REST API's fixed paths under the given URI.
 */
package org.springframework.xd.rest.client.impl;

import java.net.URI;

import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Client of a Spring XD admin server.
 */
public class SpringXDTemplate {

	private final JobTemplate jobTemplate;

	private final ModuleTemplate moduleTemplate;

	/**
	 * @param factory
	 * 		makes the HTTP requests (credentials, TLS).
	 * @param baseURI
	 * 		admin server, e.g. http://127.0.0.1:9393
	 */
	public SpringXDTemplate(ClientHttpRequestFactory factory, URI baseURI) {
		RestTemplate restTemplate = new RestTemplate(factory);
		String base = baseURI.toString();
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		jobTemplate = new JobTemplate(restTemplate, base);
		moduleTemplate = new ModuleTemplate(restTemplate, base);
	}

	public JobTemplate jobOperations() {
		return jobTemplate;
	}

	public ModuleTemplate moduleOperations() {
		return moduleTemplate;
	}
}
