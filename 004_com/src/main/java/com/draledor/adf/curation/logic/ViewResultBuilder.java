/*
 * Static factories for ViewResultItem; forms without a path pass null and forms without an error
 * flag pass false.
 */
package com.draledor.adf.curation.logic;

import java.util.Map;

public class ViewResultBuilder {
    public final static ViewResultItem newResultItem(String key, Map<String, Object> vlaues) {
        return new ViewResultItem(null, key, vlaues, false);
    }

    public final static ViewResultItem newResultItem(String key, Map<String, Object> vlaues, boolean error) {
        return new ViewResultItem(null, key, vlaues, error);
    }

    public final static ViewResultItem newResultItem(String path, String key, Map<String, Object> values) {
        return new ViewResultItem(path, key, values, false);
    }

    public final static ViewResultItem newResultItem(String path, String key, Map<String, Object> values, boolean error) {
        return new ViewResultItem(path, key, values, error);
    }
}
