package com.draledor.adf.grid.connector2.impl;

import com.draledor.adf.grid.common.GridPathNameUtil;

public class NamingPath {
    String naming;
    String path;
    public final static String NAMING_SEP = ":";

    public NamingPath() {
    }

    /**
     * The separator index is taken before the prefix is stripped, yet it is used to cut the
     * stripped string.
     */
    public NamingPath(String fullPath) {
        int i = fullPath.indexOf(NAMING_SEP);
        if (i != -1) {
            fullPath = GridPathNameUtil.formatPathWithoutPrefix(fullPath);

            // i - 1 also drops the character just before the separator; with "ab:/x", i is 2 and
            // naming is "a".
            this.naming = fullPath.substring(0, i - 1);
            this.path = fullPath.substring(i + 1, fullPath.length());

            this.path = GridPathNameUtil.escapePath(this.path);
        } else {
            this.path = fullPath;
        }
    }
}
