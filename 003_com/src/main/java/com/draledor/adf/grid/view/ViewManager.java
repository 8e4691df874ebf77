/*
 * Keeps view regions in step with changes to their source regions, driven by batches of
 * asynchronous events. processEvents screens each event and wraps its value as RawData, using the
 * old value for a destroy. It then passes that RawData to processOne once for each view that reads
 * the region. processOne branches on whether the region is the view's main region: main rows are
 * built, rebuilt or deleted through a view builder and the view keys held in MappingStore. Sub
 * region rows first try a join query for the matching main rows, and otherwise each affected view
 * row is rebuilt from the main key stored in it. commit writes built rows and their region-to-view
 * key mappings, and deleteView removes both.
 */
package com.draledor.adf.grid.view;

import com.gemstone.gemfire.cache.Operation;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEvent;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.ADFCriteria;
import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.client.api.query.QueryHelper;
import com.draledor.adf.client.api.remote.RawData;
import com.draledor.adf.client.api.remote.RawDataHelper;
import com.draledor.adf.client.api.remote.RawDataTemplate;
import com.draledor.adf.client.api.remote.RawDataValue;
import com.draledor.adf.grid.client.api.impl.RawDataImpl;
import com.draledor.adf.grid.client.api.impl.RawDataValueImpl;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.data.ADFCallbakParam;
import com.draledor.adf.grid.data.MetaService;
import com.draledor.adf.grid.data.MetaServiceFactory;
import com.draledor.adf.grid.data.schema.ProcessorTypes;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.listener.filter.AsyncEventFilter;
import com.draledor.adf.grid.support.listener.filter.FilterErrorCollector;
import com.draledor.adf.grid.support.listener.filter.IAsyncEventFilter;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.builder.IViewBuilder;
import com.draledor.adf.grid.view.builder.ViewBuilderFactory;
import com.draledor.adf.grid.view.domain.MappingKey;
import com.draledor.adf.grid.view.domain.ViewJoin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * View 的维护，主区带子区的增删改
 *
 */
@AsyncEventFilter
public class ViewManager implements IAsyncEventFilter
{
	/**
	 * Single shared instance returned by getInstance; metaService below belongs to it.
	 */
	private static final ViewManager INST = new ViewManager();
	MetaService metaService = MetaServiceFactory.createMetaService();
	public static final ViewManager getInstance()
	{
		return INST;
	}	
	
	@Override
	public boolean processEvents(List<AsyncEvent> events) throws ADFException
	{
		LogUtil.getCoreLog().debug("receive AsyncEvent size:{}", events.size());

		// With the view processor switched off, the whole batch is reported as handled without
		// looking at any event.
		if (!metaService.aqProcessorEnabled(ProcessorTypes.VIEW)) return true;
		
		for (AsyncEvent event : events)
		{
			Region region = event.getRegion();
			// The key is turned into a String here, and the RawData built below carries that
			// string form.
			String key = event.getKey().toString();
			Object obj = event.getDeserializedValue();
			String regionPath = region.getFullPath();
			Operation op=event.getOperation();
			// Only PDX values, or a destroy with no new value, are handled. Any other value skips
			// only this event.
			if (!(obj instanceof PdxInstance) && !(obj == null && Operation.DESTROY.equals(op)))
			{
				LogUtil.getCoreLog().debug("View AsyncEvent discard data size:{},path:{}", events.size(), regionPath);
				continue;
			}
			boolean isSkip=checkSkip(event);
			if (isSkip) continue;
			// For a destroy, obj is null here, so the cast yields null and pdx is replaced just
			// below.
			PdxInstance pdx = (PdxInstance) obj;
			if (op.isDestroy())
			{
				// A destroy carries no new value, so the old value is taken from the ADF callback
				// parameter.
				ADFCallbakParam param=ADFCallbakParam.getADFCallbakParam(event.getCallbackArgument());
				pdx=(PdxInstance)param.getOldValue();
			}
			
			// One RawData serves every view of this region.
			RawData rawData = new RawDataImpl(key, new RawDataValueImpl(pdx), regionPath);
			Set<String> set=ViewMetaHelper.getViewPathList(regionPath);
			// Like the value check above, a region with no views skips only this event.
			if (set==null||set.size()<=0)
			{
				LogUtil.getCoreLog().debug("View AsyncEvent discard,no view, data size:{},path:{}", events.size(), regionPath);
				continue;
			}
			Iterator<String> it=set.iterator();
			while(it.hasNext())
			{
				String viewFullPath=it.next();
				try
				{
					LogUtil.getCoreLog().debug("process view by AsyncEvent,regionPath:{},viewPath:{},key:{},value:{}",regionPath,viewFullPath,key, pdx);
					
					processOne(rawData,viewFullPath,op);
					
				}
				catch (Exception e)
				{
					// A failure in one view is recorded against this event, and the loop goes on
					// with the remaining views.
					e.printStackTrace();
					FilterErrorCollector.recordOne(event);
					
					LogUtil.getCoreLog().error("create or update view error,regionPath:{},viewPath:{},key:{},data:{},{}", regionPath,viewFullPath, key, pdx,e);
				}				
			}

		}

		// Reached once every event has been tried; errors from processOne are caught per view and
		// do not change the result.
		return true;
	}
	
	

