/*
 * Models one XML method element, read via XStream, and turns its parameter list into generated
 * Java source text. getQueryFilter builds one criteria declaration per parameter, combines them
 * per group, then ANDs the group variables into adfCriteria. getKeyJson, getJsonQueryFilter and
 * getParameter render the same parameters as a JSON-building expression, a JSON string literal and
 * a String parameter list. The query and parameter builders keep state in instance sets
 * (uniqueGroup, uniqueVarParameter, paramSet) that are never cleared. A repeat call therefore sees
 * what earlier calls left.
 */
package com.draledor.adf.curation.element;

import com.draledor.adf.curation.entity.Constant;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@XStreamAlias("method")
public class MethodElement implements Serializable {
    @XStreamAsAttribute
    public String name;

    @XStreamAsAttribute
    public String resultType;

    @XStreamAsAttribute
    public boolean isPK = false;

    @XStreamAsAttribute
    public String path;

    @XStreamAsAttribute
    public boolean first;

    @XStreamAsAttribute
    public boolean last = false;

    @XStreamAsAttribute
    public String resultColumn;

    @XStreamAsAttribute
    public String order;

    @XStreamAsAttribute
    public String orderField;

    /**
     * Order matters: it sets the order of generated declarations and, reversed per group, the
     * order of each relationship chain.
     */
    List<ParameterElement> parameters = new ArrayList<>();

    /**
     * Collects each distinct group name seen by getQueryFilter. HashSet iteration order decides
     * the order in which group chains are emitted.
     */
    Set<String> uniqueGroup = new HashSet<>();

    /**
     * Holds the generated group variable names, such as groupCriteria3, that are ANDed into
     * adfCriteria.
     */
    Set<String> uniqueVarParameter = new HashSet<>();  //The variable to build the query expression is distinct.

    /**
     * Names already emitted by getParameter. Because it persists, a second call skips every name
     * the first call produced.
     */
    Set<String> paramSet = new HashSet<>();

    Map<String, String> map = new HashMap<>();

    Map<String, String> uniqueMap = new HashMap<>();

    public String getName() {
        return name;
    }

    /**
     * Produces a Java expression string, not JSON itself. For a parameter named id with value 'x',
     * the result is JsonObject.create().append("id","x").toJson(), with single quotes turned into
     * double quotes.
     */
    public String getKeyJson() {
        StringBuilder sB = new StringBuilder("JsonObject.create()");
        parameters.forEach(p -> {
            sB.append(".append(\"").append(p.name).append("\",").append(p.value.replace("'","\"")).append(")");
        });
        return sB.append(".toJson()").toString();
    }

    /**
     * Output is two concatenated blocks: first one ADFCriteria declaration per parameter, then the
     * per-group chains followed by the adfCriteria assignment. Returns "" when there are no
     * parameters.
     */
    public String getQueryFilter() {
        if (null == parameters || parameters.size() == 0)
            return "";

        final String line = System.getProperty("line.separator");

        StringBuilder builder = new StringBuilder(200);
        StringBuilder builderRelationship = new StringBuilder(300);

        // Declares each parameter's criteria and records its group in the same pass, so the group
        // set is complete before any chains are built.
        parameters.forEach(parameter -> {
            builderParameterForCode(parameter, builder);
            uniqueGroup.add(parameter.getGroup());
        });

        if (null != uniqueGroup && uniqueGroup.size() == 0) {
            StringBuilder builder1 = builderGroupOfParameter(parameters);
            builderRelationship.append(builder1);
        } else {
            // For each group, the parameters of that group are gathered in their list order and
            // handed to builderGroupOfParameter, which also registers the group's variable name.
            Iterator<String> iterator = uniqueGroup.iterator();
            while (iterator.hasNext()) {
                String group = iterator.next();
                List<ParameterElement> parameterPart = new ArrayList<>();
                parameters.forEach(entry -> {
                    if (group.equals(entry.getGroup()))
                        parameterPart.add(entry);
                });
                StringBuilder builder1 = builderGroupOfParameter(parameterPart);
                builderRelationship.append(builder1);
            }
        }

        builderRelationship
                .append(line)
                .append("ADFCriteria ").append("adfCriteria").append(" = ");

        // Variable order comes from HashSet iteration, not from the order the groups were built.
        // For two groups the result is, for example, groupCriteria1.and(groupCriteria2).
        Object[] strs = uniqueVarParameter.toArray();

        for (int i = 0; i < strs.length; i++) {
            if (i == 0) {
                builderRelationship
                        .append(strs[i]);
            } else {
                builderRelationship
                        .append(".and(")
                        .append(strs[i])
                        .append(")");
            }
        }

        // StringUtils.join with no separator concatenates the two builders, so all parameter
        // declarations come before the statements that reference them.
        return StringUtils.join(builder, builderRelationship);
    }

