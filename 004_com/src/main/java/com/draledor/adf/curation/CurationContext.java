/*
 * Holds the settings and shared runtime state for one curation run: the main and view regions, the
 * rule file bytes, chunk and partition sizing, the write targets, and registries of region and
 * relation definitions. The nested status classes keep their counters in atomic fields, so
 * concurrent workers can add to them without locks. RelationDefinition parses a comma-separated
 * "column=path.column" expression into RelationExpression entries. CurationStatus limits running
 * chunks with a bounded queue and reports the run as computed once every partition has been
 * chunked and every created chunk has completed. Region definitions must be registered through
 * addRegionDefine before the lookup and iteration methods can see them.
 */
package com.draledor.adf.curation;

import com.draledor.adf.connector.adf.client.AggrStreamResultCollector;
import com.draledor.adf.connector.adf.function.WanShuffleParam;
import com.draledor.adf.curation.logic.IEventProcessor;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.builder.IViewRuleRunner;

import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Plain mutable holder: fields are public and set directly by callers, and only the region map is
 * reached through methods.
 */
public class CurationContext {
    /**
     * One parsed "column=right side" pair. Either joinPath and joinColumn are set, for a reference
     * to another path's column, or textValue is set, for a literal; never both.
     */
    public static class RelationExpression{
        public String column;
        public String joinPath;
        public String joinColumn;
        public String textValue;

        @Override
        public String toString() {
            return "RelationExpression{" +
                    "column='" + column + '\'' +
                    ", joinPath='" + joinPath + '\'' +
                    ", joinColumn='" + joinColumn + '\'' +
                    ", textValue='" + textValue + '\'' +
                    '}';
        }
    }

    public static class RelationDefinition{
        public String path;
        public String shuffleKey;
        public boolean isPrimary;//是否主关联，关联可能是多个路径，其中一个为主关联
        public String expression;
        public List<String> expressions;
        public boolean mvel;//如果为false,走常规表达式，为true,使用mvel表达式
        public Object compiledExpr;
        public String joinColumns;//用于从索引中获取，关联域改列对应的关联列
        public String asKey;

        public Map<String,RelationExpression> toRelationExpressions(){
            return  toRelationExpressions(expression);
        }

        /**
         * Splits on commas and then on "=", so every pair must contain "=" or sides[1] throws
         * ArrayIndexOutOfBoundsException, and a comma inside a literal splits it too. Example
         * "v1=p1.x2, v2 = 3.5": the first pair gives column v1 with joinPath p1 and joinColumn x2;
         * the second gives column v2 with textValue "3.5". A null or empty input yields an empty
         * map.
         */
        public static Map<String,RelationExpression> toRelationExpressions(String exprString){
            Map<String,RelationExpression> expressionMap = new TreeMap<>();
            if(exprString == null || exprString.equals("")){
                return expressionMap;
            }
            String[] pairs = exprString.split(",");
            for(String pair : pairs){
                RelationExpression expression = new RelationExpression();
                String[] sides = pair.split("=");
                expression.column = StringUtils.trim(sides[0]);
                // The dot split runs on the untrimmed right side, so each part is trimmed on its
                // own below; for "p1.x2.y" only p1 and x2 are used.
                String[] rightCond = sides[1].split("\\.");
                String rightSide = StringUtils.trim(sides[1]);

                // The number and quote checks keep dotted literals out of the join branch: "3.5"
                // splits into two parts but is creatable as a number, and "'a.b'" starts with a
                // quote, so both stay literals.
                if(rightCond.length > 1 && !NumberUtils.isCreatable(rightSide) && !StringUtils.startsWith(rightSide, "'")){
                    expression.joinPath = StringUtils.trim(rightCond[0]);
                    expression.joinColumn = StringUtils.trim(rightCond[1]);
                }else{
                    // A right side with no dot, or a quoted or numeric literal, is kept whole as a
                    // literal, so "'1' or '2'" becomes textValue and joinPath and joinColumn stay null.
                    expression.textValue = rightSide;
                }
                // The TreeMap keeps entries ordered by column name, and a column repeated later in
                // the string replaces the earlier entry.
                expressionMap.put(expression.column,expression);
            }
            return expressionMap;
        }

