/*
 * Names the attributes of a region, covering its path, type and which features are turned on.
 */
package com.draledor.adf.grid.support.management.service;

public enum GmRegionAtr {
    gridName, name, fullPath, regionType,diskStoreName,enableLucene,enableTemporal, enablePersistent, entrySize
}
