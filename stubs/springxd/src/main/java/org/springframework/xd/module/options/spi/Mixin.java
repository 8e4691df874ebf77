package org.springframework.xd.module.options.spi;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for Spring XD's annotation of the same name (Spring XD is served by no package
 * registry). On a module options class: the options classes whose options it takes in as well.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Mixin {

	Class<?>[] value();
}
