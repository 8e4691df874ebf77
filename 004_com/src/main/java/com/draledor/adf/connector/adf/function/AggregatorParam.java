/*
 * Describes a group-by aggregation request: which fields to read, which of them form the group
 * key, how each aggregated field is combined, and an optional filter. addField is the one place
 * that registers a field and puts its name into the groupByNames, aggrFields and keyFields sets.
 * Those sets match fieldMap only when fields are added through it. The transient fields hold
 * compiled expression state, and the aggregate service fills compiledExprs after it deserializes
 * the request. Aggregation kinds and types match case-insensitively, so "sum" and "SUM" behave the
 * same.
 */
package com.draledor.adf.connector.adf.function;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AggregatorParam {
	public static final String AGGR_SUM = "SUM";
	public static final String AGGR_COUNT = "COUNT";
	public static final String AGGR_RAWDATAKEY = "RAWDATAKEY";//joins the raw values of a group
	public static final String TYPE_NUMBER = "NUMBER";
	public static final String TYPE_INT = "INT";
	public static final String TYPE_LONG = "LONG";
	/**
	 * One field definition. aggr chooses how values merge; any other value, including null, means
	 * the field is not aggregated. type chooses the arithmetic for SUM. scale is the number of
	 * decimal places used for NUMBER, rounding up. expr is a server-side expression.
	 */
	public static class AggregatorField {
		public String name;// var name
		public String aggr;// SUM,COUNT,RAWDATAKEY
		public String type;// NUMBER,INT,LONG
		public int scale;
		public boolean groupUse;
		public String expr;
		public boolean asKey;
		public AggregatorField() {

		}

		/**
		 * The argument order puts expr before groupUse, unlike the field order.
		 */
		public AggregatorField(String name, String aggr, String type, int scale, String expr,
				boolean groupUse,  boolean asKey) {
			super();
			this.name = name;
			this.aggr = aggr;
			this.type = type;
			this.scale = scale;
			this.groupUse = groupUse;
			this.expr = expr;
			this.asKey = asKey;
		}

		/**
		 * True only for one of the three known kinds; a null aggr gives false because
		 * equalsIgnoreCase(null) is false.
		 */
		public boolean isAggr() {
			return (isSum() || isCount() || isRawDataKey() );
		}

		public boolean isSum() {
			return AGGR_SUM.equalsIgnoreCase(aggr);
		}

		public boolean isCount() {
			return AGGR_COUNT.equalsIgnoreCase(aggr);
		}

		public boolean isRawDataKey() {
			return AGGR_RAWDATAKEY.equalsIgnoreCase(aggr);
		}

		public boolean isInt() {
			return TYPE_INT.equalsIgnoreCase(type);
		}

		public boolean isLong() {
			return TYPE_LONG.equalsIgnoreCase(type);
		}

		public boolean isNumber() {
			return TYPE_NUMBER.equalsIgnoreCase(type);
		}
		
		@Override
		public String toString() {
			return "AggregatorField{name='" + name + '\'' + ", aggr='" + aggr + '\'' + ", type='" + type + '\''
					+ ", scale=" + scale + ", groupUse=" + groupUse + ", expr='" + expr + '\'' + ", asKey=" + asKey
					+ '}';
		}
	}

	/**
	 * Keyed by field name. Adding the same name again replaces its definition but leaves the name
	 * in whichever sets it was already in.
	 */
	public Map<String, AggregatorField> fieldMap = new HashMap<String, AggregatorField>();
	/**
	 * Maps a field name to its compiled expression. aggregate replaces this map as a whole and
	 * leaves it null when MVEL is off.
	 */
	public transient Map<String, Serializable> compiledExprs = new HashMap<String, Serializable>();
	public transient Serializable compiledSelectExpr;
	/**
	 * Group key columns. As arrays they follow HashSet iteration order, and that order then drives
	 * the sort order of items.
	 */
	public Set<String> groupByNames = new HashSet<String>();
	public Set<String> aggrFields = new HashSet<String>();
	public Set<String> keyFields = new HashSet<String>();
	public String filter;
	public transient Serializable compiledFilter;
	public boolean enableLucene = false;
	/**
	 * Chooses the filtering path in the aggregate service: true filters with an MVEL expression,
	 * false looks up keys with Lucene.
	 */
	public boolean enableMVEL = true;
	public boolean enableDebug=false;
	public void addField(String name, boolean groupUse) {
		addField(name, null, null, 0, null, groupUse, false);
	}

	public void addField(String name, String expr, boolean groupUse) {
		addField(name, null, null, 0, expr, groupUse, false);
	}

	/**
	 * This shorthand registers the field as a group column as well as an aggregate.
	 */
	public void addField(String name, String aggr, String type, int scale) {
		addField(name, aggr, type, scale, null, true, false);
	}

	public void addField(String name, String aggr, String type, int scale, String expr, boolean groupUse,
			boolean asKey) {
		AggregatorField field = new AggregatorField(name, aggr, type, scale, expr, groupUse, asKey);
		fieldMap.put(name, field);
		if (groupUse)
			groupByNames.add(name);
		if (field.isAggr())
			aggrFields.add(name);
		if (asKey)
			keyFields.add(name);
	}
	
	@Override
	public String toString() {
		return "AggregatorParam{fieldMap=" + fieldMap + ", compiledExprs=" + compiledExprs + ", compiledSelectExpr="
				+ compiledSelectExpr + ", groupByNames=" + groupByNames + ", aggrFields=" + aggrFields + ", keyFields="
				+ keyFields + ", filter='" + filter + '\'' + ", compiledFilter=" + compiledFilter + ", enableLucene="
				+ enableLucene + ", enableMVEL=" + enableMVEL + ", enableDebug=" + enableDebug + '}';
	}

}
