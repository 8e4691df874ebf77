/*
 * The builder returned for type "Aggr": it stores the curation element, but both its XML and Java
 * steps return false without generating anything.
 */
package com.draledor.adf.curation.schema;

import com.draledor.adf.curation.element.AdfCurationElement;

public class CurationAggregateBuilder extends CurationBuilder {

	public CurationAggregateBuilder(AdfCurationElement adfCuration) {
		this.adfCuration = adfCuration;
	}

	@Override
	public boolean builderCEXml() {
		return false;
	}

	@Override
	public boolean builderCEJavaCode() {
		return false;
	}

}
