/*
 * Parses replicated-region elements into ReplicatedRegionFactoryBeanExt definitions, copying meta,
 * enable-temporal, enable-lucene, enable-logic-key and logic-key-columns onto the builder before
 * standard parsing. A region with enable-lucene or enable-temporal true, as judged by
 * BooleanUtils.toBoolean, takes its template attribute as parent, or adfReplicatedRegion when that
 * attribute is empty. Other regions use the standard parent name.
 */
package org.springframework.data.gemfire.config;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class ReplicatedRegionParserExt extends ReplicatedRegionParser {
	
	public static final String REPLICATE_REGION_TEMPLATE = "adfReplicatedRegion";

	@Override
	protected Class<?> getRegionFactoryClass() {
		return ReplicatedRegionFactoryBeanExt.class;
	}
	@Override
	protected void doParseRegion(Element element,ParserContext parserContext,
			BeanDefinitionBuilder regionBuilder, boolean subRegion) {
		ParsingUtils.setPropertyValue(element, regionBuilder, "meta");
		ParsingUtils.setPropertyValue(element, regionBuilder, "enable-temporal");
        ParsingUtils.setPropertyValue(element, regionBuilder, "enable-lucene");
		ParsingUtils.setPropertyValue(element, regionBuilder, "enable-logic-key");
		ParsingUtils.setPropertyValue(element, regionBuilder, "logic-key-columns");
		super.doParseRegion(element, parserContext, regionBuilder, subRegion);
	}
	
	@Override
	protected String getParentName(Element element) {
		
		String regionTemplate = element.getAttribute("template");
		boolean enableLucene = BooleanUtils.toBoolean(element.getAttribute("enable-lucene"));
		boolean enableTemporal = BooleanUtils.toBoolean(element.getAttribute("enable-temporal"));
		
		if(!(enableLucene||enableTemporal)){
			return super.getParentName(element);
		}
		
		// Example: enable-temporal="yes" and no template gives "adfReplicatedRegion".
		return !StringUtils.isEmpty(regionTemplate)?regionTemplate:REPLICATE_REGION_TEMPLATE;
	}
}
