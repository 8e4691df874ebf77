/*
 * Collects byte chunks that remote members send to a function result collector in a bounded
 * in-memory queue, and turns them into an iterator of keyed rows. addResult runs on the delivering
 * thread and queues each chunk. endResults queues a zero-length array as the end marker. The
 * iterator from getResult takes chunks from the same queue and decodes each one with decodeBytes
 * into PdxKValue rows, keyed by the row's first element. It sets endResultInvoked when it reaches
 * the marker. receivedBytes, receivedRows and the error count live on the collector and grow
 * across all chunks.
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
import com.draledor.adf.curation.CurationPdxInstance;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ComputingStreamResultCollector implements StreamConstant, ResultCollector<Object, Iterator<PdxKValue<String, PdxInstance>>> {

    /**
     * The constructor sets a capacity of 10240 chunks. When the queue is full, addResult waits, so
     * a slow consumer holds back the delivering thread.
     */
    private BlockingQueue<byte[]> queue;
    private static final int DEFAULT_QUEUE_SIZE = 10000;
    /**
     * This limit is static, so every collector shares it, but each collector keeps its own count
     * in errorChunkCount. Decoding fails once that count passes 100, that is, on the 101st counted
     * error.
     */
    private static int maxSkipErrorChunkCount = 100;
    private int errorChunkCount = 0;
    private String[] otherColumns;
    private String[] fkColumns;
    /**
     * Only serialized row lengths are added here; chunk type bytes and marker bytes are not
     * counted.
     */
    private int receivedBytes;
    /**
     * Counts rows handed out by StreamIterator.next, not rows decoded.
     */
    private int receivedRows;
    /**
     * StreamIterator sets this when it takes the zero-length end marker; endResults does not set
     * it. hasNext keeps returning true until then.
     */
    private boolean endResultInvoked;
    private StructType structType;

    public int getReceivedBytes() {
        return receivedBytes;
    }

    public int getReceivedRows() {
        return receivedRows;
    }

    private String regionPath;


    public ComputingStreamResultCollector(String regionPath, String[] otherColumns) {
        this.regionPath = regionPath;
        this.otherColumns = otherColumns;
        queue = new LinkedBlockingQueue<>(10 * 1024);
        // Field names come from otherColumns alone, without a key column, because decodeBytes
        // strips the key from each row before building the instance.
        structType = new StructTypeImpl(otherColumns);
    }

    @Override
    public Iterator<PdxKValue<String, PdxInstance>> getResult() throws FunctionException {
        // Each call makes a new iterator over the same queue, so two iterators would take
        // different chunks from it.
        return new StreamIterator();
    }

    @Override
    public Iterator<PdxKValue<String, PdxInstance>> getResult(long timeout, TimeUnit unit) throws FunctionException, InterruptedException {
        return null;
    }

    @Override
    public void addResult(DistributedMember member, Object object) {
        if (object instanceof byte[]) {
            byte[] chunk = (byte[]) object;
            // Only chunks longer than one byte are queued. A zero-length array is the end marker
            // that endResults puts, so letting one through here would end iteration early.
            if (null != chunk && chunk.length > 1) {
                // With the post-decrement check below, the offer runs four times at up to 150
                // seconds each. A chunk therefore waits about 600 seconds at most before the
                // exception is thrown.
                int nRetryTimes = 3;
                int waitTimeout = 150;
                boolean interrupted = false;
                while (true) {
                    try {
                        // A chunk that still finds no space after the retries fails the collection
                        // instead of being dropped.
                        if (queue.offer(chunk, waitTimeout, TimeUnit.SECONDS)) {
                            LogUtil.getCoreLog().debug("Received from member:{} chunkSize:{}", member.getName(), chunk.length);
                            break;
                        }
                        LogUtil.getCoreLog().error("{}/{} seconds past and no space available,region:{} ", nRetryTimes, waitTimeout, regionPath);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored once the loop ends, so the next offer
                        // still waits for space.
                        interrupted = true;
                        LogUtil.getCoreLog().error("{}/{} seconds past and no space available,region:{} ", nRetryTimes, waitTimeout, regionPath, e);
                    }
                    if (nRetryTimes-- <= 0) {
                        if (interrupted) {
                            Thread.currentThread().interrupt();
                        }
                        throw new ADFException("no space available for chunk,region:" + regionPath);
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        } else {
            // Any other object is taken to be a Throwable reported by the member, and it is thrown
            // wrapped with the member's description.
            throw new ADFException(member.toString(), (Throwable) object);
        }
    }

    @Override
    public void endResults() {
        LogUtil.getCoreLog().debug("End chunk sent to queue.");
        boolean interrupted = false;
        while (true) {
            try {
                // put waits with no time limit and is retried after interrupts, so the marker
                // always lands behind every chunk accepted before this call.
                queue.put(new byte[0]);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                LogUtil.getCoreLog().error("Error happened when writing end result to queue", e);
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void clearResults() {
    }

    /**
     * Prints a six-element array and then its copy without the first element, [2, 3, 4, 5, 6].
     * decodeBytes applies the same split to a row.
     */
    public static void main(String[] args) {
        Object[] ar = new Object[]{1, 2, 3, 4, 5, 6};
        Object[] values = Arrays.copyOfRange(ar, 1, ar.length);
        System.out.println(Arrays.asList(ar));
        System.out.println(Arrays.asList(values));
    }

    /**
     * Decodes one chunk into rows. An error chunk still within the error limit gives an empty
     * list. If a later entry fails to decode, the rows read so far are returned, so part of a
     * chunk can reach the caller.
     */
    List<PdxKValue<String, PdxInstance>> decodeBytes(byte[] chunk) {
        List<PdxKValue<String, PdxInstance>> list = new ArrayList<>();
        ByteArrayDataInput input = new ByteArrayDataInput();
        input.initialize(chunk, Version.CURRENT);
        try {
            // After this type byte, a data chunk holds one or more entries, which the loop reads
            // until no bytes remain.
            byte chunkType = input.readByte();
            // 49: data chunk, 50: error chunk
            if (DATA_CHUNK == chunkType) {
                while (true) {
                    byte dType = input.readByte();
                    // 69: row marker followed by an int, then 70 and the serialized row bytes
                    if (dType == BYTEARR_FK) {
                        // The int after the marker is read only to move past it; its value is not
                        // used.
                        DataSerializer.readPrimitiveInt(input);
                        dType = input.readByte();
                        byte[] valueBytes = null;
                        if (dType == BYTEARR_OTHER) {
                            valueBytes = DataSerializer.readByteArray(input);
                            receivedBytes += valueBytes.length;
                        }
                        // The first element is the key and the rest are column values named by
                        // otherColumns. For example, ["k1", 10, "a"] gives key "k1" and values
                        // [10, "a"].
                        Object[] row = SimpleKryoSerializer.toObject(valueBytes, Object[].class);
                        PdxKValue<String, PdxInstance> kv = new PdxKValue<>();
                        kv.key = (String) row[0];
                        Object[] values = Arrays.copyOfRange(row, 1, row.length);
                        CurationPdxInstance instance = new CurationPdxInstance(structType, values);
                        kv.value = (instance);
                        LogUtil.getCoreLog().debug("Decode chunk bytes {} to data set {}", chunk.length, list.size());
                        list.add(kv);
                    } else if (dType == ERROR_CHUNK) {
                        errorChunkCount++;
                        LogUtil.getCoreLog().debug("Decode chunk bytes {} ERROR_CHUNK,errors count:{} max error:{}", chunk.length, errorChunkCount, maxSkipErrorChunkCount);
                        if (errorChunkCount > maxSkipErrorChunkCount) {
                            if (errorChunkCount > maxSkipErrorChunkCount) {
                                throw new ADFException("error");
                            }
                        }
                    }
                    if (input.available() <= 0) {
                        break;
                    }
                }
            } else if (ERROR_CHUNK == chunkType) {
                errorChunkCount++;
                LogUtil.getCoreLog().debug("Decode chunk bytes {} ERROR_CHUNK,errors count:{} max error:{}", chunk.length, errorChunkCount, maxSkipErrorChunkCount);
                if (errorChunkCount > maxSkipErrorChunkCount) {
                    throw new ADFException("error");
                }
            } else {
                throw new ADFException("unknown chunk type:" + chunkType);
            }
        } catch (Exception e) {
            // Failures thrown while decoding are also counted against the limit. Below the limit a
            // failure is only logged, and the rows gathered before it are returned.
            errorChunkCount++;
            LogUtil.getCoreLog().error("Exception when decode chunk", e);
            if (errorChunkCount > maxSkipErrorChunkCount) {
                throw new ADFException("Exception when decode chunk", e);
            }
        }

        return list;
    }


    /**
     * Consumer side of the shared queue. currentIterator holds the rows of the chunk being served.
     */
    class StreamIterator implements Iterator<PdxKValue<String, PdxInstance>> {


        Iterator<PdxKValue<String, PdxInstance>> currentIterator = null;


        @Override
        public boolean hasNext() {
            // Returns true until the end marker has been consumed, so next can still return null
            // on the final call.
            boolean hasNext = !endResultInvoked || queue.size() > 0 || (currentIterator != null && currentIterator.hasNext());
            return hasNext;
        }

        @Override
        public PdxKValue<String, PdxInstance> next() {

            try {
                if (currentIterator != null) {
                    if (currentIterator.hasNext()) {
                        receivedRows++;
                        return currentIterator.next();
                    } else {
                        currentIterator = null;
                    }
                }
                // After the end marker no more chunks are taken, so take is not left blocking on
                // an empty queue.
                if (endResultInvoked || currentIterator != null) {
                    return null;
                }

                // Blocks until addResult or endResults queues something.
                byte[] chunk = queue.take();
                while (null != chunk && chunk.length > 0) {
                    List<PdxKValue<String, PdxInstance>> list = decodeBytes(chunk);
                    // Chunks that decode to no rows are skipped and the next chunk is taken.
                    if (!list.isEmpty()) {
                        currentIterator = list.iterator();
                        receivedRows++;
                        return currentIterator.next();
                    }
                    chunk = queue.take();
                }
                endResultInvoked = true;
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
