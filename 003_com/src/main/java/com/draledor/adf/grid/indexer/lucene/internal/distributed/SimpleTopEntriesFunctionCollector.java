/*
 * Gathers the per-member SimpleTopEntriesCollector results of a distributed function into one
 * shared MergePriorityQueue and turns them into an array of key/value entries. addResult and
 * clearResults change the queue under its lock, and getResult drains it under the same lock.
 * Results that arrive while the array is being built therefore wait until it is done. In spatial
 * searches each value is rebuilt with a "_distance_" field taken from the entry's sort values.
 */
package com.draledor.adf.grid.indexer.lucene.internal.distributed;

import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.grid.client.api.impl.EntryImpl;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LuceneUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("rawtypes")
public class SimpleTopEntriesFunctionCollector implements
    ResultCollector<SimpleTopEntriesCollector, Object[]> {
  private SortValue[] s;
  private MergePriorityQueue queue;
  private boolean includeSpatial;
  private int sortOrder;

  public SimpleTopEntriesFunctionCollector(int limit, String orderBys, boolean includeSpatial, String path, int sortOrder) {
    s = LuceneUtils.constructQueueSortCriteria(path, orderBys, includeSpatial, sortOrder);
    queue = new MergePriorityQueue(s, limit);
    this.includeSpatial = includeSpatial;
    this.sortOrder = sortOrder;
  }

  @Override
  public Object[] getResult() throws FunctionException {
    return aggregateResults();
  }

  @Override
  public Object[] getResult(long timeout, TimeUnit unit)
      throws FunctionException {
    // The timeout is ignored; this returns at once, like getResult().
    return aggregateResults();
  }

  @SuppressWarnings("unchecked")
  private Object[] aggregateResults() {
    Object[] entryList;
    // Synchronizes on the queue while draining it, so addResult's addAll cannot
    // interleave.
    synchronized (queue) {
      // The array is sized to the queue and filled from the last slot down, so the first entry
      // popped ends up last: with 3 entries, the pops go to slots 2, 1 and 0. Draining empties the
      // queue, so a later call returns only what was added since.
      int i = queue.size();
      entryList = new Object[i];
      while (queue.top() != null) {
        i--;
        SimpleTopEntry topEntry = (SimpleTopEntry) queue.pop();
        Serializable key = (Serializable) topEntry.getKey();
        PdxInstance value = (PdxInstance) topEntry.getValue();
        Object[] sortValues = topEntry.getSortValue();
        addEntry(key, value, sortValues, entryList, i);
      }
    }
    return entryList;
  }

  @Override
  public void endResults() {

  }

  @Override
  public void clearResults() {
    synchronized (queue) {
      queue.clear();
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void addResult(DistributedMember memberID,
      SimpleTopEntriesCollector resultOfSingleExecution) {
    List<SimpleTopEntry> topEntries = resultOfSingleExecution.getEntries();
    synchronized (queue) {
      queue.addAll(topEntries);
    }
  }

  /**
   * An entry with a null value is skipped, which leaves its array slot null.
   */
  private void addEntry(Serializable key, PdxInstance pdxInstance, Object[] sortValues, Object[] entryList, int pos) {
    PdxInstance newPdxInstance = null;
    if (pdxInstance != null) {
      if (includeSpatial) {
        // The value goes from PdxInstance to JSON to a Map so the distance can be added as a key
        // before it is rebuilt as a PdxInstance.
        String valueString = PdxUtils.toJson(pdxInstance);
        Map<String, Object> map = JsonUtils.jsonToObject(valueString,
            Map.class);
        Double distance = getDistance(sortValues);
        if (distance != null) {
          map.put("_distance_", distance);
        }
        String newJsonValue = JsonUtils.objectToJson(map);

        newPdxInstance = PdxUtils.fromJson(newJsonValue);
      } else {
        newPdxInstance = pdxInstance;
      }
    }

    if (newPdxInstance != null) {
      Map.Entry<Serializable, PdxInstance> adfEntry = new EntryImpl(key,
          newPdxInstance);
      entryList[pos] = adfEntry;
    }
  }

  /**
   * sortOrder picks the distance. 0 means the first sort value, and Integer.MAX_VALUE means the
   * second to last (index 1 of 3 values). Any other value is used directly as an index. Null or
   * empty sort values give null, and then no distance is added.
   */
  private Double getDistance(Object[] sortValues) {
    Double distance = null;
    if (sortValues != null && sortValues.length > 0) {
      if (sortOrder == 0) {
        distance  = Double.valueOf(sortValues[0].toString());
      } else if (sortOrder == Integer.MAX_VALUE) {
        distance = Double.valueOf(sortValues[sortValues.length -2].toString());
      } else {
        distance = Double.valueOf(sortValues[sortOrder].toString());
      }
    }

    return distance;
  }
}
