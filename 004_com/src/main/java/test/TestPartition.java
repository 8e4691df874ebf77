/*
 * Builds a made-up layout of 113 buckets spread over localhost servers, one per port index. It
 * runs CurationUtils.doPartition on that layout and logs both the layout and the resulting
 * partitions. Bucket ids are taken from the front of one shared list, so every server gets a
 * disjoint set and all 113 ids are used exactly once.
 */
package test;

import com.gemstone.gemfire.distributed.internal.ServerLocation;
import com.draledor.adf.connector.adf.function.RegionMetaData;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.curation.actors.rdd.RegionPartition;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.RandomUtils;

public class TestPartition {
    public static void main(String[] args) {
        ADFConfigHelper.initConfig("env.properties");
        ADFConfigHelper.initLog4j("log4j2-adf.xml");
        Set<Integer> ids2 = new HashSet();
        for (int i = 0; i < 113; i++) {
            ids2.add(i);
        }
        List<Integer> ids = new ArrayList<>(ids2);
        RegionMetaData mdata = new RegionMetaData();
        mdata.setTotalBuckets(113);
        HashMap<ServerLocation, HashSet<Integer>> slm = new HashMap<>();
        int left = 113;
        int index = 0;
        int count = 0;
        int n;
        // Each pass gives a new server 8 to 12 buckets, since RandomUtils.nextInt excludes its
        // upper bound. The loop stops once the next draw would use up or pass what is left, so
        // left always stays above zero.
        while (true) {
            n = RandomUtils.nextInt(8, 13);
            if (left - n <= 0) {
                break;
            }
            left -= n;
            count = count + n;
            HashSet<Integer> set = setBucket(index, n, ids);
            ServerLocation location = new ServerLocation("localhost", index);
            slm.put(location, set);
            index++;
        }
        // count plus left is always 113, so n here equals left and lies between 1 and 12. For
        // example, if 7 are left and the draw was 10, the last server gets the final 7 ids.
        n = 113 - count;
        HashSet<Integer> set = setBucket(index, n, ids);
        ServerLocation location = new ServerLocation("localhost", index);
        slm.put(location, set);
        mdata.setServerBucketMap(slm);
        for (Map.Entry<ServerLocation, HashSet<Integer>> e : mdata.getServerBucketMap().entrySet()) {
            LogUtil.getCoreLog().info(e.getKey().getPort() + ":" + e.getValue());
        }
        List<RegionPartition> list = CurationUtils.doPartition(mdata, 7, 3);
        for (RegionPartition p : list) {
            LogUtil.getCoreLog().info("partition:{}:{}", p.partitionId, p.bucketIds);
        }
    }

    /**
     * Removes the first num ids from ids and returns them as a set. The list shrinks on every
     * call, so asking for more ids than remain makes get throw IndexOutOfBoundsException.
     */
    static HashSet<Integer> setBucket(int partitionId, int num, List<Integer> ids) {
        ServerLocation location = new ServerLocation();
        HashSet<Integer> set = new HashSet<>();
        for (int i = 0; i < num; i++) {
            Integer id = ids.get(0);
            set.add(id);
            ids.remove(0);
        }
        return set;
    }
}
