/*
 * Spring configuration, switched on by @EnableADF, that supplies post-processor beans. One new
 * InternalBeanInstantiationAwareBeanPostProcessor is created per call, and two bean methods both
 * return the one ServerInternalBeanPosterProcessor held in a field.
 */
package com.gemstone.gemfire.internal;

import com.draledor.adf.config.annotations.EnableADF;
import com.draledor.adf.config.context.InternalBeanInstantiationAwareBeanPostProcessor;
import com.draledor.adf.config.context.ServerInternalBeanPosterProcessor;

import org.springframework.context.annotation.Bean;

@EnableADF
public class HotDeployConfig {

	/**
	 * Created once with the config object; beanPostProcessor and serverInternalBeanPosterProcessor
	 * both hand back this same instance under two bean names.
	 */
	private final ServerInternalBeanPosterProcessor serverPostProcessor = new ServerInternalBeanPosterProcessor();
	
	@Bean
	public ServerInternalBeanPosterProcessor beanPostProcessor(){
		return serverPostProcessor;
	}
	@Bean
	  public InternalBeanInstantiationAwareBeanPostProcessor beanAwareBeanPostProcessor() {
	    return new InternalBeanInstantiationAwareBeanPostProcessor();
	  }
	
	@Bean public ServerInternalBeanPosterProcessor serverInternalBeanPosterProcessor (){
		return serverPostProcessor;
	}
}
