/*
 * Buffers byte chunks sent by remote members in a disk-backed queue and replays them as a lazy
 * stream of WanShuffleItem. addResult is the producer: it enqueues each chunk and updates the
 * shared shuffle statistics. endResults enqueues an empty array as the end marker. The
 * StreamIterator from getResult is the consumer: it takes chunks, decodes them with decodeBytes
 * and stops when it takes the marker. The queue, endResultInvoked and the error and byte counters
 * are shared between the two sides, and the queue is closed once the iterator reports no more
 * data.
 */
package com.draledor.adf.connector.adf.client;

import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.internal.ByteArrayDataInput;
import com.gemstone.gemfire.internal.Version;
import com.draledor.adf.connector.adf.StreamConstant;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.DiskBlockQueue;
import com.draledor.adf.curation.cache.WanShuffleItem;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class WanStreamResultCollector implements StreamConstant, ResultCollector<Object, Iterator<WanShuffleItem>>, Closeable {

    /**
     * Shared by producer and consumer; it stays null when the (rows, bytes) constructor is used.
     */
    private BlockingQueue<byte []> queue;
    /**
     * Only used to log when the queue size equals it; the queue itself is not given this limit.
     */
    private final static int DEFAULT_QUEUE_SIZE=10000;

    /**
     * Static, so every instance shares it; with 100, the 101st counted error makes decodeBytes
     * throw.
     */
    private static int maxSkipErrorChunkCount = 100;
    private int errorChunkCount = 0;
    private String[] otherColumns;
    private String[] fkColumns;
    /**
     * Adds fk string lengths in characters plus value array lengths, not the raw chunk sizes.
     */
    private int receivedBytes;
    private String regionPath;
    /**
     * Incremented once for each item next() returns, null end results excluded.
     */
    public int receivedRows;
    /**
     * Set only by next() when it takes the empty end marker.
     */
    private boolean endResultInvoked;
    private CurationContext.WanShuffleStatus shuffleStat;


    public int getReceivedBytes() {
        return receivedBytes;
    }

    public int getReceivedRows() {
        return receivedRows;
    }
    /**
     * Volatile so a doClose from another thread is seen by addResult.
     */
    private volatile boolean closed=false;
    /**
     * Only seeds the counters; no queue is created, so only the getters are usable.
     */
    public WanStreamResultCollector(int rows, int bytes) {
        this.receivedRows = rows;
        this.receivedBytes = bytes;
    }

    public WanStreamResultCollector(int queueSize, String regionPath, CurationContext.WanShuffleStatus shuffleStat) {
        this.regionPath = regionPath;
        this.shuffleStat = shuffleStat;
        // chunks are buffered in a disk-backed queue; queueSize is not used
        String queueName = UUID.randomUUID().toString();
        this.queue = new DiskBlockQueue(queueName );
        LogUtil.getCoreLog().debug("region:{}, disk queue:{}",regionPath,queueName);
    }

    @Override
    public Iterator<WanShuffleItem> getResult() throws FunctionException {
        // Each call returns a new iterator over the same queue, so two iterators would split the
        // chunks between them.
        return new StreamIterator();
    }

    @Override
    public Iterator<WanShuffleItem> getResult(long timeout, TimeUnit unit) throws FunctionException, InterruptedException {
        // The timed variant returns no iterator.
        return null;
    }

    @Override
    public void addResult(DistributedMember member, Object object) {
        // After doClose, incoming chunks are ignored and only logged.
        if(closed){
            LogUtil.getCoreLog().info("sender closed , addResult member:{}",member.getId());
            return;
        }
        if (object instanceof byte[]) {
            byte[] chunk = (byte[]) object;
            // An empty chunk is dropped here because the consumer reads an empty array as the end
            // marker; a one-byte chunk holds at most the type byte.
            if(chunk==null||chunk.length<=1){
                return;
            }
            // Each offer waits up to 5 s, and `nRetryTimes-- > 0` allows 30 more tries after the
            // first: 31 attempts, about 155 s at most.
            int nRetryTimes=30;
            int waitTimeout=5;
            boolean success=true;
            do {
                try {
                    if(queue.size()==DEFAULT_QUEUE_SIZE){
                        LogUtil.getCoreLog().info("queue.size():{}", queue.size());
                    }
                    success= queue.offer(chunk,waitTimeout,TimeUnit.SECONDS);
                    if(success) {
                        // Statistics count only chunks that were actually enqueued.
                        shuffleStat.fetchChunk.incrementAndGet();
                        shuffleStat.shuffleBytes.addAndGet(chunk.length);
                        break;
                    }
                    int size=queue.size();
                    LogUtil.getCoreLog().info("offer fail {}/{} seconds past and no space available,queueSize:{}, region:{} ", nRetryTimes,waitTimeout,size,regionPath);
                }catch (InterruptedException e ) {
                        LogUtil.getCoreLog().error("InterruptedException,queueSize:{} region:{} ", queue.size(),regionPath, e);
                    }
            }while (nRetryTimes-- > 0);

            if(!success){
                LogUtil.getCoreLog().error("drop data:{}",chunk);
            }

        } else {
            throw new ADFException(member.toString(), (Throwable) object);
        }
    }

    /**
     * Order: mark closed so later addResult calls are ignored, close the queue, then still offer
     * the end marker through endResults.
     */
    public void  doClose(){
        this.closed=true;
        close();
        LogUtil.getCoreLog().info("doClose:{}", closed);
        endResults();
    }
    @Override
    public void endResults() {
        try {
            // an empty chunk marks the end of the stream
            boolean success=queue.offer(new byte[0], 150, TimeUnit.SECONDS);
            if(!success){
                LogUtil.getCoreLog().error("endResults offer fail queueSize:{}", queue.size());
            }
        } catch (InterruptedException e) {
            LogUtil.getCoreLog().error("Error happened when writing end result to queue", e);
        }
    }

    @Override
    public void clearResults() {
    }

    /**
     * Layout: one type byte, then for DATA_CHUNK repeated entries of BYTEARR_FK, a string and an
     * optional BYTEARR_OTHER with a byte array. Example: [DATA_CHUNK, BYTEARR_FK, "a",
     * BYTEARR_OTHER, {1,2}] yields one item with fkValue "a" and values {1,2}, and adds 1 + 2 = 3
     * to receivedBytes. Tag bytes other than BYTEARR_FK and ERROR_CHUNK are passed over and the
     * loop reads the next byte.
     */
    public List<WanShuffleItem> decodeBytes(byte[] chunk) {
        List<WanShuffleItem> list = new ArrayList<>();
        ByteArrayDataInput input = new ByteArrayDataInput();
        input.initialize(chunk, Version.CURRENT);
        try {
            byte chunkType = input.readByte();
            // normal chunk
            if (DATA_CHUNK == (chunkType)) {
                do {
                    byte dType = input.readByte();
                    // foreign key entry
                    if (dType == BYTEARR_FK) {
                        String fkValue = DataSerializer.readString(input);
                        receivedBytes += fkValue.length();

                        // If this byte is not BYTEARR_OTHER, it is still consumed and the item
                        // keeps null values.
                        dType = input.readByte();
                        byte[] valueBytes = null;
                        // value entry
                        if (dType == BYTEARR_OTHER) {
                            valueBytes = DataSerializer.readByteArray(input);
                            receivedBytes += valueBytes.length;
                        }

                        WanShuffleItem kv = new WanShuffleItem();
                        kv.fkValue = fkValue;
                        kv.values = valueBytes;
                        list.add(kv);
                        LogUtil.getCoreLog().debug("Decode chunk bytes {} to data set {}", chunk.length, list.size());
                    } else if (dType == ERROR_CHUNK) {
                        errorChunkCount++;
                        LogUtil.getCoreLog().debug("Decode chunk bytes {} ERROR_CHUNK,errors count:{} max error:{}", chunk.length, errorChunkCount, maxSkipErrorChunkCount);
                        if (errorChunkCount > maxSkipErrorChunkCount) {
                            if (errorChunkCount > maxSkipErrorChunkCount) {
                                throw new ADFException("error");
                            }
                        }
                    }
                }
                while (input.available() > 0);
            } else if (chunkType == ERROR_CHUNK) {
                errorChunkCount++;
                LogUtil.getCoreLog().debug("Decode chunk bytes {} ERROR_CHUNK,errors count:{} max error:{}", chunk.length, errorChunkCount, maxSkipErrorChunkCount);
                if (errorChunkCount > maxSkipErrorChunkCount) {
                    throw new ADFException("error");
                }
            } else {
                throw new ADFException("unknown chunk type:" + chunkType);
            }
        } catch (Exception e) {
            // The ADFExceptions thrown above also land here, so one bad chunk can raise the count
            // twice before it is rethrown wrapped.
            errorChunkCount++;
            LogUtil.getCoreLog().error("Exception when decode chunk", e);
            if (errorChunkCount > maxSkipErrorChunkCount) {
                throw new ADFException("Exception when decode chunk", e);
            }
        }
        // Below the threshold, a bad chunk yields only the items decoded before the error,
        // possibly none; next() skips empty lists.
        return list;
    }

    /**
     * Pull-based view of the queue: it serves items from the current chunk's list and takes a new
     * chunk only once that list is used up.
     */
    class StreamIterator implements Iterator<WanShuffleItem> {

        Iterator<WanShuffleItem> currentIterator = null;

        @Override
        public boolean hasNext() {
            // While endResultInvoked is false hasNext stays true; next sets it when it takes the
            // end marker and returns null.
            boolean hasNext =!endResultInvoked
                    ||queue.size()>0
                    || (currentIterator != null && currentIterator.hasNext());
            // Closes the queue once the stream is exhausted; every later hasNext call repeats the
            // close.
            if (!hasNext) {
                WanStreamResultCollector.this.close();
            }
            return hasNext;
        }

        @Override
        public WanShuffleItem next() {
            try {
                // The current chunk's remaining items are served before the queue is touched.
                if (currentIterator != null) {
                    if (currentIterator.hasNext()) {
                        receivedRows++;
                        return currentIterator.next();
                    } else {
                        currentIterator = null;
                    }
                }
                if (endResultInvoked == false && currentIterator == null) {
                    // take() blocks until a producer enqueues a chunk or the end marker.
                    byte[] chunk = queue.take();
                    List<WanShuffleItem> list = null;
                    // Chunks that decode to empty lists are discarded and the next one is taken,
                    // until a chunk gives items or the marker arrives.
                    while (chunk != null && chunk.length > 0 && (list = decodeBytes(chunk)).isEmpty()) {
                        chunk = queue.take();
                    }
                    // The loop above has exited with a non-empty list, so next() on its iterator
                    // cannot run past the end here.
                    if (chunk != null && chunk.length > 0) {
                        currentIterator = list.iterator();
                        receivedRows++;
                        // Chunks that decode to no entries are skipped above.
                        return currentIterator.next();
                    } else {
                        // Example: with a chunk of two items and then the marker, next() returns
                        // item 1, item 2, then null, and hasNext() turns false only after that
                        // null.
                        endResultInvoked = true;
                        return null;
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtil.getCoreLog().error(e);
                throw new ADFException("Exception when reading stream", e);
            }
        }
    }

    @Override
    public void close() {

        // Only a queue that implements Closeable is closed; close errors are logged, not rethrown.
        if (queue instanceof Closeable) {
            Closeable cls = (Closeable) queue;
            try {
                cls.close();
            } catch (Exception e) {
                LogUtil.getCoreLog().warn("Error happened when close DiskBlockQueue.", e);
            }
        }
    }
}
