/*
 * Declares a single createAll operation that returns a String result.
 */
package com.draledor.adf.grid.view;

public interface IIndexBiz
{
	public String createAll();
}
