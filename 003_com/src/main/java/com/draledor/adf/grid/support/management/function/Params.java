/*
 * Chainable wrapper around a HashMap of named parameters, with static factories that start a
 * chain, e.g. param("a", 1).putParam("b", 2).
 */
package com.draledor.adf.grid.support.management.function;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Parameter helper,support chain for add a parameter to map
 */
public class Params implements Serializable {
    /**
     * Serializing a Params works only if every stored value is serializable.
     */
    private Map<String, Object> param = new HashMap<String, Object>();

    public static Params param() {
        return new Params();
    }

    public static Params param(String k, Object v) {
        Params p = param();
        return p.putParam(k, v);
    }

    public Params putParam(String k, Object v) {
        // An existing key is overwritten, and a missing key later reads back as null.
        param.put(k, v);
        return this;
    }

    public Object getParam(String k) {
        return param.get(k);
    }

    public Params removeParam(String k) {
        param.remove(k);
        return this;
    }

    public Params clear() {
        param.clear();
        return this;
    }

}
