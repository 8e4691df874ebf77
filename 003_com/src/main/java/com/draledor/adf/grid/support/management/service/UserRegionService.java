/*
 * Remote management entry points for creating and destroying regions (paths) and disk stores, and
 * for tearing down the indexer and async event queue tied to a path. Most methods delegate to
 * PathManager and return its outcome as a RemoteResult. cleanIndexerAndQueue works on the cache
 * directly: it closes the indexer first, and only after that succeeds does it dismantle the queue
 * and its gateway sender.
 */
package com.draledor.adf.grid.support.management.service;

import com.gemstone.gemfire.cache.DiskStore;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.asyncqueue.AsyncEventQueue;
import com.gemstone.gemfire.cache.asyncqueue.internal.AsyncEventQueueImpl;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.indexer.IIndexerProvider;
import com.draledor.adf.grid.manager.gemfire.CreatorResult;
import com.draledor.adf.grid.manager.gemfire.PathManager;
import com.draledor.adf.grid.mbean.common.MBeanUtil;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.support.domain.RemoteResult;
import com.draledor.adf.grid.support.management.DiskRequest;
import com.draledor.adf.grid.support.management.PathRequest;
import com.draledor.adf.grid.utils.LogUtil;

import javax.management.ObjectName;

@RemoteService(value = UserRegionService._SERVICE_NAME, securityCheckFlag = false)
public class UserRegionService {

    public static final String _SERVICE_NAME = "_UserRegionService";

    /**
     * Copies PathManager's CreatorResult into a RemoteResult, with the success flag and the
     * description as the message; the created region itself is not returned.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public RemoteResult createPath(PathRequest req) {
        CreatorResult<Region> lr = PathManager.getInstance().createPath(req);
        RemoteResult rr = new RemoteResult();
        rr.setSuccess(lr.isSuccess());
        rr.setMessage(lr.getDesc());
        return rr;
    }


    /**
     * PathManager already returns a RemoteResult, so it is passed back unchanged.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public RemoteResult destroyPath(String fullPath, boolean force) {
        RemoteResult rr = PathManager.getInstance().destroyPath(fullPath, force);

        return rr;
    }

    /**
     * Same conversion as createPath, from the disk store CreatorResult into a RemoteResult.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public RemoteResult createDisk(DiskRequest req) {
        CreatorResult<DiskStore> lr = PathManager.getInstance().createDiskStore(req);
        RemoteResult rr = new RemoteResult();
        rr.setSuccess(lr.isSuccess());
        rr.setMessage(lr.getDesc());
        return rr;
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public RemoteResult destroyDiskStore(String diskStoreName) {
        RemoteResult rr = PathManager.getInstance().destroyDiskStore(diskStoreName);
        return rr;
    }

    /**
     * Starts as success and turns to failure only when closing the indexer throws; a missing queue
     * still returns success.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public RemoteResult cleanIndexerAndQueue(String queueId , String fullPath){
        RemoteResult rr = new RemoteResult();
        rr.setSuccess(true);

        GemFireCacheImpl cache = GemFireCacheImpl.getInstance();
        Region r = cache.getRegion(fullPath);
        // A missing region only logs a warning; cleanup continues so that a queue left behind
        // after the path was destroyed can still be removed.
        if(r == null){
            LogUtil.getCoreLog().warn("Path destroyed before but maybe some error occurs so aq still exist.");
        }

        LogUtil.getCoreLog().debug("Before close aq , close IndexerProvider first.");
        // The indexer must close before the queue. If it throws, the method returns failure at
        // once and the queue is left untouched, with the cause's text preferred over the wrapper's
        // in the message.
        try{
            IIndexerProvider provider = ADFContext.getBean(IIndexerProvider.class);
            provider.close(fullPath);
        }catch (Exception ex){
            rr.setSuccess(false);
            rr.setMessage("Close indexer exception:" + (ex.getCause() != null ? ex.getCause() : ex).toString());
            return rr;
        }

        LogUtil.getCoreLog().debug("Closing aq with id:{} on path:{}" ,queueId  , fullPath);
        // The queue is looked up by queueId, independently of the fullPath region lookup above.
        AsyncEventQueue queue = GemFireCacheImpl.getInstance().getAsyncEventQueue(queueId);

        if(queue != null){
            AsyncEventQueueImpl impl = (AsyncEventQueueImpl) queue;

            if(impl != null){
                // The listener is closed before the sender is stopped, and the sender is stopped
                // before it is removed from the cache.
                if (impl.getAsyncEventListener() != null) {
                    impl.getAsyncEventListener().close();
                }
                if (impl.getSender() != null) {
                    impl.getSender().stop();
                    cache.removeGatewaySender(impl.getSender());
                }

                // Removal from the cache's async event queue collection happens after the sender
                // has been stopped.
                cache.getAsyncEventQueues().remove(queue);
                // Queue size is read from the statistics after the sender has stopped, so the log
                // shows the events still queued at teardown.
                int size = impl.getStatistics().getEventQueueSize();
                LogUtil.getCoreLog().info("GatewaySender {} stopped on queue:{} region:{} with queue size:{}" , impl.getSender().getId(),queueId,fullPath,size);
                // The MBean is unregistered only when the runtime is not on the locator side, and
                // only if MBeanUtil yields an ObjectName for this path.
                if(!ADFRuntime.getRuntime().isLocatorSide()){
                    /**
                     * after destroying the aq, unregister its mbean from the mbean server
                     * */
                    ObjectName objectName = MBeanUtil.getAqObjectName("AsyncEventQueue", fullPath);
                    if (objectName != null) {
                        MBeanUtil.unRegisterInternalMBean(objectName);
                        LogUtil.getCoreLog().debug("unRegisterInternalMBean ,ObjectName : {} ", objectName.toString());
                    }
                }

            }
        }

        return rr;
    }

    /**
     * Delegates with false as the second argument; the RemoteResult is returned as PathManager
     * builds it.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public RemoteResult checkPathRelatedResources(String fullPath) {
        RemoteResult rr = PathManager.getInstance().checkPathRelatedResources(fullPath,false);
        return rr;
    }
}
