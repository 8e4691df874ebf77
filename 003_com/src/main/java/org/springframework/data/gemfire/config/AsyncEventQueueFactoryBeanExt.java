/*
 * Async event queue factory bean that names its queue after the first bean depending on it, so a
 * queue used by a region gets a name derived from that region. setApplicationContext must run
 * before getName, and the context must be an AbstractApplicationContext because getName casts it
 * to reach the bean factory.
 */
package org.springframework.data.gemfire.config;

import com.gemstone.gemfire.cache.Cache;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.support.AbstractApplicationContext;
import org.springframework.data.gemfire.wan.AsyncEventQueueFactoryBean;
import org.springframework.util.StringUtils;

public class AsyncEventQueueFactoryBeanExt extends AsyncEventQueueFactoryBean implements ApplicationContextAware {

	public AsyncEventQueueFactoryBeanExt(Cache cache) {
		super(cache);
	}

	ApplicationContext context;

	@Override
	public String getName() {

		String name = super.getName();

		AbstractApplicationContext currentContext = (AbstractApplicationContext) context;

		String[] names = currentContext.getBeanFactory().getDependentBeans(name);

		if (names != null && names.length > 0) {
			String regionName = names[0];
			
			// Example: dependent bean "/orders/items" gives "AQ__orders_items".
			String queueName = "AQ_" + StringUtils.replace(String.valueOf(regionName), "/", "_");
			return queueName;
		}

		// Reached only without dependents, so the configured name is returned.
		return (names != null && names.length > 0) ? names[0]  : name;
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.context = applicationContext;
	}
}
