/*
 * Blocks destroying a partitioned region while user-facing regions are colocated with it. On
 * cleanup it destroys only the colocated regions that serve as parallel gateway sender queues.
 * destroyable keeps the adapter's false, so a remaining colocated child makes the check fail even
 * when forDestroy is set.
 */
package com.draledor.adf.grid.manager.gemfire.syselements;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.internal.cache.ColocationHelper;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.domain.RemoteResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ColocatedRegionDependancy extends PathDestroyDependancyAdapter{

    @Override
    public RemoteResult checkDenpendancy(String fullPath) {
        RemoteResult rr = new RemoteResult(this.getClass());
        // Only a partitioned region has colocated regions; a replicated path has none.
        Region r = CacheFactory.getAnyInstance().getRegion(fullPath);
        PartitionedRegion pr = r instanceof PartitionedRegion ? (PartitionedRegion) r : null;
        if(pr!=null){
            // Only children that are neither parallel gateway sender queue regions nor accepted by
            // RegionHelper.isRuntimeRegion count. For example, a child used as a sender queue is
            // ignored, while a plain colocated table makes the check fail and its full path is
            // listed in the message.
            List<PartitionedRegion> list = ColocationHelper.getColocatedChildRegions(pr);
            if(list!=null && list.size()>0){
                List<String> regionNames = new ArrayList<String>();
                for (PartitionedRegion childRegion :list){
                    if(!childRegion.isUsedForParallelGatewaySenderQueue() && !RegionHelper.isRuntimeRegion(childRegion)) {
                        regionNames.add(childRegion.getFullPath());
                    }
                }
                if(regionNames.size()>0){
                    rr.setSuccess(false);
                    rr.setMessage("Exist colocatedRegions:"+regionNames);
                    return rr;
                }
            }
        }
        return rr;
    }
    @Override
    public RemoteResult destroyDependancy(String fullPath) {
        RemoteResult rr = new RemoteResult(this.getClass());
        Region r = CacheFactory.getAnyInstance().getRegion(fullPath);
        PartitionedRegion pr = r instanceof PartitionedRegion ? (PartitionedRegion) r : null;
        if(pr!=null){
            // The map holds the regions colocated with the path, and each value is cast to
            // PartitionedRegion. Only regions backing a parallel gateway sender queue are
            // destroyed; the others stay in place, and the result is returned unchanged.
            Map map = PartitionRegionHelper.getColocatedRegions(pr);
            if( map != null){
                Iterator<Map.Entry<String, Region>> it = map.entrySet().iterator();
                while(it.hasNext()){
                    Map.Entry<String, Region> entry = it.next();
                    PartitionedRegion qr = (PartitionedRegion)entry.getValue();
                    if(qr.isUsedForParallelGatewaySenderQueue()){
                        qr.destroyRegion();
                    }
                }
            }
        }
        return rr;
    }
}
