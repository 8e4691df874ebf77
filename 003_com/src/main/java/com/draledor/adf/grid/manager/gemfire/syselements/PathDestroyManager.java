/*
 * Coordinates dependency checks and cleanup before a path is destroyed. Dependencies are split
 * into a local set (metadata, views, colocated regions and user-defined path entries) and a remote
 * set (indexer, async queue and temporal lists). Each set is held in a static map filled once at
 * class load. The check methods run every dependency's checkDenpendancy and gather the results.
 * destroyDependancy first has the members clean remote resources through PathInternalService when
 * the region is partitioned, and only if that succeeds does it clean the local set.
 */
package com.draledor.adf.grid.manager.gemfire.syselements;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.grid.manager.gemfire.PathInternalService;
import com.draledor.adf.grid.manager.gemfire.PathManager;
import com.draledor.adf.grid.support.domain.RemoteResult;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PathDestroyManager{
    enum PathDestroyDependancyType {
        UDF_TABLE_PATHS,
        COLOCATED_REGION,
        VIEW,
        META,
        INDEXER,
        AQ,
        TEMPORAL
    }

    private final static PathDestroyManager INST = new PathDestroyManager();


    /**
     * ConcurrentHashMap does not keep insertion order, so dependencies run in an unspecified order
     * rather than in the order of the puts below; code iterating these maps cannot rely on one
     * dependency having run before another.
     */
    private final static Map<PathDestroyDependancyType, PathDestroyDependancy> localDependancy =  new ConcurrentHashMap<PathDestroyDependancyType, PathDestroyDependancy>();
    private final static Map<PathDestroyDependancyType, PathDestroyDependancy> remoteDependancy = new ConcurrentHashMap<PathDestroyDependancyType, PathDestroyDependancy>();
    static{
        localDependancy.put(PathDestroyDependancyType.META, new MetaDataDependancy());
        localDependancy.put(PathDestroyDependancyType.VIEW, new ViewDependancy());
        localDependancy.put(PathDestroyDependancyType.COLOCATED_REGION, new ColocatedRegionDependancy());
        localDependancy.put(PathDestroyDependancyType.UDF_TABLE_PATHS,new UDFPathsDependancy());
        remoteDependancy.put(PathDestroyDependancyType.INDEXER, new IndexerDependancy());
        remoteDependancy.put(PathDestroyDependancyType.AQ, new AsyncQueueDependancy());
        remoteDependancy.put(PathDestroyDependancyType.TEMPORAL, new TemporalDependancy());
    }

    private PathDestroyManager(){}
    public final static  PathDestroyManager getInstance(){
        return INST;
    }

    /**
     * When forDestroy is set, a failed check from a dependency whose destroyable is true is turned
     * into a success, because its cleanup will remove that resource. For example, an existing
     * async queue fails AsyncQueueDependancy's check, but with forDestroy true that result is
     * marked successful. A view using the path still fails, since ViewDependancy keeps destroyable
     * false. This method never sets the combined result to false itself; each dependency result is
     * only attached through addResult.
     */
    protected RemoteResult doCheckDependancy(String fullPath,boolean forDestroy, Iterator<PathDestroyDependancy> it) {
        RemoteResult rr = new RemoteResult();
        rr.setSuccess(true);
        while(it.hasNext()){
            PathDestroyDependancy pdd = it.next();
            RemoteResult dr = pdd.checkDenpendancy(fullPath);
            if(forDestroy && pdd.destroyable()){
                dr.setSuccess(true);
            }
            rr.addResult(dr);
        }
        return rr;
    }

    /**
     * Runs every dependency's cleanup even after one fails and collects each result; the combined
     * result becomes false if any single cleanup reports failure.
     */
    protected RemoteResult doCleanDependancy(String fullPath,boolean forDestroy, Iterator<PathDestroyDependancy> it){
        RemoteResult rr = new RemoteResult();
        rr.setSuccess(true);
        while(it.hasNext()){
            PathDestroyDependancy pdd = it.next();
            RemoteResult result = pdd.destroyDependancy(fullPath);
            rr.addResult(result);
            if(!result.isSuccess()){
                rr.setSuccess(false);
            }
        }
        return rr;
    }


    public RemoteResult checkLocalDependancy(String fullPath,boolean forDestroy){
        return doCheckDependancy(fullPath, forDestroy,localDependancy.values().iterator());
    }

    public RemoteResult checkRemoteDependancy(String fullPath,boolean forDestroy){
        return doCheckDependancy(fullPath, forDestroy, remoteDependancy.values().iterator());
    }
    /**
     * Remote cleanup runs first, and when it fails its result is returned at once, so local
     * records such as metadata and user-defined path entries stay in place. Non-partitioned
     * regions skip the remote step and go straight to local cleanup, whose result replaces the
     * empty one created at the start.
     */
    public RemoteResult destroyDependancy(String fullPath, Region region) {
        RemoteResult rr = new RemoteResult();
        if (PartitionRegionHelper.isPartitionedRegion(region)) {
            String queueId = PathManager.getInstance().getQueueId(fullPath);
            LogUtil.getCoreLog().debug("Clean aq temporalList ,indexer and all related resource on each node for path:{}", fullPath);
            PathInternalService service = IBiz.lookup(PathInternalService.class);
            // The request sends the queue id derived from the path along with the path itself;
            // only the overall success flag of the reply decides whether local cleanup goes ahead.
            RemoteResult rrFromMembers = service.cleanRemoteDependancy(queueId, fullPath);
            LogUtil.getCoreLog().debug("Clean index and aq on members, get results:{}", rrFromMembers.getSubResults());
            if (!rrFromMembers.isSuccess()) {
                return rrFromMembers;
            }
        }
        rr = cleanLocalDependancy(fullPath);
        LogUtil.getCoreLog().debug("Local dependancy destroyed:{}", fullPath);
        return rr;
    }

    /**
     * Follows the same pattern as doCleanDependancy over the local map: every cleanup runs, and
     * any failure makes the combined result false.
     */
    public RemoteResult cleanLocalDependancy(String fullPath){
        RemoteResult rr = new RemoteResult();
        Iterator<PathDestroyDependancy> it = localDependancy.values().iterator();
        while(it.hasNext()){
            PathDestroyDependancy pdd = it.next();
            RemoteResult result = pdd.destroyDependancy(fullPath);
            rr.addResult(result);
            if(!result.isSuccess()){
                rr.setSuccess(false);
            }
        }
        return rr;
    }
    /**
     * Runs the indexer, async queue and temporal cleanups on this member, with the same rule that
     * any single failure fails the whole result.
     */
    public RemoteResult cleanRemoteDependancy(String fullPath){
        RemoteResult rr = new RemoteResult();
        Iterator<PathDestroyDependancy> it = remoteDependancy.values().iterator();
        while(it.hasNext()){
            PathDestroyDependancy pdd = it.next();
            RemoteResult result = pdd.destroyDependancy(fullPath);
            rr.addResult(result);
            if(!result.isSuccess()){
                rr.setSuccess(false);
            }
        }
        return rr;
    }
}
