/*
 * Marks a type, and through @Inherited its subclasses, as a Spring component that is retained at
 * runtime and carries a path string.
 */
package com.draledor.adf.client.api.remote;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Component
@Inherited	
public @interface RawDataEventFilter {
	public String  path() default "";	
}
