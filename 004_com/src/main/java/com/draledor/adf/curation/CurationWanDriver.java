/*
 * Decides which non-primary relations of a curation run need their data copied into the computing
 * grid and, when asked, performs that copy. analyzeAndShuffle times a count over each relation's
 * path and records the shuffle key of any slow or large relation in context.wanShuffleNeed. With
 * doDataShuffle set it then chooses a bucket partition and calls wanShuffle. wanShuffle fills the
 * shared context.shuffleStatus, streams the data through WanShuffleUtils and adds the key to
 * cachedRegionName. When a relation lacks runtime info or shuffle parameters, its key is taken
 * back out of wanShuffleNeed.
 */
package com.draledor.adf.curation;

import com.draledor.adf.connector.adf.client.WanStreamResultCollector;
import com.draledor.adf.connector.adf.function.RegionMetaData;
import com.draledor.adf.connector.adf.function.WanShuffleParam;
import com.draledor.adf.curation.actors.rdd.RegionPartition;
import com.draledor.adf.grid.utils.DateUtil;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CurationWanDriver{

    /**
     * Shuffle keys that wanShuffle has completed on this driver instance; entries are added here
     * and never removed.
     */
    public Set<String> cachedRegionName = new HashSet<>();

    public Map<String,String> analyzeAndShuffle(CurationContext context, boolean doDataShuffle) {

        RegionMetaData meta;
        // Routing metadata is fetched only when data will actually move. In analysis-only mode it
        // stays null, because wanShuffle, its only reader, is called solely inside the
        // doDataShuffle branch.
        if(doDataShuffle){
            meta = CurationUtils.getRegionMetaData("/_compute_routing");
        }else{
            meta = null;
        }

        Map<String,String> shuffleMap = new HashMap<>();

        // Launcher types "I" and "Aggr" skip analysis entirely and leave wanShuffleNeed as it came
        // in.
        if("I".equals(context.launcherType) || "Aggr".equals(context.launcherType)){
            LogUtil.getCoreLog().info("Shuffle analyzed, no wanShuffle needed for type:F/I, execute:{} regions:{}",doDataShuffle,context.wanShuffleNeed);
            return shuffleMap;
        }


        // Only non-primary relations are examined; a return inside this lambda moves on to the
        // next relation rather than leaving the method.
        context.pathToRelations.values().stream().filter(rel -> !rel.isPrimary).forEach(rel -> {
            RegionRuntimeInfo rtm = context.getRegionRuntimeInfo(rel.asKey);
            if (rtm != null && rtm.globalCached)
                return;

            CurationContext.RelationDefinition relation = rel;
            // The count call itself is timed, so a path counts as slow when counting it takes
            // longer than latencyThreshold milliseconds.
            long s1 = System.currentTimeMillis();
            int totalCount = CurationUtils.getTotalCount(relation.path);
            long latency = System.currentTimeMillis() - s1;

            // Either trigger is enough: latency 1200 against threshold 1000 qualifies whatever the
            // size, and latency 50 with count 20000 against globalThreshold 10000 qualifies by
            // size.
            if (latency > context.latencyThreshold || (!relation.isPrimary && totalCount > context.globalThreshold)) {
                LogUtil.getCoreLog().info("Path:{}-{}, latency:{} vs {} size:{} vs {}, need computing cache.",relation.path,relation.asKey, latency, context.latencyThreshold, totalCount, context.globalThreshold);
                // The key is recorded even when doDataShuffle is false, so a dry run still reports
                // which relations would need shuffling.
                context.wanShuffleNeed.add(rel.shuffleKey);
                if (doDataShuffle) {
                    // Latency is reported in preference to size, giving reasons such as
                    // "1200>1000" or "FK and 20000 > 10000". All relations write into
                    // context.shuffleStatus, so each shuffled relation overwrites the previous
                    // one's reason, path and count.
                    if (latency > context.latencyThreshold) {
                        context.shuffleStatus.reason = latency + ">" + context.latencyThreshold;
                    } else {
                        context.shuffleStatus.reason = "FK and " + totalCount + " > " + context.globalThreshold;
                    }
                    context.shuffleStatus.path = rel.path;
                    context.shuffleStatus.totalCount = totalCount;

                    RegionRuntimeInfo relRtm = context.getRegionRuntimeInfo(rel.asKey);
                    if (relRtm == null) {
                        LogUtil.getCoreLog().error("Wan shuffle for :{} but no runtime info.", rel.shuffleKey);
                        // Undo the earlier add so wanShuffleNeed does not list a key that was
                        // never shuffled.
                        context.wanShuffleNeed.remove(rel.shuffleKey);
                        return;
                    }

                    RegionMetaData relMeta = relRtm.metaData;
                    // taskIndex -1 means one task handles every bucket: a single partition 0 holds
                    // all bucket ids of the relation's region. Otherwise buckets are split into
                    // totalTasks partitions, and taskIndex must be a valid position in that list.
                    if (context.taskIndex == -1) {
                        RegionPartition partition = new RegionPartition(0, Arrays.asList(new HashSet[]{new HashSet(relMeta.getBucketToServer().keySet())}));
                        this.wanShuffle(rel.shuffleKey, context, relation, meta, context.shuffleStatus, partition);
                    } else {
                        List<RegionPartition> partitions = CurationUtils.doPartitionPerServer(relMeta, context.totalTasks, context.partitionPerServer);
                        RegionPartition partition = partitions.get(context.taskIndex);
                        this.wanShuffle(rel.shuffleKey, context, relation, meta, context.shuffleStatus, partition);
                    }


                }
            }
        } );

        LogUtil.getCoreLog().info("Shuffle analyzed,execute:{} regions:{}", doDataShuffle, context.wanShuffleNeed);

        return shuffleMap;

    }

    /**
     * Shuffles without a bucket filter, so the status records an empty bucketIds string.
     */
    public void wanShuffle(String shuffleKey,  CurationContext context, CurationContext.RelationDefinition relation, RegionMetaData meta, CurationContext.WanShuffleStatus shuffleStat){
        wanShuffle(shuffleKey, context, relation, meta, shuffleStat, null);
    }

    public void wanShuffle(String shuffleKey,  CurationContext context, CurationContext.RelationDefinition relation, RegionMetaData computeRoutingMeta, CurationContext.WanShuffleStatus shuffleStat, RegionPartition partition) {
        // Parameters are looked up by the relation's asKey, while the status, logs and cache set
        // use shuffleKey.
        WanShuffleParam param = context.wanShuffleParamMap.get(relation.asKey);
        if (param == null) {
            LogUtil.getCoreLog().error("Wan shuffle for :{} but no parameter define.Maybe relation defined but no expression.", shuffleKey);
            context.wanShuffleNeed.remove(shuffleKey);
            return;
        }

        // Sizes before the shuffle are only logged, for comparison with the sizes taken
        // afterwards.
        int dataSize0 = WanShuffleUtils.getDataSize(shuffleKey);
        int indexSize0 = WanShuffleUtils.getIndexSize(shuffleKey);
        LogUtil.getCoreLog().info("Path:{} shuffleKey:{} start shuffling size:{}/{} with filter:{} ", relation.path, shuffleKey,dataSize0, indexSize0, partition != null ? partition.bucketIdsPerServer : null);

        shuffleStat.path = shuffleKey;
        shuffleStat.bucketIds = partition != null && partition.bucketIdsPerServer!=null? partition.bucketIdsPerServer.toString() : "";
        shuffleStat.columns = Arrays.asList(param.columns).toString();
        shuffleStat.fkColumns = Arrays.asList(param.fkColumns).toString();
        shuffleStat.filter = param.filter;
        shuffleStat.startTime = DateUtil.format(new Date(), "dd/MM/yyyy HH:mm:ss.SSS");

        // computeRoutingMeta must be non-null here, since its bucket-to-server map and bucket
        // total are read directly. The start and end times bracket this call in dd/MM/yyyy
        // HH:mm:ss.SSS form.
        WanStreamResultCollector collector = WanShuffleUtils.wanDataShuffle(shuffleKey, relation.path, partition, param, computeRoutingMeta.getBucketToServer(), computeRoutingMeta.getTotalBuckets(), context.wirteChunkBatch, shuffleStat);
        shuffleStat.endTime = DateUtil.format(new Date(), "dd/MM/yyyy HH:mm:ss.SSS");


        // Sizes are read by relation.shuffleKey, which analyzeAndShuffle also passes in as
        // shuffleKey.
        int dataSize = WanShuffleUtils.getDataSize(relation.shuffleKey);
        int indexSize = WanShuffleUtils.getIndexSize(relation.shuffleKey);
        shuffleStat.shuffledDataSize = dataSize;
        shuffleStat.shuffledIndexSize = indexSize;
        LogUtil.getCoreLog().info("Path:{} shuffleKey:{} data cached in Computing Grid, dataSize:{} indexSize:{} indexKey:{} bytes:{}", relation.path, shuffleKey, dataSize, indexSize, Arrays.asList(param.fkColumns),collector.getReceivedBytes());

        // Recorded only after the shuffle returns without throwing.
        this.cachedRegionName.add(shuffleKey);
    }



}