	public void processOne(RawData value,String viewFullPath,Operation op)
	{
		// Decides the branch: a change to the view's main region drives its rows directly, while a
		// sub region change only rebuilds rows reached through a join query or the stored mapping.
		Boolean is_main=ViewMetaHelper.isMain(viewFullPath, value.getPath());
		
		if(is_main)
		{
			if (op.isCreate())
			{
				// A new main row may produce new view rows; the builder decides which ones, and
				// nothing is written if it returns none.
				createView(viewFullPath, value);
				
			}
			else if (op.isUpdate())
			{
				// View keys come from MappingStore for this main row's key. Each existing view row
				// is rebuilt from the new main data, and a key whose row is missing is only
				// logged.
				Set<Object> viewKeyList=getLocalViewKeyByRegionKey(viewFullPath,value.getPath(), value.getKey());	
				RawDataTemplate viewTpl = RawDataHelper.getInstance().createTemplate(viewFullPath);
				if (viewKeyList!=null)
				{
					Iterator<Object>it=viewKeyList.iterator();
					while(it.hasNext())
					{
						Object viewKey=it.next();
						RawData viewData=viewTpl.get(viewKey);
						if (viewData!=null)
						{
							reCreateViewByMainData(viewFullPath, value,viewData);
						}
						else
						{
							LogUtil.getCoreLog().error("view data is null ,viewKey:{},there is something error in local cache.",viewKey);
						}
					}
				}
				else
				{
					LogUtil.getCoreLog().debug("get no viewKeyList by viewFullPath:{} mainRegionPath:{},regionKey:{}",viewFullPath,value.getPath(),value.getKey());
				}
				
			}
			else if (op.isDestroy())
			{
				Set<Object> viewKeyList=getLocalViewKeyByRegionKey(viewFullPath,value.getPath(), value.getKey());
				if (viewKeyList!=null)
				{
					Iterator<Object>it=viewKeyList.iterator();
					while(it.hasNext())
					{
						Object viewKey=it.next();
						// Each view row built from the destroyed main row is removed along with
						// its mapping entries.
						deleteView(viewFullPath, viewKey);
					}
				}
			}
		}
		else
		{
            // Looked up before the join attempt, but used only when processSubRegion returns
            // false.
            Set<Object> viewKeyList=getLocalViewKeyByRegionKey(viewFullPath,value.getPath(),value.getKey());
            
            // 处理子区中的数据 return 为true 则进行主区处理
            boolean isProcess = processSubRegion(value, viewFullPath);
            // True means main rows were found by the join query and processed, so the
            // mapping-based path below is skipped.
            if(isProcess) {
                return;
            }			
			if (op.isCreate())
			{
				//there is no action,think view with main && sub,
			}
			else if (op.isUpdate()||op.isDestroy())
			{
				// Each view row reached from this sub row is rebuilt by reloading its main rows,
				// since the sub row alone cannot rebuild it; a destroy goes the same way, using
				// the old sub value.
				if (viewKeyList!=null && viewKeyList.size()>0)//没有viewKey，就只能放弃处理了
				{
					RawDataTemplate viewTpl = RawDataHelper.getInstance().createTemplate(viewFullPath);
					Iterator<Object>it=viewKeyList.iterator();
					while(it.hasNext())
					{
						Object viewKey=it.next();
						RawData viewData=viewTpl.get(viewKey);
						if (viewData!=null)
						{
							reCreateViewByFindMainData(viewFullPath,viewData);
						}
					}
				}
				else
				{
					LogUtil.getCoreLog().debug("get no viewKeyList by viewFullPath:{} regionPath:{},regionKey:{}",viewFullPath,value.getPath(),value.getKey());
				}
			}
			
		}

	}

