package org.springframework.xd.module.options.spi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for Spring XD's annotation of the same name (Spring XD is served by no package
 * registry); only the members this project uses. Marks a setter of a module options class as a
 * module option: value is its description, hidden leaves it out of the option listing.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ModuleOption {

	String value();

	boolean hidden() default false;
}
