/*
 * Plain data holder describing a curation layout: a main region, a view region, sub-regions, and
 * per-region key relations with column mappings.
 */
package test;

import java.util.List;
import java.util.Map;

public class CurationSchema {
	public Region      main;

	public Region      view;

	public List<Region> subRegions;

	static class Region {

		public String   regionPath;

		public String[] columns;

		List<Relation>  relations;
	}

	static class  Relation {
			public boolean pk;
			public Map<String,String> clumnmapp;
	}


}
