/*
 * Adds no members of its own; it joins AbstractRegister with IRegionPathGetter.
 */
package com.draledor.adf.grid.kit.pool;

import com.draledor.adf.grid.kit.IRegionPathGetter;

public class PoolRegionPathGetter extends AbstractRegister implements IRegionPathGetter {

}
