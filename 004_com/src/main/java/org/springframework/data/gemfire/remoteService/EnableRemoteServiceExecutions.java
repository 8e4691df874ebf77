package org.springframework.data.gemfire.remoteService;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

/**
 * Registers a client proxy bean for every interface annotated with @RemoteServiceApi in the given
 * packages (value and basePackages are the same; with neither, the package of the annotated
 * class). Each bean calls the service named by the annotation, and is named after its interface.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(RemoteServiceExecutionsRegistrar.class)
public @interface EnableRemoteServiceExecutions {

	String[] value() default {};

	String[] basePackages() default {};
}
