package com.draledor.adf.grid.kit.pool;

/**
 * Base of the registers that reach the master grid through MasterRegisterManager.
 */
public abstract class AbstractRegister {

}
