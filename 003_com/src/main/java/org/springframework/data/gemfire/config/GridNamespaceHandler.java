/*
 * Registers the standard GemFire namespace parsers first, so the later registrations replace those
 * for replicated-region, partitioned-region and async-event-queue with the extended parsers.
 */
package org.springframework.data.gemfire.config;

public class GridNamespaceHandler extends GemfireNamespaceHandler {

	@Override
	public void init() {
		super.init();
		
		registerBeanDefinitionParser("replicated-region", new ReplicatedRegionParserExt());
		registerBeanDefinitionParser("partitioned-region", new PartitionedRegionParserExt());
		
		registerBeanDefinitionParser("async-event-queue", new AsyncEventQueueParserExt());
	
	}

}
