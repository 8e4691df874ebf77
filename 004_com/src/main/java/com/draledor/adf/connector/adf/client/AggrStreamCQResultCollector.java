/*
 * Buffers each member's result chunks in on-disk Chronicle queues, then replays them through the
 * parent's aggregation. addResult appends every byte chunk longer than one byte to a queue keyed
 * by member name. The first chunk from a member opens a write queue, an appender, a second queue
 * on the same files and a tailer. endResults visits the tailers in turn and decodes and aggregates
 * one chunk per member on each pass, until a pass finds no data. It then runs the parent's end
 * step, closes every queue and deletes the aggregation directory.
 */
package com.draledor.adf.connector.adf.client;

import com.gemstone.gemfire.distributed.DistributedMember;
import com.draledor.adf.connector.adf.function.AggregatorParam;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.support.system.WorkPathHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.openhft.chronicle.queue.ExcerptAppender;
import net.openhft.chronicle.queue.ExcerptTailer;
import net.openhft.chronicle.queue.TailerDirection;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueue;
import net.openhft.chronicle.queue.impl.single.SingleChronicleQueueBuilder;
import net.openhft.chronicle.wire.DocumentContext;
import net.openhft.chronicle.wire.ValueIn;

import org.apache.commons.io.FileUtils;

public class AggrStreamCQResultCollector extends AggrStreamResultCollector {

    /**
     * All four maps are keyed by member name and are filled together the first time a chunk from
     * that member arrives.
     */
    private Map<String, SingleChronicleQueue> writeQueueMap = new ConcurrentHashMap<>();
    private Map<String, ExcerptAppender> appenderMap = new ConcurrentHashMap<>();
    private Map<String, SingleChronicleQueue> readQueueMap = new ConcurrentHashMap<>();
    private Map<String, ExcerptTailer> tailerMap = new ConcurrentHashMap<>();

    public AggrStreamCQResultCollector(AggregatorParam param, int totalServers, CurationContext.AggrStatus ret) {
        super(param, totalServers, ret);
    }

    /**
     * 将每个成员的数据块写入该成员对应的队列。
     */
    @Override
    public void addResult(DistributedMember member, Object object) {
        if (object instanceof byte[]) {
            byte[] bytes = (byte[]) object;
            // Chunks of zero or one byte are dropped without recording the member.
            if (bytes != null && bytes.length > 1) {
                String memberName = member.getName();
                memberIds.add(memberName);
                SingleChronicleQueue writeQueue = writeQueueMap.get(memberName);
                ExcerptAppender excerptAppender = appenderMap.get(memberName);

                // Only the write queue is checked, because the appender, read queue and tailer are
                // always created with it.
                if (writeQueue == null) {
                    // Example: path "p1" and member "m2" give the directory __aggr/p1/m2 under the
                    // work home.
                    String name = "__aggr/" + aggrStatus.path + "/" + memberName;
                    String home = ADFConfigHelper
                            .getConfig(ADFConfigHelper.ITEMS.GS_WORK);
                    File persistFile = WorkPathHelper.verifyPath(home, name, true);
                    writeQueue = SingleChronicleQueueBuilder
                            .binary(persistFile).build();
                    writeQueueMap.put(memberName, writeQueue);
                    excerptAppender = writeQueue.acquireAppender();
                    appenderMap.put(memberName, excerptAppender);
                    // create read queue , will close in method
                    SingleChronicleQueue readQueue = SingleChronicleQueueBuilder
                            .binary(persistFile).build();
                    readQueueMap.put(memberName, readQueue);
                    ExcerptTailer tailer = readQueue.createTailer().direction(TailerDirection.FORWARD).toStart();
                    tailerMap.put(memberName, tailer);
                }
                // Each chunk becomes one document, and closing the context commits it so the
                // tailer can read it.
                try (DocumentContext dc = excerptAppender.writingDocument()) {
                    dc.wire().getValueOut().bytes(bytes);
                }
            }
        } else {
            // Any result that is not a byte array is cast to a Throwable and raised with the
            // member's description.
            throw new ADFException(member.toString(), (Throwable) object);
        }
    }

    /**
     * 读出队列并聚合，最后关闭队列，删除文件。
     */
    @Override
    public void endResults() {
        LogUtil.getCoreLog().info("End result sent to chronicle queue.");
        boolean finishFlag = false;
        try {
            do {
                // count is reset on each pass and counts the members whose tailer found no
                // document.
                int count = 0;
                for (Map.Entry<String, ExcerptTailer> entry : tailerMap.entrySet()) {
                    ExcerptTailer tailer = entry.getValue();
                    try (DocumentContext dc = tailer.readingDocument()) {
                        if (dc.isPresent()) {
                            long t0 = System.currentTimeMillis();
                            ValueIn in = dc.wire().getValueIn();
                            byte[] bytes = in.bytes();
                            AggrChunk chunk = new AggrChunk(entry.getKey(), bytes);
                            aggrStatus.receivedChunk.incrementAndGet();
                            // decodeAndAdd and doAggregator come from the parent, so chunks from
                            // different members are aggregated one at a time, in turn.
                            decodeAndAdd(chunk);
                            doAggregator();
                            LogUtil.getCoreLog().debug("Add result cost:{}", System.currentTimeMillis() - t0);
                        } else {
                            count++;
                        }
                    }
                }
                // stop once no member queue has anything left to read
                if (count == memberIds.size()) {
                    // Example: with three members, the first pass on which all three tailers find
                    // nothing sets the flag and ends the loop.
                    finishFlag = true;
                }
            } while (finishFlag == false);
        } finally {
            // Because this is a finally block, the parent's end step runs and the queues are
            // released even if decoding throws.
            super.endResults();
            closeQueues();
        }
    }

    /**
     * 清理队列和队列文件
     */
    void closeQueues() {
        // Both write and read queues are closed before their files are deleted.
        writeQueueMap.values().forEach(queue -> queue.close());
        readQueueMap.values().forEach(queue -> queue.close());
        String home = ADFConfigHelper
                .getConfig(ADFConfigHelper.ITEMS.GS_WORK);
        // Deleting __aggr/<path> removes the queue files of every member at once, and any failure
        // is only logged.
        String fileName = "__aggr/" + aggrStatus.path;
        try {
            File file = new File(home, fileName);
            if (file.exists()) {
                FileUtils.deleteQuietly(file);
            }
        } catch (Exception e) {
            LogUtil.getCoreLog().warn("clear up chronicle queue files has error, file dir:{}", home + "/" + fileName, e);
        }
    }
}
