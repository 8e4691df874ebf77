/*
 * Holds a region key and a view key in a string-keyed map and turns them into, or reads them back
 * from, a JSON string. The listeners and resolver in this document build one from each String
 * entry key of a mapping region and read the two parts back through the getters.
 */
package com.draledor.adf.grid.view.domain;

import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.utils.JsonUtils;

import java.util.HashMap;
import java.util.Map;

public class MappingKey {

    private Map<String, Object> key;

    public static final String REGIONKEY = "regionKey";

    public static final String VIEWKEY = "viewKey";

    public MappingKey() {
        key = new HashMap<String, Object>();
    }

    public MappingKey(String json) {
        key = JsonUtils.jsonToObject(json, Map.class);
    }

    public MappingKey(Object regionKey, Object viewKey) {
        key = new HashMap<String, Object>();
        key.put(REGIONKEY, regionKey);
        key.put(VIEWKEY, viewKey);
    }

    /**
     * Writes regionKey and then viewKey only, so any other entries of a parsed map are left out.
     */
    public String getKey() {
        JsonObject vk = JsonObject.create();
        vk.append(REGIONKEY, key.get(REGIONKEY));
        vk.append(VIEWKEY, key.get(VIEWKEY));
        return vk.toJson();
    }

    public Object getRegionKey() {
        return key.get(REGIONKEY);
    }

    public Object getViewKey() {
        return key.get(VIEWKEY);
    }

    public void setKey(Map<String, Object> key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return "MappingKey [key=" + key + "]";
    }

}
