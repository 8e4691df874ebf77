package com.draledor.adf.grid.connector2.impl;

import com.draledor.adf.grid.common.GridPathNameUtil;

public class NamingPath {
    String naming;
    String path;
    public final static String NAMING_SEP = ":";

    public NamingPath() {
    }

    /**
     * The separator index is taken again after the prefix is stripped, and it is used to cut the
     * stripped string.
     */
    public NamingPath(String fullPath) {
        int i = fullPath.indexOf(NAMING_SEP);
        if (i != -1) {
            fullPath = GridPathNameUtil.formatPathWithoutPrefix(fullPath);
            i = fullPath.indexOf(NAMING_SEP);

            // The naming is everything before the separator; with "ab:/x", i is 2 and
            // naming is "ab".
            this.naming = fullPath.substring(0, i);
            this.path = fullPath.substring(i + 1, fullPath.length());

            this.path = GridPathNameUtil.escapePath(this.path);
        } else {
            this.path = fullPath;
        }
    }
}
