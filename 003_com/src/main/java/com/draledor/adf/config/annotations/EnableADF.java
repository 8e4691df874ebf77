package com.draledor.adf.config.annotations;

import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.grid.client.api.support.BasicGridService;
import com.draledor.adf.grid.support.context.ADFContext;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;

/**
 * Adds the ADF client beans to the Spring context of the annotated class: the ADFContext holder
 * (through which ADFContext.getBean finds this context), the ADFService bean and the
 * BasicGridService bean "_adf_basic".
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(EnableADF.ADFConfiguration.class)
public @interface EnableADF {

	@Configuration
	class ADFConfiguration {

		@Bean
		public ADFContext adfContext() {
			return new ADFContext();
		}

		@Bean
		public ADFService adfService() {
			return new ADFService();
		}

		@Bean(name = "_adf_basic")
		@Primary
		public BasicGridService basicGridService() {
			return new BasicGridService();
		}
	}
}
