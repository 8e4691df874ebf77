/*
 * Serializable base for rule messages, carrying the view builder that sent the record to the
 * rules.
 */
package com.draledor.adf.grid.view.builder;

import java.io.Serializable;

public class ViewRuleMessageBase implements Serializable {
	private static final long serialVersionUID = -5921839571707729113L;
	private IViewBuilder viewBuilder;

	public IViewBuilder getViewBuilder() {
		return viewBuilder;
	}

	public void setViewBuilder(IViewBuilder viewBuilder) {
		this.viewBuilder = viewBuilder;
	}

}
