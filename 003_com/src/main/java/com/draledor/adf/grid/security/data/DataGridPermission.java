/*
 * Adds nothing to AbstractDataPermissionWithOperation and gives grid-wide rules their own type.
 */
package com.draledor.adf.grid.security.data;

public class DataGridPermission extends AbstractDataPermissionWithOperation  {



}
