package com.draledor.adf.grid.view.builder;

public interface IViewRuleRunner {
	/**
	 * process one record of the view's main region
	 * @param vrm the record and the map collecting the results
	 */
	void processOne(ViewRuleProcessOneMessage vrm);
}
