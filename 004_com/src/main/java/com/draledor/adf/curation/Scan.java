/*
 * Collects the join values seen on one side of a relation and tests other PDX instances against
 * them. addValue stores either a JSON key built from the relation's left columns (primary side) or
 * the trimmed join-column values joined by "@@". containsPdx rebuilds the "@@" form from this
 * Scan's columns and checks the set, so it matches values stored in that form. toFKValue instead
 * maps each left column to a value and hands the map to WanShuffleUtils.pdxToFK.
 */
package com.draledor.adf.curation;

import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class Scan{
    public String path;
    public String[] columns;
    public Set<String> values;
    /**
     * The no-argument constructor leaves values null, so values must be set before addValue or
     * containsPdx is called.
     */
    public Scan(){};
    public Scan(String path, String[] columns){
        this.path = path;
        this.columns = columns;
        this.values = new HashSet<>();
    }

    public boolean containsPdx(PdxInstance pdx){
        StringBuilder builder = new StringBuilder();
        String value = getScanValue(pdx, columns);
        return values.contains(value);
    }

    /**
     * Each left column takes the PDX field named by its joinColumn when the instance has that
     * field, and the expression's textValue otherwise.
     */
    public String toFKValue(PdxInstance pdx, Map<String, CurationContext.RelationExpression> expressions, boolean isPrimary){
        String[] fkColumns = expressions.keySet().toArray(new String[]{});
        List<String> scanColumns = new ArrayList<>();
        Map<String, Object> fkMap = new HashMap<>();
        expressions.entrySet().iterator().forEachRemaining(e->{
            String column = e.getKey();
            String joinColumn = e.getValue().joinColumn;
            if(pdx.hasField(joinColumn)){
                fkMap.put(column, pdx.getField(joinColumn));
            }else{
                fkMap.put(column, e.getValue().textValue);
            }
        });
        String fkValue = WanShuffleUtils.pdxToFK(fkMap, fkColumns);
        return fkValue;
    }

    public void addValue(PdxInstance pdx, Map<String, CurationContext.RelationExpression> expressions, boolean isPrimary) {
        List<String> names = new ArrayList<>();
        expressions.values().forEach(expr->{
           names.add(expr.joinColumn);
        });

        String[] joinColumns = names.toArray(new String[]{});
        String[] leftColumns = expressions.keySet().toArray(new String[]{});

        if(isPrimary){
            String scanString = getKeyValue(pdx, leftColumns, expressions);
            values.add(scanString);
        }else{
            String scanString = getScanValue(pdx, joinColumns);
            values.add(scanString);
        }
    }

    /**
     * Keys are appended in leftColumns order. An empty joinColumn selects the literal textValue
     * instead of a field.
     */
    private String getKeyValue(PdxInstance pdx, String[] leftColumns, Map<String, CurationContext.RelationExpression> expressions) {
        JsonObject jsk = JsonObject.create();
        for(int i=0;i<leftColumns.length;i++){
            String col = leftColumns[i];
            CurationContext.RelationExpression relExpr = expressions.get(col);
            if(!StringUtils.isEmpty(relExpr.joinColumn)){
                jsk.append(col, pdx.getField(relExpr.joinColumn));
            }else{
                jsk.append(col, relExpr.textValue);
            }
        }
        return jsk.toJson();
    }
    private String getScanValue(PdxInstance pdx, String[] columns){
        StringBuilder builder = new StringBuilder();
        for(int i=0;i<columns.length;i++){
            if(i>0){
                builder.append("@@");
            }
            builder.append(StringUtils.trim((String)pdx.getField(columns[i])));
        }
        return builder.toString();
    }

    @Override
    public String toString() {
        return "Scan{" +
                "path='" + path + '\'' +
                ", columns=" + Arrays.toString(columns) +
                ", values=" + values +
                '}';
    }
}