    /**
     * Builds one statement for a group. For parameters p1 (relationship and) and p2, reversing
     * gives [p2, p1], so the result is ADFCriteria groupCriteriaN = <p2 var>.and(<p1 var>);. Each
     * parameter's relationship therefore joins it to the parameters after it, and the first
     * parameter's relationship is the one used last.
     */
    private final StringBuilder builderGroupOfParameter(List<ParameterElement> parameterPart) {
        StringBuilder builderRelationship = new StringBuilder(100);

        // The suffix comes from a shared counter, so names stay distinct across groups and across
        // method elements that use the same counter.
        String var = StringUtils.join("groupCriteria", Constant.ATOMIC_INTEGER_PARAMETER.incrementAndGet());
        uniqueVarParameter.add(var);

        // Reverses the passed list in place, so the caller's list order changes too.
        Collections.reverse(parameterPart);

        builderRelationship
                .append("ADFCriteria ").append(var).append(" = ");
        for (int j = 0; j < parameterPart.size(); j++) {
            ParameterElement parameter = parameterPart.get(j);
            if (j == 0) {
                builderRelationship
                        .append(parameter.getVar());
            } else {
                builderRelationship
                        .append(".")
                        .append(parameter.getRelationship())
                        .append("(")
                        .append(parameter.getVar())
                        .append(")");
            }
        }
        final String line = System.getProperty("line.separator");
        builderRelationship.append(";").append(line);
        return builderRelationship;
    }

    /**
     * Appends one declaration, for example ADFCriteria <var> =
     * QueryHelper.buildCriteria("age").greaterThan(18);, always ending with the platform line
     * separator.
     */
    private final void builderParameterForCode(ParameterElement parameter, StringBuilder builder) {
        final String line = System.getProperty("line.separator");
        // A missing operator means equality, the same output as the default case.
        if (StringUtils.isEmpty(parameter.operator)) {
            builder.append("ADFCriteria ").append(parameter.getVar()).append(" = QueryHelper.buildCriteria(\"")
                    .append(parameter.name)
                    .append("\").is(").append(processValueOfParameter(parameter)).append(");");
            builder.append(line);
            return;
        }

        switch (parameter.operator) {
            case ">":
                builder.append("ADFCriteria ").append(parameter.getVar()).append(" = QueryHelper.buildCriteria(\"")
                        .append(parameter.name)
                        .append("\").greaterThan(").append(processValueOfParameter(parameter)).append(");");
                break;
            case ">=":
                builder.append("ADFCriteria ").append(parameter.getVar()).append(" = QueryHelper.buildCriteria(\"")
                        .append(parameter.name)
                        .append("\").greaterThanEqual(").append(processValueOfParameter(parameter)).append(");");
                break;
            case "<":
                builder.append("ADFCriteria ").append(parameter.getVar()).append(" = QueryHelper.buildCriteria(\"")
                        .append(parameter.name)
                        .append("\").lessThan(").append(processValueOfParameter(parameter)).append(");");
                break;
            case "<=":
                builder.append("ADFCriteria ").append(parameter.getVar()).append(" = QueryHelper.buildCriteria(\"")
                        .append(parameter.name)
                        .append("\").lessThanEqual(").append(processValueOfParameter(parameter)).append(");");
                break;
            // isNull and isNotNull ignore the parameter value entirely.
            case "isNull":
                builder.append("ADFCriteria ").append(parameter.getVar()).append(" = QueryHelper.buildCriteria(\"")
                        .append(parameter.name)
                        .append("\").isNull()").append(";");
                break;
            case "isNotNull":
                builder.append("ADFCriteria ").append(parameter.getVar()).append(" = QueryHelper.buildCriteria(\"")
                        .append(parameter.name)
                        .append("\").isNotNull()").append(";");
                break;
            case "in":
                builder.append("ADFCriteria ").append(parameter.getVar()).append(" = QueryHelper.buildCriteria(\"")
                        .append(parameter.name)
                        .append("\").in(").append(processValueOfParameter(parameter)).append(");");
                break;
            case "between":
                builder.append("ADFCriteria ").append(parameter.getVar()).append(" = QueryHelper.buildCriteria(\"")
                        .append(parameter.name)
                        .append("\").between(").append(processValueOfParameter(parameter)).append(");");
                break;
            case "contains":
                builder.append("ADFCriteria ").append(parameter.getVar()).append(" = QueryHelper.buildCriteria(\"")
                        .append(parameter.name)
                        .append("\").contains(").append(processValueOfParameter(parameter)).append(");");
                break;
            case "startsWith":
                builder.append("ADFCriteria ").append(parameter.getVar()).append(" = QueryHelper.buildCriteria(\"")
                        .append(parameter.name)
                        .append("\").startsWith(").append(processValueOfParameter(parameter)).append(");");
                break;
            case "endsWith":
                builder.append("ADFCriteria ").append(parameter.getVar()).append(" = QueryHelper.buildCriteria(\"")
                        .append(parameter.name)
                        .append("\").endsWith(").append(processValueOfParameter(parameter)).append(");");
                break;
            // An operator not listed here falls back to is(), so a misspelt operator still
            // compiles into an equality test.
            default:
                builder.append("ADFCriteria ").append(parameter.getVar()).append(" = QueryHelper.buildCriteria(\"")
                        .append(parameter.name)
                        .append("\").is(").append(processValueOfParameter(parameter)).append(");");
                break;
        }
        builder.append(line);
    }

