/*
 * Lazily creates and returns one shared raw ArrayList; getInstance has no synchronization.
 */
package com.draledor.adf.curation.entity;

import java.util.ArrayList;

public class VOImport extends ArrayList {

    private static VOImport vo;

    public static VOImport getInstance() {
        if (vo == null) {
            vo = new VOImport();
        }
        return vo;
    }
}
