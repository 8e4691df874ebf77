/*
 * Keeps view regions in step with changes to their source regions, driven by batches of async
 * queue events. processEvents filters each event and, for every view the source region feeds,
 * calls processOne. processOne branches on whether the source is the view's main region:
 * main-region creates build rows, updates rebuild the rows found through the local key mapping,
 * and destroys delete them. Sub-region changes are resolved either by a join query on the join
 * path or by reloading each affected row's main record. commit writes built rows together with
 * their mapping entries, deleteView removes both, and one shared instance is exposed through
 * getInstance.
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
import com.draledor.adf.grid.utils.JsonUtils;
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

@AsyncEventFilter
public class ViewManager implements IAsyncEventFilter{
	private final static ViewManager INST = new ViewManager();
	/**
	 * Consulted on every batch to check whether the view processor is enabled.
	 */
	MetaService metaService = MetaServiceFactory.createMetaService();
	
	public final static ViewManager getInstance() {
		return INST;
	}
	
	@Override
	public boolean processEvents(List<AsyncEvent> events) throws ADFException {
		LogUtil.getCoreLog().debug("receive AsyncEvent size:{}",events.size());
		// With view processing disabled, the whole batch is still reported as handled.
		if(!metaService.aqProcessorEnabled(ProcessorTypes.VIEW)) return true;
		for(AsyncEvent event : events){
			final Region region = event.getRegion();
			final String key    = event.getKey().toString();
			final Object obj    = event.getDeserializedValue();
			final String regionPath = region.getFullPath();
			Operation op = event.getOperation();
			//destory操作的getDeserializedValue为null
			if(!(obj instanceof PdxInstance)
					&& !(obj==null && Operation.DESTROY.equals(op))){
				LogUtil.getCoreLog().debug("View AsyncEvent discard data size:{},path:{}",
						events.size(),regionPath);
				continue;
			}

			boolean isSkip = checkSkip(event);
			if(isSkip) continue;

			PdxInstance pdx = (PdxInstance) obj;
			// For destroys the record comes from the old value in the callback argument, so that
			// argument must hold a PdxInstance.
			if(op.isDestroy()){
				ADFCallbakParam param = ADFCallbakParam.getADFCallbakParam(event.getCallbackArgument());
				pdx = (PdxInstance)param.getOldValue();
			}
			final RawData value = new RawDataImpl(key,
					new RawDataValueImpl(pdx),regionPath);
			// Each view fed by this region is processed on its own; a failure in one view is
			// logged and recorded in FilterErrorCollector without stopping the other views or the
			// batch.
			Set<String> set = ViewMetaHelper.getViewPathList(regionPath);
			if(set ==null || set.size()<=0){
				LogUtil.getCoreLog().debug("View AsyncEvent discard,no view, data size:{},path:{}",
						events.size(),regionPath);
				continue;
			}
			
			//process all view data
			for(String viewFullPath : set){
				try {
					LogUtil.getCoreLog().debug("process view by AsyncEvent,regionPath:{},viewPath:{},key:{},value:{}",
							regionPath,viewFullPath,key,pdx);
					processOne(value,viewFullPath,op);
				} catch (Exception e){
					e.printStackTrace();
					FilterErrorCollector.recordOne(event);
					LogUtil.getCoreLog().error("create or update view error,regionPath:{},viewPath:{},key:{},data:{},{}",
							regionPath,viewFullPath,key,pdx,e);
				}
			}
		}
		// The batch reports success even when some views failed; those failures are only
		// collected.
		return true;
	}
	
	/** 
	 *  rebuilding one RawDataItem, only maybe one record
	 * @param value
	 */
	public void processOne(RawData value,String viewFullPath,final Operation op){
		final Boolean isMain = ViewMetaHelper.isMain(viewFullPath, value.getPath());
		if(isMain){
			// A create on the main region builds new rows directly, without consulting any
			// existing mapping.
			if(op.isCreate()){
				createView(viewFullPath, value);
			}else if(op.isUpdate()){
				// Each view key mapped from this region key is re-read and rebuilt, so a row that
				// no longer matches the build rules is deleted by reCreateViewByMainData.
				Set<Object> viewKeyList = getLocalViewKeyByRegionKey(viewFullPath,value.getPath(),value.getKey());
				RawDataTemplate viewTpl = RawDataHelper.getInstance().createTemplate(viewFullPath);
				if(viewKeyList!=null){
					for(Object viewKey :viewKeyList){
						RawData viewData = viewTpl.get(viewKey);
						if(viewData!=null){
							reCreateViewByMainData(viewFullPath,value,viewData);
						}else{
							LogUtil.getCoreLog().error("view data is null ,viewKey:{},there is something error in local cache.",viewKey);
						}
					}

				}else{
					LogUtil.getCoreLog().debug("get no viewKeyList by viewFullPath:{} mainRegionPath:{},regionKey:{}",
							viewFullPath,value.getPath(),value.getKey());
				}
			}else if(op.isDestroy()){
				//处理mapping
				Set<Object> viewKeyList = getLocalViewKeyByRegionKey(viewFullPath,value.getPath(),value.getKey());
				// Each view row mapped from the destroyed main record is removed together with its
				// mapping entries.
				if(viewKeyList!=null){
					//删除当前view上的主region的mapping region
					for(Object viewKey :viewKeyList){
						deleteView(viewFullPath,viewKey);
					}
				}
			}

		}else{
            // Mapped view keys are looked up before the join-based rebuild, and they are used only
            // when that rebuild reports nothing handled.
            Set<Object> viewKeyList = getLocalViewKeyByRegionKey(viewFullPath,value.getPath(),value.getKey());
		    boolean isProcess = processSubRegion(value, viewFullPath);
			if(isProcess){
				return ;
			}

			// A sub-region create that no join resolves changes nothing; updates and destroys fall
			// back to rebuilding each mapped row from its main record.
			if(!op.isCreate() && (op.isUpdate() ||op.isDestroy())){
			    if(viewKeyList!=null && viewKeyList.size()>0){
				    RawDataTemplate viewTpl = RawDataHelper.getInstance().createTemplate(viewFullPath);
				    for(Object viewKey :viewKeyList){
						RawData viewData = viewTpl.get(viewKey);
						if(viewData != null){
							reCreateViewByFindMainData(viewFullPath, viewData);
						}
					}
			    }else{
			    	LogUtil.getCoreLog().debug("get no viewKeyList by viewFullPath:{} regionPath:{},regionKey:{}",
							viewFullPath,value.getPath(),value.getKey());
			    }
			}
		}
	}


	/**
	 * 处理 sub region
	 */
	private boolean processSubRegion(RawData data,String viewFullPath ){
		String rawPath = data.getPath();
		LogUtil.getCoreLog().debug("start build sub region data,path {} !!!!!!",rawPath);
		RawDataValue rawValue = data.getValue();
        // One equality criterion is ANDed for every join on this region whose field value is
        // non-blank. Example: joins on fields a and b holding "1" and "" produce only joinField(a)
        // is "1". The query then runs on the join path of the last join in the list.
        List<ViewJoin> joinFields = getJoinFields(viewFullPath, rawPath);
		if(joinFields != null && !joinFields.isEmpty()){
            ADFCriteria cr = null,tmpCr = null;
            String val = null,joinPath = null;
            for(ViewJoin join : joinFields){
                // Join field values must be Strings; any other type makes this cast throw, and
                // processEvents logs that per view.
                val = (String) rawValue.getField(join.getField());
                joinPath = join.getJoinPath();
                if(StringUtils.isNotBlank(val)){
                    tmpCr = QueryHelper.buildCriteria(join.getJoinField()).is(val);
                    if(cr == null){
                        cr = tmpCr;
                    }else{
                        cr.and(tmpCr);
                    }
                }
            }
            if(StringUtils.isNotBlank(joinPath) && cr != null){
                ADFService adfService = ADFContext.getBean(ADFService.class);
                LogUtil.getCoreLog().debug("join path is {},query string is {}",joinPath,cr.toQueryString());
                List<Map.Entry<String, String>> entries = adfService.onPath(joinPath).queryForEntries(cr.toQueryString());
                // The method reports the change as handled only when the query returns a non-null
                // first entry; otherwise the caller falls back to the mapping-based rebuild.
                if(entries != null && !entries.isEmpty() && entries.get(0) != null){
                    for(Map.Entry<String,String> entry : entries){
                        String key = entry.getKey();
                        LogUtil.getCoreLog().debug("rebuid key is {} ",key);
                        // The entry value is converted through JSON into a PDX instance, so it can
                        // be wrapped like a cached record.
                        RawDataValue rdv = new RawDataValueImpl(PdxUtils.fromJson(JsonUtils.objectToJson(entry.getValue())));
                        RawData mainData = new RawDataImpl(key,rdv,joinPath);
                        // A hit on the main region is rebuilt directly; a hit elsewhere recurses
                        // one join further toward the main region, and the result of that
                        // recursion is ignored.
                        if(ViewMetaHelper.isMain(viewFullPath, joinPath)){
                            Set<Object> viewKeys = getLocalViewKeyByRegionKey(viewFullPath,joinPath,key);
                            if(viewKeys != null && !viewKeys.isEmpty()){
                                RawDataTemplate viewTpl = RawDataHelper.getInstance().createTemplate(viewFullPath);
                                for(Object viewKey : new ArrayList<>(viewKeys)){
                                    reCreateViewByMainData(viewFullPath,mainData,viewTpl.get(viewKey));
                                }
                            }else{
                                // With no mapped row yet, the rebuild gets a null view row, so an
                                // empty build only logs instead of deleting.
                                reCreateViewByMainData(viewFullPath,mainData,null);
                            }
                        }else{
                            processSubRegion(mainData,viewFullPath);
                        }
                    }
                    return true;
                }
            }

		}

		LogUtil.getCoreLog().debug("end build sub region data !!!!!!");
		return false;
	}

	private List<ViewJoin> getJoinFields(String viewFullPath, String rawPath){
        // Returns an empty list, never null, when the view has no joins whose path equals rawPath.
        List<ViewJoin> joins = ViewMetaHelper.getJoins(viewFullPath);
		List<ViewJoin> results = new ArrayList<>();
		if(joins!= null && !joins.isEmpty()){
			joins.forEach(join -> {
                if(rawPath.equals(join.getPath())){
					results.add(join);
				}
			});
		}
		return results;
	}

	private boolean checkSkip(AsyncEvent event){
			Region region = event.getRegion();
			String regionFullPath = region.getFullPath();
			Operation op = event.getOperation();
			// Only updates can be skipped: when the region has trigger fields and both values
			// exist, the update is skipped if every trigger field is equal. Example: triggers
			// {status}, old "A" and new "A" with other fields changed means skip; new "B" means
			// process. A missing old or new value also means process.
			if(op.isUpdate()){
				Set<String> fields = ViewMetaHelper.getTriggerFields(regionFullPath);
				if(fields == null || fields.size() == 0) return  false;
				ADFCallbakParam param = ADFCallbakParam.getADFCallbakParam(event.getCallbackArgument());
				PdxInstance oldValue = (PdxInstance)param.getOldValue();
				PdxInstance newValue = (PdxInstance) event.getDeserializedValue();
				LogUtil.getAppLog().info("region:{} key:{} oldValue:{} newValue:{}",event.getRegion().getFullPath(),
						event.getKey(),oldValue,newValue);
				if(oldValue==null || newValue ==null){
					LogUtil.getAppLog().error("null: old:{},new:{}",oldValue,newValue);
					return false;
				}
				for(String field : fields){
					if(ObjectUtils.notEqual(newValue.getField(field), oldValue.getField(field))){
						return false;
					}
				}
				return true;
			}else{
				return false;
			}
	}
	
	/** 
	 *  create view data only
	 * @param viewFullPath
	 * @param mainData
	 */
	private void createView(String viewFullPath,RawData mainData){
		RawDataTemplate viewTpl = RawDataHelper.getInstance().createTemplate(viewFullPath);
		//create view data
		Map mapping  = new HashMap();

		// The builder is chosen by source path, view path and DRL file path, and it receives the
		// empty mapping map that commit later writes beside the view rows; an empty build writes
		// nothing.
		String drlFilePath = ViewMetaHelper.getDrlFilepath(viewTpl.getFullPath(), mainData.getPath());
		IViewBuilder builder = ViewBuilderFactory.createBuilder(mainData.getPath(), viewTpl.getFullPath(),drlFilePath);
		Map views = builder.processOne(mainData,mapping);
		if(views!=null && views.size()>0){
			commit(viewTpl,views,mapping);
		}
	}
	
	/** 
	 *  rebuild view data from main data, deleting the view when nothing is built
	 * @param viewFullPath
	 * @param mainData
	 */
	private void reCreateViewByMainData(String viewFullPath,RawData mainData,RawData viewData){
		//create view data
		RawDataTemplate viewTpl = RawDataHelper.getInstance().createTemplate(viewFullPath);
		Map mapping  = new HashMap();
		String drlFilePath = ViewMetaHelper.getDrlFilepath(viewFullPath, mainData.getPath());
		IViewBuilder builder = ViewBuilderFactory.createBuilder(mainData.getPath(), viewFullPath,drlFilePath);
		Map views = builder.processOne(mainData,mapping);
		// The build matches createView, but an empty result removes the existing row and its
		// mappings through deleteView.
		if(views!=null && views.size()>0){
			commit(viewTpl,views,mapping);
		}else if(viewData!=null && viewData.getKey()!= null){
			//clean view data
			//查询的条件不符合，需要清除视图
			deleteView(viewFullPath,viewData.getKey());
		}else{
			LogUtil.getCoreLog().error("viewData is null,it's amuseing.");
		}
	}
	
	/** 
	 * special for update or destroy on sub region
	 * @param viewFullPath
	 * @param viewData
	 */
	private void reCreateViewByFindMainData(String viewFullPath,RawData viewData){
		//get main region
		Set<String> set = ViewMetaHelper.getMainRegion(viewFullPath);
		// Each view row stores a main region's key in a field named by that region's full path.
		// Every key found is used to reload the main record and rebuild the row, and missing main
		// records are logged and skipped.
		if(set!=null){
			Iterator<String> it = set.iterator();
			while(it.hasNext()){
				String mainregionFullPath = it.next();
				String mainregionKey = (String)viewData.getValue().getField(mainregionFullPath);
				LogUtil.getCoreLog().debug("get mainregionKey is:{} by mainregionFullPath:{},viewFullPath:{},viewData:{}",
						mainregionKey,mainregionFullPath,viewFullPath,viewData);
				if(mainregionKey!=null){
					RawDataTemplate tpl = RawDataHelper.getInstance().createTemplate(mainregionFullPath);
					RawData mainData = tpl.get(mainregionKey);
					if(mainData ==null){
						LogUtil.getCoreLog().error("mainData is null,path:{},key:{}",mainregionFullPath,mainregionKey);
						continue;
					}
					reCreateViewByMainData(viewFullPath, mainData, viewData);
				}
			}
		}
	}
	

	private void deleteView(String viewFullPath,Object viewKey){
		RawDataTemplate viewTpl = RawDataHelper.getInstance().createTemplate(viewFullPath);
		RawData viewData = viewTpl.get(viewKey);
		if(viewData == null){
			LogUtil.getCoreLog().debug("delete viewData ,it's null,viewFullPath:{},iewKey:{}",viewFullPath,viewKey);
			return;
		}
		// For every region in the view, the region key stored in the row and the view key together
		// form the MappingKey whose entry is removed, before the row itself is deleted.
		Map<String, Boolean>  map = ViewMetaHelper.getRegionPathList(viewFullPath);
		if(map!= null){
			for(String regionFullPath : map.keySet()){
				String mappingFullPath = ViewRegionHelper.getMappingFullPath(viewFullPath, regionFullPath);
				String regionKey = (String)viewData.getValue().getField(regionFullPath);
				if(!StringUtils.isEmpty(regionKey)){
					RawDataTemplate tpl = RawDataHelper.getInstance().createTemplate(mappingFullPath);
					if(tpl != null){
						//delete mapping entry
						tpl.delete(new MappingKey(regionKey, viewKey).getKey());
					}else{
						LogUtil.getCoreLog().error("get null RawDataTemplate ,region path:{},it's amuseing!",mappingFullPath);
					}
				}
			}
		}else{
			LogUtil.getCoreLog().error("get null view meta data by viewFullPath:{},it'amuseing!" +
					"please check there is no view meta data.",viewFullPath);
		}
		
		//delete view data
		viewTpl.delete(viewKey);
		
	}
	
	//get local viewKey for mapping from local cache
	@SuppressWarnings("unchecked")
	private Set<Object> getLocalViewKeyByRegionKey(String viewFullPath,String regionFullPath,Object regionKey){
		// Reads from the local MappingStore rather than the mapping regions; null means no view
		// row currently maps this region key.
		Map<Object,Set<Object>> map = MappingStore.get(viewFullPath, regionFullPath);
		if(map!=null && map.containsKey(regionKey)){
			return map.get(regionKey);
		}
		return null;
	}
	
	
	//put view data and mapping
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void commit(RawDataTemplate viewTpl,Map data,Map mapping){
		// View rows are written before their mapping entries. Each mapping value is itself a map,
		// written into that region's mapping region for this view, and null values are skipped.
		viewTpl.putAll(data);
		Iterator<String> it = mapping.keySet().iterator();
		while(it.hasNext()){
			String regionName = it.next();
			if(mapping.get(regionName)==null){
				LogUtil.getAppLog().info("mapping[{}] is null.",regionName);
				continue;
			}
			String viewMappingFullPath = 
					ViewRegionHelper.getMappingFullPath(viewTpl.getFullPath(), regionName);
			RawDataTemplate tpl = RawDataHelper.getInstance().createTemplate(viewMappingFullPath);
			if(tpl ==null){
				LogUtil.getCoreLog().error("");
				continue;
			}
			tpl.putAll((Map)mapping.get(regionName));
		}
		LogUtil.getAppLog().debug("Finish build {} ,size:{} ",viewTpl.getFullPath(),data.size());
		// Both maps are emptied after writing, so callers see them empty once commit returns.
		data.clear();
		mapping.clear();
	}
	
	public void processMapping(Map<String, Map<String, Object>> mapping,
			String[] regionFullPath, String[] regionKey,
			String viewKey) {
	}

}
