/*
 * A remote diagnostic for partitioned regions that reports, for each entry stored on this member,
 * the bucket it lives in and whether this member holds the primary copy of that bucket. The bucket
 * id lists are also printed to standard output. For a region that is not partitioned, the method
 * returns an empty string.
 */
package com.draledor.adf.grid.plugin.core;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.internal.cache.BucketRegion;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.manager.RegionHelper;

import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Set;

@RemoteService
public class BucketDisplayFunction {

	@RemoteMethod
	public String showBucket(String fullPath){
		Region<String,Object> r = RegionHelper.getRegion(fullPath);
		
		if(PartitionRegionHelper.isPartitionedRegion(r)){
			PartitionedRegion pr = (PartitionedRegion)r;
			// The first line lists the primary bucket ids held on this member, and the second
			// lists every bucket id stored here.
			System.out.println(pr.getDataStore().getAllLocalPrimaryBucketIds());
			System.out.println(pr.getDataStore().getAllLocalBucketIds());
			
			
			
			PartitionRegionHelper.getColocatedRegions(r);
			// getLocalData narrows the view to entries held on this member, including redundant
			// copies. That is why isPrimary can be false for some lines.
			r = PartitionRegionHelper.getLocalData(r);
			Set<Entry<String,Object>> entrySet = r.entrySet();
			
			StringBuilder builder = new StringBuilder();
			
			for(Iterator<Entry<String,Object>> it = entrySet.iterator();it.hasNext();){
				Entry<String,Object> entry = it.next();
				String key = entry.getKey();
				Object value = entry.getValue();
				// The bucket is looked up on the original partitioned region, because r now refers
				// to the local view.
				BucketRegion br = pr.getBucketRegion(key);
				int bucketID = br.getId();
				boolean primary = br.getBucketAdvisor().isPrimary();
				builder.append("key: "+key+" bucketID: "+bucketID+" isPrimary: "+primary);
				builder.append("\n");
			}
			
			return builder.toString();
		}
		return "";
		
	}
	
	
}
