/*
 * Stand-in for Spring XD's org.springframework.xd.rest.domain.RESTModuleType (spring-xd-rest-domain
 * 1.2/1.3), which no registry serves; the module types the XD admin REST API takes.
 */
package org.springframework.xd.rest.domain;

/**
 * Type of an XD module, as it appears in the admin server's module URLs.
 */
public enum RESTModuleType {
	source, processor, sink, job
}
