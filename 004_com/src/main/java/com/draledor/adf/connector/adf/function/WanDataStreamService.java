/*
 * Remote service that streams the local primary data of a partitioned region back to the caller of
 * the current function execution. Both entry points decode a Kryo-serialized WanShuffleParam and
 * take this member's local data set from the function context. They use a full scan with an
 * optional MVEL filter when the filter is empty or Lucene is off, and a Lucene key search across
 * the index repositories otherwise. Each row becomes a foreign-key string built from fkColumns and
 * a value array built from columns. The rows are handed to a WanStreamingResultSender, which
 * chunks them, and each mode ends with lastSend.
 */
package com.draledor.adf.connector.adf.function;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.cache.execute.RegionFunctionContext;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.internal.cache.LocalDataSet;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.curation.ExprUtils;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.indexer.IIndexerProvider;
import com.draledor.adf.grid.indexer.lucene.internal.repository.impl.PartitionedRepositoryManager;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.mvel2.MVEL;

@RemoteService(value = "/adf/connector/adf/WanDataStreamService")
public class WanDataStreamService {

    @RemoteMethod
    public void retreiveDataStream(String regionPath, byte[] paramBytes) {
        long s0 =System.currentTimeMillis();
        WanShuffleParam param = SimpleKryoSerializer.toObject(paramBytes, WanShuffleParam.class);
        Region region = RegionHelper.getRegion(regionPath);
        RegionFunctionContext rfc = (RegionFunctionContext) ADFServiceContext.getFunctionContext();
        // Only the primary data this member hosts for this execution is read, so each member
        // streams its own share.
        Region<String, PdxInstance> localPrimaryData = (LocalDataSet) PartitionRegionHelper.getLocalDataForContext(rfc);
        int localSize = localPrimaryData.size();
        LogUtil.getCoreLog().info("Starting fetch data from path:{} dataSize:{}", regionPath, localSize);
        FunctionContext context = ADFServiceContext.getFunctionContext();
        // Example: the filter "age > 3" with enableLucene false scans every entry and tests it
        // with MVEL; the same filter with enableLucene true uses the index instead.
        if (StringUtils.isEmpty(param.filter) || !param.enableLucene) {
            //遍历模式
            retriveFullData(context, regionPath, param, localPrimaryData);
        } else {
            //lucene查询模式
            retriveDataByLucene(context, regionPath, param, localPrimaryData);
        }

        long t1 = System.currentTimeMillis();
    }

    /**
     * Body is identical to retreiveDataStream; only the method name differs.
     */
    @RemoteMethod
    public void retreiveDataStreamWithFilter(String regionPath, byte[] paramBytes) {
        long s0 =System.currentTimeMillis();
        WanShuffleParam param = SimpleKryoSerializer.toObject(paramBytes, WanShuffleParam.class);
        Region region = RegionHelper.getRegion(regionPath);
        RegionFunctionContext rfc = (RegionFunctionContext) ADFServiceContext.getFunctionContext();
        Region<String, PdxInstance> localPrimaryData = (LocalDataSet) PartitionRegionHelper.getLocalDataForContext(rfc);
        int localSize = localPrimaryData.size();
        LogUtil.getCoreLog().info("Starting fetch data from path:{} dataSize:{}", regionPath, localSize);
        FunctionContext context = ADFServiceContext.getFunctionContext();
        if (StringUtils.isEmpty(param.filter) || !param.enableLucene) {
            //遍历模式
            retriveFullData(context, regionPath, param, localPrimaryData);
        } else {
            //lucene查询模式
            retriveDataByLucene(context, regionPath, param, localPrimaryData);
        }

        long t1 = System.currentTimeMillis();
    }

