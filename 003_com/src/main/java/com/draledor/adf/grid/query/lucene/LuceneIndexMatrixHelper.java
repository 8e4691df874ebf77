/*
 * Caches Lucene query pages for the grid: index blocks and result collectors are stored under a
 * string key derived from every query parameter plus a block number. Server-side code reads and
 * writes the fixed index and result regions directly, while each client grid gets its own local
 * region that initClientRegion creates and registers in the static grid-to-path map before any
 * lookup or watchQuery for that grid. The remaining helpers read the first or last key of a
 * collector, expand a join condition into qualified field lists, and check that join order-bys use
 * the join fields.
 */
package com.draledor.adf.grid.query.lucene;

import com.gemstone.gemfire.cache.ExpirationAction;
import com.gemstone.gemfire.cache.ExpirationAttributes;
import com.gemstone.gemfire.cache.InterestResultPolicy;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.client.ClientCacheFactory;
import com.gemstone.gemfire.cache.client.ClientRegionFactory;
import com.gemstone.gemfire.cache.client.ClientRegionShortcut;
import com.gemstone.gemfire.cache.client.Pool;
import com.gemstone.gemfire.cache.client.internal.ServerRegionProxy;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.LuceneParam;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.TopEntriesCollector;
import com.draledor.adf.grid.manager.GridManager;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.springframework.util.ReflectionUtils;

public class LuceneIndexMatrixHelper {
    private static final String R_INDEX = "/_RTM/Lucene/Index";
    private static final String R_Result = "/_RTM/Lucene/Result";
    /**
     * Read from configuration once, when the class loads.
     */
    public static int BATCH_SIZE = ADFConfigHelper.getInteger(ADFConfigHelper.ITEMS.LUCENE_BATCHSIZE);

    /**
     * Maps a grid id to the local index region path built for it; filled only by initClientRegion.
     */
    private static final Map<String, String> gridToPrefix = new ConcurrentHashMap<>();
    /**
     * Source of the numbered prefixes; each new grid takes the next value, starting at 1.
     */
    private static final AtomicInteger prefixIndex = new AtomicInteger(0);

    public static Region getIndexRegion() {
        return RegionHelper.getRegion(R_INDEX);
    }

    public static Region getResultRegion() {
        return RegionHelper.getRegion(R_Result);
    }

    /**
     * Uses the current page number as the block index.
     */
    private static String makeKey(LuceneParam lParam) {
        return makeKey(lParam, lParam.getPageNo());
    }

    /**
     * Any parameter that changes the result must appear here, or two different queries would share
     * cache entries. For example, path "/p", query "x", filter "f", orderBys "o", block 2 and page
     * size 10 with no spatial or temporal part give "/p//xfo//2//10". Query, filter and orderBys
     * are joined with no separator, and null values append as "null".
     */
    private static String makeKey(LuceneParam lParam, int blockIndex) {
        StringBuilder builder = new StringBuilder();
        builder.append(lParam.getPath()).append("//");
        builder.append(lParam.getQuery()).append(lParam.getFilter()).append(lParam.getOrderBys());
        if (lParam.isSpatialOp()) {
            builder.append("//").append(lParam.getLatitude()).append("//").append(lParam.getLongitude()).append("//")
                    .append(lParam.getDistance()).append("//").append(lParam.getSortOrder());
        }
        if (lParam.isTemporalOp()) {
            if (lParam.isValidAtPointType()) {
                builder.append("//").append(lParam.getValidAt()).append("//").append(lParam.getAsOf());
            } else {
                builder.append("//").append(lParam.getValidAtStart()).append("//").append(lParam.getValidAtEnd()).append("//").append(lParam.getAsOfStart()).append("//")
                        .append(lParam.getAsOfEnd());
            }
        }
        builder.append("//").append(blockIndex);
        builder.append("//").append(lParam.getPageSize());
        if (lParam.isWithJoin() && lParam.getJoinParts() != null) {
            // The join side's key is built recursively with block 0 and appended, so one key
            // covers both sides of the join.
            builder.append("//join//").append(makeKey(new LuceneParam(lParam.getJoinParts()), 0));
        }
        return builder.toString();
    }

    /**
     * On the server the shared index region is read directly. On a client the region path picks
     * the grid, and the lookup goes through that grid's local region. This needs initClientRegion
     * to have run for that grid. The path argument is used only on the client.
     */
    public static IndexMatrixBlock getCachedIndexMatrix(String path, LuceneParam lParam, int blockIndex) {
        String key = makeKey(lParam, blockIndex);
        if (ADFRuntime.getRuntime().isServerSide()) {
            IndexMatrixBlock matrix = (IndexMatrixBlock) getIndexRegion().get(key);
            return matrix;
        }
        String gridId = RegionHelper.getGridIdByRegionPath(path);
        IndexMatrixBlock matrix = getClientIndexRegion(gridId).get(key);
        return matrix;
    }

