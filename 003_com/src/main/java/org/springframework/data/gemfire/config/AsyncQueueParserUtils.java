/*
 * Gives unnamed async event queues inherited from a region template a name derived from the region
 * element's id, and sets the resulting array on the region's builder. Nothing changes unless the
 * template bean is registered, the element has a non-empty id and the template holds a non-empty
 * asyncEventQueues array. Named queues are kept as they are. Each unnamed one is rebuilt as a new
 * bean definition with a new property set carrying the name, with batch conflation turned off when
 * enable-temporal is true.
 */
package org.springframework.data.gemfire.config;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.beans.factory.support.ManagedArray;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

public class AsyncQueueParserUtils {

	public static void parseAsyncQueueName(Element element, DefaultListableBeanFactory dlbf,
			BeanDefinitionBuilder regionBuilder, String templateName) {

		if (dlbf.containsBean(templateName)) {

			BeanDefinition bd = dlbf.getBeanDefinition(templateName);
			String enableTemporal = element.getAttribute("enable-temporal");
			Object id = element.getAttribute("id");

			// getAttribute returns an empty string for a missing attribute, so this test covers
			// both cases.
			if (null != id && !"".equals(id)) {
				ManagedArray queueArray = (ManagedArray) bd.getPropertyValues().get("asyncEventQueues");
				if (queueArray != null && queueArray.size() > 0) {

					ManagedArray newQueueArray = new ManagedArray(queueArray.getElementTypeName(), queueArray.size());

					for (int i = 0; i < queueArray.size(); i++) {
						GenericBeanDefinition queue = (GenericBeanDefinition) queueArray.get(i);
						MutablePropertyValues mpvs = queue.getPropertyValues();
						if (mpvs.contains("name")) {
							newQueueArray.add(queue);
						} else {
							// Example: id "/trade" gives "AQ__trade".
							String queueName = "AQ_" + StringUtils.replace(String.valueOf(id),"/","_");
							
							MutablePropertyValues newMpvs = new MutablePropertyValues(mpvs);
							newMpvs.add("name", queueName);

							temporalConflationDisable(enableTemporal, newMpvs);
							GenericBeanDefinition newQueue = new GenericBeanDefinition(queue);
							newQueue.setPropertyValues(newMpvs);
							newQueueArray.add(newQueue);
						}
					}

					regionBuilder.addPropertyValue("asyncEventQueues", newQueueArray);
				}

			}
		}
	}

	/**
	 * Only an enable-temporal value that parses as true, in any case, adds
	 * batchConflationEnabled=false. Blank or other values leave the property as inherited.
	 */
	private static void temporalConflationDisable(String enableTemporal, MutablePropertyValues mpvs) {
		if (StringUtils.hasText(enableTemporal)) {
			boolean isEnable = Boolean.parseBoolean(enableTemporal);
			if (isEnable) {
				mpvs.addPropertyValue("batchConflationEnabled", false);
			}
		}
	}

}
