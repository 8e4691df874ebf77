/*
 * Collects a grid function's streamed results into an unbounded blocking queue that a consumer can
 * drain while results still arrive. getResult returns the queue at once, and the timed form
 * ignores its timeout. endResults appends a SendResult flagged as the end marker.
 */
package com.draledor.adf.grid.query.lucene;

import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.query.SendResult;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class StreamingQueryResultCollector implements ResultCollector<Object, BlockingQueue<SendResult>> {

    private final BlockingQueue<SendResult> results = new LinkedBlockingQueue<>();


    @Override
    public BlockingQueue<SendResult> getResult() {
        return this.results;
    }


    @Override
    public BlockingQueue<SendResult> getResult(long paramLong, TimeUnit paramTimeUnit) {
        return this.getResult();
    }

    @Override
    public void addResult(DistributedMember memberID, Object result) {
        // An exception sent by a member is rethrown here as ADFException instead of being queued,
        // and null results are dropped.
        if (result instanceof Throwable) {
            throw new ADFException((Throwable) result);
        } else {
            try {
                if ((result != null)) {
                    this.results.put((SendResult) result);
                }

            } catch (InterruptedException e) {
                // The interrupt flag is restored before wrapping, so callers up the stack can
                // still see the interrupt.
                Thread.currentThread().interrupt();
                throw new ADFException(e);
            }
        }

    }

    @Override
    public void endResults() {
        // The end marker is a SendResult with no data and the end flag set, queued after every
        // real result.
        SendResult sr = new SendResult();
        sr.setEnd(true);
        try {
            this.results.put(sr);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ADFException(e);
        }
    }

    @Override
    public void clearResults() {
        // Clearing also removes an end marker already queued.
        this.results.clear();
    }
}
