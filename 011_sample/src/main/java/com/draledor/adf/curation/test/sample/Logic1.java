/*
 * Maps each incoming raw-data event to one view result item, in input order, keyed by the event
 * key turned into a string. The item's values are a copy of every field of the event's raw value,
 * with each field name given a "-2" suffix.
 */
package com.draledor.adf.curation.test.sample;

import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.client.api.remote.RawDataValue;
import com.draledor.adf.curation.logic.IEventProcessor;
import com.draledor.adf.curation.logic.RawDataEvent;
import com.draledor.adf.curation.logic.ViewResultBuilder;
import com.draledor.adf.curation.logic.ViewResultItem;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class Logic1 implements IEventProcessor {
  @Override
  public List<ViewResultItem> process(List<RawDataEvent> events) {
    List<ViewResultItem> list = new ArrayList<>();
    ViewResultBuilder resultBuilder = new ViewResultBuilder();
    events.stream().forEach(e -> {
      RawDataValue raw = e.getValue();
      LogUtil.getCoreLog().info("Process raw data:{}", raw);
      JsonObject js = JsonObject.create();
      // Field names come from the value's PDX form, while values are read from the raw value
      // itself. Each value is cast to String, so a field holding any other type fails the whole
      // batch.
      raw.toPdx().getFieldNames().stream().forEach(
              f -> {
                js.append(f + "-2", (String) raw.getField(f));
              }
      );
      // Prefixing an empty string turns any key type into a string, so a key of 42 becomes "42".
      ViewResultItem item = ViewResultBuilder.newResultItem("" + e.getKey(), js.toMap());
      list.add(item);
    });
    return list;
  }
}
