/*
 * Maps a relation XML element: path, key flag, mvel, lucene and alias are attributes, while
 * expression and filter are child element texts.
 */
package com.draledor.adf.curation.schema;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

@XStreamAlias("relation")
public class RelationElement {
    @XStreamAsAttribute
    public String path;

    @XStreamAsAttribute
    public boolean isPrimaryKey;

    @XStreamAsAttribute
    public boolean mvel;

    @XStreamAsAttribute
    public boolean lucene;

    @XStreamAsAttribute
    public String alias;


    //表达式
    public String expression;

    public String filter;
}