	/**
	 * 处理子区数据
	 * 
	 * @param data
	 * @param viewFullPath
	 */
    private boolean processSubRegion(RawData data, String viewFullPath) {

        // Returns false when no join applies, no join value is usable or the query finds nothing,
        // so processOne falls back to the mapping path; returns true once the found main rows are
        // processed.
        String rawPath = data.getPath(); // 原始path
        LogUtil.getCoreLog().debug("start build sub region data,path {} !!!!!!", rawPath);

        RawDataValue rawValue = data.getValue(); // 原始值

        // 获取跟当前path有关联的viewMeta信息
        List<ViewJoin> joinFields = getJoinFields(viewFullPath, rawPath);

        if (joinFields == null || joinFields.isEmpty()) {
            LogUtil.getCoreLog().debug("end build sub region data !!!!!!");
            return false;
        }

        // 根据配置的viewMeta信息构造查询条件
        ADFCriteria cr = null;
        ADFCriteria tmpCr = null;
        String val = null;
        String joinPath = null;
        for (ViewJoin join : joinFields) {

            // 拿子区值都的哪个字段的值关联

            val = (String) rawValue.getField(join.getField());

            // 获取主区path

            joinPath = join.getJoinPath();

            // A blank join value adds no condition, but joinPath was already set above, so the
            // query path is that of the last join in the list.
            if (!StringUtils.isNotBlank(val))
                continue;

            // Conditions from several joins are combined with and. Example: a sub row with orderId
            // "42" and a join from orderId to id gives the condition id is "42".
            tmpCr = QueryHelper.buildCriteria(join.getJoinField()).is(val);
            if (cr == null) {
                cr = tmpCr;
            } else {
                cr.and(tmpCr);
            }
        }

        // 没有可用的关联值时无法构造查询条件
        if (!StringUtils.isNotBlank(joinPath) || cr == null) {
            LogUtil.getCoreLog().debug("end build sub region data !!!!!!");
            return false;
        }

        ADFService adfService = ADFContext.getBean(ADFService.class);
        LogUtil.getCoreLog().debug("join path is {},query string is {}", joinPath, cr.toQueryString());
        // Entries come back from the join path as pairs of key and JSON string.
        List<Map.Entry<String, String>> entries = adfService.onPath(joinPath).queryForEntries(cr.toQueryString());

        if (entries == null || entries.isEmpty() || entries.get(0) == null) {
            LogUtil.getCoreLog().debug("end build sub region data !!!!!!");
            return false;
        }

        // 根据查询到的主区数据构造rawData

        for (Map.Entry<String, String> entry : entries) {

            String key = entry.getKey();
            LogUtil.getCoreLog().debug("rebuid key is {} ", key);
            // Each JSON value is turned back into PDX so it can feed the view builder like an
            // event value does.
            RawDataValue rdv = new RawDataValueImpl(PdxUtils.fromJson(entry.getValue()));
            RawData mainData = new RawDataImpl(key, rdv, joinPath);

            // If the joined path is the view's main region, its rows are rebuilt. Otherwise the
            // found row is treated as sub data and joined one level further, recursing along the
            // chain of joins.
            if (ViewMetaHelper.isMain(viewFullPath, joinPath)) {
                Set<Object> viewKeys = getLocalViewKeyByRegionKey(viewFullPath, joinPath, key);
                if (viewKeys == null || viewKeys.isEmpty()) {
                    // No view rows exist yet for this main key, so the builder runs with no
                    // existing row to delete if it yields nothing.
                    reCreateViewByMainData(viewFullPath, mainData, null);
                } else {
                    RawDataTemplate viewTpl = RawDataHelper.getInstance().createTemplate(viewFullPath);
                    // Iterates over a copy, because the set is the live one held by MappingStore.
                    for (Object viewKey : new ArrayList<Object>(viewKeys)) {
                        reCreateViewByMainData(viewFullPath, mainData, viewTpl.get(viewKey));
                    }
                }
            } else {
                // The recursive result is ignored; this call returns true either way.
                processSubRegion(mainData, viewFullPath);
            }

        }

        return true;

    }

	/**
	 * Keeps only the joins declared for rawPath, and returns an empty list, not null, when there
	 * are none.
	 */
	private List<ViewJoin> getJoinFields(String viewFullPath, String rawPath) {
		List<ViewJoin> joins = ViewMetaHelper.getJoins(viewFullPath);
		List<ViewJoin> results = new ArrayList<ViewJoin>();
		if (joins != null && !joins.isEmpty()) {
			joins.forEach((join) -> {
				if (rawPath.equals(join.getPath())) {
					results.add(join);
				}
			});
		}
		return results;
	}

