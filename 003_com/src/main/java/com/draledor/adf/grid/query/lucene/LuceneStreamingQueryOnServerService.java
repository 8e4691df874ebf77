/*
 * Serves a remote streaming query on a server member. It runs the region's query locally through
 * the local streaming service and pushes every hit back through the function's result sender.
 * Unsorted queries are drained from a blocking queue of batches, and sorted, spatial or temporal
 * queries are popped one entry at a time from a merge priority queue. The stream is closed with
 * lastResult on success; after an exception only sendException is sent.
 */
package com.draledor.adf.grid.query.lucene;

import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.cache.execute.ResultSender;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.indexer.SimpleLuceneParam;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.ReversedMergePriorityQueue;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.SimpleTopEntry;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.StreamingSimpleTopEntriesFunctionCollector;
import com.draledor.adf.grid.query.SendResult;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@RemoteService(securityCheckFlag=false)
@Component("_lucene_streaming_query_onserver_service")
public class LuceneStreamingQueryOnServerService {

    /*
     * Runs the query locally and streams each result back to the client, adding the distance for spatial queries.
     */
    @RemoteMethod
    public void queryInStreaming(String path, SimpleLuceneParam param, boolean includeSpatial) {
        // The method runs inside a function execution, so the results go back through that
        // function's sender, not as a return value.
        FunctionContext functionContext = ADFServiceContext.getFunctionContext();
        ResultSender<Object> resultSender = functionContext.getResultSender();

        ILuceneStreamingQueryService srv = IBiz.lookup(ILuceneStreamingQueryService.class);

        final String orderBys = param.getOrderBys();
        final boolean isSpatial = param.isSpatialOp();
        final boolean isTemporal = param.isTemporalOp();
        long count = 0;

        // The direct path is taken only when there are no order-bys and the query is neither
        // spatial nor temporal.
        if (!StringUtils.isNotEmpty(orderBys) && !isSpatial && !isTemporal) {// No sorting by Lucene. Streaming data in direct way
            StreamingQueryResultCollector collector = new StreamingQueryResultCollector();
            LogUtil.getCoreLog().info("Start to find all data from region {}", path);
            // take() blocks until the local query produces the next batch; a result marked as the
            // end stops the loop and is not forwarded.
            BlockingQueue<SendResult> queue = (BlockingQueue<SendResult>) srv.queryInStreamingLocally(path, collector, param);
            try {
                SendResult result = queue.take();
                while (!result.isEnd()) {
                    resultSender.sendResult(result);
                    Map<Serializable, PdxInstance> entryMap = (Map<Serializable, PdxInstance>) result.getData();
                    // Each forwarded batch is a key-to-value map, so the count adds its size.
                    count += entryMap.size();
                    result = queue.take();
                }
            } catch (Exception e) {
                // The method returns without calling lastResult, so the exception is the last
                // message the client receives.
                resultSender.sendException(e);
                return;
            }
        } else {
            // The collector's limit, order-bys and sort order decide which entries the queue holds
            // and in what order they are popped.
            StreamingSimpleTopEntriesFunctionCollector collector = new StreamingSimpleTopEntriesFunctionCollector(param.getLimit(), orderBys, includeSpatial, path,
                    param.getSortOrder());
            LogUtil.getCoreLog().info("Start to query sorted data from region {}", path);
            ReversedMergePriorityQueue queue = (ReversedMergePriorityQueue) srv.queryInStreamingLocally(path, collector, param);
            try {
                // Pops entries until the queue is empty, sending each one as it is removed.
                while (queue.top() != null) {
                    SimpleTopEntry topEntry = (SimpleTopEntry) queue.pop();
                    Serializable key = (Serializable) topEntry.getKey();
                    PdxInstance value = (PdxInstance) topEntry.getValue();
                    Object[] sortValues = topEntry.getSortValue();

                    sendEntry(key, value, sortValues, includeSpatial, param.getSortOrder(), resultSender);
                    count++;
                }
            } catch (Exception e) {
                resultSender.sendException(e);
                return;
            }
        }
        // A null last result marks the end of the stream for the client.
        resultSender.lastResult(null);
        LogUtil.getCoreLog().info("Finish to find all data from region {}, count {}", path, count);
    }


    /**
     * Entries with a null value are skipped. With includeSpatial set, the value is converted to
     * JSON and back so a "_distance_" field can be added, and the rebuilt instance is sent
     * instead. Each entry goes out as its own single-entry map.
     */
    private void sendEntry(Serializable key, PdxInstance pdxInstance, Object[] sortValues, boolean includeSpatial, int sortOrder, ResultSender<Object> resultSender) {
        PdxInstance newPdxInstance = null;
        if (pdxInstance != null) {
            if (includeSpatial) {
                String valueString = PdxUtils.toJson(pdxInstance);
                Map<String, Object> map = JsonUtils.jsonToObject(valueString, Map.class);
                Double distance = getDistance(sortValues, sortOrder);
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
            Map<Serializable, PdxInstance> entryMap = new HashMap<>();
            entryMap.put(key, newPdxInstance);
            SendResult sendResult = new SendResult();
            sendResult.setData(entryMap);
            resultSender.sendResult(sendResult);
        }
    }


    /**
     * Picks the distance from the sort values by sortOrder. 0 means the first value,
     * Integer.MAX_VALUE means the second-to-last, and any other number is used as an index. For
     * example, [12.5, "x"] with Integer.MAX_VALUE gives index 0, so 12.5. The value is parsed from
     * its string form, so a non-numeric value throws NumberFormatException.
     */
    private Double getDistance(Object[] sortValues, int sortOrder) {
        Double distance = null;
        if (sortValues != null && sortValues.length > 0) {
            if (sortOrder == 0) {
                distance = Double.valueOf(sortValues[0].toString());
            } else if (sortOrder == Integer.MAX_VALUE) {
                distance = Double.valueOf(sortValues[sortValues.length - 2].toString());
            } else {
                distance = Double.valueOf(sortValues[sortOrder].toString());
            }

        }
        return distance;
    }


}
