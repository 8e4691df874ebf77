/*
 * Stand-in for Spring XD's org.springframework.xd.rest.client.impl.JobTemplate
 * (spring-xd-rest-client 1.2/1.3, the JobOperations of SpringXDTemplate), which no registry serves.
 * Only the members the program calls, over the admin REST API: jobs/definitions, jobs/executions.
 */
package org.springframework.xd.rest.client.impl;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.hateoas.PagedResources;
import org.springframework.http.HttpMethod;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.xd.rest.domain.JobDefinitionResource;
import org.springframework.xd.rest.domain.JobExecutionInfoResource;

/**
 * Job operations of an XD admin server.
 */
public class JobTemplate {

	private final RestTemplate restTemplate;

	private final String base;

	JobTemplate(RestTemplate restTemplate, String base) {
		this.restTemplate = restTemplate;
		this.base = base;
	}

	/**
	 * Creates a job definition, deployed when deploy is true.
	 */
	public JobDefinitionResource createJob(String name, String definition, boolean deploy) {
		MultiValueMap<String, Object> values = new LinkedMultiValueMap<String, Object>();
		values.add("name", name);
		values.add("deploy", String.valueOf(deploy));
		values.add("definition", definition);
		return restTemplate.postForObject(base + "/jobs/definitions", values, JobDefinitionResource.class);
	}

	/**
	 * Launches a deployed job; jobParameters is a JSON object of job parameters or null.
	 */
	public void launchJob(String name, String jobParameters) {
		MultiValueMap<String, Object> values = new LinkedMultiValueMap<String, Object>();
		values.add("jobParameters", jobParameters);
		values.add("jobname", name);
		restTemplate.postForObject(base + "/jobs/executions", values, Object.class);
	}

	public PagedResources<JobDefinitionResource> list() {
		return restTemplate.exchange(base + "/jobs/definitions?size=10000&deployments=true", HttpMethod.GET, null,
				new ParameterizedTypeReference<PagedResources<JobDefinitionResource>>() {
				}).getBody();
	}

	public void destroy(String name) {
		restTemplate.delete(base + "/jobs/definitions/{name}", name);
	}

	public PagedResources<JobExecutionInfoResource> listJobExecutions() {
		return restTemplate.exchange(base + "/jobs/executions?size=10000", HttpMethod.GET, null,
				new ParameterizedTypeReference<PagedResources<JobExecutionInfoResource>>() {
				}).getBody();
	}

	public JobExecutionInfoResource displayJobExecution(long jobExecutionId) {
		return restTemplate.getForObject(base + "/jobs/executions/{jobExecutionId}", JobExecutionInfoResource.class,
				jobExecutionId);
	}
}
