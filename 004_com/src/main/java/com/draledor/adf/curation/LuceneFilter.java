/*
 * Joins one MessageFormat expansion of pattern per row of values, with each argument escaped for
 * the classic Lucene parser and OR between the expansions.
 */
package com.draledor.adf.curation;

import java.text.MessageFormat;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.queryparser.classic.QueryParser;

public class LuceneFilter {
    public String pattern;
    public Object[][] values;

    public String toQueryString(){
        String query = "";
        for (Object[] value : this.values) {
            Object[] escaped = new Object[value.length];
            for (int i = 0; i < value.length; i++) {
                escaped[i] = QueryParser.escape(value[i].toString());
            }
            query += (MessageFormat.format(this.pattern, escaped) + " OR ");
        }
        // Empty values leaves "" unchanged. Otherwise the last three characters of the trailing "
        // OR " are cut, so pattern id:{0} with rows [a] and [b] gives "id:a OR id:b ".
        if (StringUtils.length(query) > 3) {
            return query.substring(0, query.length() - 3);
        }
        return query;
    }
}
