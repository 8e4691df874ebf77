/*
 * Collects key/value pairs in a HashMap through chainable put calls, copying a named field out of
 * a RawDataValue when given one, and hands back that same map as the raw data.
 */
package com.draledor.adf.curation.actors.remote;

import com.draledor.adf.client.api.remote.RawDataValue;
import com.draledor.adf.grid.data.raw.RawDataBuilder;

import java.util.HashMap;
import java.util.Map;

public class CurationRawDataBuilder extends RawDataBuilder{
	Map<String, Object> map = new HashMap<>();
	
	@Override
	public CurationRawDataBuilder put(String key, Object value){
		map.put(key, value);
		return this;
	}

	@Override
	public CurationRawDataBuilder put(String key, RawDataValue rdvObject,	String rdvFieldName) {
		map.put(key, rdvObject.getField(rdvFieldName));
		return this;
	}
	
	@Override
	public Object toRawData(){
		return map;
	}
	
	
}
