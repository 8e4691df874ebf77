/*
 * Writer contract: set up per region, fed rows as column-to-value maps, then written and counted.
 */
package com.draledor.adf.curation;

import java.util.Map;

public interface IViewDataWriter {
    public void init(RegionRuntimeInfo regionInfo, RegionDefinition regionDefinition);
    public void addRow(Map<String, Object> values);
    public void doWrite();
    public int getTotalCount();
}
