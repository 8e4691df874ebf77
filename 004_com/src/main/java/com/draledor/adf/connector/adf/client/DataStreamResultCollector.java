/*
 * Streams byte chunks from remote members to one consumer through a queue. The queue stays in
 * memory, or is disk-backed for regions with more than 200000 rows. addResult queues chunks,
 * endResults or doClose queue a zero-length end marker, and the iterator from getResult takes
 * chunks one at a time through nextIterator. A metadata chunk replaces the shared structType, and
 * a data chunk is read row by row through ChunkIterator. An error chunk is rethrown on the
 * consumer side. The queue is closed when the stream ends or fails, and after doClose further
 * chunks are dropped.
 */
package com.draledor.adf.connector.adf.client;

import com.gemstone.gemfire.DataSerializer;
import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.cache.query.internal.types.StructTypeImpl;
import com.gemstone.gemfire.cache.query.types.StructType;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.gemstone.gemfire.internal.ByteArrayDataInput;
import com.gemstone.gemfire.internal.Version;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.connector.adf.StreamConstant;
import com.draledor.adf.connector.adf.function.PdxKValue;
import com.draledor.adf.connector.adf.function.SimpleKryoSerializer;
import com.draledor.adf.curation.CurationDriver;
import com.draledor.adf.curation.CurationPdxInstance;
import com.draledor.adf.curation.DiskBlockQueue;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DataStreamResultCollector implements StreamConstant, ResultCollector<Object, Iterator<PdxKValue<String, PdxInstance>>> {

    private BlockingQueue<byte[]> queue;
    /**
     * Column layout given to each decoded row. It starts as "_PK" plus the requested columns and
     * is replaced whenever a metadata chunk arrives. ChunkIterator reads it at the moment each row
     * is decoded.
     */
    private StructType structType;
    private String[] requiredColumns;
    /**
     * Cached so that every getResult call returns the same iterator over the queue.
     */
    private Iterator<PdxKValue<String, PdxInstance>> resultIterator = null;
    private static final int DEFAULT_QUEUE_SIZE = 10000;
    /**
     * The three-argument constructor picks the disk queue when the region's row count is above
     * this threshold.
     */
    private static final int DEFAULT_DISK_QUEUE_THRESHOLD = 200000;
    private int receivedBytes;
    private String regionPath;

    public int getReceivedBytes() {
        return receivedBytes;
    }

    /**
     * volatile, so that a doClose on one thread is seen by addResult running on another.
     */
    private volatile boolean closed = false;

    public DataStreamResultCollector(String path, String[] columns) {
        // Uses the default capacity of 10000 and lets the region's row count choose between the
        // memory queue and the disk queue.
        this(path, columns, DEFAULT_QUEUE_SIZE);
    }

    public DataStreamResultCollector(String path, String[] columns, int queueSize, boolean useDiskQueue) {
        init(path, columns, queueSize, useDiskQueue);
    }


    /**
     * A queueSize of zero or less falls back to 10000. The disk queue is built from a random UUID
     * name only and does not take queueSize.
     */
    private void init(String path, String[] columns, int queueSize, boolean useDiskQueue) {
        this.regionPath = path;
        if (queueSize <= 0) {
            queueSize = DEFAULT_QUEUE_SIZE;
        }
        if (useDiskQueue) {
            String queueName = UUID.randomUUID().toString();
            queue = new DiskBlockQueue(queueName);
            LogUtil.getCoreLog().debug("region:{}, disk queue:{}", regionPath, queueName);
        } else {
            queue = new LinkedBlockingQueue<>(queueSize);
        }
        List<String> ccs = new ArrayList<>(Arrays.asList(columns));
        // The key column goes first. For example, columns ["a", "b"] give the fields ["_PK", "a",
        // "b"].
        ccs.add(0, "_PK");

        this.structType = new StructTypeImpl(ccs.toArray(new String[0]));
    }

    public DataStreamResultCollector(String path, String[] columns, int queueSize) {
        //when count exceed threshold setting, use Diskqueue
        Integer totalCount = CurationDriver.getRegionCount(path);
        if (null != totalCount && totalCount > DEFAULT_DISK_QUEUE_THRESHOLD) {
            init(path, columns, queueSize, true);
        } else {
            init(path, columns, queueSize, false);
        }

    }

    @Override
    public Iterator<PdxKValue<String, PdxInstance>> getResult() throws FunctionException {
        if (resultIterator == null) {
            resultIterator = new StreamIterator();
        }
        return resultIterator;
    }

    @Override
    public Iterator<PdxKValue<String, PdxInstance>> getResult(long timeout, TimeUnit unit) throws FunctionException, InterruptedException {
        return null;
    }
    int total = 0;
    @Override
    public void addResult(DistributedMember member, Object object) {
        // After doClose, chunks that still arrive are logged and discarded instead of queued.
        if (closed) {
            LogUtil.getCoreLog().info("sender closed , addResult member:{}", member.getId());
            return;
        }
        if (object instanceof byte[]) {
            byte[] chunk = (byte[]) object;
            // Chunks of one byte or less are ignored, so the zero-length end marker can only come
            // from endResults.
            if (null != chunk && chunk.length > 1) {
                boolean success;
                // The do-while below makes 30 offers of up to 5 seconds each, about 150 seconds in
                // all, before it gives up on the chunk.
                int nRetryTimes = 30;
                int waitTimeout = 5;
                success = true;
                do {
                    try {
                        // Logs when the queue holds exactly the default capacity, which means it
                        // is full when that capacity is in use.
                        if (queue.size() == DEFAULT_QUEUE_SIZE) {
                            LogUtil.getCoreLog().info("queue.size():{}", queue.size());
                        }
                        success = queue.offer(chunk, waitTimeout, TimeUnit.SECONDS);
                        if (success){
                            break;
                        } else {
                            int size = queue.size();
                            LogUtil.getCoreLog().info("offer fail {}/{} seconds past and no space available,queueSize:{}, region:{} ", nRetryTimes, waitTimeout, size, regionPath);
                        }
                    } catch (InterruptedException e) {
                        // An interrupt counts as one failed attempt, and the loop goes on.
                        LogUtil.getCoreLog().error("InterruptedException {}/{} seconds past and no space available,queueSize:{}, region:{} ", nRetryTimes, waitTimeout, queue.size(),regionPath, e);
                    }
                } while (--nRetryTimes > 0);
                // If the last completed offer returned false, the chunk is logged as dropped and
                // addResult returns normally. The stream then goes on without those rows.
                if (!success){
                    LogUtil.getCoreLog().error("drop data:{}", chunk);
                }
            }
        } else {
            LogUtil.getCoreLog().error("throw exception object:{}", object);
            throw new ADFException(member.toString(), (Throwable) object);
        }
    }

    public void doClose(){
        // closed is set before the queue is closed and the marker is offered, so chunks that
        // arrive in between are dropped.
        this.closed = true;
        this.close();
        LogUtil.getCoreLog().info("doClose:{}" , closed);
        endResults();
    }
    @Override
    public void endResults() {
        try {
            // Waits up to 150 seconds for room. If the marker cannot be queued, the failure is
            // only logged and nothing is thrown.
            boolean success = queue.offer(new byte[0],150, TimeUnit.SECONDS);
            if (!success){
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
     * Blocks for the next chunk and returns an iterator over its rows, or null at the end marker;
     * an error chunk ends the stream with an exception.
     */
    Iterator<PdxKValue<String, PdxInstance>> nextIterator() throws Exception {
        byte[] chunk = queue.take();
        if (null == chunk || chunk.length == 0) {
            return null;
        }
        ByteArrayDataInput input = new ByteArrayDataInput();
        input.initialize(chunk, Version.CURRENT);
        byte chunkType = input.readByte();
        // 48: metadata chunk, 49: data chunk, 50: error chunk
        switch (chunkType) {
            case TYPE_CHUNK:
                // The serialized struct type is read only to move the input forward. It is then
                // replaced by a type built from the required column names, so ["x", "y"] becomes
                // ["_PK", "x", "y"].
                structType = DataSerializer.readObject(input);
                requiredColumns = DataSerializer.readStringArray(input);
                List<String> ccs = new ArrayList<>(Arrays.asList(requiredColumns));
                ccs.add(0, "_PK");
                structType = new StructTypeImpl(ccs.toArray(new String[0]));
                // The recursive call takes the following chunk, so a metadata chunk yields no rows
                // of its own.
                Iterator<PdxKValue<String, PdxInstance>> ci = nextIterator();
                return ci;
            case DATA_CHUNK:
                // No rows are decoded here; ChunkIterator reads them from the remaining bytes as
                // the consumer asks for them.
                ChunkIterator chunkIterator = new ChunkIterator(input);
                chunkIterator.chunkSize = chunk.length;
                return chunkIterator;

            case ERROR_CHUNK:
                // An error chunk carries the exception first and then the member name, and they
                // are read in that order.
                Exception ex = (Exception) DataSerializer.readObject(input);
                String memberName = DataSerializer.readString(input);
                LogUtil.getCoreLog().error("Exception occurs on member:{}", memberName, ex);
                throw new ADFException(memberName, ex);
            default:

                throw new ADFException("unknown chunk type: " + chunkType);
        }

    }

    /**
     * Consumer side of the queue. hasNext loads chunks and next only serves the chunk already
     * loaded, so hasNext must be called before each next.
     */
    class StreamIterator implements Iterator<PdxKValue<String, PdxInstance>> {

        Iterator<PdxKValue<String, PdxInstance>> currentIterator = null;

        @Override
        public boolean hasNext() {
            //presumably current batch always has at least one record

            try {
                // The first call, and the first call after a chunk runs out, takes a new chunk and
                // may block.
                if (currentIterator == null) {
                    currentIterator = nextIterator();
                }
                if (currentIterator == null) {
                    close();
                    return false;
                }

                if (!currentIterator.hasNext()) {
                    currentIterator = nextIterator();
                    if (currentIterator == null) {
                        close();
                        return false;
                    }
                }
                return currentIterator.hasNext();
            } catch (Exception e) {
                // Any failure, including an error chunk from a member, closes the queue and sets
                // the interrupt flag again if the thread was interrupted. The failure is then
                // rethrown tagged with the region path.
                e.printStackTrace();
                LogUtil.getCoreLog().error(e);
                close();
                if (e instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                throw new ADFException(regionPath, e);
            }

        }

        @Override
        public PdxKValue<String, PdxInstance> next() {
            return currentIterator.next();
        }
    }

    /**
     * Serves the rows of one data chunk from an input positioned just after the chunk type byte.
     */
    class ChunkIterator implements Iterator<PdxKValue<String, PdxInstance>> {


        ByteArrayDataInput input;
        ByteArrayDataInput tmpInput = new ByteArrayDataInput();

        /**
         * chunkCount counts the rows read from this chunk. chunkSize is the chunk's full length,
         * set by nextIterator.
         */
        int chunkCount = 0;
        int chunkSize = 0;

        public ChunkIterator(ByteArrayDataInput input) {
            this.input = input;
        }

        @Override
        public void remove() {

        }

        @Override
        public boolean hasNext() {

            // True while bytes remain in the chunk, so next throws when the next byte is not
            // 68.
            if (input.available() > 0) {
                return true;
            }else{
                return false;
            }
        }

        @Override
        public PdxKValue<String, PdxInstance> next() {
            try {
                PdxKValue<String, PdxInstance> kv;
                byte b = input.readByte();

                // 68: serialized row record
                switch (b) {
                    case BYTEARR_ARR_DATA:

                        byte[] valueBytes = DataSerializer.readByteArray(input);
                        // Only the serialized row length is added to receivedBytes.
                        receivedBytes += valueBytes.length;
                        // SimpleKryoSerializer turns each row into a PdxKValue. Its key becomes
                        // the result key, and its value array is paired as is with the field names
                        // of structType.
                        PdxKValue<String, Object[]> data = SimpleKryoSerializer.toObject(valueBytes, PdxKValue.class);

                        kv = new PdxKValue<>();
                        kv.key = data.key;
                        CurationPdxInstance instance = new CurationPdxInstance(structType, data.value);
                        kv.value = instance;

                        chunkCount++;
                        break;
                    default:
                        throw new ADFException("unexpected marker byte: " + b);
                }

                return kv;
            } catch (Exception e) {
                LogUtil.getCoreLog().error("Exception occured.", e);
                throw new ADFException("Exception occured.", e);
            }
        }
    }




    /**
     * Only a queue that implements Closeable is closed, and any error doing so is only logged.
     * LinkedBlockingQueue is not Closeable, so for the in-memory queue this does nothing.
     */
    private void close(){
        if (queue instanceof Closeable) {
            try {
                ((Closeable)queue).close();
            } catch (Exception e) {
                LogUtil.getCoreLog().warn("Error happened when close DiskBlockQueue.",e);
            }
        }

    }
}
