/*
 * Implements the view predefinition store on top of region storage, where each record kind lives
 * in its own region named by a ViewRegionConstant, under a key that AdfViewBuildHelper builds from
 * the record's identifying fields. Every method creates a fresh RegionBaseOp, so the class keeps
 * no state between calls. Writes return without error when the record or any key field is null or
 * empty, and each update delegates to its add method because both store under the same key.
 * Per-view lists are answered by a query on the stored viewPath field, while single lookups and
 * deletes go by key.
 */
package com.draledor.adf.grid.view2.predefine.impl;

import com.draledor.adf.client.api.query.QueryHelper;
import com.draledor.adf.grid.view2.RegionBaseOp;
import com.draledor.adf.grid.view2.common.AdfViewBuildHelper;
import com.draledor.adf.grid.view2.common.ViewRegionConstant;
import com.draledor.adf.grid.view2.common.domain.DomainDef;
import com.draledor.adf.grid.view2.common.domain.ViewColumn;
import com.draledor.adf.grid.view2.common.domain.ViewGroup;
import com.draledor.adf.grid.view2.common.domain.ViewInfo;
import com.draledor.adf.grid.view2.common.domain.ViewRefRawColumn;
import com.draledor.adf.grid.view2.common.domain.ViewRefRawRegion;
import com.draledor.adf.grid.view2.predefine.IViewPreDefine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class ViewPreDefineImpl implements IViewPreDefine {

	@Override
	public List<ViewInfo> listBaseInfos(int pageNo,int pageSize) {
		RegionBaseOp op=new RegionBaseOp();
		return op.getAll(ViewRegionConstant.VIEW_BASEINFO, ViewInfo.class);
	}

	@Override
	public ViewInfo getBaseInfo(String viewPath) {
		RegionBaseOp op=new RegionBaseOp();
		// Uses the same key builder as addViewBaseInfo and deleteViewBaseInfo, so all three agree
		// on where a view's info is stored.
		return op.get(ViewRegionConstant.VIEW_BASEINFO, ViewInfo.class, AdfViewBuildHelper.buildBaseInfoKey(viewPath));
	}

	@Override
	public void addViewBaseInfo(ViewInfo viewInfo) {
		if(viewInfo==null){
			return;
		}
		
		String viewPath=viewInfo.getViewPath();
		// StringUtils.isEmpty is true for both null and "", so a ViewInfo without a path is
		// dropped instead of being stored under a blank key.
		if(StringUtils.isEmpty(viewPath)){
			return;
		}
		
		RegionBaseOp op=new RegionBaseOp();
		op.put(ViewRegionConstant.VIEW_BASEINFO, AdfViewBuildHelper.buildBaseInfoKey(viewPath),viewInfo);
	}

	@Override
	public void updateViewBaseInfo(ViewInfo viewInfo) {
		// Update is the same put as add; if a ViewInfo's path has changed, the entry is written
		// under the new key and the entry under the old path is left in place.
		addViewBaseInfo(viewInfo);
	}

	@Override
	public void deleteViewBaseInfo(String viewPath) {
		if(StringUtils.isEmpty(viewPath)){
			return;
		}
		
		RegionBaseOp op=new RegionBaseOp();
		// Only the base-info entry is removed; the view's columns, groups and references stay in
		// their own regions.
		op.remove(ViewRegionConstant.VIEW_BASEINFO, AdfViewBuildHelper.buildBaseInfoKey(viewPath));
	}

	@Override
	public List<ViewColumn> listColumns(String viewPath) {
		RegionBaseOp op=new RegionBaseOp();
		// Columns are found by an equality match on the viewPath field of the stored values, not
		// by key.
		String queryString=QueryHelper.buildCriteria("viewPath").is(viewPath).toQueryString();
		return op.queryForList(ViewRegionConstant.VIEW_COLUMN, ViewColumn.class, queryString);
	}

	@Override
	public void addColumn(ViewColumn col) {
		if(col==null){
			return;
		}
		
		String viewPath=col.getViewPath();
		String column=col.getColumn();
		
		if(StringUtils.isEmpty(viewPath) || StringUtils.isEmpty(column)){
			return;
		}
		
		RegionBaseOp op=new RegionBaseOp();
		// The key combines view path and column name, so a column name can occur only once per
		// view.
		op.put(ViewRegionConstant.VIEW_COLUMN, AdfViewBuildHelper.buildColumnKey(viewPath, column), col);
	}

	@Override
	public void addColumns(List<ViewColumn> cols) {
		if(cols==null || cols.isEmpty()){
			return;
		}

		// Entries are gathered first so the region gets a single putAll. If two columns share both
		// path and name, the HashMap keeps the later one.
		Map<String,Object> m=new HashMap<String,Object>();
		cols.forEach(col->{
			String viewPath=col.getViewPath();
			String column=col.getColumn();
			
			// This return leaves only the lambda, skipping the current column; the remaining valid
			// columns still go into the batch.
			if(StringUtils.isEmpty(viewPath) || StringUtils.isEmpty(column)){
				return;
			}
			
			m.put(AdfViewBuildHelper.buildColumnKey(viewPath, column), col);
		});

		// If every column was skipped, putAll still runs, with an empty map.
		RegionBaseOp op=new RegionBaseOp();
		op.putAll(ViewRegionConstant.VIEW_COLUMN, m);
	}

	@Override
	public void updateColumn(ViewColumn col) {
		addColumn(col);
	}

	@Override
	public void deleteColumn(String viewPath, String column) {
		if(StringUtils.isEmpty(viewPath) || StringUtils.isEmpty(column)){
			return;
		}
		
		RegionBaseOp op=new RegionBaseOp();
		op.remove(ViewRegionConstant.VIEW_COLUMN, AdfViewBuildHelper.buildColumnKey(viewPath, column));
	}

	@Override
	public List<ViewGroup> listUnionGroups(String viewPath) {
		RegionBaseOp op=new RegionBaseOp();
		// The same viewPath query as listColumns, run against the union-group region.
		String queryString=QueryHelper.buildCriteria("viewPath").is(viewPath).toQueryString();
		return op.queryForList(ViewRegionConstant.VIEW_UNIONGROUP, ViewGroup.class, queryString);
	}

	@Override
	public void addUnionGroup(ViewGroup group) {
		if(group==null){
			return;
		}
		String viewPath=group.getViewPath();
		String code=group.getCode();
		if(StringUtils.isEmpty(viewPath) || StringUtils.isEmpty(code)){
			return;
		}
		
		RegionBaseOp op=new RegionBaseOp();
		// Keyed by view path plus group code, the same pair deleteUnionGroup rebuilds.
		op.put(ViewRegionConstant.VIEW_UNIONGROUP,AdfViewBuildHelper.buildUnionGroupKey(viewPath,code), group);
	}

	@Override
	public void updateUnionGroup(ViewGroup group) {
		addUnionGroup(group);
	}

	@Override
	public void deleteUnionGroup(String viewPath, String code) {
		if(StringUtils.isEmpty(viewPath) || StringUtils.isEmpty(code)){
			return;
		}
		
		RegionBaseOp op=new RegionBaseOp();
		op.remove(ViewRegionConstant.VIEW_UNIONGROUP,AdfViewBuildHelper.buildUnionGroupKey(viewPath,code));
	}

	@Override
	public List<ViewRefRawRegion> listRegionRefsByViewPath(String viewPath) {
		RegionBaseOp op=new RegionBaseOp();
		String queryString=QueryHelper.buildCriteria("viewPath").is(viewPath).toQueryString();
		List<ViewRefRawRegion> l=op.queryForList(ViewRegionConstant.VIEW_REGIONREF, ViewRefRawRegion.class, queryString);
		return l;
	}

	@Override
	public List<ViewRefRawRegion> listRegionRefsByViewPathAndGroupCode(String viewPath,String groupCode){
		RegionBaseOp op=new RegionBaseOp();
		// The and() adds a second equality on groupCode, narrowing the viewPath match to a single
		// group.
		String queryString=QueryHelper.buildCriteria("viewPath").is(viewPath).and(QueryHelper.buildCriteria("groupCode").is(groupCode)).toQueryString();
		List<ViewRefRawRegion> l=op.queryForList(ViewRegionConstant.VIEW_REGIONREF, ViewRefRawRegion.class, queryString);
		return l;
	}

	@Override
	public void addRegionRef(ViewRefRawRegion regionRef) {
		if(regionRef==null){
			return;
		}
		String viewPath=regionRef.getViewPath();
		String code=regionRef.getGroupCode();
		String rawPath=regionRef.getRawPath();
		
		// All three key parts are required; a reference missing any of them is dropped.
		if(StringUtils.isEmpty(viewPath) || StringUtils.isEmpty(code) || StringUtils.isEmpty(rawPath)){
			return;
		}
		
		RegionBaseOp op=new RegionBaseOp();
		// Because the key includes the group code, one raw path can be referenced separately by
		// several groups of the same view.
		op.put(ViewRegionConstant.VIEW_REGIONREF,AdfViewBuildHelper.buildRegionRefKey(viewPath,code,rawPath), regionRef);
	}

	@Override
	public void updateRegionRef(ViewRefRawRegion regionRef) {
		addRegionRef(regionRef);
	}

	@Override
	public void deleteRegionRef(String viewPath,String groupCode,String rawPath){
		if(StringUtils.isEmpty(viewPath) || StringUtils.isEmpty(groupCode) || StringUtils.isEmpty(rawPath)){
			return;
		}
		
		RegionBaseOp op=new RegionBaseOp();
		op.remove(ViewRegionConstant.VIEW_REGIONREF,AdfViewBuildHelper.buildRegionRefKey(viewPath,groupCode,rawPath));
	}

	@Override
	public List<ViewRefRawColumn> listColumnRefsByViewPathAndGroupCode(String viewPath,String groupCode) {
		RegionBaseOp op=new RegionBaseOp();
		// The same two-field query as listRegionRefsByViewPathAndGroupCode, run against the
		// column-reference region.
		String queryString=QueryHelper.buildCriteria("viewPath").is(viewPath).and(QueryHelper.buildCriteria("groupCode").is(groupCode)).toQueryString();
		List<ViewRefRawColumn> l=op.queryForList(ViewRegionConstant.VIEW_COLUMNREF, ViewRefRawColumn.class, queryString);
		return l;
	}

	@Override
	public List<ViewRefRawColumn> listColumnRefsByViewPath(String viewPath) {
		RegionBaseOp op=new RegionBaseOp();
		String queryString=QueryHelper.buildCriteria("viewPath").is(viewPath).toQueryString();
		List<ViewRefRawColumn> l=op.queryForList(ViewRegionConstant.VIEW_COLUMNREF, ViewRefRawColumn.class, queryString);
		return l;
	}

	@Override
	public ViewRefRawColumn getColumnRef(String viewPath, String groupCode, String column) {
		RegionBaseOp op=new RegionBaseOp();
		// Unlike the two list methods, this reads directly by the key addColumnRef writes under,
		// so it needs all three parts.
		ViewRefRawColumn columnRef=op.get(ViewRegionConstant.VIEW_COLUMNREF, ViewRefRawColumn.class,AdfViewBuildHelper.buildColumnRefKey(viewPath,groupCode,column));
		return columnRef;
	}

	@Override
	public void addColumnRef(ViewRefRawColumn columnRef) {
		if(columnRef==null){
			return;
		}
		
		String viewPath=columnRef.getViewPath();
		String code=columnRef.getGroupCode();
		String column=columnRef.getColumn();
		
		if(StringUtils.isEmpty(viewPath) || StringUtils.isEmpty(code) || StringUtils.isEmpty(column)){
			return;
		}
		
		RegionBaseOp op=new RegionBaseOp();
		// getColumnRef and deleteColumnRef build this key from the same three values, which is how
		// they reach this entry.
		op.put(ViewRegionConstant.VIEW_COLUMNREF,AdfViewBuildHelper.buildColumnRefKey(viewPath,code,column), columnRef);
	}

	@Override
	public void updateColumnRef(ViewRefRawColumn columnRef) {
		addColumnRef(columnRef);
	}

	@Override
	public void deleteColumnRef(String viewPath,String groupCode,String column) {
		if(StringUtils.isEmpty(viewPath) || StringUtils.isEmpty(groupCode) || StringUtils.isEmpty(column)){
			return;
		}
		
		RegionBaseOp op=new RegionBaseOp();
		op.remove(ViewRegionConstant.VIEW_COLUMNREF, AdfViewBuildHelper.buildColumnRefKey(viewPath,groupCode,column));
	}

	@Override
	public List<DomainDef> listDomainDefs() {
		RegionBaseOp op=new RegionBaseOp();
		// Domain definitions are not tied to a view, so the whole region is returned.
		return op.getAll(ViewRegionConstant.DOMAIN_DEF,DomainDef.class);
	}
	
	@Override
	public DomainDef getDomainDef(String id) {
		RegionBaseOp op=new RegionBaseOp();
		return op.get(ViewRegionConstant.DOMAIN_DEF,DomainDef.class,AdfViewBuildHelper.buildDomainDefKey(id));
	}

	@Override
	public void addDomainDef(DomainDef domainDef) {
		if(domainDef==null){
			return;
		}
		
		String id=domainDef.getId();
		// The id is the only key part for a domain definition.
		if(StringUtils.isEmpty(id)){
			return;
		}
		
		RegionBaseOp op=new RegionBaseOp();
		op.put(ViewRegionConstant.DOMAIN_DEF, AdfViewBuildHelper.buildDomainDefKey(id), domainDef);
	}

	@Override
	public void updateDomainDef(DomainDef domainDef) {
		// As with the other kinds, update is the add path, a put under the key built from the id.
		addDomainDef(domainDef);
	}

	@Override
	public void deleteDomainDef(String id) {
		if(StringUtils.isEmpty(id)){
			return;
		}
		
		RegionBaseOp op=new RegionBaseOp();
		// Removes only the domain definition stored under this id.
		op.remove(ViewRegionConstant.DOMAIN_DEF,AdfViewBuildHelper.buildDomainDefKey(id));
	}

}
