/*
 * Reports every client connection pool known to GemFire's PoolManager through one JMX attribute,
 * as a list of JSON strings giving each pool's name, locators, timeout, connection limits and
 * current connection count.
 */
package com.draledor.adf.curation.jmx;

import com.gemstone.gemfire.cache.client.PoolManager;
import com.gemstone.gemfire.cache.client.internal.PoolImpl;
import com.draledor.adf.client.api.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.springframework.jmx.export.annotation.ManagedAttribute;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource
public class CurationClientStat {

  @ManagedAttribute(defaultValue = "total")
  public List<String> getTotalCount() {
    final List<String> list = new ArrayList<String>();
    try {
      PoolManager.getAll().entrySet().iterator().forEachRemaining(e -> {
        final PoolImpl pool = (PoolImpl) e.getValue();
        final JsonObject jo = JsonObject.create();

        jo.append("name", pool.getName());
        jo.append("freeConnectionTimeout", pool.getFreeConnectionTimeout());
        jo.append("locators", pool.getLocators());
        jo.append("maxConnections", pool.getMaxConnections());
        jo.append("minConnections", pool.getMinConnections());
        jo.append("connectionCount", pool.getConnectionCount());

        list.add(jo.toJson());
      });
    } catch (final Exception e) {
      System.out.print(e);
    }
    return list;
  }
}
