/*
 * Adapts a query StructImpl, which holds ordered field names with matching values, to the
 * PdxInstance interface. Rows built from a StructType or a String map can then be handled where
 * PDX instances are expected. Lookups, toMap and toJson all read names and values from the struct
 * by position.
 */
package com.draledor.adf.curation;

import com.gemstone.gemfire.cache.query.internal.StructImpl;
import com.gemstone.gemfire.cache.query.internal.types.StructTypeImpl;
import com.gemstone.gemfire.cache.query.types.StructType;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.gemstone.gemfire.pdx.WritablePdxInstance;
import com.draledor.adf.client.api.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CurationPdxInstance  implements PdxInstance {

	private StructImpl strut;
	
	
	
	public CurationPdxInstance(StructType type,Object[] values){
		this.strut =new StructImpl((StructTypeImpl) type,values);
	}
	
	/**
	 * Names and values come from two separate iterations of the map; they line up because keySet
	 * and values of an unchanged JDK map iterate in the same order.
	 */
	public CurationPdxInstance(Map<String, String> map) {
		StructTypeImpl type= new StructTypeImpl(map.keySet().toArray(new String[0]));
		this.strut= new StructImpl(type, map.values().toArray());
	}

	public StructImpl getStructImpl(){
		return this.strut;
	}
	
	/**
	 * If a field name repeats, the later value overwrites the earlier one in the map.
	 */
	public Map<String,Object> toMap(){
		Map<String,Object> map=new HashMap<>();
		for(int i=0;i<this.strut.getFieldNames().length;i++){			
			String name=strut.getFieldNames()[i];
			Object value=strut.getFieldValues()[i];			
			map.put(name, value);
		}		
		return map;
	}	
	
	public String toJson() {
		JsonObject jso = JsonObject.create();
		for(int i=0;i<this.strut.getFieldNames().length;i++){			
			String name=strut.getFieldNames()[i];
			Object value=strut.getFieldValues()[i];			
	    	// Null values are written as empty strings, and other values through toString.
	    	jso.append(name, value==null?"":value.toString());
		}		
		return jso.toJson();
	}
	
	public String getClassName() {
		return null;
	}

	public boolean isEnum() {
		return false;
	}

	public Object getObject() {
		return null;
	}

	@Override
	public boolean hasField(String fieldName) {
		return false;
	}

	@Override
	public List<String> getFieldNames() {
		return Arrays.asList(this.strut.getFieldNames());
	}

	public boolean isIdentityField(String fieldName) {
		return false;
	}

	@Override
	public Object getField(String fieldName) {
		// Delegates to StructImpl.get, which finds the value by field name.
		return this.strut.get(fieldName);
	}

	@Override
	public WritablePdxInstance createWriter() {
		return null;
	}
	
	@Override
	public String toString(){
		return strut!=null?strut.toString():"";
	}

}
