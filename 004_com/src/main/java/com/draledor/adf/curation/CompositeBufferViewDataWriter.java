/*
 * Splits incoming rows by a marker key. A map containing FAIL_REGION_PATH is unwrapped to the map
 * stored under FAIL_REGION_VALUE and sent to failWriter. Any other map goes to the buffered writer
 * created in init.
 */
package com.draledor.adf.curation;

import java.util.Map;

public class CompositeBufferViewDataWriter implements IViewDataWriter {
  BufferViewDataWriter writer;
  BufferViewDataWriter failWriter;
@Override
public void init(RegionRuntimeInfo runtimeInfo, RegionDefinition viewDefine)
{
  writer = new BufferViewDataWriter();
  writer.init(runtimeInfo,viewDefine);
}
public static final String FAIL_REGION_PATH="__FAIL_REGION_PATH_";
public static final String FAIL_REGION_VALUE="__FAIL_REGION_VALUE_";
@Override
public void addRow( Map<String, Object> resultMap) {
  if (resultMap.containsKey(FAIL_REGION_PATH)) {
    Map<String,Object> value =(Map<String, Object>) resultMap.get(FAIL_REGION_VALUE);
    failWriter.addRow(value);
  }
  else
  {
    writer.addRow(resultMap);
  }
}



@Override
public void doWrite() {

}

@Override
public int getTotalCount() {
  return 0;
}
}
