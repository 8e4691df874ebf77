package com.draledor.adf.client.api;

/**
 * A Lucene query built by field conditions. is, isNull, missingFiled, keywords and
 * greaterThanEqual set the condition of this field and return it; and(field) adds the next field
 * to the same chain; and(criteria) and or(criteria) add another criteria, in parentheses, to this
 * chain. toQueryString renders the whole chain.
 */
public interface ADFCriteria {

	ADFCriteria is(Object value);

	ADFCriteria isNull();

	ADFCriteria missingFiled();

	ADFCriteria keywords(String keywords);

	ADFCriteria greaterThanEqual(Object value);

	ADFCriteria and(String field);

	ADFCriteria and(ADFCriteria criteria);

	ADFCriteria or(ADFCriteria criteria);

	String toQueryString();
}
