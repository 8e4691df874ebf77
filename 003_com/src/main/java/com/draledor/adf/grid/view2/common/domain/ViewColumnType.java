package com.draledor.adf.grid.view2.common.domain;

/**
 * View column data type
 *
 */
public enum  ViewColumnType {
    /**
     * Constant names are the column type set a view can declare; renaming one changes any stored
     * or serialized name that refers to it.
     */
    STRING,
    LONG,
    DOUBLE,
    BOOLEAN
}
