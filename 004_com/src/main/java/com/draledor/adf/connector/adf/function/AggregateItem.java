/*
 * Holds one row of a group-by aggregation as a column-to-value map and merges rows that share a
 * group key. The caller sets the column list and AggregatorParam first; fromPdx then fills the map
 * from a PDX record and runs the compiled server expressions against it. Items sort by the string
 * form of their group columns, so a caller can merge adjacent equal items with aggerate.
 */
package com.draledor.adf.connector.adf.function;

import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.connector.adf.function.AggregatorParam.AggregatorField;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.mvel2.MVEL;

public class AggregateItem implements Comparable {
	public Map<String, Object> map;
	public String[] columns;
	public String[] groupColumns;

	public Object getValue(String name) {
		return map != null ? map.get(name) : null;
	}

	/**
	 * columns and groupColumns must be set first. Aggregated COUNT columns start at 1 whether or
	 * not the record has the field, so each row counts once. Other missing fields are simply
	 * absent from the map. The expressions get the map as their variables, so one can add or
	 * overwrite entries.
	 */
	AggregateItem fromPdx(PdxInstance pdx, AggregatorParam param) {
		map = new HashMap<String, Object>();
		for (String col : columns) {
			AggregatorField field = param.fieldMap.get(col);
			if (pdx.hasField(col)) {
				Object obj = pdx.getField(col);
				if (param.aggrFields.contains(col)) {
					if (field.isCount())
						map.put(col, 1);
					else
						map.put(col, obj);
				} else {
					map.put(col, obj);
				}
			} else {
				if (field.isCount()) {
					map.put(col, 1);
				}
			}
		}
		if (param.compiledExprs != null) {
			for (String col : param.compiledExprs.keySet()) {
				Serializable compiled = param.compiledExprs.get(col);
				MVEL.executeExpression(compiled, map);
			}
		}
		return this;
	}

	/**
	 * SUM stores its result as a string, and later merges parse it back. COUNT adds one to this
	 * item's count per merged item and ignores the other item's own count. RAWDATAKEY joins values
	 * with commas, so "a" then "b" gives "a,b".
	 */
	public void aggerate(AggregateItem other, AggregatorParam param) {
		param.aggrFields.forEach(name -> {
			AggregatorField field = param.fieldMap.get(name);
			Object v1 = map.get(name);
			Object v2 = other.map.get(name);
			if (field.isSum()) {
				String v3 = AggreatorFuntions.sum(v1, v2, field);
				map.put(name, v3);
			} else if (field.isCount()) {
				int n = AggreatorFuntions.toInt(v1);
				map.put(name, n + 1);
			} else if (field.isRawDataKey()) {
				map.put(name, v1 + "," + v2);
			}
		});
	}

	@Override
	public int compareTo(Object o) {
		if (!(o instanceof AggregateItem))
			return -1;
		return compare(this, (AggregateItem) o);
	}

	/**
	 * Nulls sort first. Group values are compared as strings, so "10" sorts before "9". The column
	 * list used is this item's, not o1's.
	 */
	public int compare(AggregateItem o1, AggregateItem o2) {
		if (o1 == null)
			return -1;
		if (o2 == null)
			return 1;
		if (o1 == null && o2 == null)
			return 0;

		if (o1.groupColumns == null)
			return -1;
		if (o2.groupColumns == null)
			return 1;
		for (String col : this.groupColumns) {
			Object s1 = o1.getValue(col);
			Object s2 = o2.getValue(col);
			if (s1 == null && s2 == null)
				continue;
			else if (s1 == null && s2 != null)
				return -1;
			else if (s1 != null && s2 == null)
				return 1;
			else {
				int n = s1.toString().compareTo(s2.toString());
				if (n != 0)
					return n;
			}
		}

		return 0;
	}

}
