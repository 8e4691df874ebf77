/*
 * Result collector that deserializes a Kryo-encoded byte[] reply into one object of the given
 * class and rethrows anything else as an ADFException naming the member.
 */
package com.draledor.adf.connector.adf.client;

import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.distributed.DistributedMember;
import com.draledor.adf.connector.adf.function.SimpleKryoSerializer;
import com.draledor.adf.grid.common.ADFException;

import java.util.concurrent.TimeUnit;

public class KryoResultCollector<T, S> implements ResultCollector<T, S> {
    private Class<S> classType;
    /**
     * Holds only the most recent decoded reply; it stays null until addResult has run.
     */
    private S value;

    public KryoResultCollector(Class<S> classType) {
        this.classType = classType;
    }

    public final static <T, S> KryoResultCollector<T, S> createInstance(Class<S> classType) {
        KryoResultCollector<T, S> collector = new KryoResultCollector<>(classType);
        return collector;
    }

    @Override
    public S getResult() throws FunctionException {
        // No waiting: returns whatever addResult stored so far, which may still be null.
        return value;
    }

    @Override
    public S getResult(long timeout, TimeUnit unit) throws FunctionException, InterruptedException {
        // The timeout is ignored; the result is the same as the untimed call.
        return value;
    }

    @Override
    public void addResult(DistributedMember member, T bytesOrExcep) {
        if (bytesOrExcep instanceof byte[]) {
            byte[] bytes = (byte[]) bytesOrExcep;
            // Each reply overwrites the previous one, so with several members only the last to
            // arrive is kept.
            value = SimpleKryoSerializer.toObject(bytes, classType);
        } else {
            // Any non-byte[] reply is treated as a Throwable and becomes the cause of the thrown
            // ADFException.
            throw new ADFException("Member:" + member, (Throwable) bytesOrExcep);
        }

    }

    @Override
    public void endResults() {

    }

    @Override
    public void clearResults() {

    }
}
