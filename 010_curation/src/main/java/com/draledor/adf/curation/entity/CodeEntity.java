/*
 * Holds the column-level transformation model for one generated execution class in mutable
 * collections. Getters return these collections directly and setters replace them, so callers fill
 * them in place. A few methods derive values from that state: the package name and its slash path
 * from the qualified execution class name, one OR-joined filter expression, and whether any
 * conditional branch carries a writeTo element. Callers must fill the execution class name and
 * filters before asking for those derived values.
 */
package com.draledor.adf.curation.entity;

import com.draledor.adf.curation.element.ColumnElement;
import com.draledor.adf.curation.element.FilterElement;
import com.draledor.adf.curation.element.IfAndElseElement;
import com.draledor.adf.curation.element.MethodElement;
import com.draledor.adf.curation.element.MultiElement;
import com.draledor.adf.curation.element.MultiplyElement;
import com.draledor.adf.curation.element.RefElement;
import com.draledor.adf.curation.element.SetElement;
import com.draledor.adf.curation.element.UdfElement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * code level
 *
 * Column Level Transformation Eecuting main working class
 */
public class CodeEntity {

    private String executionClassName;

    private String className;

    private String type;

    private String writeToFlag;

    private String failRegion;

    private String globalVariable;

    private List<String> keyList = new ArrayList<String>();

    private List<ColumnElement> columns = new ArrayList<ColumnElement>();

    private List<RefElement> refs = new ArrayList<RefElement>();

    /**
     * LinkedHashSet keeps variables in insertion order and drops any that equal one already
     * present, per Variable's equals and hashCode.
     */
    private Set<Variable> vars = new LinkedHashSet<Variable>();

    private List<MethodElement> methods = new ArrayList<MethodElement>();

    private Map<String, String> queryMap = new HashMap<String, String>();

    // single
    private Map<String, List<String>> multiplyMap = new HashMap<String, List<String>>();

    private MultiplyElement mainMultiply = null;

    // multi
    private List<MultiplyElement> listSubMultiply = new ArrayList<MultiplyElement>();

    private List<UdfElement> udfs = new ArrayList<UdfElement>();

    // udf with key value pairs
    private Map<String, String> udfMap = new HashMap<String, String>();

    // filter condition per function
    private List<FilterElement> filters = new ArrayList<FilterElement>();

    /**
     * A HashSet, so each import appears once but iteration order is not defined.
     */
    private Set<String> importClass = new HashSet<String>();

    private List<MultiElement> multiList = new ArrayList<MultiElement>();

    private List<SetElement> sets = new ArrayList<SetElement>();

    /**
     * Removes only the first column whose name equals columnName, then stops. It edits the live
     * list returned by getColumns, so every holder of that list sees the change. A null columnName
     * throws NullPointerException on equals, and no match leaves the list unchanged.
     */
    public final void removeColumnElements(String columnName) {
        List<ColumnElement> columns = getColumns();
        for (int i = 0; i < columns.size(); i++) {
            ColumnElement columnElement = columns.get(i);
            if (columnName.equals(columnElement.getName())) {
                columns.remove(i);
                break;
            }
        }
    }

    // joins the hooks of all filters with " || "
    public String getMultiFilterStr() {
        // Each hook is followed by the four-character separator, which the final substring cuts
        // off: hooks a and b build "a || b || " and return "a || b". At least one filter is
        // required, because with none substring(0, -4) throws StringIndexOutOfBoundsException.
        String s = "";
        for (FilterElement f : filters) {
            s = s + f.getHook() + " || ";
        }
        return s.substring(0, s.length() - 4);
    }
    public Set<String> getImportClass() {
        return importClass;
    }

    public void setImportClass(Set<String> importClass) {
        this.importClass = importClass;
    }

    public MultiplyElement getMainMultiply() {
        return mainMultiply;
    }

    public void setMainMultiply(MultiplyElement mainMultiply) {
        this.mainMultiply = mainMultiply;
    }

    public List<MultiplyElement> getListSubMultiply() {
        return listSubMultiply;
    }

