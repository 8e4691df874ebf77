/*
 * Answers view-metadata lookups by building OQL text with positional parameters, running it
 * through the injected server operations and assembling ViewMeta objects from the rows.
 * getViewMeta draws on three sources: the union group, the column list for primary keys, and the
 * column mappings for the group's union code. listViewMetas starts from a raw path, finds each
 * distinct view and union pair that maps it, and hands each pair to getViewMeta.
 */
package com.draledor.adf.grid.view3.internal.impl;

import com.draledor.adf.grid.internal.IAdfServerOperations;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.view.common.AdfViewBuildHelper;
import com.draledor.adf.grid.view.common.ViewConstant;
import com.draledor.adf.grid.view.domain.ViewColumn;
import com.draledor.adf.grid.view.domain.ViewColumnMapping;
import com.draledor.adf.grid.view.domain.ViewGroup;
import com.draledor.adf.grid.view.domain.ViewMeta;
import com.draledor.adf.grid.view.domain.ViewRule;
import com.draledor.adf.grid.view3.internal.IViewServerOp;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ViewServerOpImpl implements IViewServerOp
{
	/**
	 * Runs every query in this class; the region name passed first matches the table named in the
	 * OQL.
	 */
	@Autowired
	private IAdfServerOperations serverOp;

	@Override
	public List<ViewColumn> listColumns(String viewPath)
	{
		// The view path is bound as $1 rather than spliced into the text, so its characters stay a
		// value.
		String oql = new StringBuilder().append("select * from ").append(ViewConstant.VIEW_COLUMN).append(" where ")
		        .append("viewPath").append("=$1").toString();
		return serverOp.oqlQuery(ViewConstant.VIEW_COLUMN, oql, new Object[] { viewPath }, ViewColumn.class);
	}

	@Override
	public List<ViewGroup> listUnionGroups(String viewPath)
	{
		String oql = new StringBuilder().append("select * from ").append(ViewConstant.VIEW_UNIONGROUP).append(" where ")
		        .append("viewPath").append("=$1").toString();
		return serverOp.oqlQuery(ViewConstant.VIEW_UNIONGROUP, oql, new Object[] { viewPath }, ViewGroup.class);
	}

	@Override
	public List<ViewColumnMapping> listColumnMappings(String viewPath, String unionCode)
	{
		String oql = new StringBuilder().append("select * from ").append(ViewConstant.VIEW_COLUMNREF).append(" where ")
		        .append("viewPath").append("=$1 and ").append("unionCode").append("=$2")
		        .toString();
		return serverOp.oqlQuery(ViewConstant.VIEW_COLUMNREF, oql, new Object[] { viewPath, unionCode },
		        ViewColumnMapping.class);
	}

	@Override
	public List<ViewMeta> listViewMetas(String rawPath)
	{
		// distinct collapses the many column-ref rows of one view and union into one pair; ten
		// mapped columns of view V, union u1, give a single row.
		String oql = new StringBuilder().append("select distinct viewPath,unionCode,rawPath from ")
		        .append(ViewConstant.VIEW_COLUMNREF).append(" where ").append("rawPath").append("=$1").toString();
		List<ViewColumnMapping> colMappings = serverOp.oqlQuery(ViewConstant.VIEW_COLUMNREF, oql, new Object[] { rawPath },
		        ViewColumnMapping.class);
		if (colMappings != null && !colMappings.isEmpty())
		{
			List<String[]> paramList = new ArrayList<String[]>();
			colMappings.forEach(mapping -> paramList.add(new String[] { mapping.getViewPath(), mapping.getUnionCode() }));
			if (paramList != null && !paramList.isEmpty())
			{
				List<ViewMeta> metas = new ArrayList<ViewMeta>();
				// Pairs whose group or columns are missing get null from getViewMeta and are
				// dropped, so the result can be empty even though mappings exist.
				paramList.forEach(param -> {
					ViewMeta meta = getViewMeta(param[0], param[1]);
					if (meta != null)
					{
						metas.add(meta);
					}
				});
				return metas;
			}
		}
		// Null, not an empty list, when the raw path has no mappings at all.
		return null;
	}

	@Override
	public ViewMeta getViewMeta(String viewPath, String unionCode)
	{
		if (!StringUtils.isEmpty(viewPath) && !StringUtils.isEmpty(unionCode))
		{
			// The group is read from the union-group region by a key built from both arguments,
			// not queried; no cached group means no meta.
			ViewGroup group = (ViewGroup) RegionHelper.getRegion(ViewConstant.VIEW_UNIONGROUP)
			        .get(AdfViewBuildHelper.buildUnionGroupKey(viewPath, unionCode));
			if (group == null)
				return null;

			List<ViewColumn> cols = listColumns(viewPath);
			if (cols == null || cols.isEmpty())
				return null;

			// Primary keys keep the order of listColumns; columns id (primary), name and ts give
			// pks ["id"], and no primary column gives an empty array.
			List<String> pkList = new ArrayList<String>();
			cols.forEach(col -> {
				if (col.isPrimary())
					pkList.add(col.getColumn());
			});
			String[] pks = new String[pkList.size()];
			pkList.toArray(pks);

			ViewMeta meta = new ViewMeta(viewPath);
			meta.setMainPath(group.getMainPath());
			meta.setUnionCode(group.getUnionCode());
			meta.setSourceSystem(group.getSourceSystem());
			meta.setPkcols(pks);
			meta.setColumns(listColumnMappings(viewPath, group.getUnionCode()));
			return meta;
		}
		else
		{
			return null;
		}
	}

	@Override
	public List<ViewMeta> getViewMeta(String viewPath)
	{
		if (StringUtils.isEmpty(viewPath))
			return null;
		List<ViewGroup> groups = listUnionGroups(viewPath);
		if (groups == null || groups.isEmpty())
			return null;
		List<ViewMeta> metas = new ArrayList<ViewMeta>();
		ViewMeta meta = null;
		// Without columns every group is discarded: null is returned even when groups exist.
		List<ViewColumn> cols = listColumns(viewPath);
		if (cols == null || cols.isEmpty())
			return null;
		List<String> pkList = new ArrayList<String>();
		cols.forEach(col -> {
			if (col.isPrimary())
				pkList.add(col.getColumn());
		});
		String[] pks = new String[pkList.size()];
		pkList.toArray(pks);

		// Every meta shares the pks array computed once above; only main path, union code and
		// mappings differ per group.
		for (ViewGroup group : groups)
		{
			meta = new ViewMeta(viewPath);
			meta.setMainPath(group.getMainPath());
			meta.setUnionCode(group.getUnionCode());
			meta.setPkcols(pks);
			meta.setColumns(listColumnMappings(viewPath, group.getUnionCode()));
			metas.add(meta);
		}
		return metas;
	}

	@Override
	public List<ViewRule> listRules(String viewPath)
	{
		// Only these three columns are selected for each rule.
		String oql = new StringBuilder().append("select viewPath,rawPath,name from ").append(ViewConstant.VIEW_RULES)
		        .append(" where ").append("viewPath").append("=$1").toString();
		return serverOp.oqlQuery(ViewConstant.VIEW_RULES, oql, new Object[] { viewPath }, ViewRule.class);
	}

}
