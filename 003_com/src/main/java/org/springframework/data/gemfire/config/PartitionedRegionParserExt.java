/*
 * Parses partitioned-region elements into PartitionRegionFactoryBeanExt definitions, copying four
 * extra attributes onto the builder before the standard parsing. A region with enable-lucene or
 * enable-temporal true gets its template attribute as parent, or adfPartitionedRegion if there is
 * none. Other regions use the standard parent name. Both template merges run only when a parent
 * name has text and its bean definition is already registered, so a missing template is skipped
 * rather than merged.
 */
package org.springframework.data.gemfire.config;

import org.apache.commons.lang.BooleanUtils;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.StringUtils;
import org.w3c.dom.Element;

public class PartitionedRegionParserExt extends PartitionedRegionParser {

	/**
	 * Default parent bean for temporal or Lucene partitioned regions without a template attribute.
	 */
	public static final String PARTITION_REGION_TEMPLATE = "adfPartitionedRegion";
	
	@Override
	protected Class<?> getRegionFactoryClass() {
		return PartitionRegionFactoryBeanExt.class;
	}
	
	@Override
	protected void doParseRegion(Element element,ParserContext parserContext,
			BeanDefinitionBuilder regionBuilder, boolean subRegion) {
		ParsingUtils.setPropertyValue(element, regionBuilder,"enable-temporal");
        ParsingUtils.setPropertyValue(element, regionBuilder,"enable-lucene");
        ParsingUtils.setPropertyValue(element, regionBuilder,"resolver-columns");
        ParsingUtils.setPropertyValue(element, regionBuilder,"enable-logic-key");
		super.doParseRegion(element, parserContext, regionBuilder, subRegion);
	}
	
	@Override
	void mergeTemplateRegionAttributes(Element element,
			ParserContext parserContext, BeanDefinitionBuilder regionBuilder,
			BeanDefinitionBuilder regionAttributesBuilder) {

		String regionTemplate = getParentName(element);

		if (!StringUtils.hasText(regionTemplate)) {
			return;
		}

		if (parserContext.getRegistry().containsBeanDefinition(regionTemplate)) {
			super.mergeTemplateRegionAttributes(element, parserContext,
					regionBuilder, regionAttributesBuilder);
		} else {
			System.out.println("regionTemplate -------------");
		}

	}
	
	
	@Override
	void mergeTemplateRegionPartitionAttributes(Element element,
			ParserContext parserContext, BeanDefinitionBuilder regionBuilder,
			BeanDefinitionBuilder partitionAttributesBuilder) {
		
		String regionTemplate = getParentName(element);

		if (!StringUtils.hasText(regionTemplate)) {
			return;
		}

		if (parserContext.getRegistry().containsBeanDefinition(regionTemplate)) {
			super.mergeTemplateRegionPartitionAttributes(element, parserContext,
					regionBuilder, partitionAttributesBuilder);
		} else {
			System.out.println("regionTemplate -------------");
		}
		
				
	}

	@Override
	protected String getParentName(Element element) {
		
		String regionTemplate = element.getAttribute("template");
		// BooleanUtils.toBoolean accepts "true", "on" or "yes" in any case. Anything else,
		// including a missing attribute, counts as false.
		boolean enableLucene = BooleanUtils.toBoolean(element.getAttribute("enable-lucene"));
		boolean enableTemporal = BooleanUtils.toBoolean(element.getAttribute("enable-temporal"));

		if(!(enableLucene||enableTemporal)){
			return super.getParentName(element);
		}
		// Example: enable-lucene="true" with no template gives "adfPartitionedRegion"; with
		// template="tpl" it gives "tpl".
		return !StringUtils.isEmpty(regionTemplate)?regionTemplate:PARTITION_REGION_TEMPLATE;
	}
	
}
