/*
 * Runs a remote aggregation that streams into a collector, while a consumer drains the collector
 * on its own single thread. The collector class is loaded by name and needs a constructor taking
 * the parameter, the server count and the aggregation status. The caller thread blocks on the
 * remote aggregate call, then waits for the consumer to finish. It returns the byte count the
 * collector reports.
 */
package com.draledor.adf.curation;

import com.gemstone.gemfire.internal.ClassPathLoader;
import com.draledor.adf.IBizExt;
import com.draledor.adf.connector.adf.client.AggrStreamResultCollector;
import com.draledor.adf.connector.adf.client.IAggregatorService;
import com.draledor.adf.connector.adf.function.AggregatorParam;
import com.draledor.adf.connector.adf.function.SimpleKryoSerializer;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class AggregateUtils {
  static AtomicInteger shuffleTaskId = new AtomicInteger();

  //最后一个结果集处理函数：consumer必须调用collector.endResults()
  public static final int aggregator(String regionPath, AggregatorParam param, int chunkSize,
      int topN, String filter, int serverCount, Consumer<AggrStreamResultCollector> consumer,
      CurationContext.AggrStatus aggrStatus, String collectorClassName) {
      long l0 =System.currentTimeMillis();
      AggrStreamResultCollector collector;
      try {
          // Any reflective failure, including the lack of a constructor with exactly this
          // signature, is logged and rethrown wrapped in ADFException.
          collector =(AggrStreamResultCollector) ClassPathLoader.getLatest()
            .forName(collectorClassName)
            .getConstructor(AggregatorParam.class, int.class,CurationContext.AggrStatus.class)
            .newInstance(param, serverCount,aggrStatus);
      }
      catch (Exception e) {
          LogUtil.getCoreLog().info("Can't create aggregate streaming result collector for class name:{}",new Object[] { collectorClassName });
          throw new ADFException(e);
      }
      // A new executor is made for each call. It is shut down if the remote call fails, if the
      // consumer fails, or once the consumer completes.
      ExecutorService service = Executors.newSingleThreadExecutor(new CurationUtils.ShuffleThreadFactory());
      // The consumer is submitted before the remote call is made, so it runs while results are
      // being delivered.
      Future f =service.submit(new Runnable() {
          @Override
          public void run() {
              try {
                  consumer.accept(collector);
              } catch (Exception | Error e) {
                  LogUtil.getCoreLog().error("Region:{}", new Object[] { regionPath,e });
                  collector.endResults();
                  throw new ADFException(e);
              }
          }
      });
      LogUtil.getCoreLog().info("start to call remote service:IAggregatorService,with region:{},filter:{},param:{}",new Object[] { regionPath, filter, param.toString() });
      IAggregatorService srv = IBizExt.lookup(IAggregatorService.class);
      byte[] bytes = SimpleKryoSerializer.toBytes(param);
      try {
          // Results are delivered into the collector. If this throws, shutdownNow interrupts the
          // consumer thread and the original exception propagates unwrapped.
          srv.aggregate(regionPath,bytes, chunkSize, topN, filter, collector);
      } catch (RuntimeException | Error e) {
          service.shutdownNow();
          throw e;
      }
      try {
          // Blocks until the consumer returns, so the method returns only after the consumer has
          // finished.
          f.get();
      } catch (InterruptedException e) {
          LogUtil.getCoreLog().error(regionPath, e);
          CurationCache.endWriteQueue();
          // Restores the interrupt status, which was cleared when InterruptedException was thrown.
          Thread.currentThread().interrupt();
          service.shutdownNow();
          throw new ADFException(e);
      } catch (Exception e) {
          LogUtil.getCoreLog().error(regionPath, e);
          CurationCache.endWriteQueue();
          service.shutdownNow();
          throw new ADFException(e);
      }
      service.shutdownNow();
      long cost=System.currentTimeMillis()-l0;
      LogUtil.getCoreLog().info("Aggregate on {} group by {} executed cost:{}", new Object[] { regionPath,param.groupByNames,Long.valueOf(cost) });
    return collector.getReceivedBytes();
  }

}
