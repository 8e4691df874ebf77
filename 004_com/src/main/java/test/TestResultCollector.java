/*
 * Collects function results as byte chunks in a bounded blocking queue that a consumer drains
 * while results still arrive. addResult puts each byte-array chunk longer than one byte into the
 * queue, waiting in timed attempts while it is full, and rethrows any other result wrapped in an
 * ADFException. endResults appends a zero-length array as the end marker. getResult hands out the
 * queue itself, so producer and consumer share it, and the inner StreamIterator reads that same
 * queue until it meets the marker.
 */
package test;

import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.cache.query.types.StructType;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.draledor.adf.connector.adf.StreamConstant;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TestResultCollector implements StreamConstant, ResultCollector<Object, BlockingQueue<byte[]>> {
    private BlockingQueue<byte[]> queue;
    private StructType structType;
    private String[] requiredColumns;

    private Iterator<byte[]> resultIterator = null;
    private static final int DEFAULT_QUEUE_SIZE = 10000;


    public int getReceivedBytes() {
        return receivedBytes;
    }

    private int receivedBytes;
    private String regionPath;

    /**
     * Uses the default capacity of 10000 chunks.
     */
    public TestResultCollector(String path) {
        this(path, DEFAULT_QUEUE_SIZE);
    }

    /**
     * A zero or negative queueSize falls back to 10000; the capacity bounds memory by making
     * producers wait once that many chunks are unread.
     */
    public TestResultCollector(String regionPath, int queueSize) {
        this.regionPath = regionPath;
        if (queueSize <= 0) {
            queueSize = DEFAULT_QUEUE_SIZE;
        }
        queue = new LinkedBlockingQueue<>(queueSize);
    }

    /**
     * Returns the live queue rather than a snapshot, so a caller can take chunks while addResult
     * is still adding them.
     */
    @Override
    public BlockingQueue<byte[]> getResult() throws FunctionException {
        return queue;
    }

    @Override
    public BlockingQueue<byte[]> getResult(long timeout, TimeUnit unit) throws FunctionException, InterruptedException {
        return null;
    }

    int total = 0;

    @Override
    public void addResult(DistributedMember memberID, Object resultOfSingleExecution) {
        if (resultOfSingleExecution instanceof byte[]) {
            byte[] chunk = (byte[]) resultOfSingleExecution;
            // A zero-length chunk would look like the end marker to readers, so it is skipped
            // here; one-byte chunks are skipped as well.
            if (chunk == null || chunk.length <= 1) return;
            boolean result;
            // Up to 30 attempts of 5 seconds each, so a full queue is waited on for at most 150
            // seconds before the chunk is logged and dropped.
            int nRetryTimes = 30;
            int waitTimeout = 5;
            result = false;
            do {
                try {
                    result = queue.offer(chunk, waitTimeout, TimeUnit.SECONDS);
                    if (result) break;
                    int size = queue.size();
                    LogUtil.getCoreLog().info("offer fail {}/{} seconds past and no space available,queueSize:{}, region:{} ",
                            nRetryTimes, waitTimeout, size, regionPath);
                } catch (InterruptedException e) {
                    // Restores the interrupt status that the blocking offer cleared.
                    Thread.currentThread().interrupt();
                    LogUtil.getCoreLog().error("{}/{} seconds past and no space available, region:{} ", nRetryTimes, waitTimeout, regionPath, e);
                }
            } while (--nRetryTimes > 0);
            if (!result)
                LogUtil.getCoreLog().error("drop data:{}", chunk);
        } else {
            LogUtil.getCoreLog().error("throw exception object:{}", resultOfSingleExecution);
            // Any result that is not a byte array is cast to Throwable and rethrown to the caller
            // of addResult as the cause of an ADFException.
            throw new ADFException("", (Throwable) resultOfSingleExecution);
        }
    }

    @Override
    public void endResults() {
        boolean interrupted = false;
        // Retries put until the marker is stored, so readers always see the end; an interrupt is
        // only remembered and restored after the put succeeds.
        while (true) {
            try {
                queue.put(new byte[0]);
                break;
            } catch (InterruptedException e) {
                interrupted = true;
                LogUtil.getCoreLog().error("Error happened when writing end result to queue", e);
            }
        }
        if (interrupted) Thread.currentThread().interrupt();
    }

    @Override
    public void clearResults() {


    }

    /**
     * hasNext takes one chunk from the queue and holds it until next returns it; the zero-length
     * end marker makes hasNext return false.
     */
    class StreamIterator implements Iterator<byte[]> {

        Iterator<byte[]> currentIterator = null;

        /**
         * Chunk taken by hasNext and not yet returned by next.
         */
        byte[] pending = null;

        @Override
        public boolean hasNext() {
            try {
                // Blocks until a chunk arrives; keeping it in pending means repeated hasNext calls
                // do not consume further chunks.
                if (pending == null) pending = queue.take();

                // Once the marker is read, pending keeps the empty array, so later calls keep
                // returning false without blocking.
                return pending.length > 0;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        public byte[] next() {

            try {
                // After hasNext, next returns the held chunk; called without hasNext, it takes
                // straight from the queue, which may hand out the end marker itself.
                if (pending != null) {
                    byte[] bb = pending;
                    pending = null;
                    return bb;
                }
                return queue.take();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Reached only when take failed, for example on interrupt; hasNext returns false in
            // the same case.
            return null;
        }

    }
}
