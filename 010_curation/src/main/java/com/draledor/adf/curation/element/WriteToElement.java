/*
 * Maps a writeTo XML tag to three string attributes through XStream. The key and value getters
 * split their comma-separated text into lists and return null when the attribute is missing or
 * blank. Only a missing or blank key logs a warning.
 */
package com.draledor.adf.curation.element;

import com.draledor.adf.grid.utils.LogUtil;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.Arrays;
import java.util.List;

@XStreamAlias("writeTo")
public class WriteToElement {

    @XStreamAsAttribute
    public String path;

    @XStreamAsAttribute
    public String key;

    @XStreamAsAttribute
    public String value;

    public String getPath() {

        return path;
    }

    public List<String> getKey() {
        if (key == null || "".equals(key.trim())) {
            LogUtil.getCoreLog().info("========== WARNING ========== :the key cannot be empty in tag (writeTo) ");
            return null;
        } else {
            // String.split keeps surrounding spaces and drops trailing empty parts, so "a, b,,"
            // yields "a" and " b".
            return Arrays.asList(key.split(","));
        }

    }

    public List<String> getValue() {
        if (value == null || "".equals(value.trim())) {
            return null;
        } else {
            return Arrays.asList(value.split(","));
        }

    }

}
