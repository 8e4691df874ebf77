/*
 * Static factories that build ADFHttpEntity instances, each fixed to one media type: form-encoded
 * for create, JSON for the default and JSON factories, and the wildcard type for
 * createAllHttpEntity.
 */
package com.draledor.adf.grid.security.rest;

import org.springframework.http.MediaType;

public class ADFHttpEntityBuilder {
    
    private static final MediaType contentType = MediaType.APPLICATION_JSON;

    public static ADFHttpEntity create() {
        return new ADFHttpEntity(MediaType.APPLICATION_FORM_URLENCODED);
    }

    public static ADFHttpEntity createDefault() {
    	
        return new ADFHttpEntity(contentType);
    }

    public static ADFHttpEntity createApplicationJsonHttpEntity() {
        return new ADFHttpEntity(MediaType.APPLICATION_JSON);
    }

    public static ADFHttpEntity createAllHttpEntity() {
        return new ADFHttpEntity(MediaType.ALL);
    }

}
