package com.draledor.adf.grid.security.rest;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;

/**
 * A request entity without body whose Content-Type header is the given media type. The header is
 * set as text, so a wildcard type (MediaType.ALL) is taken as it is.
 */
public class ADFHttpEntity extends HttpEntity<Object> {

	public ADFHttpEntity(MediaType contentType) {
		super(contentTypeHeaders(contentType));
	}

	private static HttpHeaders contentTypeHeaders(MediaType contentType) {
		HttpHeaders headers = new HttpHeaders();
		headers.set(HttpHeaders.CONTENT_TYPE, contentType.toString());
		return headers;
	}
}
