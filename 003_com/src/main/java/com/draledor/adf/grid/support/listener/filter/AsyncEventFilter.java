package com.draledor.adf.grid.support.listener.filter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

/**
 * Marks an IAsyncEventFilter bean; the component scan picks it up and
 * ServerInternalBeanPosterProcessor registers it with the asyncFilter manager.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
public @interface AsyncEventFilter {
}
