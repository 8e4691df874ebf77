/*
 * Joins XDTemplate's job and module operations with DBTemplate under one type.
 */
package com.draledor.adf.client;

public interface Template extends XDTemplate, DBTemplate {
}
