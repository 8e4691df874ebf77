/*
 * Declares createAll, and makeData, which turns one RawData into view data while filling a
 * per-region mapping.
 */
package com.draledor.adf.grid.view;

import com.draledor.adf.client.api.remote.RawData;

import java.util.Map;

public interface IViewBiz
{
	public String createAll();
	public Map makeData(final RawData v,Map<String,Map<String,Object>>mapping);
}
