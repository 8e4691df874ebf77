/*
 * Captures changed data for the path held in ADFServiceContext. The candidate records come from
 * the FILTERS set that the caller has placed in the context. Each candidate is compared with the
 * JSON currently stored under its key, and only new or changed records are collected. They are
 * then written back in one putAll, so unchanged records cause no write at all.
 */
package com.draledor.adf.grid.etl.cdc;

import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.client.api.support.ADFServiceContext.Keys;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Compare newly inserted data with existing data in the grid by key. 
 * Will only store the inserted data if it is new or updated, otherwise will skip this data quietly. 
 *
 */
@RemoteService(securityCheckFlag=false)
public class TableComparisonCdcService {
	
	@RemoteMethod
	public void execute(){
		String path = ADFServiceContext.getPath();
		ADFService adfService = ADFContext.getBean(ADFService.class);
		if(adfService==null){
			LogUtil.getAppLog().error("Cannot get ADFService from ADFContext.");
		}
		@SuppressWarnings("unchecked")
		Set<CdcFilterObject> filterSet = (Set<CdcFilterObject>)ADFServiceContext.getValue(Keys.FILTERS);
		Map<String,String> changedRecords = new HashMap<String,String>();
		
		for(Iterator<CdcFilterObject> it = filterSet.iterator();it.hasNext();){
			CdcFilterObject fo = it.next();
			String key = fo.getKey();
			String newValue = fo.getValue();
			// The stored value is read as JSON and converted to a PdxInstance, so isValueChanged
			// can read its fields by name.
			String oldJsonValue = adfService.onPath(path).get(key);
			PdxInstance oldValue = null;
			if(oldJsonValue != null){
				oldValue = PdxUtils.fromJson(oldJsonValue);
			}
			if(this.isValueChanged(newValue,oldValue)){
				changedRecords.put(key, newValue);
				LogUtil.getAppLog().info("Capture changed data, path is {}, new data is {} , old data is {} .",path,newValue,oldJsonValue);
			}
			
		}
		// When every candidate matches its stored value, no put is made.
		if(changedRecords.size()>0){
			adfService.onPath(path).putAll(changedRecords);
		}
		
	}

	/**
	 * A key with no stored value always counts as changed. Otherwise only the fields of the new
	 * value are checked, so a field present only in the old record never marks a change. Each
	 * field value is read as a String. A null new field is unchanged only if the old record has
	 * that field and it is also null. For example, new {"a":"1","b":null} against old {a:"1"} is a
	 * change, because the old record lacks b. The loop stops at the first difference.
	 */
	@SuppressWarnings("unchecked")
	private boolean isValueChanged(String newValue,PdxInstance oldValue){
		if(oldValue==null){
			return true;
		}
		boolean isChanged = false;
		Map<String,Object> newValueMap = (Map<String,Object>)JsonUtils.jsonToObject(newValue, Map.class);
		List<String> oldValueFieldsNames = oldValue.getFieldNames(); 
		for(Iterator<String> it = newValueMap.keySet().iterator();it.hasNext();){
			String fieldName = it.next();
			String newFieldValue = (String) newValueMap.get(fieldName);
			String oldFieldValue = (String) oldValue.getField(fieldName);
			
			if(newFieldValue == null){
				if(oldFieldValue == null){
					if(oldValueFieldsNames.contains(fieldName)){
						continue;
					}else{
						isChanged = true;
						break;
					}
					
				}else{
					isChanged = true;
					break;
				}
			}else{
				if(newFieldValue.equals(oldFieldValue)){
					continue;
				}else{
					isChanged = true;
					break;
				}
			}
			
		}
		
		return isChanged;
	}

}
