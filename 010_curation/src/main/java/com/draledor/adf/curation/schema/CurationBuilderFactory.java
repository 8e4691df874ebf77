/*
 * Picks a curation builder by type code: "F" gives a CurationFullBuilder, "Aggr" a
 * CurationAggregateBuilder, and any other value, null included, gives null. The factory itself is
 * a lazily created shared instance.
 */
package com.draledor.adf.curation.schema;

import com.draledor.adf.curation.element.AdfCurationElement;

public class CurationBuilderFactory {
	private static CurationBuilderFactory instance;

	public static CurationBuilderFactory getInstance() {
		if (instance == null) {
			instance = new CurationBuilderFactory();
		}
		return instance;
	} 
	
	public CurationBuilder create(String type,AdfCurationElement model){
		if("F".equals(type)){
			return new CurationFullBuilder(model) ;
		}else if("Aggr".equals(type)){
			return new CurationAggregateBuilder(model) ;
		}
		
		return null ;
	}
}
