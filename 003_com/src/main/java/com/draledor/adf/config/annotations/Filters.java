package com.draledor.adf.config.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The parameter holding the filter keys of an ON_REGION call (a Collection, an array, the keys of
 * a Map, or a single key). With value true the argument only routes the call and is not passed to
 * the remote method; by default it is passed on. On the server the keys routed to the member are
 * in ADFServiceContext under Keys.FILTERS.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Filters {

	boolean value() default false;
}