        /**
         * Sample run: prints "v1 x2", "v2 x3" and "v3 null" in key order, since the quoted right
         * side of v3 has no dot and becomes textValue.
         */
        public static void main(String[] args){
            RelationDefinition rel = new RelationDefinition();
            rel.expression = "v1=p1.x2,v2=p1.x3,v3='1' or '2'";
            Map<String,RelationExpression> map = rel.toRelationExpressions();
            map.entrySet().forEach((e)->{
                System.out.println(e.getKey()+" "+e.getValue().joinColumn);
            });
        }

        @Override
        public String toString() {
            return "RelationDefinition{" +
                    "path='" + path + '\'' +
                    ", isPrimary=" + isPrimary +
                    ", expression='" + expression + '\'' +
                    ", mvel=" + mvel +
                    ", asKey=" + asKey +
                    ", compiledExpr=" + compiledExpr +
                    '}';
        }
    }

    /**
     * Progress record for one WAN shuffle. Counters are atomics and the getters return the atomic
     * objects themselves, so a caller can update the shared counter through a getter.
     */
    public static class WanShuffleStatus{
        public String path;
        public String columns;
        public String fkColumns;
        public String filter;
        public int totalCount;
        public String bucketIds;
        public int shuffledDataSize;
        public int shuffledIndexSize;

        public String reason;
        public String startTime;
        public String endTime;

        public AtomicInteger fetchChunk = new AtomicInteger(0);
        public AtomicInteger fetchCount = new AtomicInteger(0);
        public AtomicInteger writeCount = new AtomicInteger(0);
        public  AtomicLong shuffleCost = new AtomicLong(0);
        public AtomicLong shuffleBytes = new AtomicLong(0);

        public int getShuffledDataSize() {
            return this.shuffledDataSize;
        }

        public int getShuffledIndexSize() {
            return this.shuffledIndexSize;
        }

        public String getPath() {
            return path;
        }

        public String getColumns() {
            return columns;
        }

        public String getFkColumns() {
            return fkColumns;
        }

        public String getFilter() {
            return filter;
        }

        public int getTotalCount() {
            return totalCount;
        }

        public String getReason() {
            return reason;
        }

        public String getStartTime() {
            return startTime;
        }

        public String getEndTime() {
            return endTime;
        }

        public AtomicInteger getFetchChunk() {
            return fetchChunk;
        }

        public AtomicInteger getFetchCount() {
            return fetchCount;
        }

        public AtomicInteger getWriteCount() {
            return writeCount;
        }

        public AtomicLong getShuffleCost() {
            return shuffleCost;
        }

        public AtomicLong getShuffleBytes() {
            return shuffleBytes;
        }
    }

    /**
     * Progress record for streamed aggregation results. chunkQueue, priorityQueue and memberStates
     * start null and must be assigned before use; the atomic counters can be bumped from several
     * threads.
     */
    public static class AggrStatus{
        public String path;
        public String columns;
        public String groupBy;
        public int totalMember;
        public int aggrCount;

        public AtomicLong receivedChunk = new AtomicLong(0);
        public AtomicLong receivedCount = new AtomicLong(0);
        public AtomicLong nextCost = new AtomicLong(0);//阻塞式取队列

        public BlockingQueue chunkQueue;
        public BlockingQueue priorityQueue;
        public Map<String,AggrStreamResultCollector.MemberState> memberStates;

        public AtomicLong decodeCost = new AtomicLong(0);
        public AtomicLong aggrResultCount = new AtomicLong(0);
        public AtomicLong aggrGroupCost = new AtomicLong(0);

        public String getPath() {
            return path;
        }

        public String getColumns() {
            return columns;
        }

        public String getGroupBy() {
            return groupBy;
        }

