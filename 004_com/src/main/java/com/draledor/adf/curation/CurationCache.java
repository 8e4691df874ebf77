/*
 * Keeps process-wide CurationCache instances keyed by arbitrary objects. Each instance holds named
 * CurationRegions that are created on first access under an escaped path. Two static unbounded
 * blocking queues are shared by all instances, and endWriteQueue puts an empty ViewResultItem on
 * the second one. The global instance is the one stored under a fixed string key, so clearGlobal
 * empties only that instance's regions.
 */
package com.draledor.adf.curation;

import com.draledor.adf.curation.logic.ViewResultItem;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public class CurationCache {
  private static final Map<Object, CurationCache> localCache = new ConcurrentHashMap<>();
  private final Map<String, CurationRegion> regions = new ConcurrentHashMap<>();
  private static final BlockingQueue<Map<String, Object>> writeQueue = new LinkedBlockingQueue<>();
  private static final BlockingQueue<ViewResultItem> writeQueueV2 = new LinkedBlockingQueue<>();

  public static final BlockingQueue<Map<String, Object>> getWriteQueue() {
    return writeQueue;
  }

  public static final BlockingQueue<ViewResultItem> getWriteQueueV2() {

    return writeQueueV2;
  }

  
  public static final String dump() {
    // ConcurrentHashMap holds no null values, so each v seen here is non-null.
    localCache.forEach((k, v) -> {
      LogUtil.getCoreLog().info("cache id:{} regions:{}", new Object[] { k,
          Integer.valueOf(v != null ? v.regions.size() : -1) });
      v.regions
          .forEach((name, r) -> LogUtil.getCoreLog().info("region:{} size:{}",
              new Object[] { name, Integer.valueOf(r.size()) }));
    });
    return "Cache size:" + localCache;
  }
  
  public static final synchronized CurationCache getGlobalCacheInstance(String sessionId) {
    return null;
  }
  
  public static final synchronized CurationCache getGlobalCacheInstance() {
    return getCacheInstance("__GLOBAL_" );
  }
  
  public static final synchronized CurationCache getCacheInstance(String sessionId, Object key) {
    return null;
  }
  
  /**
   * Lookup and insert both run under the class lock, so concurrent callers with the same key get
   * the same instance.
   */
  public static final synchronized CurationCache getCacheInstance( Object key) {
    CurationCache inst = localCache.get(key);
    
    if (inst == null) {
      inst = new CurationCache();
      localCache.put(key, inst);
    }
    return inst;
  }
  
  /**
   * The list is stored under the key buffer in the /_write_ region and created on the first call.
   * The lock is on this instance only, and the returned ArrayList is not synchronized.
   */
  public final synchronized List<Map> getWriteBuffer() {
    CurationRegion r = this.getRegion("/_write_");
    List<Map> list = (List<Map>) r.get("buffer");
    if (list == null) {
      list = new ArrayList<>();
      r.put("buffer", list);
    }
    return list;
  }
  
  public final synchronized CurationRegion<String, Scan> getScanRegion() {
    return getRegion("/_scan_");
  }

  public final synchronized CurationRegion getRegion(String path) {
    // Regions are keyed by the escaped path and created empty on first access.
    path = GridPathNameUtil.escapePath(path);
    CurationRegion region = this.regions.get(path);
    if (region == null) {
      region = new CurationRegion<>();
      this.regions.put(path, region);
    }
    return region;
  }

  /**
   * Each region is emptied before being dropped, so a reference a caller still holds sees an empty
   * region. Unlike getRegion, this method takes no lock.
   */
  public final void clear() {
    this.regions.forEach((k, v) -> v.clear());
    this.regions.clear();
  }

  public static final void clearGlobal() {
    getGlobalCacheInstance().clear();
  }

  public static final void endWriteQueue()
  {
      getWriteQueueV2().add(ViewResultItem.empty());
  }
}
