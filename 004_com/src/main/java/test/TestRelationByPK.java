/*
 * Checks, chunk by chunk, that rows read from a main region have matching rows in a relation
 * region looked up by primary key, and records the misses. testRelationByPK streams main rows
 * through splitToChunks, which hands each chunk to fetchRelation. fetchRelation builds the
 * expected relation keys with generateExpectResult and the lookup keys with toScan, and its
 * callback compares the returned rows against them. Misses add to notFoundCount and go through the
 * synchronized write to a FailData file opened in init. With -file1 and -file2 given, compare
 * instead diffs the first fields of two such files.
 */
package test;

import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.LauncherConfigure;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.connector.adf.client.DataStreamResultCollector;
import com.draledor.adf.connector.adf.function.PdxKValue;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.CurationRegion;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.curation.Scan;
import com.draledor.adf.grid.connector2.GridUtils;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.support.system.WorkPathHelper;
import com.draledor.adf.grid.utils.DateUtil;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.SpringBeanUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.springframework.batch.item.ExecutionContext;
import org.springframework.batch.item.file.FlatFileItemWriter;
import org.springframework.batch.item.file.transform.DelimitedLineAggregator;
import org.springframework.batch.item.file.transform.FieldExtractor;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class TestRelationByPK {
    @Option(name = "-naming_server", usage = "naming_server")
    public String naming_server="node1.example[14000],node2.example[14000]";
    @Option(name = "-buckets", usage = "buckets,such as 0,1,2 default 0")
    public  String buckets;
    @Option(name = "-filter", usage = "default sourceSystem:\"p01\"")
    public String filter="salesOrderNumber:0008899377 OR salesOrderNumber:0008893580";
    @Option(name = "-mainPath", usage = "mainPath")
    public String mainPath="/atom/edm/sales_order_detail";
    @Option(name = "-columnsString", usage = "columnsString")
    public String columnsString="sourceSystem,salesOrderNumber,localOrderType,itemCategory,documentCompany,itemNumber";
    @Option(name="-relationPath",usage="relationPath")
    String relationPath="/atom/edm/sales_order_header";
    @Option(name="-relationColumns",usage="relationColumns")
    String relationColumns="sourceSystem,salesOrderNumber,documentCompany,localOrderType,orderReason";
    @Option(name = "-expr",usage = "expr")
    String expr="sourceSystem=/atom/edm/sales_order_detail.sourceSystem,salesOrderNumber=/atom/edm/sales_order_detail.salesOrderNumber,documentCompany=/atom/edm/sales_order_detail.documentCompany,localOrderType=/atom/edm/sales_order_detail.localOrderType";
    @Option(name="-file1",usage="file1")
    public String file1;
    @Option(name="-file2",usage="file2")
    public String file2;
    /**
     * Rows per chunk sent to one relation lookup; it must be positive, because splitToChunks takes
     * the chunk size modulo it.
     */
    @Option(name="-chunkSize",usage="file2")
    public Integer chunkSize=10;
    /**
     * Shared by every splitToChunks call, so chunk ids keep counting up across result streams
     * instead of restarting.
     */
    private int chunkIndex=0;

    public static void main(String[] args) {
        TestRelationByPK test1 = new TestRelationByPK();
        try {
            CmdLineParser parser = new CmdLineParser(test1);
            parser.parseArgument(args);
            // When both files are given, only compare runs: no grid connection is made and
            // itemWriter stays null, which the finally block checks before closing.
            if(StringUtils.isNotEmpty(test1.file1) && StringUtils.isNotEmpty(test1.file2)){
                test1.compare();
                return;
            }
            test1.init();
            test1.testRelationByPK(args);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.getCoreLog().error("error:{}",e);
        } finally {
            LogUtil.getCoreLog().info("Fetch finished, can't get relation records count:{}",test1.notFoundCount);
            if(test1.itemWriter!=null){
                test1.itemWriter.close();
            }
        }
    }


    /**
     * The key of each line is the text before its first comma, which for FailData lines is the
     * salesOrderNumber. Keys found only in file2 are logged while file2 is read. Keys found only
     * in file1 are logged and counted only when the two distinct-key counts differ.
     */
    public void compare() throws Exception {
        ADFConfigHelper.initConfig("env.properties");
        ADFConfigHelper.initLog4j("log4j2-adf.xml");
        List<String> s1;
        try (FileInputStream in1 = new FileInputStream(new File(file1))) {
            s1 = IOUtils.readLines(in1);
        }
        Set<String> m1 = new TreeSet<>();
        s1.forEach(s->{
            String[] ss = s.split(",");
            m1.add(ss[0]);
        });
        s1.clear();
        List<String> s2;
        try (FileInputStream in2 = new FileInputStream(new File(file2))) {
            s2 = IOUtils.readLines(in2);
        }
        Set<String> m2 = new TreeSet<>();
        s2.forEach(s->{
            String[] ss = s.split(",");
            if(!m1.contains(ss[0]))
                LogUtil.getCoreLog().error("m2 more:{}",ss[0]);
            m2.add(ss[0]);
        });
        LogUtil.getCoreLog().info("m1:{},m2:{}",m1.size(),m2.size());
        if(m1.size()!=m2.size()){
            int diff = m1.stream().mapToInt(a -> {
                if (!m2.contains(a)) {
                    LogUtil.getCoreLog().error("m1 more:{}", a);
                    return 1;
                }
                return 0;
            }).sum();
            LogUtil.getCoreLog().error("error:{}",diff);
        }
    }

    /**
     * An AtomicInteger, so lookup callbacks on different threads can add to it without losing
     * updates.
     */
    private AtomicInteger notFoundCount = new AtomicInteger(0);
    /**
     * Must run before testRelationByPK. It loads config, applies the command-line naming server,
     * starts the Spring context, connects to the grid, and opens the writer that receives misses.
     */
    public void init(){

        ADFConfigHelper.initConfig("env.properties");
        ADFConfigHelper.setProperty(ADFConfigHelper.ITEMS.NAMING_SERVER,naming_server);
        ADFConfigHelper.initLog4j("log4j2-adf.xml");
        SpringBeanUtils.initContext(LauncherConfigure.class);
        GridUtils.connect();
        ADFConfigHelper.initLog4j();
        File f = WorkPathHelper.verifyWorkPath("result");
        File fn = new File(f,"FailData_"+ DateUtil.format(new Date(),"yyyyMMddHHmmss"));
        Resource resource = new FileSystemResource(fn);
        LogUtil.getCoreLog().info("Validation data write to file:{}",fn);
        itemWriter = new FlatFileItemWriter();
        itemWriter.setAppendAllowed(true);
        itemWriter.setEncoding("iso-8859-1");
        DelimitedLineAggregator aggregator = new DelimitedLineAggregator();
        // Each item is a JSON key string from generateExpectResult, written as its
        // salesOrderNumber, a comma (the DelimitedLineAggregator default), then the full JSON.
        // That first field is what compare and TestRelationBySpecificPK split on.
        aggregator.setFieldExtractor(new FieldExtractor() {
            public Object[] extract(Object item) {
                Map values = JsonUtils.jsonToObject((String) item, Map.class);
                return new Object[]{values.get("salesOrderNumber"),item};
            }
        });
        itemWriter.setLineAggregator(aggregator);
        // There is no saved restart state and no transactional buffering, so each write goes
        // straight to the file once open has been called.
        itemWriter.setSaveState(false);
        itemWriter.setTransactional(false);
        itemWriter.setResource(resource);
        itemWriter.open(new ExecutionContext());
    }

    public void testRelationByPK(String[] args) {

        String[] mainColumns = StringUtils.split(columnsString,",");
        HashSet<Integer> mainBucketIds = null;
        // Without -buckets, null is passed as the bucket filter; a non-numeric entry becomes
        // bucket 0 through NumberUtils.toInt.
        if(StringUtils.isNotEmpty(buckets)){
            String[] arr = buckets.split(",");
            mainBucketIds = new HashSet<>();
            for(String id:arr){
                mainBucketIds.add(NumberUtils.toInt(id));
            }
        }

        long l0 = System.currentTimeMillis();

        // Runs once for each result collector of the main-region read. cost1 is measured from the
        // start of testRelationByPK, so it includes time spent on earlier collectors.
        java.util.function.Consumer<DataStreamResultCollector> consumer = collector->{
            LogUtil.getCoreLog().info("MainRegion {} data shuffle preparing,thread:{} ",mainPath,Thread.currentThread().getName());
            Iterator<PdxKValue<String, PdxInstance>> it = collector.getResult();
            splitToChunks(mainPath, it, chunkSize);
            long cost1 = System.currentTimeMillis()-l0;
            LogUtil.getCoreLog().info("FINISH MainRegion {} data shuffle total cost:{},thread:{} host:{}",mainPath,cost1,Thread.currentThread().getName());
        };
        CurationUtils.getMainRegionData(mainPath,mainColumns,filter,-1L,32768,-1,mainBucketIds ,consumer);
        LogUtil.getCoreLog().info("notFoundCount:{}",notFoundCount.get());
    }

    /**
     * Because chunk is cleared at each hand-off, size modulo chunkSize is zero exactly when the
     * chunk reaches chunkSize. A copy is passed on because chunk is reused. For example, with
     * chunkSize 10, 25 rows and chunkIndex 0, chunk-0 and chunk-1 get 10 rows each and
     * chunk-last-2 gets 5. A repeated key replaces the earlier row, so rowCount can exceed the
     * rows sent.
     */
    private void splitToChunks(String mainPath,Iterator<PdxKValue<String, PdxInstance>> bucketIterator, int chunkSize){
        Map<String,PdxInstance> chunk = new HashMap<>();
        int chunkCount=0;
        int rowCount=0;
        long l0 = System.currentTimeMillis();
        while(bucketIterator.hasNext()){
            PdxKValue<String, PdxInstance> kv = bucketIterator.next();
            rowCount++;
            chunk.put(kv.key,kv.value);
            if(chunk.size()%chunkSize==0){
                String chunkId="chunk-"+(chunkIndex++);
                fetchRelation(chunkId,new HashMap<>(chunk));
                chunk.clear();
                chunkCount++;
            }
        }
        if(chunk.size()>0){
            // The tail chunk reuses the current chunkIndex without advancing it, so the next
            // stream's first full chunk carries the same number.
            fetchRelation("chunk-last-"+(chunkIndex),new HashMap<>(chunk));
            chunk.clear();
            chunkCount++;
        }
        chunkCount = chunkCount>0?chunkCount:0;
        long cost = System.currentTimeMillis()-l0;
        LogUtil.getCoreLog().info("{} rowCount:{} split to {} chunks for parititon:{} cost:{} thread:{}",mainPath,rowCount,chunkCount,0,cost,Thread.currentThread().getName());
    }
    /**
     * The callback gathers the returned rows into relRegion. If their count differs from
     * expectMap's size, the difference is added to notFoundCount, and it is negative when more
     * rows came back than were expected. Expected keys equal to a returned key are then dropped,
     * and the remaining keys are written as misses.
     */
    private void fetchRelation(String chunkId, HashMap<String, PdxInstance> chunkMap) {
        String[] relateColumns = StringUtils.split(relationColumns,",");

        CurationRegion parentRegion=new CurationRegion();
        parentRegion.putAll(chunkMap);

         Map<String,Set<String>> expectMap = generateExpectResult(parentRegion);
         CurationRegion relRegion=new CurationRegion();
        java.util.function.Consumer<DataStreamResultCollector> consumer = collector->{
            Iterator<PdxKValue<String, PdxInstance>> it = collector.getResult();
            while(it.hasNext()){
                PdxKValue<String, PdxInstance> e = it.next();
                if(e!=null && e.key!=null && e.value!=null){
                    Set<String> value = expectMap.get(e.key);
                    relRegion.put(e.key,e.value);
                }
            }
            int totalCount = relRegion.size();
            LogUtil.getCoreLog().info("chunkId:{} relRegionSize:{},thread:{} host:{}",chunkId,totalCount,Thread.currentThread().getName());
            if(expectMap.size()!=totalCount){
                LogUtil.getCoreLog().info("Expect size:{}, get:{},thread:{},host:{}",expectMap.size(),totalCount,Thread.currentThread().getName());
                notFoundCount.getAndAdd((expectMap.size()-totalCount));
                relRegion.keySet().forEach(e-> {Set set = expectMap.remove(e);});
                try{
                    LogUtil.getCoreLog().info("write error size:{}",expectMap.size());
                    write(new ArrayList<>(expectMap.keySet()));
                }catch(Exception e){
                    LogUtil.getCoreLog().error("write fail exception:",e);
                }
            }
        };

        // The scan's values are built from the chunk's main rows through the expr mapping, and
        // they are the primary keys requested from relationPath.
        Scan scan = toScan(relationPath,parentRegion);
        CurationUtils.getSubRegionDataByPK(relationPath,relateColumns,scan.values,32768,consumer);
    }

    /**
     * Synchronized so batches from different callbacks do not interleave in the file. A failed
     * write is logged and swallowed, so processing continues.
     */
    public synchronized void write(List items){
        try{
            itemWriter.write(items);
        }catch(Exception e){
            LogUtil.getCoreLog().error("write error:{}",e);
            e.printStackTrace();
        }
    }

    /**
     * Maps each distinct combination of sourceSystem, salesOrderNumber, documentCompany and
     * localOrderType, as a JSON string, to the keys of the main rows that carry it. For example,
     * two detail rows of the same order give one entry holding both row keys, so the expected
     * count is the number of combinations, not the number of rows.
     */
    private Map<String, Set<String>> generateExpectResult(CurationRegion parentRegion) {
        Map<String, Set<String>> map = new HashMap<>();
        Iterator<Map.Entry<String, PdxInstance>> it = parentRegion.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, PdxInstance> e = it.next();
            JsonObject jsk = JsonObject.create();
            jsk.append("sourceSystem", e.getValue().getField("sourceSystem"));
            jsk.append("salesOrderNumber", e.getValue().getField("salesOrderNumber"));
            jsk.append("documentCompany", e.getValue().getField("documentCompany"));
            jsk.append("localOrderType", e.getValue().getField("localOrderType"));
            String key = jsk.toJson();

            Set<String> valueSet = map.get(key);
            if(valueSet==null){
                valueSet=new HashSet<>();
                map.put(key,valueSet);
            }
            valueSet.add(e.getKey());
        }
        return map;
    }

    public FlatFileItemWriter itemWriter;

    /**
     * Builds one Scan over path whose columns are the expr columns, in the TreeMap's sorted order.
     * It then adds each parent row's values through that expression map.
     */
    Scan toScan(String path, CurationRegion parentRegion) {
        List<Map<String, CurationContext.RelationExpression>> list = new ArrayList<>();
        Map<String, CurationContext.RelationExpression> exprMap = toRelationExpressions(expr);
        list.add(exprMap);

        Scan scan = new Scan(path, list.get(0).keySet().toArray(new String[0]));
        Iterator<Map.Entry<String, PdxInstance>> it = parentRegion.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, PdxInstance> e = it.next();

            list.forEach(exprEach-> {
                scan.addValue(e.getValue(), exprEach, true);

            });
        }
        return scan;
    }

    /**
     * Parses text such as col=path.column,col2=literal into expressions keyed by column. Null or
     * empty text gives an empty map, and a repeated column keeps its last entry. Every part needs
     * an equals sign, or reading cond1[1] throws.
     */
    public Map<String,CurationContext.RelationExpression> toRelationExpressions(String exprString){
        Map<String,CurationContext.RelationExpression> expressionMap = new TreeMap<>();
        if(exprString==null || exprString.equals("")){
            return expressionMap;
        }
        String[] group1 = exprString.split(",");
        for(String str:group1){

            CurationContext.RelationExpression expression = new CurationContext.RelationExpression();
            String[] cond1 = str.split("=");
            expression.column=cond1[0];
            String[] rightCond = cond1[1].split("\\.");
            String rightSide = StringUtils.trim(cond1[1]);
            // A right side that contains a dot, is not a number and is not quoted is treated as a
            // join. Text before the first dot becomes the path and the next segment becomes the
            // column, so /atom/edm/sales_order_detail.salesOrderNumber yields that path and
            // salesOrderNumber. Anything else, such as 1.5 or 'a.b', is kept as textValue.
            if(rightCond.length>1 && !NumberUtils.isCreatable(rightSide) && !StringUtils.startsWith(rightSide, "'")){
                expression.joinPath= StringUtils.trim(rightCond[0]);
                expression.joinColumn=StringUtils.trim(rightCond[1]);
            }else{
                expression.textValue=rightSide;
            }

            expressionMap.put(expression.column,expression);
        }
        return expressionMap;
    }

}