        public AtomicLong getReceivedChunk() {
            return receivedChunk;
        }

        public AtomicLong getReceivedCount() {
            return receivedCount;
        }

        public BlockingQueue getChunkQueue() {
            return chunkQueue;
        }

        public BlockingQueue getPriorityQueue() {
            return priorityQueue;
        }

        public AtomicLong getDecodeCost() {
            return decodeCost;
        }

        public AtomicLong getAggrResultCount() {
            return aggrResultCount;
        }

        public AtomicLong getAggrGroupCost() {
            return aggrGroupCost;
        }
    }

    /**
     * Run-wide counters for curation. Completion is tracked by comparing created and completed
     * chunk counts, while runningChunks bounds how many chunks can be in flight at once.
     */
    public static class CurationStatus{
        public String mainPath;
        public String viewPath;
        public String curationStartTime;
        public String curationEndTime;
        public long totalCost;

        public AtomicLong totalRules = new AtomicLong(0);
        public AtomicLong totalWrites = new AtomicLong(0);
        public AtomicLong failDataWrites = new AtomicLong(0);
        public AtomicLong totalCount = new AtomicLong(0);
        public AtomicInteger totalChunk = new AtomicInteger(0);
        public AtomicInteger completedChunk = new AtomicInteger(0);
        /**
         * The queue capacity comes from the constructor argument, not from this field, which the
         * constructor leaves at 1000.
         */
        public int maxRunningChunk = 1000;
        public final BlockingQueue<Object> runningChunks;
        /**
         * Stays -1 until the partition count is known; while it is -1 and allChunkedPartition is
         * non-negative, computed() cannot return true.
         */
        public int totalPartition = -1;
        public AtomicInteger allChunkedPartition = new AtomicInteger(0);
        public AtomicLong viewCost = new AtomicLong(0);
        public AtomicLong writeCost = new AtomicLong(0);
        public AtomicLong failWriteCost = new AtomicLong(0);
        public AtomicLong writeBytes = new AtomicLong(0);
        public AtomicLong ruleCost = new AtomicLong(0);
        public AtomicLong indexCost = new AtomicLong(0);
        public AtomicLong mainShuffleCost = new AtomicLong(0);
        public AtomicLong shuffleCost = new AtomicLong(0);
        public AtomicLong shuffleCount = new AtomicLong(0);
        public AtomicLong shuffleBytes = new AtomicLong(0);
        public AtomicInteger takedSize = new AtomicInteger(0);
        public AtomicLong kafkaWrites = new AtomicLong(0);
        public AtomicLong kafkaWriteCost = new AtomicLong(0);


        public CurationStatus(int maxRunningChunk){
            this.runningChunks = new ArrayBlockingQueue<>(maxRunningChunk);
        }

        /**
         * The three counters are read one after another rather than as one snapshot. Example:
         * totalPartition 4, allChunkedPartition 4, totalChunk 10, completedChunk 10 gives true;
         * with completedChunk 9 it gives false.
         */
        public boolean computed(){
            int allChunkedPartitonCount = this.allChunkedPartition.get();
            int nTotalChunk = this.totalChunk.get();
            int nComputedChunk = this.completedChunk.get();
            LogUtil.getCoreLog().debug("{}:{}:{}:{}",this.totalPartition,allChunkedPartitonCount,nTotalChunk,nComputedChunk);
            if(this.totalPartition == allChunkedPartitonCount && nTotalChunk == nComputedChunk ){
                return true;
            }
            return false;
        }

