/*
 * Checks for and tears down the async event queue tied to a path while that path is being
 * destroyed. The queue id comes from PathManager. checkDenpendancy marks the result failed when
 * the queue, its statistics or its gateway sender are still present. destroyDependancy unregisters
 * the sender from the cache, stops it through close, drops the queue from the cache's queue
 * collection and, off the locator, unregisters its MBean. destroyable returns true, so a
 * forDestroy check treats a present queue as removable rather than blocking.
 */
package com.draledor.adf.grid.manager.gemfire.syselements;

import com.gemstone.gemfire.Statistics;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEventListener;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEventQueue;
import com.gemstone.gemfire.cache.asyncqueue.internal.AsyncEventQueueImpl;
import com.gemstone.gemfire.cache.asyncqueue.internal.AsyncEventQueueStats;
import com.gemstone.gemfire.distributed.internal.InternalDistributedSystem;
import com.gemstone.gemfire.distributed.internal.ResourceEvent;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.gemstone.gemfire.internal.cache.wan.AbstractGatewaySender;
import com.gemstone.gemfire.internal.cache.wan.AbstractGatewaySenderEventProcessor;
import com.gemstone.gemfire.internal.i18n.LocalizedStrings;
import com.gemstone.gemfire.internal.logging.LogService;
import com.gemstone.gemfire.internal.logging.log4j.LocalizedMessage;
import com.draledor.adf.grid.manager.gemfire.PathManager;
import com.draledor.adf.grid.mbean.common.MBeanUtil;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.support.domain.RemoteResult;
import com.draledor.adf.grid.utils.LogUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.management.ObjectName;

public class AsyncQueueDependancy extends PathDestroyDependancyAdapter{

    @Override
    public RemoteResult checkDenpendancy(String fullPath) {
        RemoteResult dr = new RemoteResult(this.getClass());
        GemFireCacheImpl cache = GemFireCacheImpl.getInstance();
        String queueId = PathManager.getInstance().getQueueId(fullPath);
        LogUtil.getCoreLog().debug("Closing aq with id:{} on path:{}",queueId,fullPath);
        AsyncEventQueue queue = cache.getAsyncEventQueue(queueId);
        // Scans every statistics instance in the distributed system; a text id ending with the
        // queue id marks statistics still registered for that queue, and each match overwrites the
        // same message.
        for (Statistics stat : cache.getDistributedSystem().getStatistics()){
            if("AsyncEventQueueStatistics".equals(stat.getType().getName())){
                if(stat.getTextId().endsWith(queueId)){
                    dr.setSuccess(false);
                    dr.setMessage(AsyncEventQueueStats.class.getSimpleName()+" "+queueId+" exit on path:"+fullPath);
                }
            }
        }
        String gateWayId = AsyncEventQueueImpl.getSenderIdFromAsyncEventQueueId(queueId);

        if(cache.getAllGatewaySenders().contains(gateWayId)){
            dr.setSuccess(false);
            dr.setMessage("GatewaySender "+gateWayId+" exit on path:"+fullPath);
        }
        // Checked last, so when the queue itself exists its message replaces any message set by
        // the earlier checks.
        if(queue!=null){
            dr.setMessage("AsyncEventQueue "+queueId+" exist on path:"+fullPath);
            dr.setSuccess(false);
        }
        return dr;
    }
    @Override
    public boolean destroyable() {
        return true;
    }
    @Override
    public RemoteResult destroyDependancy(String fullPath) {
        GemFireCacheImpl cache = GemFireCacheImpl.getInstance();
        String queueId = PathManager.getInstance().getQueueId(fullPath);
        RemoteResult rr = new RemoteResult();
        LogUtil.getCoreLog().debug("Closing aq with id:{} on path:{}",queueId,fullPath);
        AsyncEventQueue queue = cache.getAsyncEventQueue(queueId);
        if(queue!=null){
            AsyncEventQueueImpl impl = (AsyncEventQueueImpl)queue;
            if(impl !=null){
                // The sender is unregistered from the cache and stopped before the queue
                // statistics are cleared and closed; without a sender none of this runs and only
                // the queue's entry in the cache collection is removed.
                if(impl.getSender()!=null){
                    cache.removeGatewaySender(impl.getSender());
                    close((AbstractGatewaySender)impl.getSender());
                    impl.getStatistics().clearUnprocessedMaps();
                    impl.getStatistics().close();
                }
                cache.getAsyncEventQueues().remove(queue);
                // The queue size is read after the queue is removed and is used only in the log
                // line.
                int size = impl.getStatistics().getEventQueueSize();
                LogUtil.getCoreLog().info("GatewaySender {} stopped on queue:{} region:{} with queue size:{}",impl.getSender().getId(),queueId,fullPath,size);
                // MBean unregistering happens only on members that are not the locator; a null
                // object name for the path means there is nothing to unregister and the step is
                // skipped.
                if(!ADFRuntime.getRuntime().isLocatorSide()) {
                    ObjectName objectName = MBeanUtil.getAqObjectName("AsyncEventQueue", fullPath);
                    if (objectName != null) {
                        MBeanUtil.unRegisterInternalMBean(objectName);
                        LogUtil.getCoreLog().debug("unRegisterInternalMBean ,ObjectName : {} ",objectName.toString());
                    }
                }

            }

        }
        return rr;
    }

    /**
     * Stops a running sender while holding its lifecycle write lock, so no other holder of that
     * lock can change the sender's state midway. The finally block releases the lock on every
     * path, including the early return for a sender that is not running.
     */
    public final void close(AbstractGatewaySender sender) {
        sender.lifeCycleLock.writeLock().lock();
        try {
            if (!sender.isRunning()){
                return;
            }
            AbstractGatewaySenderEventProcessor processor = sender.getEventProcessor();
            // A null or already stopped event processor is left alone; otherwise processing is
            // stopped before the proxy and listeners are shut down.
            if (processor != null && !processor.isStopped()) {
                processor.stopProcessing();
            }
            // stompProxyDead is not public, so it is invoked reflectively
            Method method = null;
            try {
                method = AbstractGatewaySender.class.getDeclaredMethod("stompProxyDead");
                method.setAccessible(true);
                method.invoke(sender);
                method.setAccessible(false);
            } catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                LogUtil.getCoreLog().error("GateWaySender close error:{}",sender,e);
            }finally {
                if (method != null) {
                    method.setAccessible(false);
                }
            }
            // Each listener attached to the sender is closed before the stop is announced.
            for (AsyncEventListener listener : sender.getAsyncEventListeners()) {
                listener.close();
            }
            LogService.getLogger().info(LocalizedMessage.create(LocalizedStrings.GatewayImpl_STOPPED__0, sender));
            InternalDistributedSystem system = (InternalDistributedSystem) sender.getCache().getDistributedSystem();
            // Publishes GATEWAYSENDER_STOP through the distributed system's resource event
            // handling, then clears the events held temporarily for the stopped sender; both steps
            // happen while the write lock is still held.
            system.handleResourceEvent(ResourceEvent.GATEWAYSENDER_STOP, sender);
            sender.clearTempEventsAfterSenderStopped();
        } finally {
            sender.lifeCycleLock.writeLock().unlock();
        }
    }

}
