/*
 * Holds the working state for building one view row. That state is a map with a JSON key, a JSON
 * value, and two lists of related region paths and keys. Each method passes this map to
 * ViewExecuteHelper. setPKField differs from setField only by passing true to the helper, and
 * getResult hands back the same live map rather than a copy.
 */
package com.draledor.adf.grid.view2.execute;

import com.draledor.adf.client.api.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * View execute context
 *
 */
public class ViewExecContext {

    private Map vars = null;

    public ViewExecContext(){
        // All four entries are created here, so each new context starts with an empty key, an
        // empty value and empty lists.
        vars = new HashMap();
        JsonObject joViewKey = JsonObject.create();
        JsonObject joViewValue = JsonObject.create();
        List<String> relRegionPaths = new ArrayList<String>();
        List<String> relRegionKeys = new ArrayList<String>();
        vars.put("view_key",joViewKey);
        vars.put("view_value",joViewValue);
        vars.put("relative_region_paths",relRegionPaths);
        vars.put("relative_region_keys",relRegionKeys);
    }

    public Map useOneData(String rawPath,Map<String,String> kvs){
        return ViewExecuteHelper.useOneData(vars,rawPath,kvs);
    }

    public String setField(String viewFieldName,Map rawData,String rawFieldName){
        return ViewExecuteHelper.setFieldValue(vars,viewFieldName,rawData,rawFieldName,false);
    }

    public String setPKField(String viewFieldName,Map rawData,String rawFieldName){
        return ViewExecuteHelper.setFieldValue(vars,viewFieldName,rawData,rawFieldName,true);
    }

    public String setField(String viewFieldName,String value){
        return ViewExecuteHelper.setFieldValue(vars,viewFieldName,value,false);
    }

    public String setPKField(String viewFieldName,String value){
        return ViewExecuteHelper.setFieldValue(vars,viewFieldName,value,true);
    }

    public Map getResult(){
        return vars;
    }
}
