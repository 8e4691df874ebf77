/*
 * Builds a JsonObject by chained appends and returns it either as the object or as its JSON
 * string.
 */
package com.draledor.adf.curation.actors.remote;

import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.client.api.remote.RawDataValue;

public class JsonObjectBuilder {
	JsonObject jo = JsonObject.create();
	
	public JsonObjectBuilder add(String key, Object value){
		jo.append(key, value);
		return this;
	}

	public JsonObjectBuilder add(String key, RawDataValue rdvObject,	String rdvFieldName) {
		// The field value is cast to String, so a field of any other type throws
		// ClassCastException.
		jo.append(key, (String) rdvObject.getField(rdvFieldName));
		return this;
	}
	
	public Object toJsonObject(){
		
		return jo;
	}
	
	public String toJsonString(){
		
		return jo.toJson();
	}
	
}
