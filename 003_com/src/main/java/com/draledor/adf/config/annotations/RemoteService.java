package com.draledor.adf.config.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * Marks a bean whose @RemoteMethod methods clients and other members call through IBiz. The value
 * is the service id and, as a Spring component, also the bean name under which a data server's
 * component scan registers it; with no value Spring derives the bean name (or takes it from
 * another stereotype on the class). ServerInternalBeanPosterProcessor stores each such bean in the
 * remoteService registry under that name.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface RemoteService {

	String value() default "";

	/**
	 * When true, the service takes part in the grid's remote service security checks.
	 */
	boolean securityCheckFlag() default true;
}
