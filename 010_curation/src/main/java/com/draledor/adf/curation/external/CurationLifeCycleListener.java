/*
 * Declares three callbacks: one given the raw data builder and a config map, one given the raw
 * data builder that returns a boolean, and one given the view result item.
 */
package com.draledor.adf.curation.external;

import com.draledor.adf.curation.logic.ViewResultItem;
import com.draledor.adf.grid.data.raw.RawDataBuilder;

import java.util.Map;

public interface CurationLifeCycleListener { 
	void beforeCuration(RawDataBuilder rawDataBuilder, Map<String, Object> config); 
	boolean filterRecord(RawDataBuilder rawDataBuilder); 
	void afterCuration(ViewResultItem viewResultItem); 
}
