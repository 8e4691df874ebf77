/*
 * Contract for a predicate that accepts or rejects one PDX record.
 */
package com.draledor.adf.connector.adf.function;

import com.gemstone.gemfire.pdx.internal.PdxInstanceImpl;

public interface ICondition {
    boolean filter(PdxInstanceImpl pdx);
}
