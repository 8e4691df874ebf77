/*
 * doRegister gives the ADFRegisterFactory singleton one new pool-based instance for each of the
 * four registration interfaces, keyed by the interface class. Each call creates and passes fresh
 * instances.
 */
package com.draledor.adf.grid.kit;

import com.draledor.adf.grid.kit.pool.PoolRegionGridRegister;
import com.draledor.adf.grid.kit.pool.PoolRegionPathGetter;
import com.draledor.adf.grid.kit.pool.PoolRegionPathRegister;
import com.draledor.adf.grid.kit.pool.PoolRemoteServiceRegister;

public class KitHelper {

    public static final void doRegister() {
        ADFRegisterFactory.getInstance().register(IRegionGridRegister.class, new PoolRegionGridRegister());
        ADFRegisterFactory.getInstance().register(IRegionPathRegister.class, new PoolRegionPathRegister());
        ADFRegisterFactory.getInstance().register(IRemoteServiceRegister.class, new PoolRemoteServiceRegister());
        ADFRegisterFactory.getInstance().register(IRegionPathGetter.class, new PoolRegionPathGetter());
    }

}
