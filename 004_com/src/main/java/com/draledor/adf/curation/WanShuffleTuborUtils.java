/*
 * Looks up the timestamp recorded for a shuffle key in a shared region that holds JSON entries.
 */
package com.draledor.adf.curation;

import com.gemstone.gemfire.cache.Region;
import com.draledor.adf.curation.cache.ShuffleDiskCacheVo;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

public class WanShuffleTuborUtils {
    public static final String R_SHUFFLE_TIMESTAMP = "/_COMPUTE/SHUFFLE_CACHE";
    public static final Map<String, Integer> metaRegionNames = new HashMap<>();

    /**
     * Returns -1 when the key has no entry or when any step fails, including the region lookup,
     * the String cast or the JSON parsing. The error is logged at info level only.
     */
    public static long getShuffleTimestamp(String shuffleKey){
        try{
            Region region = RegionHelper.getRegion(R_SHUFFLE_TIMESTAMP);
            String json = (String)region.get(shuffleKey);
            ShuffleDiskCacheVo vo = JsonUtils.jsonToObject(json, ShuffleDiskCacheVo.class);
            LogUtil.getCoreLog().info("shuffleKey:{},vo:{}", shuffleKey, vo);
            if(vo==null){
                return -1L;
            }else{
                return vo.getTimestamp();
            }
        }catch(Exception e){
            LogUtil.getCoreLog().info("shuffleKey:{},error:{}", shuffleKey, e.getMessage());
            return -1L;
        }
    }

}