    /**
     * Returns the block just before blockIndex. For block 0 it returns null.
     */
    public static IndexMatrixBlock getPrevBlock(String path, LuceneParam lParam, int blockIndex) {
        if (blockIndex > 0) {
            IndexMatrixBlock block = getCachedIndexMatrix(path, lParam, blockIndex - 1);
            if (block != null) {
                return block;
            }
        }
        return null;
    }

    /**
     * Both cache writers always target the fixed server-path regions, whatever side calls them.
     */
    public static void cacheIndex(LuceneParam lParam, int blockIndex, IndexMatrixBlock block) {
        getIndexRegion().put(makeKey(lParam, blockIndex), block);
    }

    public static void cacheResult(LuceneParam lParam, TopEntriesCollector collector, int blockIndex) {
        if (collector != null) {
            getResultRegion().put(makeKey(lParam, blockIndex), collector);
        }
    }

    public static TopEntriesCollector getCachedResult(LuceneParam lParam, int blockIndex) {
        return (TopEntriesCollector) getResultRegion().get(makeKey(lParam, blockIndex));
    }

    /**
     * Only the entries for the parameter's start block are removed; other blocks of the same query
     * stay cached.
     */
    public static void invalidCache(LuceneParam lParam) {
        getResultRegion().remove(makeKey(lParam, lParam.getStartBlockIndex()));
        getIndexRegion().remove(makeKey(lParam, lParam.getStartBlockIndex()));
    }

    public static void invalidResultCache(LuceneParam lParam, int blockIndex) {
        // Unlike remove, Region.destroy throws EntryNotFoundException when the key is absent.
        getResultRegion().destroy(makeKey(lParam, blockIndex));
    }

    public static Region<String, IndexMatrixBlock> getClientIndexRegion(String gridId) {
        return RegionHelper.getRegion(gridToPrefix.get(gridId));
    }

    /**
     * Registers interest in the key of the current page and receives both keys and values. The
     * interest is not durable.
     */
    public static void watchQuery(String gridId, LuceneParam queryParam) {
        getClientIndexRegion(gridId).registerInterest(makeKey(queryParam), InterestResultPolicy.KEYS_VALUES, false, true);
    }

    /**
     * The early return makes repeated calls for the same grid no-ops, so each grid gets its own
     * region only once.
     */
    public static void initClientRegion(String gridId) {
        if (gridToPrefix.get(gridId) != null) {
            return;
        }
        int index = prefixIndex.incrementAndGet();
        // per-grid local path prefix, zero-padded to 4 digits
        String prefix = "/grid" + StringUtils.leftPad("" + index, 4, "0");
        String fullpath = prefix + R_INDEX;
        gridToPrefix.put(gridId, fullpath);
        boolean mutiUser = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.CLINET_MULTIPLE_USER);
        ClientRegionFactory regionFactory = null;
        Pool pool = GridManager.getInstance().getGemFirePool(gridId);
        // In multi-user mode the region is a plain proxy with no local storage. Otherwise entries
        // are cached on the heap under LRU eviction and destroyed locally 20 seconds after they
        // are created.
        if (mutiUser) {
            regionFactory = ClientCacheFactory.getAnyInstance().createClientRegionFactory(ClientRegionShortcut.PROXY);
            regionFactory.setPoolName(pool.getName());
        } else {
            regionFactory = ClientCacheFactory.getAnyInstance().createClientRegionFactory(ClientRegionShortcut.CACHING_PROXY_HEAP_LRU);
            regionFactory.setPoolName(pool.getName());
            ExpirationAttributes expiration = new ExpirationAttributes(20, ExpirationAction.LOCAL_DESTROY);
            regionFactory.setEntryTimeToLive(expiration);
        }

