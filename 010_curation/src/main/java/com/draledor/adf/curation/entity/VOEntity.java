/*
 * Lazily creates and returns one shared raw HashMap; getInstance has no synchronization.
 */
package com.draledor.adf.curation.entity;

import java.util.HashMap;

public class VOEntity extends HashMap {

    private static VOEntity vo;

    public static VOEntity getInstance() {
        if (vo == null) {
            vo = new VOEntity();
        }
        return vo;
    }

}
