/*
 * Enumerates the security region names: object metadata, relationships, and permission tables for
 * grids, groups, remote services, roles and columns.
 */
package com.draledor.adf.grid.security.data;

public class DataSecurityRegionHelper {


    public enum REGION_NAMES {
        GRID_OBJECTS_META,

        GRID_OBJECTS_RELATIONSHIP,

        GRID_ROLE_PERMISSION,
        GROUP_ROLE_PERMISSION,
        REMOTE_SERVICE_PERMISSION,
        ROLE_PERMISSION,
        COLUMN_PERMISSION
        ;
    }





}
