/*
 * Turns one record into a single pipe-delimited line: the object's string form is parsed as JSON
 * into a PDX instance, flattened to a field map, and the field values are joined with "|" in the
 * map's key order, with nulls written as empty.
 */
package com.draledor.adf.springxd.commonDataExport.transformer;

import com.draledor.adf.grid.common.PdxUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

public class CSVTransformer implements Function<Object,String> {

	@Override
	public String apply(Object obj) {
		return transform(obj);
	}

	private String transform(Object obj) {
		StringBuilder builder = new StringBuilder();

		Map<String,Object> pMap = PdxUtils.pdxToMap(PdxUtils.fromJson(obj.toString()));
		Iterator<String> it  = pMap.keySet().iterator();
		int i=0;
		while(it.hasNext()){
			Object fieldValue = pMap.get(it.next());
			String value = (fieldValue==null?"":fieldValue.toString());
			// A pipe inside a value is wrapped in quotes, so a|b is written as a"|"b.
			if(value!=null && value.contains("|"))
				value = value.replace("|", "\"|\"");

			if(0==i){
				i++;
				builder.append(value);
				continue;
			}
			builder.append("|").append(value);
		}
		return builder.toString();
	}

}
