/*
 * Builds an annotation-driven Spring application context from one configuration class and logs
 * that it started.
 */
package com.draledor.adf.grid.utils;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class SpringBeanUtils {

	/**
	 * Starts the Spring context of the given configuration class.
	 */
	public static ApplicationContext initContext(Class<?> configClass) {
		// This constructor registers the class and refreshes the context, so the beans are created
		// before it returns.
		ApplicationContext context = new AnnotationConfigApplicationContext(configClass);
		LogUtil.getCoreLog().info("Spring context started from {}", configClass.getName());
		return context;
	}
}
