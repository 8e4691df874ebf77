/*
 * Models an XML viewRegion element, read by XStream, with a name attribute and lists of vars,
 * columns, filters, multis and sets. Each list starts empty and is returned directly by its
 * getter, so callers can change it.
 */
package com.draledor.adf.curation.element;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@XStreamAlias("viewRegion")
public class ViewElement implements Serializable {

    @XStreamAsAttribute
    public String name;

    public List<LocalVariable> vars = new ArrayList<>();

    public List<ColumnElement> columns = new ArrayList<>();

    public List<FilterElement> filters = new ArrayList<>();

    public List<MultiElement> multis = new ArrayList<>();

    public List<SetElement> sets = new ArrayList<>();

    public List<LocalVariable> getVars() {
        return vars;
    }

    public String getName() {
        return name;
    }

    public List<ColumnElement> getColumns() {
        return columns;
    }

    public List<FilterElement> getFilters() {
        return filters;
    }

    public List<MultiElement> getMultis() {
        return multis;
    }

    public List<SetElement> getSets() {
        return sets;
    }

    @Override
    public String toString() {
        // Lists only name and columns. The vars, filters, multis and sets are left out.
        return "ViewElement{" +
                "name='" + name + '\'' +
                ", columns=" + columns +
                '}';
    }
}
