/*
 * Makes async-event-queue elements build AsyncEventQueueFactoryBeanExt beans, whose queue names
 * follow their dependent region.
 */
package org.springframework.data.gemfire.config;

import org.w3c.dom.Element;

public class AsyncEventQueueParserExt extends AsyncEventQueueParser{

	@Override
	protected Class<?> getBeanClass(Element element) {
		return AsyncEventQueueFactoryBeanExt.class;
	}

}