	//更新时，如果Region的触发字段都没有变化，则跳过处理
	private boolean checkSkip(AsyncEvent event)
	{
		Region region=event.getRegion();
		String regionFullPath=region.getFullPath();
		Operation op=event.getOperation();
		
		// Only updates can be skipped; creates and destroys are never skipped here.
		if (op.isUpdate())
		{
			Set<String> fields=ViewMetaHelper.getTriggerFields(regionFullPath);
			// With no trigger fields for the region, every update is processed.
			if (fields==null||fields.size()==0) return false;
			ADFCallbakParam param=ADFCallbakParam.getADFCallbakParam(event.getCallbackArgument());
			PdxInstance oldValue=(PdxInstance)param.getOldValue();
			PdxInstance newValue=(PdxInstance)event.getDeserializedValue();
			LogUtil.getAppLog().info("region:{} key:{} oldValue:{} newValue:{}",event.getRegion().getFullPath(),event.getKey(),oldValue,newValue);
			// A null value is logged and the event is not skipped.
			if (oldValue==null ||newValue==null)
			{
				LogUtil.getAppLog().error("null: old:{},new:{}",oldValue,newValue);
				return false;
			}
			Iterator<String> it = fields.iterator();
			while (it.hasNext())
			{
				String field = it.next();
				// ObjectUtils.notEqual treats two nulls as equal, so a field missing from both
				// values counts as unchanged; one changed trigger field is enough to process the
				// update.
				if (ObjectUtils.notEqual(newValue.getField(field), oldValue.getField(field)))
				{
					return false;
				}
			}
			// Example: with trigger fields {price}, old and new both have price 10 while another
			// field changed, so the update is skipped.
			return true;
		}
		else
		{	
			return false;
		}
	}

	private void createView(String viewFullPath,RawData mainData)
	{
		RawDataTemplate viewTpl = RawDataHelper.getInstance().createTemplate(viewFullPath);
		// The builder fills mapping while building the rows it returns; commit then writes both.
		Map mapping = new HashMap();
		// The builder file path is looked up per view and main region pair.
		String drlFilePath = ViewMetaHelper.getDrlFilepath(viewTpl.getFullPath(), mainData.getPath());
		IViewBuilder vb=ViewBuilderFactory.createBuilder(mainData.getPath(),viewTpl.getFullPath(),drlFilePath);
		
		
		
		Map m = vb.processOne(mainData,mapping);
		if (m!=null && m.size()>0)
		{
			commit(viewTpl, m, mapping);
		}		
	}
	private void reCreateViewByMainData(String viewFullPath,RawData mainData,RawData viewData)
	{
		RawDataTemplate viewTpl = RawDataHelper.getInstance().createTemplate(viewFullPath);
		
			
				Map mapping = new HashMap();
				String drlFilePath = ViewMetaHelper.getDrlFilepath(viewFullPath, mainData.getPath());
				IViewBuilder vb=ViewBuilderFactory.createBuilder(mainData.getPath(),viewFullPath,drlFilePath);
				Map m = vb.processOne(mainData,mapping);
				if (m!=null && m.size()>0)
				{
					commit(viewTpl, m, mapping);
				}
				else
				{
					// The main row no longer yields any view row, so the old row, if known, is
					// deleted along with its mappings.
					if (viewData!=null&&viewData.getKey()!=null)
					{
						deleteView(viewFullPath,viewData.getKey());	
					}
					else
					{
						LogUtil.getCoreLog().error("viewData is null,it's amuseing.");
					}
				}
	}

	//When subRegion deleted or updated, we must find the mainRegion data by viewfullpath and regionkey, then get the result
	private void reCreateViewByFindMainData(String viewFullPath,RawData viewData)
	{
		Set<String> set=ViewMetaHelper.getMainRegion(viewFullPath);
		if (set!=null)
		{
			Iterator<String> it=set.iterator();
			while(it.hasNext())
			{
				String mainregionFullPath=it.next();

				// A view row holds each source region's key in a field named by that region's full
				// path. Example: field "/orders" with value "42" leads to loading key "42" from
				// /orders.
				String mainregionKey=(String)viewData.getValue().getField(mainregionFullPath);
				
				LogUtil.getCoreLog().debug("get mainregionKey is:{} by mainregionFullPath:{},viewFullPath:{},viewData:{}",mainregionKey,mainregionFullPath,viewFullPath,viewData);

				if (mainregionKey!=null)
				{
					RawDataTemplate tpl = RawDataHelper.getInstance().createTemplate(mainregionFullPath);
					RawData mainData=tpl.get(mainregionKey);
					if (mainData==null)
					{
						LogUtil.getCoreLog().error("mainData is null,path:{},key:{}",mainregionFullPath,mainregionKey);
					}
					else
					{
						reCreateViewByMainData(viewFullPath, mainData,viewData);
					}
				}

			}
		}		
	}
	
