/*
 * Runs on a cache member as a function that copies per-bucket files from a source folder to a
 * local folder, limited to the buckets this member holds as primary for the /_compute_routing
 * region. execute wraps doExecute, so any failure is logged and its stack-trace text is sent back
 * as the result. doExecute reads the argument array and may seed routing entries and clear the
 * local folder before calling copy. copy walks the source tree recursively and returns how many
 * files it copied.
 */
package com.draledor.adf.curation.cache.function;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.FunctionAdapter;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.internal.cache.LocalDataSet;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.draledor.adf.curation.cache.MapDBHelper;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

public class CopyToLocalFunction extends FunctionAdapter {


	@Override
	public void execute(FunctionContext functionContext) {
		try {
			doExecute(functionContext);
		} catch (Exception e) {
			e.printStackTrace();
			String error= ExceptionUtils.getStackTrace(e);
			LogUtil.getCoreLog().error("call function error ,args:{} error:{}", functionContext.getArguments(),error);
			functionContext.getResultSender().lastResult(error);
		}
	}

	/**
	 * Expects a String array: index 0 is the source folder, index 1 the destination folder and
	 * index 2 an optional flag. Any non-array argument is answered with an "args error:" message.
	 */
	private void doExecute(FunctionContext functionContext) {
		Object obj=functionContext.getArguments();
		if(obj instanceof String[]){
			String[] arr=(String[])obj;
			LogUtil.getCoreLog().info("start to do Copy:{} - {} ", Arrays.toString(arr),MapDBHelper.getMemberId());

			if(arr.length>=2){
				String nasfolder=arr[0];
				String localfolder=arr[1];
				Region region = RegionHelper.getRegion("/_compute_routing");
				// Only buckets for which this member is the primary appear here, so the copy is
				// limited to those bucket ids.
				LocalDataSet localRegion = (LocalDataSet) PartitionRegionHelper.getLocalPrimaryData(region);
				Set<Integer> set=localRegion.getBucketSet();
				LogUtil.getCoreLog().info("get local bucketId:{} - member:{} ", set,this.getMemberId());

				if(arr.length>=3){
					int totalBucket = getTotalBucketNumber(region);
					set.stream().forEach(bucketId->{
						// 10 routing keys per local primary bucket
						for(int i=0;i<10;i++) {
							// Keys step by the total bucket count, so each key stays congruent to
							// its bucket id modulo that count. With 113 buckets and bucket 5, the
							// keys are 5, 118, 231 and so on up to 1022, and each is stored with
							// value 5.
							int key=bucketId+totalBucket* i;
							region.put(key, bucketId);
						}
					});
					LogUtil.getCoreLog().info("insert :{} records to :{} member:{}",set.size() * 10,"/_compute_routing", this.getMemberId());

					// Boolean.valueOf is true only for "true" in any letter case. In that case the
					// local folder is deleted before copying, so every file is fetched again. Any
					// other value returns the bucket set at once without copying.
					boolean onlylocal=Boolean.valueOf(arr[2]);
					if(onlylocal){
						File d=new File(localfolder);
						if(d.exists()){
							try {
								FileUtils.deleteDirectory(d);
								LogUtil.getCoreLog().info("remove directory:{} - member:{}", d.getAbsolutePath(), this.getMemberId());
							}catch (Exception e){
								e.printStackTrace();
								throw new RuntimeException(e);
							}
						}
					}else{
						functionContext.getResultSender().lastResult(set);// return immediately
						return;
					}
				}

				int copyNums=copy(nasfolder,localfolder,set);
				// The result text is the bucket count, an arrow, then the copied file count. For
				// example, "4->3" means four buckets were found and one file was skipped or
				// failed.
				String rs=set.size()+"->"+copyNums;
				functionContext.getResultSender().lastResult(rs);// return
				LogUtil.getCoreLog().info("Finish do Copy:{} - {} ", obj,MapDBHelper.getMemberId());
			}


		}else{
			LogUtil.getCoreLog().info("args is not a String[], skip this request.");
			functionContext.getResultSender().lastResult("args error:"+obj);
		}
	}
	public static final String getMemberId(){
		String memberId=CacheFactory.getAnyInstance().getDistributedSystem().getDistributedMember().getId();
		return memberId;
	}

	/**
	 * First recurses into each subdirectory of the source, mirroring it under the destination with
	 * the same bucket set. Then it copies the files named by a bucket id at this level. The return
	 * value adds up copies from all levels.
	 */
	private  int copy(String nasfolder, String localfolder, Set<Integer> set) {
		int copyNums=0;
		File nas=new File(nasfolder);
		if(!nas.exists()){
			LogUtil.getCoreLog().info("nas folder :{} not exists!", nas.getAbsolutePath());
			return copyNums;
		}
		File local=new File(localfolder);
		if(!local.exists()){
			local.mkdirs();
		}
		File[] ff=nas.listFiles();
		for (File f:ff) {
			if(f.isDirectory()){
				copyNums += copy(f.getAbsolutePath(),new File(localfolder,f.getName()).getAbsolutePath(),set);
			}
		}
		for(Iterator<Integer> it=set.iterator();it.hasNext();){
			String bucketId=it.next().intValue()+"";
			File destFile=new File(local,bucketId);
			// An existing destination file is left as it is and not counted.
			if(destFile.exists()){
				LogUtil.getCoreLog().info("memberId:{},file exists:{},skip", MapDBHelper.getMemberId(),destFile.getAbsolutePath());
				continue;
			}
			File src=new File(nas,bucketId);
			if(!src.exists()){
				LogUtil.getCoreLog().info("Copy Fail ,memberId:{},SRC file NOT found :{}", MapDBHelper.getMemberId(),src.getAbsolutePath());
				continue;
			}
			try {
				LogUtil.startTimer();
				LogUtil.getCoreLog().info("start to copy from:{} to:{}-{}",src.getAbsolutePath(),this.getMemberId(),destFile.getAbsolutePath());
				FileUtils.copyFile(src,destFile);
				LogUtil.getCoreLog().info("Finish copy from:{} to:{}-{} cost:{}",src.getAbsolutePath(),this.getMemberId(),destFile.getAbsolutePath(),LogUtil.cost());
				copyNums++;
			} catch (IOException e) {
				LogUtil.getCoreLog().error("copy from:{} to:{}-{} error:{}",src.getAbsolutePath(),this.getMemberId(),destFile.getAbsolutePath(),e);
				e.printStackTrace();
				// Removes a partly written destination so that a later run does not skip it as
				// already present.
				FileUtils.deleteQuietly(destFile);
			}

		}
		return copyNums;
	}

	public static Integer getTotalBucketNumber(Region region){
		// The cast requires a partitioned region; any other region type fails with
		// ClassCastException.
		PartitionedRegion pregion= (PartitionedRegion) region;
		int totalBuckets = pregion.getAttributes().getPartitionAttributes().getTotalNumBuckets();
		return totalBuckets;
	}

	@Override
	public String getId() {
		return this.getClass().getName();
	}
	/**
	 * Returning false tells the function service not to re-execute this function when a member
	 * fails.
	 */
	public boolean isHA() {
		return false;
	}



}
