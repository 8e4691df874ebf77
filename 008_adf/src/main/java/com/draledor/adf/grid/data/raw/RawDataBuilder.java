/*
 * Builds a string-keyed map fluently: each put or setPath writes into one HashMap and returns the
 * builder so calls can chain, and toRawData hands back that map.
 */
package com.draledor.adf.grid.data.raw;

import com.draledor.adf.client.api.remote.RawDataValue;

import java.util.HashMap;
import java.util.Map;

public class RawDataBuilder{
    Map<String, Object> map;

    public RawDataBuilder(){
    	map = new HashMap<String, Object>();
    }

    public RawDataBuilder put(String key, Object value){
        map.put(key, value);
        return this;
    }
    
    /**
     * Get field in RawDataValue object, and put it in key.
     */
    public RawDataBuilder put(String key, RawDataValue rdvObject, String rdvFieldName){
        // Stores whatever getField returns for the named field; a null rdvObject throws
        // NullPointerException.
        map.put(key, rdvObject.getField(rdvFieldName));
        return this;
    }
    
    public Object toRawData(){
    	// Returns the builder's own map, so puts made afterwards still change what the caller
    	// holds.
    	return map;
    }
    
    public static final String W_PATH = "__w_path";
    public RawDataBuilder setPath(String path){
    	map.put(W_PATH, path);
    	return this;
    }

	public RawDataBuilder put(Map<String, Object> value) {
		// Keys already present are overwritten by the incoming map's values, including W_PATH.
		map.putAll(value);
		return this;
	}
    
}
