/*
 * Checks whether a row's values in a set of columns match some record in another region, as a
 * foreign-key check. The spec string has the form "cols:path[,fcols]". The left side lists the
 * row's columns. The right side names the target region and can add the matching target columns,
 * which otherwise default to the same names. Results are remembered per counter in the variables
 * "existKeys" and "notExistKeys", keyed by the JSON of the target-side key, so a key seen before
 * skips the region scan.
 */
package com.draledor.adf.grid.plugin.core.rule.function;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.plugin.core.rule.domain.IRuleCounter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

@RemoteService(securityCheckFlag = false)
public class CheckFKRule {

    /**
     * Returns false for an empty spec, a spec without exactly one colon, or column lists of
     * different lengths. Example: with "a,b:/orders,x,y", the row's a is compared to field x and b
     * to field y of each record in /orders.
     */
    public static boolean hasFK(IRuleCounter rc, String columnNames, Object key, Map<String, String> cells) {
        if (!StringUtils.isEmpty(columnNames)) {
            // Splitting "a:b:c" gives three parts, so such a spec is rejected and false is
            // returned.
            String[] parts = columnNames.split(":");
            if (parts != null && parts.length == 2) {
                String original = parts[0];
                String foreign = parts[1];

                String[] cols1 = original.split(",");
                String[] cols2 = cols1;
                String fkPath = foreign;
                // With no comma in the right side, the target columns are cols1 itself, so
                // "id:/users" matches the field id.
                if (foreign.indexOf(",") > -1) {
                    fkPath = foreign.substring(0, foreign.indexOf(","));
                    cols2 = foreign.substring(foreign.indexOf(",") + 1).split(",");
                }

                JsonObject tkey = JsonObject.create();
                JsonObject fkey = JsonObject.create();
                // When the two column lists differ in length, the check returns false.
                if (cols1 != null && cols2 != null && cols1.length == cols2.length) {
                    for (int i = 0; i < cols1.length; i++) {
                        String colName1 = cols1[i];
                        String colName2 = cols2[i];
                        // Values are read from the row by the source column name, so fkey holds
                        // the row's values under the target names; fkey drives both the cache
                        // lookup and the record match.
                        String value = cells.get(cols1[i]);
                        tkey = tkey.append(colName1, value);
                        fkey = fkey.append(colName2, value);
                    }
                } else {
                    return false;
                }

                // The caches live on the counter, so every call that gets the same rc shares them.
                Map existKeys = (Map) rc.getVar("existKeys");
                Map notExistKeys = (Map) rc.getVar("notExistKeys");

                if (existKeys != null && existKeys.containsKey(fkey.toJson())) {
                    return true;
                }

                if (notExistKeys != null && notExistKeys.containsKey(fkey.toJson())) {
                    return false;
                }

                // New maps are stored through putVar only when a result is recorded below.
                if (existKeys == null) {
                    existKeys = new HashMap<>();
                }
                if (notExistKeys == null) {
                    notExistKeys = new HashMap<>();
                }

                Region r = RegionHelper.getRegion(fkPath);

                Set entrySet = null;
                if (PartitionRegionHelper.isPartitionedRegion(r)) {
                    // For a partitioned region the entries of all buckets are scanned, since the
                    // matching record is stored under its own key, not under the key's JSON.
                    entrySet = ((PartitionedRegion) r).entrySet();
                } else {
                    entrySet = r.entrySet();
                }

                if (entrySet != null) {
                    // A record matches only when every fkey field is non-null in the PDX instance
                    // and equals the row value by equals, so a stored number does not match its
                    // string form. The first match ends the scan and caches a positive result.
                    for (Object o : entrySet) {
                        Map.Entry entry = (Map.Entry) o;
                        PdxInstance pdxInstance = (PdxInstance) entry.getValue();
                        Map map = fkey.toMap();
                        Iterator it = map.keySet().iterator();
                        boolean flag = true;
                        while (it.hasNext()) {
                            String field = it.next().toString();
                            if (!(pdxInstance.getField(field) != null && pdxInstance.getField(field).equals(map.get(field)))) {
                                flag = false;
                                break;
                            }
                        }
                        if (flag) {
                            existKeys.put(fkey.toJson(), null);
                            rc.putVar("existKeys", existKeys);
                            return true;
                        }
                    }
                }

                // Reached when no record matched or there was no entry set; the negative result is
                // cached so later rows with the same key return false at once.
                notExistKeys.put(fkey.toJson(), null);
                rc.putVar("notExistKeys", notExistKeys);
                return false;
            }
        }
        return false;
    }
}
