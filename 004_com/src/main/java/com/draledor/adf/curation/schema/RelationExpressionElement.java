/*
 * Maps an expression XML element; the class declares no fields.
 */
package com.draledor.adf.curation.schema;

import com.thoughtworks.xstream.annotations.XStreamAlias;

@XStreamAlias("expression")
public class RelationExpressionElement {
}
