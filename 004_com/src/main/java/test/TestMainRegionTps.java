/*
 * Command-line tool that connects to a data grid and counts the primary keys of one main region,
 * either by streaming the region itself or by looking up keys read from a file. main binds the
 * options, then init must run first to load configuration, connect and open the output file;
 * testPK then chooses the source. The finally block logs the total and closes the file. foundCount
 * and fileOutputStream are shared by the chunk handlers, which add to the count and append key
 * lines through the synchronized write.
 */
package test;

import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.LauncherConfigure;
import com.draledor.adf.connector.adf.client.DataStreamResultCollector;
import com.draledor.adf.connector.adf.function.PdxKValue;
import com.draledor.adf.curation.CurationRegion;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.support.system.WorkPathHelper;
import com.draledor.adf.grid.utils.DateUtil;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.SpringBeanUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class TestMainRegionTps {
    @Option(name = "-naming_server", usage = "naming_server")
    public String          naming_server="grid-node1.example[15002],grid-node2.example[15002]";
    @Option(name = "-mainPath", usage = "mainPath")
    public String          mainPath="/p01/vbrp";
    @Option(name = "-columnsString", usage = "columnsString")
    public String          columnsString="mandt,posnr,vbeln,matwa";
    /**
     * When this names an existing file, testPK reads keys from it instead of scanning the grid; a
     * path that does not exist falls back to the scan.
     */
    @Option(name = "-file", usage = "if set file ,don't get from grid")
    public String          file="C:\\tmp\\curationtest\\client\\work\\pk\\vbrp_pk_20180417045148";
    /**
     * When true, every chunk of keys scanned from the grid is written to the output file; it has
     * no effect in file mode, which writes only keys that were not returned.
     */
    @Option(name = "-logAll", usage = "if true,only log not found")
    public boolean         logAll=true;
    @Option(name = "-buckets", usage = "buckets,such as 0,1,2 default 0")
    public String          buckets;
    @Option(name = "-limit", usage = "limit")
    public Integer         limit=100;
    /**
     * Keys per chunk in both modes; it must be positive, because zero makes the modulo checks
     * throw ArithmeticException.
     */
    @Option(name = "-chunkSize")
    public Integer         chunkSize=1000;
    OutputStream fileOutputStream;
    /**
     * Sums chunk sizes, so it counts distinct keys per chunk rather than raw rows; as an
     * AtomicInteger it needs no extra locking when updated from the consumer lambdas.
     */
    private AtomicInteger foundCount = new AtomicInteger(0);

    public static void main(String[] args) {
        TestMainRegionTps test1 = new TestMainRegionTps();
        long              s1    = System.currentTimeMillis();
        try {
            CmdLineParser parser = new CmdLineParser(test1);
            parser.parseArgument(args);
            test1.init();
            test1.testPK(args);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.getCoreLog().error("error:{}", e);
        } finally {
            long s2 = System.currentTimeMillis();
            // Scaling happens before division, so fewer records than elapsed milliseconds still
            // reports a rate; for example, 500 records in 2000 ms gives 250.
            long tps = (test1.foundCount.get() * 1000L) / (s2 - s1);
            LogUtil.getCoreLog()
                .info("Fetch finished, records count:{},cost:{} tps:{}/s", test1.foundCount, s2 - s1, tps);
            if (test1.fileOutputStream != null) {
                try {
                    test1.fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public void init() {
        ADFConfigHelper.initConfig("env.properties");
        // The naming server from the command line is set before the Spring context is built and
        // GridUtils.connect runs.
        ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.NAMING_SERVER, this.naming_server);
        ADFConfigHelper.initLog4j("log4j2-adf.xml");
        SpringBeanUtils.initContext(LauncherConfigure.class);
        GridUtils.connect();
        ADFConfigHelper.initLog4j();
        File f  = WorkPathHelper.verifyWorkPath("pk");
        // The last path segment names the file: mainPath /p01/vbrp gives vbrp, so the file becomes
        // vbrp_pk_ plus a yyyyMMddHHmmss timestamp in the pk work directory.
        String s = mainPath.substring(mainPath.lastIndexOf("/")+1,mainPath.length());
        File fn = new File(f, s + "_pk_" + DateUtil.format(new Date(), "yyyyMMddHHmmss"));
        try {
            fileOutputStream = new FileOutputStream(fn);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Failing to open the output aborts startup, because every later write goes to this
            // stream.
            throw new RuntimeException(e);
        }

    }

    public void testPK(String[] args) {

        if (StringUtils.isNotEmpty(file)) {
            // read key
            File f= new File(file);
            if (f.exists()) {
                this.testFromFile();
                return;
            }
        }

        String[] mainColumns = StringUtils.split(columnsString, ",");

        HashSet<Integer> mainBucketIds=null;

        // Turns -buckets such as 0,1,2 into the set {0,1,2}; NumberUtils.toInt maps an unparsable
        // entry to 0, and without the option the set stays null.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(buckets)) {
            String[] arr=buckets.split(",");
            mainBucketIds=new HashSet<>();
            for (String id:arr) {
                mainBucketIds.add(NumberUtils.toInt(id));
            }
        }
        // Taken before the request, so the cost the consumer logs covers the fetch as well as the
        // key saving.
        long l0 = System.currentTimeMillis();
        // Receives the streamed main-region rows and hands their keys to savePK in chunkSize
        // batches.
        Consumer<DataStreamResultCollector> consumer = collector -> {
            LogUtil.getCoreLog()
                .info("MainRegion {} data shuffle preparing,thread:{} ", mainPath, Thread.currentThread().getName());
            Iterator<PdxKValue<String, PdxInstance>> it = collector.getResult();
            savePK(mainPath, it, chunkSize);
            long cost = System.currentTimeMillis() - l0;
            LogUtil.getCoreLog().info("FINISH MainRegion {} data shuffle total cost:{}", mainPath, cost);

        };
        CurationUtils
            .getMainRegionData(mainPath, mainColumns, null, -1L, 32*1024, limit, mainBucketIds, consumer);
        LogUtil.getCoreLog().info("foundCount:{}", foundCount.get());
    }

    public void testFromFile() {
        try (FileInputStream in = new FileInputStream(new File(file))) {
            // readLines uses the platform default charset and yields one key per line.
            List<String> list = IOUtils.readLines(in);
            LogUtil.getCoreLog().info("keys Size:{}", list.size());
            Set<String> values = new HashSet<>();
            int count = 0;
            for (String str : list) {
                count++;
                values.add(str);
                // The set drops duplicate lines, so a chunk is sent only after chunkSize distinct
                // keys; with chunkSize 1000 and 2500 distinct keys, fetchByPK runs for 1000, then
                // 1000, then 500 through the remainder check below.
                if (values.size() % chunkSize==0) {
                    fetchByPK(values);
                    values.clear();
                }
            }
            if (values.size() > 0) {
                fetchByPK(values);
                values.clear();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    /**
     * save main region PK
     * @param mainPath
     * @param bucketIterator
     * @param chunkSize
     */
    private void savePK(String mainPath, Iterator<PdxKValue<String, PdxInstance>> bucketIterator, int chunkSize) {
        int rowCount = 0;
        long l0      = System.currentTimeMillis();
        Set<String> keys = new HashSet<>();
        while (bucketIterator.hasNext()) {
            PdxKValue<String, PdxInstance> kv = bucketIterator.next();
            rowCount++;
            // Rows with null keys are logged and skipped but still counted in rowCount, so
            // rowCount can exceed the number of keys saved.
            if (kv.key == null) {
                LogUtil.getCoreLog().error("error key is null:{}", kv);
                continue;
            }

            keys.add(kv.key);
            // The set is cleared after each flush, so its size reaches chunkSize exactly when the
            // chunk fills; a key that repeats in a later chunk is counted again.
            if (keys.size() % chunkSize == 0) {
                if (logAll) {
                    write(keys);
                }
                foundCount.getAndAdd(keys.size());
                keys.clear();
            }
        }

        if (keys.size() > 0) {
            if (logAll) {
                write(keys);
            }
            foundCount.getAndAdd(keys.size());
            keys.clear();
        }
        long cost = System.currentTimeMillis() - l0;
        // Math.max keeps the divisor at least 1; 5000 rows in 2000 ms logs a rate of 2500.
        LogUtil.getCoreLog()
                .info("{} rowCount:{} cost:{} tps:{}", mainPath, rowCount, cost, rowCount * 1000L / Math.max(cost, 1L));
    }


    /**
     * function get relation region by batch key;
     * @param keys
     */
    private void fetchByPK(Set<String> keys) {
        LogUtil.getCoreLog().info("start do fetchByPK,size:{}",keys.size());
        List<Integer> list = new ArrayList<>();
        CurationRegion relRegion = new CurationRegion();
        // Collects returned entries and skips any with a null entry, key or value; list counts the
        // accepted entries and relRegion.size() counts what the region holds, and both are logged.
        Consumer<DataStreamResultCollector> consumer = collector -> {

            Iterator<PdxKValue<String, PdxInstance>> it = collector.getResult();
            while (it.hasNext()) {
                PdxKValue<String, PdxInstance> e = it.next();
                if (e == null || e.key == null || e.value == null) continue;
                relRegion.put(e.key, e.value);
                list.add(1);
            }
            int totalCount = relRegion.size();
            int listSize = list.size();
            LogUtil.getCoreLog().info("relRegionSize:{} => list size:{}", totalCount, listSize);
            // Adds the number of keys requested, not the number returned.
            foundCount.getAndAdd(keys.size());

            if (keys.size() != totalCount) {
                  LogUtil.getCoreLog()
                        .info("Expect size:{}, get:{} , ListSize:{}", keys.size(), totalCount, listSize);
                // Removing every returned key from the caller's set in place leaves only the
                // missing ones, which are then written; 1000 requested and 997 returned writes 3
                // keys.
                relRegion.keySet().forEach(e1->keys.remove(e1));
                try {
                    LogUtil.getCoreLog().info("write error size:{}",keys.size());
                    write(keys);
                } catch (Exception e) {
                    LogUtil.getCoreLog().error("write fail exception:", e);
                }
            }

        };
        String[] ss =   columnsString.split(",");

        CurationUtils.getSubRegionDataByPK(this.mainPath, ss, keys, 32 * 1024, consumer);
    }

    public synchronized void write(final Set items) {
        try {
            // A null line ending makes IOUtils use the system line separator, and the synchronized
            // method keeps lines from different chunks from interleaving on the shared stream.
            IOUtils.writeLines(items, null, fileOutputStream);


        } catch (Exception e) {
            // Write errors are logged and swallowed, so the run continues.
            LogUtil.getCoreLog().error("write error:{}", e);
            e.printStackTrace();
        }
    }

}
