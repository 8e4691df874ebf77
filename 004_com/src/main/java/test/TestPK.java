/*
 * Command-line tool that checks whether the primary keys of a main region can be fetched back by
 * key, counting and recording the keys the lookup does not return. Keys come either from a file,
 * read in chunks of 1000, or from streaming the main region and splitting its keys into chunks of
 * 1000. Each chunk goes to fetchByPK, which compares requested and returned keys. init must run
 * before testPK to configure, connect and open a timestamped output file under the result work
 * path; the finally block in main logs notFoundCount and closes the file.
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

public class TestPK {
    @Option(name = "-naming_server", usage = "naming_server")
    public String          naming_server="grid-node3.example[14000],grid-node4.example[14000]";
    @Option(name = "-mainPath", usage = "mainPath")
    public String          mainPath="/project_one/vbep";
    @Option(name = "-columnsString", usage = "columnsString")
    public String          columnsString="vbeln,posnr,etenr,edatu,wmeng,bmeng";
    @Option(name = "-file", usage = "if set file ,don't get from grid")
    public String          file;
    /**
     * When true, each chunk's requested keys are written in full, so missing keys then appear
     * twice: once in the chunk and once in the missing-key write.
     */
    @Option(name = "-logAll", usage = "if true,only log not found")
    public boolean         logAll=false;
    @Option(name = "-buckets", usage = "buckets,such as 0,1,2 default 0")
    public String          buckets;
    @Option(name = "-limit", usage = "limit")
    public Integer         limit = 1;
    OutputStream fileOutputStream;

    /**
     * Running total of requested keys that fetchByPK did not get back; file mode also checks it to
     * decide whether to repeat.
     */
    private AtomicInteger  notFoundCount = new AtomicInteger(0);

    public static void main(String[] args) {
        TestPK test1 = new TestPK();
        try {
            CmdLineParser parser = new CmdLineParser(test1);
            parser.parseArgument(args);
            test1.init();
            test1.testPK(args);

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.getCoreLog().error("error:{}", e);
        } finally {
            LogUtil.getCoreLog().info("Fetch finished, can't get relation records count:{}", test1.notFoundCount);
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
        // The command-line naming server is set before the Spring context is built and the grid
        // connection is made.
        ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.NAMING_SERVER, this.naming_server);
        ADFConfigHelper.initLog4j("log4j2-adf.xml");
        SpringBeanUtils.initContext(LauncherConfigure.class);
        GridUtils.connect();
        ADFConfigHelper.initLog4j();
        File f  = WorkPathHelper.verifyWorkPath("result");
        String s = mainPath.substring(mainPath.lastIndexOf("/")+1,mainPath.length());
        // mainPath /project_one/vbep gives vbep, so the file is vbep_pk_ plus a yyyyMMddHHmmss
        // timestamp.
        File fn = new File(f, s + "_pk_" + DateUtil.format(new Date(), "yyyyMMddHHmmss"));
        try {
            fileOutputStream = new FileOutputStream(fn);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

    public void testPK(String[] args) {

        if (StringUtils.isNotEmpty(file)) {
            // read key
            File f= new File(file);
            if (f.exists()) {
                this.testFromFile();
                int total =0;
                // After the first pass, the file is run again for as long as no key has gone
                // missing; the loop stops once notFoundCount becomes nonzero or after 11 more
                // passes, which makes at most 12 passes in all.
                while (notFoundCount.get()==0) {
                    this.testFromFile();
                    total++;
                    if (total>10)
                        break;
                }
                return;
            }
        }

        String[] mainColumns = StringUtils.split(columnsString, ",");

        HashSet<Integer> mainBucketIds=null;

        // Parses -buckets the same way: 0,1,2 becomes {0,1,2}, unparsable entries become 0, and
        // without the option the set stays null.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(buckets)) {
            String[] arr=buckets.split(",");
            mainBucketIds=new HashSet<>();
            for (String id:arr) {
                mainBucketIds.add(NumberUtils.toInt(id));
            }
        }
        long l0 = System.currentTimeMillis();
        Consumer<DataStreamResultCollector> consumer = collector -> {
            LogUtil.getCoreLog()
                .info("MainRegion {} data shuffle preparing,thread:{} ", mainPath, Thread.currentThread().getName());
            Iterator<PdxKValue<String, PdxInstance>> it = collector.getResult();
            // Main-region keys are sent for lookup in chunks of 1000.
            splitToChunks(mainPath, it, 1000);
            long cost = System.currentTimeMillis() - l0;
            LogUtil.getCoreLog().info("FINISH MainRegion {} data shuffle total cost:{}", mainPath, cost);

        };
        CurationUtils
            .getMainRegionData(mainPath, mainColumns, null, -1L, 32*1024, limit, mainBucketIds, consumer);
        LogUtil.getCoreLog().info("notFoundCount:{}", notFoundCount.get());
    }

    public void testFromFile() {
        try (FileInputStream in = new FileInputStream(new File(file))) {
            List<String> list = IOUtils.readLines(in);
            LogUtil.getCoreLog().info("keys Size:{}", list.size());
            Set<String> values = new HashSet<>();
            int count = 0;
            for (String str : list) {
                count++;
                values.add(str);
                // Chunks hold 1000 distinct keys, since the set ignores repeated lines; the
                // smaller leftover chunk is flushed after the loop.
                if (values.size() % 1000 == 0) {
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

    private void splitToChunks(String mainPath, Iterator<PdxKValue<String, PdxInstance>> bucketIterator, int chunkSize) {
        int chunkCount = 0;
        int rowCount = 0;
        long l0      = System.currentTimeMillis();
        Set<String> keys = new HashSet<>();
        while (bucketIterator.hasNext()) {
            PdxKValue<String, PdxInstance> kv = bucketIterator.next();
            rowCount++;
            // Null keys are logged and skipped but still counted in rowCount.
            if (kv.key == null) {
                LogUtil.getCoreLog().error("error key is null:{}", kv);
                continue;
            }

            keys.add(kv.key);
            // The set is cleared after each fetch, so its size reaches chunkSize exactly once per
            // chunk; 2300 distinct keys give chunks of 1000, 1000 and 300, three in all.
            if (keys.size() % chunkSize == 0) {
                fetchByPK(keys);
                keys.clear();
                chunkCount++;
            }
        }

        if (keys.size() > 0) {
            fetchByPK(keys);
            keys.clear();
            chunkCount++;
        }

        chunkCount = chunkCount > 0 ? chunkCount : 0;
        long cost = System.currentTimeMillis() - l0;
        LogUtil.getCoreLog()
                .info("{} rowCount:{} split to {} chunks cost:{} thread:{}", mainPath, rowCount, chunkCount, cost,
                      Thread.currentThread().getName());
    }


    /**
     * function get relation region by batch key;
     * @param keys
     */
    private void fetchByPK(Set<String> keys) {
        LogUtil.getCoreLog().info("start do fetchByPK,size:{}",keys.size());
        List<Integer> list = new ArrayList<>();
        CurationRegion relRegion = new CurationRegion();
        Consumer<DataStreamResultCollector> consumer = collector -> {

            Iterator<PdxKValue<String, PdxInstance>> it = collector.getResult();
            while (it.hasNext()) {
                PdxKValue<String, PdxInstance> e = it.next();
                // Entries with a null key or value are skipped; list counts the accepted entries
                // and relRegion.size() counts what the region holds, and both are logged.
                if (e == null || e.key == null || e.value == null) continue;
                relRegion.put(e.key, e.value);
                list.add(1);
            }
            int totalCount = relRegion.size();
            int listSize = list.size();
            LogUtil.getCoreLog().info("relRegionSize:{} => list size:{}", totalCount, listSize);
            if (logAll) {
                write(keys);


            }


            // A size mismatch adds the shortfall to the count and writes the missing keys; 1000
            // requested and 990 returned adds 10 to notFoundCount.
            if (keys.size() != totalCount) {
                  LogUtil.getCoreLog()
                        .info("Expect size:{}, get:{} , ListSize:{}", keys.size(), totalCount, listSize);
                notFoundCount.getAndAdd(keys.size() - totalCount);
                // Removing every returned key from the caller's set in place leaves just the
                // missing ones for the write below.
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

        // Requests this chunk's keys for mainPath with the configured columns; the results reach
        // the consumer above.
        CurationUtils.getSubRegionDataByPK(this.mainPath, ss, keys, 32 * 1024, consumer);
    }

    public synchronized void write(final Set items) {
        try {
            // A null line ending means the system line separator; the method is synchronized so
            // writes from separate chunks do not interleave on the shared stream, and failures are
            // only logged.
            IOUtils.writeLines(items, null, fileOutputStream);


        } catch (Exception e) {
            LogUtil.getCoreLog().error("write error:{}", e);
            e.printStackTrace();
        }
    }

}
