/*
 * Contract for borrowing master or per-grid connections, resolving a path's grid, connecting by
 * naming id and registering path-to-grid mappings.
 */
package com.draledor.adf.grid.connector2;

public interface GridConnectionManager {

	public GridConnection borrowMasterGridConnection();

	public GridConnection borrowMasterGridConnection(String naming);

	public GridConnection borrowConnection(String gridId);

	public String getGridIdByPath(String path);

	public boolean connect(String naming);

	public boolean isConnect(String gridId);

	public void addPath2GridMapping(String gridId, String fullPath);

}
