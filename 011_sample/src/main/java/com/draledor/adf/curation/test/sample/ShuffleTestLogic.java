/*
 * Checks each incoming sales-order event against the order header data and reports whether a match
 * exists. The key fields sourceSystem and salesOrderNumber are read from the event and looked up
 * under the header path through the shared CurationRawDataHelper instance. One result item is
 * emitted per event, in input order, under the event's own key. Each item holds the two key fields
 * plus a boolean "matched" flag.
 */
package com.draledor.adf.curation.test.sample;

import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.client.api.remote.RawDataValue;
import com.draledor.adf.curation.actors.remote.CurationRawDataHelper;
import com.draledor.adf.curation.logic.IEventProcessor;
import com.draledor.adf.curation.logic.RawDataEvent;
import com.draledor.adf.curation.logic.ViewResultBuilder;
import com.draledor.adf.curation.logic.ViewResultItem;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ShuffleTestLogic implements IEventProcessor {
  @Override
  public List<ViewResultItem> process(List<RawDataEvent> events) {
    List<ViewResultItem> list = new ArrayList<>();
    ViewResultBuilder resultBuilder = new ViewResultBuilder();
    String pathDetail = "/atom/edm/sales_order_detail";
    String pathHeader = "/atom/edm/sales_order_header";
    String hisPath = "/atom/gdm/sales_history";
    String pk1 = "sourceSystem";
    String pk2 = "salesOrderNumber";

    events.stream().forEach(e -> {
      RawDataValue raw = e.getValue();
      // The lookup key holds only these two fields, and both are cast to String.
      JsonObject k = JsonObject.create();
      k.append(pk1, (String) raw.getField(pk1));
      k.append(pk2, (String) raw.getField(pk2));

      // look up the matching order header by its key fields
      RawDataValue ref = CurationRawDataHelper.getInstance().fetchByKey(pathHeader, k.toJson());
      LogUtil.getCoreLog().debug("Key:{} matched:{} ", k.toJson(),  ref != null);
      // A missed lookup is logged and does not drop the event.
      if (ref == null) {
        LogUtil.getCoreLog().info("Key:{} not matched", k.toJson());
      }

      JsonObject v = JsonObject.create();
      // The value map starts from the lookup key, so it always repeats both key fields. For
      // example, an event with no header gives sourceSystem, salesOrderNumber and matched=false.
      v.append(k);
      v.append("matched", ref != null);
      ViewResultItem item = ViewResultBuilder.newResultItem(e.getKey(), v.toMap());
      list.add(item);
    });
    return list;
  }
}