        /**
         * Blocks while the running queue is full, so a producer waits until chunkComputed frees a
         * slot. On interrupt the chunk is not queued but is still counted, since the caller goes on
         * to create it and its chunkComputed follows; the interrupt flag is restored.
         */
        public int newChunkCreated(String chunkId){
            try {
                this.runningChunks.put(chunkId);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
            int total = this.totalChunk.incrementAndGet();
            return total;
        }

        /**
         * Removing the id frees a queue slot and unblocks a producer waiting in newChunkCreated.
         * If the id was never queued, for example after an interrupted put, the remove does
         * nothing but the counts are still updated, which keeps completedChunk in step with
         * totalChunk.
         */
        public int chunkComputed(String chunkId,int chunkCount){
            this.runningChunks.remove(chunkId);
            this.totalCount.addAndGet(chunkCount);
            int competed = this.completedChunk.incrementAndGet();
            return competed;
        }

        /**
         * The argument order matters: droolCost is added to ruleCost, and totalCost is added to
         * viewCost.
         */
        public void viewComputed(int ruleCount,long droolCost,long totalCost){
            this.totalRules.addAndGet(ruleCount);
            this.viewCost.addAndGet(totalCost);
            this.ruleCost.addAndGet(droolCost);
        }

        /**
         * Adds successful write totals; failed writes go to failWriteComputed and Kafka writes to
         * kafkaWriteComputed, each with its own counters.
         */
        public void writeComputed(int writeCount,long writeCost,int writeBytes){
            this.totalWrites.addAndGet(writeCount);
            this.writeCost.addAndGet(writeCost);
            this.writeBytes.addAndGet(writeBytes);
        }

        public void failWriteComputed(int writeCount,long writeCost){
            this.failDataWrites.addAndGet(writeCount);
            this.failWriteCost.addAndGet(writeCost);

        }

        public void kafkaWriteComputed(int writeCount,long writeCost){
            this.kafkaWrites.addAndGet(writeCount);
            this.kafkaWriteCost.addAndGet(writeCost);

        }

        public void indexComputed(int indexCount,long indexCost){
            this.indexCost.addAndGet(indexCost);
        }

        /**
         * Adds to the run-level shuffle totals, which are separate from the per-shuffle counters
         * in WanShuffleStatus.
         */
        public void shuffleComputed(int count,long cost,int bytes){

            this.shuffleCost.addAndGet(cost);
            this.shuffleCount.addAndGet(count);
            this.shuffleBytes.addAndGet(bytes);
        }
    }

    public Map<String,String> pathToNaming = new HashMap<>();
    public String mainPath;
    public String viewPath;
    public AtomicLong totalCost;
    public String drlFile;
    public byte[] drlBytes;
    public int parallelism = 2;
    public int chunkBytes = 8192;
    public int chunkSize = 200;
    public int partitionPerServer = 3;
    public int serverCounts = 1;
    public int globalThreshold = 200000;
    public int latencyThreshold = 50;
    public int maxRunningChunk = 1000;
    public boolean onlyWriteToQueue = false;
    public String executionClassName;
    public int executionBatchSize = 10;
    public boolean writeToRegion = true;
    public boolean writeToKafka = false;
    public String topic;
    public String failRegion;
    public Map<String, String> failRegionMap = new HashMap<>();
    public String aggregateWay;
    /**
     * Built with capacity 100, so at most 100 chunks can be running before newChunkCreated blocks;
     * the maxRunningChunk field of this context does not feed it.
     */
    public CurationStatus curationStatus = new CurationStatus(100);
    public AggrStatus aggrStatus = new AggrStatus();
    public WanShuffleStatus shuffleStatus = new WanShuffleStatus();

    public int wirteChunkBatch = 2000;
    public boolean exitWithEnterKey = false;
    public String relationShuffleType = SHUFFLE_LUCEN;
    public int taskIndex = -1;
    public int totalTasks = -1;
    public String taskId = "";//租任务id
    public String sessionId = "";//租户id
    public boolean isUseLucene = false;
    public String jobId = "";//任务id
    public Map<String, WanShuffleParam> wanShuffleParamMap = new HashMap<>();
    public Set<String> wanShuffleNeed = new HashSet<>();

    public static final String SHUFFLE_LUCEN = "lucene";
    public static final String SHUFFLE_SCAN = "scan";

    public static final  String QA_PATH_PREFIX = "/qa";

