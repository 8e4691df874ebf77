package com.draledor.adf.grid.support.gemfire;

/**
 * Marks a type whose toData/fromData write its fields through DataSerializerExt.
 */
public interface IDataSerializerExt {
}
