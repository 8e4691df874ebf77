/*
 * Unchecked exception type for cluster errors, with a nested plan-error subtype.
 */
package com.draledor.adf.curation.grid;

public class ClusterException extends RuntimeException {
    public class PlanException extends ClusterException {
    }
}
