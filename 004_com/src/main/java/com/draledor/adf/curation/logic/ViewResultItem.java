/*
 * Holds one view result: an optional path, a key, a map of values and an error flag, all set at
 * construction and exposed through getters only.
 */
package com.draledor.adf.curation.logic;

import java.util.Map;

public class ViewResultItem {
    private String path;
    private String key;
    private Map<String, Object> value;
    private boolean error;
    private boolean empty;

    public ViewResultItem(){}

    public ViewResultItem(String path, String key, Map<String, Object> value,boolean error) {
        this.path = path;
        this.key = key;
        this.value = value;
        this.error = error;
    }

    /**
     * Sentinel with every field null and the empty flag set; isEmpty is true only for items made
     * here, since no constructor sets that flag.
     */
    public final static ViewResultItem empty(){
        ViewResultItem item = new ViewResultItem(null,null,null, false);
        item.empty = true;
        return item;
    }

    public boolean isEmpty(){
        return empty;
    }


    public String getKey() {
        return key;
    }

    public String getPath(){
        return this.path;
    }

    public Map<String, Object> getValue() {
        return value;
    }

    public boolean isError(){
        return error;
    }
}
