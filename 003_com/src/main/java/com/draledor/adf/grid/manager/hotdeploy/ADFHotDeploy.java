/*
 * Runtime class annotation that is itself a Spring component marker, so annotated classes are
 * found by component scanning, and subclasses inherit the marking.
 */
package com.draledor.adf.grid.manager.hotdeploy;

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
public @interface ADFHotDeploy {
}
