/*
 * Command-line throughput test that streams a region's rows from the grid with one task per server
 * entry. main sets up configuration, logging, the Spring context and the grid connection, parses
 * options into Param and reads the region's metadata. It submits one OneTask per bucket set in the
 * server-to-bucket map to a pool one thread larger than that map. Each task asks the data stream
 * service for the rows of its buckets while its own reader thread drains a
 * DataStreamResultCollector and counts them. main sums the counts from the futures and logs the
 * total time and rows per second.
 */
package test;

import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.IBizExt;
import com.draledor.adf.LauncherConfigure;
import com.draledor.adf.client.api.ADFService;
import com.draledor.adf.config.annotations.EnableADF;
import com.draledor.adf.connector.adf.client.DataStreamResultCollector;
import com.draledor.adf.connector.adf.client.IAdfDataStreamService;
import com.draledor.adf.connector.adf.function.PdxKValue;
import com.draledor.adf.connector.adf.function.RegionMetaData;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.SpringBeanUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.kohsuke.args4j.spi.StringArrayOptionHandler;

public class TestStream {

    @EnableADF
    static class TestConfigure {
    }

    /**
     * Filled by args4j from the command line; a field keeps its default when its option is absent.
     */
    static class Param {
        @Option(name = "-path", usage = "work path")
        String path;

        /**
         * Several values may follow -columns because main registers StringArrayOptionHandler for
         * String arrays.
         */
        @Option(name = "-columns", usage = "work path")
        String[] columns = null;
        @Option(name = "-query", usage = "work path")
        String query = null;

        /**
         * Passed unchanged as the timestamp argument of getRegionData; -1 when not given.
         */
        @Option(name = "-time", usage = "work path")
        long time = -1L;

        @Option(name = "-batchSize", usage = "work path")
        int batchSize = 200;

        @Option(name = "-bucketId", usage = "work path")
        int bucketId = -1;

        @Override
        public String toString() {
            return "Param{" +
                    "path='" + path + '\'' +
                    ", columns=" + Arrays.toString(columns) +
                    ", query='" + query + '\'' +
                    ", time=" + time +
                    ", batchSize=" + batchSize +
                    ", bucketId=" + bucketId +
                    '}';
        }
    }


    static class OneTask implements Callable<Integer> {
        Param param;
        /**
         * Bucket ids held by one server, passed to getRegionData so this task reads only those
         * buckets.
         */
        HashSet<Integer> filters;
        /**
         * Written by the reader thread and read by call only after reader.get has returned, which
         * makes the reader's updates visible.
         */
        int count = 0;

        @Override
        public Integer call() throws Exception {
            String regionPath = param.path;
            String[] columns = param.columns;
            String query = param.query;
            long timestamp = param.time;
            int batchSize = param.batchSize;
            int bucketId = param.bucketId;
            IAdfDataStreamService srv = IBizExt.lookup(IAdfDataStreamService.class);
            // One collector per task; the reader thread iterates its result while getRegionData
            // fills it.
            DataStreamResultCollector collector = new DataStreamResultCollector(regionPath, columns);
            ExecutorService er = Executors.newSingleThreadExecutor();
            Future<?> reader = er.submit(new Runnable() {
                @Override
                public void run() {
                    Iterator<PdxKValue<String, PdxInstance>> it = collector.getResult();
                    long l0 = System.currentTimeMillis();
                    Set<String> keys = new HashSet<>();
                    List<String> vvs = new ArrayList<>();
                    // Loops until the collector's iterator reports no more rows.
                    while (it.hasNext()) {
                        PdxKValue<String, PdxInstance> kv = it.next();
                        // Logs every 1000 rows; tps is rows per second since start, with the
                        // elapsed time taken as at least 1 ms.
                        if (count % 1000 == 0) {
                            // For example, count 5000 after 2000 ms logs a tps of 2500.
                            LogUtil.getCoreLog().info("k:{},v.size:{},tps:{},total:{}", kv.key, kv.value.getFieldNames().size(), count * 1000 / Math.max(1L, System.currentTimeMillis() - l0), count);
                        }
                        count++;
                    }
                    // Logs the row count and the milliseconds spent reading.
                    LogUtil.getCoreLog().info("TotalCount:{}/{}/{} cost:{}", count, keys.size(), vvs.size(), (System.currentTimeMillis() - l0));
                }
            });
            LogUtil.getCoreLog().info("invoke get data");
            String condition = "@DateToLong,originalScheduleLineCustomerRequestedShipDate,dd/MM/yyyy,1404187200000,1498881600000";
            // count is read only after the reader thread has finished.
            try {
                // getRegionData fills the collector; reader.get then waits for the reader thread
                // to finish and rethrows, wrapped in an ExecutionException, any failure it had.
                srv.getRegionData(regionPath, columns, condition, timestamp, 32768, -1, filters, collector);
                reader.get();
            } finally {
                // shutdownNow runs even when a call above throws, interrupting a reader still
                // blocked on the collector so its thread does not outlive the task.
                er.shutdownNow();
            }
            LogUtil.getCoreLog().info("invoke get data complete,count:{}", count);
            return count;
        }
    }

    public static void main(String[] args) {
        ADFConfigHelper.initConfig("env.properties");
        ADFConfigHelper.initLog4j("log4j2-adf.xml");
        SpringBeanUtils.initContext(LauncherConfigure.class);
        ADFService adf = ADFContext.getBean(ADFService.class);
        GridUtils.connect();
        Param param = new Param();
        // Registration makes the parser use StringArrayOptionHandler for String array fields such
        // as columns.
        CmdLineParser.registerHandler(String[].class, StringArrayOptionHandler.class);
        CmdLineParser cp = new CmdLineParser(param);
        try {
            cp.parseArgument(args);
        } catch (CmdLineException e) {
            e.printStackTrace();
            // Invalid options end the program with status -1 before any task starts.
            System.exit(-1);
        }
        LogUtil.getCoreLog().info(param);
        RegionMetaData md = CurationUtils.getRegionMetaData(param.path);
        LogUtil.getCoreLog().info(md);
        long l0 = System.currentTimeMillis();
        // One pool thread per server entry plus one; each OneTask additionally starts its own
        // reader thread.
        ExecutorService esr = Executors.newFixedThreadPool(md.getServerBucketMap().size()+1);
        Iterator<HashSet<Integer>> it = md.getServerBucketMap().values().iterator();
        List<Future> list = new ArrayList<>();
        int totalCount = 0;
        while (it.hasNext()) {
            HashSet<Integer> filters = it.next();
            OneTask task = new OneTask();
            task.param = param;
            task.filters = filters;
            Future<Integer> f = esr.submit(task);
            list.add(f);
        }
        // Futures are read in submission order, so the total is logged only after every task has
        // finished or failed.
        for (Future<Integer> f : list) {
            try {
                // A task that fails adds nothing, and its exception is printed.
                totalCount += f.get();
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
        long totalCost = System.currentTimeMillis() - l0;
        // Throughput in rows per second, for example 50000 rows in 2000 ms gives 25000; the total
        // cost is taken as at least 1 ms.
        LogUtil.getCoreLog().info("total cost:{},total count:{} tps:{}", totalCost, totalCount, totalCount * 1000L / Math.max(1L, totalCost));
        // Releases the pool threads once all results are collected.
        esr.shutdownNow();
    }
}
