/*
 * Declares read operations over view metadata: columns, union groups, column mappings, rules and
 * assembled ViewMeta objects, looked up by view path or, for listViewMetas, by raw source path.
 */
package com.draledor.adf.grid.view3.internal;

import com.draledor.adf.grid.view.domain.ViewColumn;
import com.draledor.adf.grid.view.domain.ViewColumnMapping;
import com.draledor.adf.grid.view.domain.ViewGroup;
import com.draledor.adf.grid.view.domain.ViewMeta;
import com.draledor.adf.grid.view.domain.ViewRule;

import java.util.List;

public interface IViewServerOp
{
	public List<ViewColumn> listColumns(String viewPath);

	public List<ViewGroup> listUnionGroups(String viewPath);

	public List<ViewColumnMapping> listColumnMappings(String viewPath, String unionCode);

	public List<ViewMeta> listViewMetas(String rawPath);

	public List<ViewMeta> getViewMeta(String viewPath);

	/**
	 * Single-group form of getViewMeta: one view path and union code give at most one meta.
	 */
	public ViewMeta getViewMeta(String viewPath, String unionCode);

	public List<ViewRule> listRules(String viewPath);

}