	private void deleteView(String viewFullPath,Object viewKey)
	{
		RawDataTemplate viewTpl = RawDataHelper.getInstance().createTemplate(viewFullPath);
		RawData viewData=viewTpl.get(viewKey);
		if (viewData==null)
		{
			LogUtil.getCoreLog().debug("delete viewData ,it's null,viewFullPath:{},iewKey:{}",viewFullPath,viewKey);
			return;
		}
		
		// Each region the view reads has one mapping entry for this row, keyed by MappingKey of
		// that region's key and the view key.
		Map<String,Boolean> map=ViewMetaHelper.getRegionPathList(viewFullPath);
		
		if(map!=null)
		{
			Set<String> set=map.keySet();
			Iterator<String> it=set.iterator();
			while(it.hasNext())
			{
				String regionFullPath=it.next();
				
				String mappingFullPath=ViewRegionHelper.getMappingFullPath(viewFullPath, regionFullPath);
				String regionKey=(String)viewData.getValue().getField(regionFullPath);
				
				// An empty key means the row has no data from this region, so there is no mapping
				// entry to delete.
				if (StringUtils.isEmpty(regionKey))
				{
					continue;//没有绑定这个子区
				}
				
				RawDataTemplate tpl=RawDataHelper.getInstance().createTemplate(mappingFullPath);
				
				if (tpl!=null)
				{
					tpl.delete(new MappingKey(regionKey,viewKey).getKey());
				}
				else
				{
					LogUtil.getCoreLog().error("get null RawDataTemplate ,region path:{},it's amuseing!",mappingFullPath);
				}
			}
		}
		else
		{
			//get null view meta data
			LogUtil.getCoreLog().error("get null view meta data by viewFullPath:{},it'amuseing!please check there is no view meta data.",viewFullPath);			
		}
		// The view row goes last, after its mapping entries, and it is deleted even when the view
		// has no meta data.
		viewTpl.delete(viewKey);
	}

	private Set<Object> getLocalViewKeyByRegionKey(String viewFullPath,String regionFullPath,Object regionKey)
	{
		// Returns the live set held by MappingStore, or null when the pair or the region key is
		// unknown.
		Map<Object,Set<Object>> map=MappingStore.get(viewFullPath, regionFullPath);
		if (map!=null && map.containsKey(regionKey))
		{
			return map.get(regionKey);
		}
		else
		{
			return null;
		}
	}
	
	
	public void commit(RawDataTemplate viewTpl,Map views,Map mapping)
	{
		// Unlike BaseView.commit, the rows are written without callback arguments, and a region
		// whose map is null is skipped.
		viewTpl.putAll(views);
		
		//save the mapping
		Iterator<String> it=mapping.keySet().iterator();
		while(it.hasNext())
		{
			String regionName=it.next();
			
			if (mapping.get(regionName)==null)
			{
				LogUtil.getAppLog().info("mapping[{}] is null.",regionName);
				continue;
			}
			

			String viewMappingFullPath=ViewRegionHelper.getMappingFullPath(viewTpl.getFullPath(), regionName);
			RawDataTemplate tpl = RawDataHelper.getInstance().createTemplate(viewMappingFullPath);
			if (tpl==null)
			{
				LogUtil.getCoreLog().error("");
			}
			tpl.putAll(((Map)mapping.get(regionName)));
		}
		
		LogUtil.getAppLog().debug("Finish build {} ,size:{} ", viewTpl.getFullPath(),views.size());
		// Both maps are emptied after writing, as in BaseView.commit.
		views.clear();
		mapping.clear();
	}
	
	public void processMapping(Map<String, Map<String, Object>> mapping, String[] regionFullPath, String[] regionKey, String viewKey)
	{
		// Same as BaseView.processMapping: regionKey[i] is the row key in regionFullPath[i], and
		// each pair maps MappingKey(key, viewKey) to viewKey in that region's map.
		for (int i = 0, l = regionFullPath.length; i < l; i++)
		{
			Map<String, Object> m = mapping.get(regionFullPath[i]);

			if (m == null)
			{
				m = new HashMap<String, Object>();
			}
			String rk = regionKey[i];
			MappingKey key = new MappingKey(rk, viewKey);
			m.put(key.getKey(), viewKey);

			mapping.put(regionFullPath[i], m);
		}
	}

	
}
