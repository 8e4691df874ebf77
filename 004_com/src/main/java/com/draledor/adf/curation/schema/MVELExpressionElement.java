/*
 * Maps an mvelExpression XML element, keeping its columns and expression as text.
 */
package com.draledor.adf.curation.schema;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("mvelExpression")
public class MVELExpressionElement {
    public String columns;
    //mvel表达式
    public String expression;
}
