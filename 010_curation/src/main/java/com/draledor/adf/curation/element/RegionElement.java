/*
 * Models an XML region element, read by XStream, that describes a region by path, naming, columns,
 * filter and flag attributes. It can nest further region elements under relations, which forms a
 * tree. The boolean flags default to false when their attributes are absent.
 */
package com.draledor.adf.curation.element;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XStreamAlias("region")
public class RegionElement implements Serializable {

    @XStreamAsAttribute
    public String path;

    @XStreamAsAttribute
    public String naming;

    @XStreamAsAttribute
    public String columns;

    /**
     * Not marked as an attribute, so XStream reads it from a child filter element rather than from
     * an attribute.
     */
    @XStreamAlias("filter")
    public String filter;

    @XStreamAsAttribute
    public boolean mvel = false;

    @XStreamAsAttribute
    public String alias;

    @XStreamAsAttribute
    public boolean mainRegion = false;

    @XStreamAsAttribute
    public boolean isPrimaryKey = false;

    @XStreamAsAttribute
    public boolean lucene = false;

    @XStreamAsAttribute
    public String expression;

    /**
     * Each relation is itself a RegionElement with the same fields, so relations can nest to any
     * depth. The list starts empty rather than null.
     */
    @XStreamAlias("relations")
    public List<RegionElement> relations = new ArrayList<>();

    public String getPath() {
        return path;
    }

    public String getNaming() {
        return naming;
    }

    public String getColumns() {
        return columns;
    }

    public String getFilter() {
        return filter;
    }

    public boolean isMvel() {
        return mvel;
    }

    public String getAlias() {
        return alias;
    }

    public boolean isMainRegion() {
        return mainRegion;
    }

    public boolean isPrimaryKey() {
        return isPrimaryKey;
    }

    public boolean isLucene() {
        return lucene;
    }

    public String getExpression() {
        return expression;
    }

    public List<RegionElement> getRelations() {
        return relations;
    }

    @Override
    public String toString() {
        return "RegionElement{" +
                "path='" + path + '\'' +
                ", naming='" + naming + '\'' +
                ", columns='" + columns + '\'' +
                ", filter='" + filter + '\'' +
                ", mvel=" + mvel +
                ", alias='" + alias + '\'' +
                ", mainRegion=" + mainRegion +
                ", isPrimaryKey=" + isPrimaryKey +
                ", lucene=" + lucene +
                ", expression='" + expression + '\'' +
                ", relations=" + relations +
                '}';
    }
}
