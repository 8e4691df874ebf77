/*
 * Stand-in for Spring XD's org.springframework.xd.rest.client.impl.ModuleTemplate
 * (spring-xd-rest-client 1.2/1.3, the ModuleOperations of SpringXDTemplate), which no registry
 * serves. Only the members the program calls, over the admin REST API: modules.
 */
package org.springframework.xd.rest.client.impl;

import java.io.IOException;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.io.Resource;
import org.springframework.hateoas.PagedResources;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;
import org.springframework.xd.rest.domain.ModuleDefinitionResource;
import org.springframework.xd.rest.domain.RESTModuleType;

/**
 * Module operations of an XD admin server.
 */
public class ModuleTemplate {

	private final RestTemplate restTemplate;

	private final String base;

	ModuleTemplate(RestTemplate restTemplate, String base) {
		this.restTemplate = restTemplate;
		this.base = base;
	}

	/**
	 * Modules of the given type, or of every type when type is null.
	 */
	public PagedResources<ModuleDefinitionResource> list(RESTModuleType type) {
		String uri = base + "/modules?size=10000" + (type == null ? "" : "&type=" + type.name());
		return restTemplate.exchange(uri, HttpMethod.GET, null,
				new ParameterizedTypeReference<PagedResources<ModuleDefinitionResource>>() {
				}).getBody();
	}

	/**
	 * Uploads a module archive (the jar's bytes as the request body).
	 */
	public ModuleDefinitionResource uploadModule(String name, RESTModuleType type, Resource bytes, boolean force)
			throws IOException {
		return restTemplate.postForObject(base + "/modules/{type}/{name}?force={force}", bytes,
				ModuleDefinitionResource.class, type, name, force);
	}

	/**
	 * The module; the server answers 404, and this throws, when there is no such module.
	 */
	public ModuleDefinitionResource info(String name, RESTModuleType type) {
		return restTemplate.getForObject(base + "/modules/{type}/{name}", ModuleDefinitionResource.class, type, name);
	}

	public void deleteModule(String name, RESTModuleType type) {
		restTemplate.delete(base + "/modules/{type}/{name}", type.name(), name);
	}
}
