package com.obbenix.gemfire.internal;

import com.draledor.adf.config.annotations.EnableADF;
import com.draledor.adf.config.context.InternalBeanInstantiationAwareBeanPostProcessor;
import com.draledor.adf.config.context.ServerInternalBeanPosterProcessor;

import org.springframework.context.annotation.Bean;

@EnableADF
public class HotDeployConfig {
	
	@Bean
	public ServerInternalBeanPosterProcessor beanPostProcessor(){
		return new ServerInternalBeanPosterProcessor();
	}
	@Bean
	  public InternalBeanInstantiationAwareBeanPostProcessor beanAwareBeanPostProcessor() {
	    return new InternalBeanInstantiationAwareBeanPostProcessor();
	  }
	
	@Bean public ServerInternalBeanPosterProcessor serverInternalBeanPosterProcessor (){
		return new ServerInternalBeanPosterProcessor();
	}
}
