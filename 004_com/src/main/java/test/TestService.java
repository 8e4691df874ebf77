/*
 * Exercises TestResultCollector with one producer thread and a consumer running in main. The
 * producer adds a random 100-byte chunk about every 100 ms; when a random draw from 1 to 9999
 * exceeds 9000, roughly one time in ten, it first passes an Exception, which addResult rethrows.
 * The catch then calls endResults so the consumer receives the end marker, and the producer
 * rethrows to stop. main drains the queue until that marker, then shuts the executor down.
 */
package test;

import com.gemstone.gemfire.distributed.internal.membership.InternalDistributedMember;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.commons.lang3.RandomUtils;

public class TestService {
    public static void main(String[] args) {
        ADFConfigHelper.initConfig();
        ADFConfigHelper.initLog4j();
        Consumer<TestResultCollector> consumer = (TestResultCollector resultCollector) -> {

            // Reads the same queue that the producer thread fills through addResult.
            BlockingQueue<byte[]> queue = resultCollector.getResult();

            try {
                while (true) {
                    byte[] bb = queue.take();
                    // The zero-length array is the end marker from endResults; the producer calls
                    // endResults when it fails, which ends this loop.
                    if (bb.length == 0) {
                        return;
                    }
                    System.out.println("receive:" + bb.length);

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        };
        TestResultCollector collector = new TestResultCollector("/atom/details");
        ExecutorService service = Executors.newSingleThreadExecutor(new CurationUtils.ShuffleThreadFactory());
        service.submit(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    LogUtil.getCoreLog().info("put data.");
                    byte[] bb = RandomUtils.nextBytes(100);
                    int i=RandomUtils.nextInt(1,10000);
                    try {
                        if(i>9000){
                            LogUtil.getCoreLog().info("add exception");
                            // An Exception is not a byte array, so addResult throws and control
                            // goes to the catch below.
                            collector.addResult(new InternalDistributedMember(),new Exception("hhhh"));
                        }
                        collector.addResult(new InternalDistributedMember(),bb);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Putting the end marker before rethrowing is what lets the consumer loop
                        // in main return.
                        collector.endResults();
                        // Rethrowing ends run, so the producer loop stops after the first failure.
                        throw new ADFException(e);
                    }

                    try {
                        Thread.sleep(100);
                        LogUtil.getCoreLog().info("sleep 100ms");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Runs on the main thread and blocks until the end marker arrives.
        consumer.accept(collector);
        // Interrupts the producer thread if it is still running and releases the executor.
        service.shutdownNow();
        LogUtil.getCoreLog().info("exit");
    }
}
