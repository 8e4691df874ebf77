package com.draledor.adf.config.context;

import com.gemstone.gemfire.internal.JarClassLoader;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.utils.LogUtil;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.NoUniqueBeanDefinitionException;
import org.springframework.beans.factory.config.InstantiationAwareBeanPostProcessorAdapter;

/**
 * In the context of a hot-deployed jar, a bean whose class is not from a deployed jar (an ADF
 * internal bean, e.g. those of @EnableADF) is not made again: the main context's bean of that
 * class is used.
 */
public class InternalBeanInstantiationAwareBeanPostProcessor extends InstantiationAwareBeanPostProcessorAdapter {

	@Override
	public Object postProcessBeforeInstantiation(Class<?> beanClass, String beanName) throws BeansException {
		if (beanClass.getClassLoader() instanceof JarClassLoader) {
			return null;
		}
		Object existing;
		try {
			existing = ADFContext.getBean(beanClass);
		} catch (NoUniqueBeanDefinitionException e) {
			// a data server's main context holds two ADFContext beans: the one of ds-datastore.xml
			// and the one of @EnableADF's configuration class, which its component scan finds
			existing = ADFContext.getBeans(beanClass).next();
		}
		if (existing != null) {
			LogUtil.getCoreLog().debug("Use the main context's bean for {}/{}", beanName, beanClass.getName());
		}
		return existing;
	}
}
