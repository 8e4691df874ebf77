/*
 * Carries one main-region record to a rule runner and brings its output back: ViewBuilderImpl
 * fills in the key, entry, value, a new result map and the build's shared mapping, then reads the
 * result map after processOne returns.
 */
package com.draledor.adf.grid.view.builder;

import com.draledor.adf.client.api.remote.RawData;
import com.draledor.adf.client.api.remote.RawDataValue;

import java.util.Map;

public class ViewRuleProcessOneMessage extends ViewRuleMessageBase {
	private static final long serialVersionUID = -6643048694806128994L;

	private Object recKey;
	
	/**
	 * The whole entry, while recValue holds just its value.
	 */
	private RawData recVal;
	
	private RawDataValue recValue;
	
	/**
	 * Filled by the rules; its entries become view records.
	 */
	private Map resultMap;
	
	private Map mapping;

	public Object getRecKey() {
		return recKey;
	}

	public void setRecKey(Object recKey) {
		this.recKey = recKey;
	}


	public RawData getRecVal() {
		return recVal;
	}

	public void setRecVal(RawData recVal) {
		this.recVal = recVal;
	}

	public Map getResultMap() {
		return resultMap;
	}

	public void setResultMap(Map resultMap) {
		this.resultMap = resultMap;
	}

	public Map getMapping() {
		return mapping;
	}

	public void setMapping(Map mapping) {
		this.mapping = mapping;
	}

	public RawDataValue getRecValue() {
		return recValue;
	}

	public void setRecValue(RawDataValue recValue) {
		this.recValue = recValue;
	}

	
	
}