    /**
     * Keys from every repository are gathered in parallel into a sorted concurrent set. The set
     * merges duplicate keys and fixes a key order, so topN picks the lowest keys in string order.
     */
    private void retriveDataByLucene(FunctionContext context, String path, WanShuffleParam param, Region<String, PdxInstance> localPrimaryData) {
        long s0 =System.currentTimeMillis();
        IIndexerProvider indexer = ADFContext.getBean(IIndexerProvider.class);
        PartitionedRepositoryManager mgr = (PartitionedRepositoryManager) indexer.getRepositoryManager(path);
        long t1 = System.currentTimeMillis();
        {
            //java8 并发
            ConcurrentSkipListSet<String> allKeys = new ConcurrentSkipListSet<>();
            mgr.getAllRepositories().parallelStream().forEach((repo) -> {
                List<String> subKeys = LuceneUtils.findKeysOnBucket(repo, param.filter);
                if (subKeys != null) {
                    allKeys.addAll(subKeys);
                }
            });

            // The size passed is the number of matched keys before topN cuts the stream.
            WanStreamingResultSender sender = new WanStreamingResultSender(context.getResultSender(), allKeys.size(), s0, path, param);
            Stream<String> stream = allKeys.stream();
            if (param.topN > 0) {
                stream = stream.limit(param.topN);
            }

            // A key with no entry in the local primary data yields null and is skipped.
            stream.map(key -> localPrimaryData.getEntry(key))
                    .forEach((entry) -> {
                        if (entry != null) {
                            String fkValue = pdxToFK(entry.getValue(), param.fkColumns);
                            Object[] otherValue = pdxToRaw(entry.getKey(), entry.getValue(), param.columns);
                            sender.send(fkValue, otherValue);
                        }
                    });
            // Flushes the final, possibly partial buffer as the last result.
            sender.lastSend();
        }
        //完成发送,通知consumer
    }

    /**
     * Scans every local entry. When a filter is set, it is compiled once and evaluated per entry
     * with MVEL against a map of the fkColumns and columns values.
     */
    private void retriveFullData(FunctionContext context, String path, WanShuffleParam param, Region<String, PdxInstance> localPrimaryData) {
        long s0 =System.currentTimeMillis();
        WanStreamingResultSender sender = new WanStreamingResultSender(context.getResultSender(), localPrimaryData.size(), s0, path, param);
        try {
            Stream<Map.Entry<String, PdxInstance>> stream = localPrimaryData.entrySet().stream();
            if (!StringUtils.isEmpty(param.filter)) {
                Object compiledExpr =ExprUtils.compileExpr(param.filter);
                stream = stream.filter((entry) -> {

                    Map map = new HashMap();
                    PdxInstance pdx = entry.getValue();
                    fillMap(map, pdx, param.fkColumns);
                    fillMap(map, pdx, param.columns);
                    // The expression must yield a Boolean, otherwise the cast throws and the catch
                    // below handles it.
                    return (Boolean) MVEL.executeExpression(compiledExpr, map);
                });
            }
            // Here topN limits rows after filtering; the sender separately compares topN with the
            // number of chunks sent.
            if (param.topN > 0) {
                stream = stream.limit(param.topN);
            }
            stream.forEach((entry) -> {
                PdxInstance v = entry.getValue();
                String fk = pdxToFK(v, param.fkColumns);
                Object[] otherValue = pdxToRaw(entry.getKey(), v, param.columns);
                sender.send(fk, otherValue);
            });
        } catch (Exception e) {
            LogUtil.getCoreLog().warn("exception when send data for:" + path, e);
            sender.setClosed();
            return;
        } finally {
            sender.lastSend();
        }
    }

    /**
     * A missing field maps to an empty string, so every named variable exists when the MVEL
     * expression runs.
     */
    private void fillMap(Map map, PdxInstance pdx, String[] columns) {
        for (String fn : columns) {
            if (pdx.hasField(fn)) {
                Object value = pdx.getField(fn);
                map.put(fn, value);
            } else {
                map.put(fn, "");
            }
        }
    }

    /**
     * Layout is the primary key followed by one slot per column, in column order. A missing field
     * keeps its slot as null so positions stay aligned. Example: pk "k1" with columns {a,b} where
     * only a exists gives ["k1", aValue, null].
     */
    private Object[] pdxToRaw(String pk, PdxInstance pdx, String[] columns) {
        List<Object> list = new ArrayList<>();
        list.add(pk);
        for (String fn : columns) {
            if (pdx.hasField(fn)) {
                Object value = pdx.getField(fn);
                list.add(value);
            } else {
                LogUtil.getCoreLog().info("no filed :{} pk:{}", fn, pk);
                list.add(null); ///this is important
            }
        }
        return list.toArray(new Object[0]);
    }

    private String pdxToFK(PdxInstance pdx, String[] columns) {
        StringBuilder builder = new StringBuilder();
        for (String fn : columns) {
            if (pdx.hasField(fn)) {
                Object value = pdx.getField(fn);
                if (value != null) {
                    builder.append(StringUtils.trim(value.toString())).append("@@");
                } else {
                    builder.append(value).append("@@");
                }
            }
        }
        return builder.toString();
    }
}
