/*
 * Declares no methods; Template combines it with XDTemplate.
 */
package com.draledor.adf.client;

public interface DBTemplate {

}