    /**
     * 处理parameter中值特殊的情况，类似
     * <first method="userIdAndPropertyName" parameter="userId,propertyName"/>
     * <parameter name="'dummy'" value="'dummy'" relationship="and" group="group1"/>
     */
    private final String processValueOfParameter(ParameterElement parameter) {
        // value takes precedence over hardCode. For example, value 'dummy' becomes "dummy", and
        // hardCode abc becomes "abc". With neither set, the result is "", which yields an empty
        // call such as is().
        if (StringUtils.isNotEmpty(parameter.getValue()))
            return parameter.getValue().replaceAll("'", "\"");
        if (StringUtils.isNotEmpty(parameter.getHardCode()))
            return StringUtils.join("\"", parameter.getHardCode(), "\"");
        return "";
    }

    /**
     * Produces Java source for a string literal that builds JSON by concatenation. For parameter
     * userId with value userId, each entry is \"userId\":\""+userId+"\", and the final result is
     * "{\"userId\":\""+userId+"\"}".
     */
    public String getJsonQueryFilter() {
        if (null == parameters || parameters.size() == 0)
            return "";

        StringBuilder builder = new StringBuilder(100);
        parameters.forEach(parameter -> {
            builder.append("\\\"")
                    .append(parameter.getName())
                    .append("\\\":\\\"\"+")
                    .append(processValueOfParameter(parameter))
                    .append("+")
                    .append("\"\\\",");
        });
        // Drops the trailing comma left by the last entry. The loop always adds one because
        // parameters is non-empty here.
        String substring = builder.substring(0, builder.length()-1);
        return StringUtils.join("\"{", substring, "}\"");
    }

    /**
     * Builds a method signature fragment from parameter values. For example, value
     * userId,propertyName becomes String userId,String propertyName. Tokens are not trimmed, so
     * spaces after commas are kept in the names.
     */
    public String getParameter() {
        if (null == parameters || parameters.size() == 0)
            return "";

        StringBuilder builder = new StringBuilder(100);
        parameters.forEach(parameter -> {
            if (StringUtils.isNotEmpty(parameter.getValue())) {
                String[] arr = parameter.getValue().split(",");
                for (String s : arr) {
                    // A token containing a single quote is a literal, not a variable, so it gets
                    // no parameter declaration.
                    if (s.contains("'"))  //Filter sql statements like IN('ks','ny');
                        continue;
                    if (paramSet.contains(s))
                        continue;
                    builder.append("String ").append(s).append(",");
                    paramSet.add(s);
                }
            }
        });
        // Strips the trailing comma. Returns "" when nothing new was emitted.
        return builder.length() == 0 ? "" : builder.substring(0, builder.length() - 1);
    }

    public String getResultType() {
        return resultType;
    }

    public boolean isPK() {
        return isPK;
    }

    public String getPath() {
        return path;
    }

    public boolean isFirst() {
        return first;
    }

    public boolean isLast() {
        return last;
    }

    public String getResultColumn() {
        return resultColumn;
    }

    public String getOrder() {
        return order;
    }

    public String getOrderField() {
        return orderField;
    }

    @Override
    public String toString() {
        return "MethodElement{" +
                "name='" + name + '\'' +
                ", parameters='" + parameters + '\'' +
                ", resultType='" + resultType + '\'' +
                ", isPK=" + isPK +
                ", path='" + path + '\'' +
                ", first=" + first +
                ", last=" + last +
                ", resultColumn='" + resultColumn + '\'' +
                '}';
    }
}
