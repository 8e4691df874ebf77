package com.draledor.adf.grid.query.criteria;

import com.draledor.adf.client.api.ADFCriteria;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a query for Lucene's standard query parser. The criteria made by and(field) share one
 * chain, so any of them renders the whole chain; the condition methods change the criteria they
 * are called on.
 */
public class ADFCriteriaImpl implements ADFCriteria {

	/**
	 * One link of the chain: a field condition or a criteria group, joined to the links before it
	 * by AND or OR (the first link has none).
	 */
	private static class Link {
		final String operator;
		final ADFCriteriaImpl field;
		final ADFCriteria group;

		Link(String operator, ADFCriteriaImpl field, ADFCriteria group) {
			this.operator = operator;
			this.field = field;
			this.group = group;
		}
	}

	private final String field;
	private String condition;
	private final List<Link> chain;

	public ADFCriteriaImpl() {
		this(null);
	}

	public ADFCriteriaImpl(String field) {
		this.field = field;
		this.chain = new ArrayList<Link>();
		chain.add(new Link(null, this, null));
	}

	private ADFCriteriaImpl(String field, List<Link> chain) {
		this.field = field;
		this.chain = chain;
		chain.add(new Link("AND", this, null));
	}

	/**
	 * Equal to the value: a number or boolean as it is, anything else as a quoted phrase. A null
	 * value means the field is missing. Without a field only the value is rendered.
	 */
	@Override
	public ADFCriteria is(Object value) {
		if (value == null) {
			return isNull();
		}
		String term;
		if (value instanceof Number || value instanceof Boolean) {
			term = String.valueOf(value);
		} else {
			term = "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}
		condition = field == null ? term : field + ":" + term;
		return this;
	}

	/**
	 * Documents without the field.
	 */
	@Override
	public ADFCriteria isNull() {
		condition = "(*:* -" + field + ":*)";
		return this;
	}

	@Override
	public ADFCriteria missingFiled() {
		return isNull();
	}

	/**
	 * A query text used as it is.
	 */
	@Override
	public ADFCriteria keywords(String keywords) {
		condition = field == null ? keywords : field + ":(" + keywords + ")";
		return this;
	}

	@Override
	public ADFCriteria greaterThanEqual(Object value) {
		condition = field + ":[" + value + " TO *]";
		return this;
	}

	@Override
	public ADFCriteria and(String field) {
		return new ADFCriteriaImpl(field, chain);
	}

	@Override
	public ADFCriteria and(ADFCriteria criteria) {
		chain.add(new Link("AND", null, criteria));
		return this;
	}

	@Override
	public ADFCriteria or(ADFCriteria criteria) {
		chain.add(new Link("OR", null, criteria));
		return this;
	}

	@Override
	public String toQueryString() {
		StringBuilder sb = new StringBuilder();
		for (Link link : chain) {
			if (link.operator != null) {
				sb.append(' ').append(link.operator).append(' ');
			}
			if (link.field != null) {
				// a field without condition restricts nothing
				sb.append(link.field.condition == null ? "*:*" : link.field.condition);
			} else {
				sb.append('(').append(link.group.toQueryString()).append(')');
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return toQueryString();
	}
}
