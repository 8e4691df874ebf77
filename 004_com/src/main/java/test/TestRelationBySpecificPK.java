/*
 * Re-checks a list of keys against a relation region by primary key and writes the keys still not
 * found to a left_ file. init checks the input file, connects to the grid and reads the region's
 * bucket metadata. doTest then sends the keys in batches of up to 1000 to fetchRelation, whose
 * callback tallies expectCount and realCount and writes the misses.
 */
package test;

import com.gemstone.gemfire.distributed.internal.ServerLocation;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.LauncherConfigure;
import com.draledor.adf.connector.adf.client.DataStreamResultCollector;
import com.draledor.adf.connector.adf.function.PdxKValue;
import com.draledor.adf.connector.adf.function.RegionMetaData;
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
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;

public class TestRelationBySpecificPK {
    @Option(name = "-naming_server", usage = "naming_server")
    public String naming_server="node1.example[14000],node2.example[14000]";
    @Option(name = "-file", usage = "file")
    public  String file="C:\\tmp\\curationtest\\client\\work\\result\\test";
    /**
     * Upper bound on input lines read, duplicate lines included.
     */
    @Option(name = "-limit", usage = "test max count")
    public  Integer limit=3010;
    @Option(name="-relationPath",usage="relationPath")
    String relationPath="/atom/edm/sales_order_header";
    @Option(name="-relationColumns",usage="relationColumns")
    String relationColumns="sourceSystem,salesOrderNumber,documentCompany,localOrderType,orderReason";
    /**
     * Replaced in init by the total bucket count reported for relationPath.
     */
    @Option(name="-relationTotalBuckets",usage="relationTotalBuckets")
    int relationTotalBuckets =113;
    public static void main(String[] args) {
        TestRelationBySpecificPK test1 = new TestRelationBySpecificPK();
        try {
            CmdLineParser parser = new CmdLineParser(test1);
            parser.parseArgument(args);
            test1.init();
            test1.doTest();
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.getCoreLog().error("error:{}",e);
        } finally {
            // closeQuietly ignores a null stream, so this works even when init failed before
            // opening it.
            IOUtils.closeQuietly(test1.fileOutputStream);
            LogUtil.getCoreLog().info("Fetch finished, expect count:{} ,realCount:{}",test1.expectCount,test1.realCount);

        }
    }

    /**
     * The input file is checked before any connection is made, so a bad path fails fast.
     */
    public void init(){
        File f = new File(file);
        if(!f.exists() || !f.isFile()){
            throw new RuntimeException("file "+f.getAbsolutePath() +" not found");
        }
        ADFConfigHelper.initConfig("env.properties");
        ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.NAMING_SERVER,naming_server);
        ADFConfigHelper.initLog4j("log4j2-adf.xml");
        SpringBeanUtils.initContext(LauncherConfigure.class);
        GridUtils.connect();
        ADFConfigHelper.initLog4j();

        RegionMetaData regionMetaData = CurationUtils.getRegionMetaData(relationPath);
        HashMap<ServerLocation, HashSet<Integer>> smap = regionMetaData.getServerBucketMap();
        relationTotalBuckets = regionMetaData.getTotalBuckets();
        LogUtil.getCoreLog().info("relationTotalBuckets:{}",relationTotalBuckets);
        LogUtil.getCoreLog().info(smap);
        File ff = WorkPathHelper.verifyWorkPath("result");
        File fn = new File(ff,"left_"+ DateUtil.format(new Date(),"yyyyMMddHHmmss"));

        try {
            fileOutputStream = new FileOutputStream(fn);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    int expectCount=0;
    int realCount=0;
    OutputStream fileOutputStream;
    private void doTest(){
        try{
            List<String> list;
            try (FileInputStream in = new FileInputStream(new File(file))) {
                list = IOUtils.readLines(in);
            }
            LogUtil.getCoreLog().info("keys Size:{}",list.size());
            Set<String> values = new HashSet<>();
            int count=0;
            for(String str:list){
                count++;
                // The key is everything after the first comma, so a FailData line of
                // salesOrderNumber,{json} yields the whole JSON, commas inside it included. A line
                // without a comma is used whole.
                String key = str.substring(str.indexOf(",")+1,str.length());
                values.add(key);
                // values is a set, so duplicate keys do not count toward the 1000. The batch is
                // sent once it holds 1000 distinct keys and is then cleared.
                if(values.size()%1000==0){
                    fetchRelation(values);
                    values.clear();
                }
                if(count>=limit) break;

            }
            // Sends the remaining keys, which number fewer than 1000.
            if(values.size()>0){
                fetchRelation(values);
                values.clear();
            }

        }catch(Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
    /**
     * values is the caller's batch set, and the callback changes it. After adding its size to
     * expectCount, the callback removes every key that came back and writes the rest. For example,
     * if 1000 keys are sent and 997 are returned, expectCount grows by 1000, realCount by 997, and
     * the 3 missing keys go to the file.
     */
    private void fetchRelation(Set<String> values) {
        String[] relateColumns = StringUtils.split(relationColumns,",");

        CurationRegion relRegion=new CurationRegion();
        java.util.function.Consumer<DataStreamResultCollector> consumer = collector->{
            Iterator<PdxKValue<String, PdxInstance>> it = collector.getResult();
            while(it.hasNext()){
                PdxKValue<String, PdxInstance> e = it.next();
                if(e!=null && e.key!=null && e.value!=null){
                    relRegion.put(e.key,e.value);
                }
            }
            int totalCount = relRegion.size();
            LogUtil.getCoreLog().info("relRegionSize:{} ",totalCount);
            expectCount = expectCount + values.size();
            realCount = realCount + totalCount;
            if(values.size()!=totalCount){
                LogUtil.getCoreLog().info("Expect size:{}, get:{}",values.size(),totalCount);
                relRegion.keySet().forEach(e-> values.remove(e));
                if(values.size()>0) write(values);
            }
        };

        // The returned total is only logged here.
        int total = CurationUtils.getSubRegionDataByPK(relationPath,relateColumns,values,32768,consumer);
        LogUtil.getCoreLog().info("############TOTAL:{}",total);
    }

    /**
     * Writes one key per line with the platform line separator and default encoding. It is
     * synchronized so batches do not interleave, and unlike TestRelationByPK's write, a failure is
     * rethrown.
     */
    public synchronized void write(Set items){
        try{
            IOUtils.writeLines(items,null, fileOutputStream);
        }catch(Exception e){
            LogUtil.getCoreLog().error("write error:{}",e);
            e.printStackTrace();
            throw new RuntimeException(e);
        }

    }

}
