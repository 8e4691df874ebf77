package com.draledor.adf.config.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method of a remote service: where a call runs, how the members' results are combined, and
 * the region path used when the call names none.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RemoteMethod {

	InvokeTypes type() default InvokeTypes.ON_SERVER;

	CollectorTypes collectorType() default CollectorTypes.DEFAULT;

	String path() default "";

	enum InvokeTypes {
		/** one server (or member) */
		ON_SERVER,
		/** every server (or member of the group) */
		ON_SERVERS,
		/** the members holding the region's data, narrowed by filter keys */
		ON_REGION
	}

	enum CollectorTypes {
		/** the collector follows the method's return type */
		DEFAULT,
		/** the numbers returned by the members are added up */
		SUM
	}
}
