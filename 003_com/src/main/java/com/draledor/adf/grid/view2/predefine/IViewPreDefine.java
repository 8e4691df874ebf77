/*
 * Declares the store for view predefinitions: base view info, columns, union groups, references to
 * raw regions and raw columns, and domain definitions. Every kind except domain definitions is
 * addressed by a view path, and child records add a column name, group code or raw path to that
 * path to form their identity.
 */
package com.draledor.adf.grid.view2.predefine;

import com.draledor.adf.grid.view2.common.domain.DomainDef;
import com.draledor.adf.grid.view2.common.domain.ViewColumn;
import com.draledor.adf.grid.view2.common.domain.ViewGroup;
import com.draledor.adf.grid.view2.common.domain.ViewInfo;
import com.draledor.adf.grid.view2.common.domain.ViewRefRawColumn;
import com.draledor.adf.grid.view2.common.domain.ViewRefRawRegion;

import java.util.List;

public interface IViewPreDefine {
	
	public List<ViewInfo> listBaseInfos(int pageNo,int pageSize);
	public ViewInfo getBaseInfo(String viewPath);
	public void addViewBaseInfo(ViewInfo viewInfo);
	public void updateViewBaseInfo(ViewInfo viewInfo);
	public void deleteViewBaseInfo(String viewPath);
	
	/**
	 * Columns belong to a view and are told apart by column name alone, with no group code.
	 */
	public List<ViewColumn> listColumns(String viewPath);
	public void addColumn(ViewColumn col);
	public void addColumns(List<ViewColumn> cols);
	public void updateColumn(ViewColumn col);
	public void deleteColumn(String viewPath,String column);
	
	/**
	 * A union group is identified within its view by its code, which is what deleteUnionGroup
	 * takes.
	 */
	public List<ViewGroup> listUnionGroups(String viewPath);
	public void addUnionGroup(ViewGroup group);
	public void updateUnionGroup(ViewGroup group);
	public void deleteUnionGroup(String viewPath,String code);
	
	/**
	 * Region and column references each offer two list forms: narrowed to one group code, or
	 * across every group of the view.
	 */
	public List<ViewRefRawRegion> listRegionRefsByViewPathAndGroupCode(String viewPath,String groupCode);
	public List<ViewRefRawRegion> listRegionRefsByViewPath(String viewPath);
	public void addRegionRef(ViewRefRawRegion regionRef);
	public void updateRegionRef(ViewRefRawRegion regionRef);
	/**
	 * A region reference is identified by view path, group code and raw path together, so deleting
	 * one needs all three.
	 */
	public void deleteRegionRef(String viewPath,String groupCode,String rawPath);
	
	public List<ViewRefRawColumn> listColumnRefsByViewPathAndGroupCode(String viewPath,String groupCode);
	public List<ViewRefRawColumn> listColumnRefsByViewPath(String viewPath);
	/**
	 * Column references are the only reference kind with a single-item getter, keyed by view path,
	 * group code and column.
	 */
	public ViewRefRawColumn getColumnRef(String viewPath,String groupCode,String column);
	
	public void addColumnRef(ViewRefRawColumn columnRef);
	public void updateColumnRef(ViewRefRawColumn columnRef);
	public void deleteColumnRef(String viewPath,String groupCode,String column);
	
	/**
	 * Domain definitions are addressed by id alone, not by view path.
	 */
	public List<DomainDef> listDomainDefs();
	public DomainDef getDomainDef(String id);
	public void addDomainDef(DomainDef domainDef);
	public void updateDomainDef(DomainDef domainDef);
	public void deleteDomainDef(String id);
}