    public void setListSubMultiply(List<MultiplyElement> listSubMultiply) {
        this.listSubMultiply = listSubMultiply;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, List<String>> getMultiplyMap() {
        return multiplyMap;
    }

    public void setMultiplyMap(Map<String, List<String>> multiplyMap) {
        this.multiplyMap = multiplyMap;
    }

    public String getFailRegion() {
        return failRegion;
    }

    public void setFailRegion(String failRegion) {
        this.failRegion = failRegion;
    }

    public Set<Variable> getVars() {
        return vars;
    }

    public void setVars(Set<Variable> vars) {
        this.vars = vars;
    }

    public String getGlobalVariable() {
        return globalVariable;
    }

    public void setGlobalVariable(String globalVariable) {
        this.globalVariable = globalVariable;
    }

    public List<RefElement> getRefs() {
        return refs;
    }

    public void setRefs(List<RefElement> refs) {
        this.refs = refs;
    }

    public List<String> getKeyList() {
        return keyList;
    }

    public void setKeyList(List<String> keyList) {
        this.keyList = keyList;
    }

    public List<ColumnElement> getColumns() {
        return columns;
    }

    public List<MethodElement> getMethods() {
        return methods;
    }

    public void setMethods(List<MethodElement> methods) {
        this.methods = methods;
    }

    public void setColumns(List<ColumnElement> columns) {
        this.columns = columns;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getExecutionClassName() {
        // Drops the simple class name after the last dot, so com.example.Main gives com.example.
        // The name must be non-null and contain a dot; otherwise lastIndexOf gives -1 and
        // substring throws.
        int indexOf = executionClassName.lastIndexOf(".");
        return executionClassName.substring(0, indexOf);
    }

    public String getBasepath() {
        int indexOf = executionClassName.lastIndexOf(".");
        String substring = executionClassName.substring(0, indexOf);
        // Splits on a literal dot, using the regex class [.] because a bare dot would match every
        // character, then rejoins with slashes: com.example.Main gives com/example.
        String[] split = substring.split("[.]");
        return StringUtils.join(split, "/");
    }

    public void setExecutionClassName(String executionClassName) {
        this.executionClassName = executionClassName;
    }

    public Map<String, String> getQueryMap() {
        return queryMap;
    }

    public void setQueryMap(Map<String, String> queryMap) {
        this.queryMap = queryMap;
    }

    public List<UdfElement> getUdfs() {
        return udfs;
    }

    public void setUdfs(List<UdfElement> udfs) {
        this.udfs = udfs;
    }

    public Map<String, String> getUdfMap() {
        return udfMap;
    }

    public void setUdfMap(Map<String, String> udfMap) {
        this.udfMap = udfMap;
    }

    public List<FilterElement> getFilters() {
        return filters;
    }

    public void setFilters(List<FilterElement> filters) {
        this.filters = filters;
    }

    // true if any if / else-if / else branch of a column or of its refs has a writeTo element
    public boolean getWriteToFlag() {
        // The branch list is built across all columns and never cleared, so each column's check
        // rescans the branches of earlier columns too. The result is still correct, because the
        // method returns true on the first writeTo found.
        List<IfAndElseElement> ifAndElseElementList = new ArrayList<IfAndElseElement>();
        for (ColumnElement columnElement : columns) {
            if (columnElement.getIfElement() != null) {
                ifAndElseElementList.add(columnElement.getIfElement());
                if (columnElement.getElseIfElement() != null && columnElement.getElseIfElement().size() > 0) {
                    ifAndElseElementList.addAll(columnElement.getElseIfElement());
                }

                if (columnElement.getElseElement() != null) {
                    ifAndElseElementList.add(columnElement.getElseElement());
                }

            }
            // Refs are scanned whether or not the column has an if element, so getRefs must not
            // return null here.
            for (RefElement ref : columnElement.getRefs()) {
                if (ref.getIfElement() != null) {
                    ifAndElseElementList.add(ref.getIfElement());
                    if (ref.getElseIfElement() != null && ref.getElseIfElement().size() > 0) {
                        ifAndElseElementList.addAll(ref.getElseIfElement());
                    }

                    if (ref.getElseElement() != null) {
                        ifAndElseElementList.add(ref.getElseElement());
                    }
                }
            }
            for (IfAndElseElement ifAndElseElement : ifAndElseElementList) {
                // Null entries, which may come from an else-if list, are skipped by this check.
                if (ifAndElseElement != null && ifAndElseElement.getWriteToElement() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    public List<MultiElement> getMultiList() {
        return multiList;
    }

    public void setMultiList(List<MultiElement> multiList) {
        this.multiList = multiList;
    }

    public List<SetElement> getSets() {
        return sets;
    }

    public void setSets(List<SetElement> sets) {
        this.sets = sets;
    }

}