        Region indexRegion = RegionHelper.createProxyRegion(gridId, fullpath, regionFactory);
        // point the local region at the server-side index region
        try {
            // The region is created under the prefixed local path. Its server proxy's regionName
            // and its fullPath are then both overwritten with the shared index path, so that
            // server operations made through it name that region. These are private fields,
            // reached by reflection, and any failure is wrapped in ADFException.
            Field field = ReflectionUtils.findField(indexRegion.getClass(), "srp");
            field.setAccessible(true);
            ServerRegionProxy srp = (ServerRegionProxy) field.get(indexRegion);
            field.setAccessible(false);
            field = srp.getClass().getDeclaredField("regionName");
            field.setAccessible(true);
            field.set(srp, R_INDEX);
            field.setAccessible(false);
            field = indexRegion.getClass().getDeclaredField("fullPath");
            field.setAccessible(true);
            field.set(indexRegion, R_INDEX);
            field.setAccessible(false);
        } catch (Exception e) {
            throw new ADFException(e);
        }
        LogUtil.getCoreLog().info("Create index cache region for grid:{} , regions:{}", gridId, fullpath);
    }

    /**
     * getMin and getMax return the keys of the collector's first and last entries. They return
     * null for a null or empty collector.
     */
    public static final Object getMin(TopEntriesCollector collector) {
        if (collector != null && collector.size() > 0) {
            return collector.getEntries().get(0).getKey();
        } else {
            return null;
        }
    }

    public static final Object getMax(TopEntriesCollector collector) {
        if (collector != null && collector.size() > 0) {
            return collector.getEntries().get(collector.size() - 1).getKey();
        } else {
            return null;
        }
    }

    /**
     * Expands a join condition into a pair of qualified field lists. A bare name is prefixed with
     * both paths, and an "a=b" pair is prefixed per side unless that side already contains a dot.
     * For example, "id, x=B2.y" with paths A and B gives ["A.id,A.x", "B.id,B2.y"].
     */
    public static final String[] constuctJoin(String joinCondition, String path1, String path2) {
        String[] parts = joinCondition.split(",");
        if (parts.length > 0) {
            if (parts.length != 1) {
                String[] leftFieldName = new String[parts.length];
                String[] rightFieldName = new String[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    String equalitorString = parts[i].trim();
                    if (equalitorString.contains("=")) {
                        String[] sides = equalitorString.split("=");
                        // If an equality part does not split into exactly two sides, its slots
                        // stay null, and String.join writes them as "null".
                        if (sides != null && sides.length == 2) {
                            if (sides[0].indexOf(".") < 0) {
                                sides[0] = path1 + "." + sides[0];
                            }
                            if (sides[1].indexOf(".") < 0) {
                                sides[1] = path2 + "." + sides[1];
                            }
                            leftFieldName[i] = sides[0];
                            rightFieldName[i] = sides[1];
                        }
                    } else {
                        leftFieldName[i] = path1 + "." + equalitorString;
                        rightFieldName[i] = path2 + "." + equalitorString;
                    }
                }
                return new String[] {String.join(",", leftFieldName), String.join(",", rightFieldName)};
            } else {
                String equalitorString = parts[0].trim();
                if (!equalitorString.contains("=")) {
                    return new String[] {path1 + "." + equalitorString, path2 + "." + equalitorString};
                } else {
                    String[] sides = equalitorString.split("=");
                    // A single equality that does not split into exactly two sides falls through
                    // and returns null.
                    if (sides != null && sides.length == 2) {
                        if (sides[0].indexOf(".") < 0) {
                            sides[0] = path1 + "." + sides[0];
                        }
                        if (sides[1].indexOf(".") < 0) {
                            sides[1] = path2 + "." + sides[1];
                        }
                        return new String[] {sides[0], sides[1]};
                    }
                }
            }
        }
        return null;
    }

    /**
     * Checks that the leading order-by fields are join fields. If this check fails it throws
     * ADFException, and an empty joinParts is rejected with one too.
     */
    public static final void processSort(String orderBys, String joinParts, String path) {
        StringBuffer processedOrderBys = new StringBuffer();
        if (StringUtils.isEmpty(joinParts)) {
            throw new ADFException("Invalid Join parts - Both join parts being used to determine equality "
                    + "(using the on parameter) can not be empty");
        }
        String[] joins = joinParts.split(",");
        // Keys are the field name after the first dot, kept only when the prefix matches path
        // ignoring case, or the bare name when there is no dot. Values are the join strings as
        // written.
        HashMap<String, String> map = new HashMap<>();
        for (int i = 0; i < joins.length; i++) {
            String join = joins[i].trim();
            if (join.indexOf(".") >= 0) {
                String[] pathParts = join.trim().split("[.]");
                if (pathParts[0].equalsIgnoreCase(path)) {
                    map.put(pathParts[1], join);
                }
            } else {
                map.put(join, join);
            }
        }
        int i = map.keySet().size();
        if (!StringUtils.isEmpty(orderBys)) {

            String[] orders = orderBys.trim().split(",");
            for (int k = 0; k < orders.length; k++) {
                String order = orders[k];
                String[] pair = order.trim().split("\\s+");
                if (pair.length > 0) {
                    String property = pair[0].trim();
                    // Only the first map.size() order-bys are checked, and later ones are ignored.
                    // For example, with joinParts "A.id,A.ts", path "A" and orderBys "id asc, name
                    // desc", the map is {id, ts}. Then "name" at k=1 is checked and not found, so
                    // the method throws.
                    if (k >= map.size()) {
                        return;
                    }
                    // Only membership is tested, not the position of the field in the join list.
                    if (!map.containsKey(property)) {
                        throw new ADFException("Invalid OrderBys in Join parts - Both join parts must be sorted"
                                + " by the fields being used to determine equality (using the on parameter)" + " and placed in order");
                    } else {
                        processedOrderBys.append(property).append(" asc,");
                        i++;
                    }

                }
            }
        }
    }

}
