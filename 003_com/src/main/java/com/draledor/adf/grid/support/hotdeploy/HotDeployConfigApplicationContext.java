/*
 * An annotation-config Spring context whose scan runs through a HotdeployBeanDefinitionScanner
 * bound to one jar file name rather than the inherited scanner.
 */
package com.draledor.adf.grid.support.hotdeploy;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathBeanDefinitionScanner;

public class HotDeployConfigApplicationContext extends AnnotationConfigApplicationContext{
	 final ClassPathBeanDefinitionScanner scanner;

	public HotDeployConfigApplicationContext(String jarFileName) {
		super();
		this.scanner = new HotdeployBeanDefinitionScanner(this,jarFileName);
	}

	public void scan(String ...basePackages){
		this.scanner.scan(basePackages);
	}
}
