/*
 * Collects WanShuffleItem rows for one server id, along with the column names they share. addRow
 * appends a row and returns the new row count. reset hands off the filled batch and keeps this
 * object for the next one.
 */
package com.draledor.adf.curation.cache;

import com.gemstone.gemfire.pdx.PdxInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WanWriteChunk {
	

	public String server; //id
	private List<WanShuffleItem> kValueList =  new ArrayList<>(); // all list
	private String[] columns;
	 
	
	public WanWriteChunk(){}
	
	public WanWriteChunk(String[] columns){
		this.columns=columns;
	}

	
	public Map<String,PdxInstance> toPdx(){
		return null;
	}
	
	public int addRow(WanShuffleItem kv) {
		kValueList.add(kv);
		return this.kValueList.size();
	}


	public String[] getColumns() {
		return columns;
	}


	public void setColumns(String[] columns) {
		this.columns = columns;
	}
	
	public List<WanShuffleItem> getkValueList() {
		return kValueList;
	}

	public void setkValueList(List<WanShuffleItem> kValueList) {
		this.kValueList = kValueList;
	}
	
	/**
	 * Builds a new chunk with a copy of the current rows and the same server and columns array,
	 * then empties this chunk's list, so rows added later go only into this object.
	 */
	public WanWriteChunk reset() {
		WanWriteChunk chunk=new WanWriteChunk();
		chunk.server=this.server;
		chunk.kValueList=new ArrayList<>(this.kValueList);
		chunk.columns=this.columns;
		kValueList.clear();
		return chunk;
	}
	
}