    /**
     * Tests whether the configured type is a suffix of "lucene": "lucene" and "cene" both give
     * true, "scan" gives false, and a null type throws NullPointerException.
     */
    public boolean isShuffledLucene(){
        return SHUFFLE_LUCEN.endsWith(this.relationShuffleType);
    }

    /**
     * Keyed by each definition's asKey, not its path, so getRegionPathDefinition must be given the
     * asKey value.
     */
    private final Map<String, RegionDefinition> pathToRegionDefinition = new HashMap<>();
    public final Map<String, RelationDefinition> pathToRelations = new HashMap<>();
    public IViewRuleRunner viewEngine;

    /**
     * Looks up relations by the region definition's asKey, and returns null when no relation is
     * stored under that key.
     */
    public RelationDefinition getRelationDefinition(RegionDefinition def){
        String key = def.asKey;

        return pathToRelations.get(key);
    }

    /**
     * Default class names for the view writer and the aggregation collector; they are kept as
     * strings so callers can replace them.
     */
    public String viewWriterClassName = BufferViewDataWriter.class.getName();
    public String aggrStreamResultCollectorClassName = AggrStreamResultCollector.class.getName();

    /**
     * Iterates the live HashMap values in no fixed order; adding a region while iterating throws
     * ConcurrentModificationException.
     */
    public Iterator<RegionDefinition> regionDefineIterator(){
        return this.pathToRegionDefinition.values().iterator();
    }

    public boolean curationSuccess = false;
    public URLClassLoader logicLoader;
    public IEventProcessor logicProcessor;
    public String launcherType = "F";



    public RegionDefinition getRegionPathDefinition(String path){
        return this.pathToRegionDefinition.get(path);
    }

    /**
     * Swaps every slash for a dash and appends the bucket, so path "/a/b" with bucket 3 gives
     * "-a-b-3".
     */
    public String getIndexerActorName(String path,int bucketId){
        return (path.replace('/','-'))+"-"+bucketId;
    }

    /**
     * A definition with an asKey already present replaces the earlier one, so getTotalRegionCount
     * counts distinct keys.
     */
    public void addRegionDefine(RegionDefinition define){
        this.pathToRegionDefinition.put(define.asKey,define);

    }

    public int getTotalRegionCount(){
        return this.pathToRegionDefinition.size();
    }

    /**
     * Delegates to the static CurationDriver lookup, so the result does not depend on this
     * context's fields.
     */
    public RegionRuntimeInfo getRegionRuntimeInfo(String path){
        return CurationDriver.getRegionRuntimeInfo(path);
    }

    /**
     * For each region it prints columns only when present, adding a newline only in that case, and
     * lists the relations held on the region definition itself rather than this context's
     * pathToRelations.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('\n').append("MainRegion:").append(this.mainPath).append(",ViewRegion:").append(this.viewPath);
        builder.append(",chunkBytes:").append(this.chunkBytes).append(",chunkSize:").append(this.chunkSize);
        builder.append(",drlFile:").append(this.drlFile).append(",parallelism:").append(this.parallelism);
        builder.append(",partitionPerServer:").append(this.partitionPerServer);
        builder.append(",writeToRegion:").append(this.writeToRegion).append(",writeToKafka:").append(this.writeToKafka)
                .append(",topic:").append(this.topic).append(",failRegion:").append(this.failRegion).append('\n');
        this.pathToRegionDefinition.values().forEach((rd)->{
            builder.append("Path:").append(rd.path);
            if(rd.columns != null) {
                builder.append(",").append(Arrays.asList(rd.columns)).append('\n');
            }
            builder.append("filter:").append(rd.filter == null ? "" : rd.filter);
            rd.pathToRelations.values().forEach((rel)->{
                builder.append("\trelation:").append(rel.path).append(",isPrimaryKey:").append(rel.isPrimary)
                        .append(",mvel:").append(rel.mvel).append(",expression:").append(rel.expression).append('\n');
            });
        });
        return builder.toString();
    }

}
