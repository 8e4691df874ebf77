/*
 * Static helpers for indexing grid region entries with Lucene. buildDocument turns a PDX or Map
 * value into a Lucene Document. It does this in four steps: it creates a JSON id, copies every
 * field, concatenates the non-reserved values into _text_, and adds derived _location_ and
 * _temporal_ maps, after which each field is passed to AdfFieldHelper. Comma-separated "field
 * [asc|desc]" order strings become either a Lucene Sort or a parallel SortValue array, and in
 * every case an ascending _id_ tie-break comes last. Other helpers map paging onto sampled
 * TopEntry positions, convert sort values between BytesRef, wrapper and string forms, and locate
 * per-node index directories. Bucket sets found on disk are cached in one shared map keyed by
 * region path.
 */
package com.draledor.adf.curation.indexer;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.data.ReservedFields;
import com.draledor.adf.grid.indexer.AdfFieldType;
import com.draledor.adf.grid.indexer.lucene.AdfFieldHelper;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.BytesRefWrapper;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.SortValue;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.TopEntriesCollector;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.TopEntry;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.util.BytesRef;

/**
 * Holds static members only; there is no instance state, and the one mutable piece is the shared
 * bucket cache.
 */
public final class AdfLuceneHelper {
    // Reserved fields that are not copied into the full-text field
    private static final String[] EXCLUDE_TEXTFIELDS = {
        "_grid_id_",
        "_region_path_",
        "_root_",
        "_version_",
        "_id_",
        "_deleted_",
        "_tvt_",
        "_tvf_",
        "_txnt_",
        "_txnf_",
        "_un_",
        "_location_latitude_",
        "_location_longitude_"
    };
    /**
     * Callers lowercase field names before checking this list, so the exclusion ignores case; that
     * match only works because every entry is itself lowercase.
     */
    private static final List<String> EXCLUDE_TEXTFIELDS_LIST = Arrays.asList(EXCLUDE_TEXTFIELDS);
    /**
     * Maps a region path to its bucket ids. An entry is filled once by getExistingBuckets and
     * never refreshed or removed here.
     */
    private static final Map<String, Set<Integer>> CACHE_BUCKETS = new ConcurrentHashMap<>();

    /**
     * The name is "_RTM/" followed by the full path with slashes turned into underscores, then the
     * suffix. For example, path "/orders" with suffix "_idx" gives "_RTM/_orders_idx".
     */
    public static String buildColocatedRegionName(final Region<?, ?> dataRegion, final String suffix) {
        StringBuilder bui = new StringBuilder("_RTM");
        bui.append("/").append(dataRegion.getFullPath().replace("/", "_")).append(suffix);
        return bui.toString();
    }

    /**
     * Build Document from new value of PDX Type.
     *
     * @param regionPath - Full path of Region
     * @param key        - The Cache Key
     * @param value      - PDX object or Map.
     * @return - A Lucene document
     */
    public static Document buildDocument(final String regionPath, final String key, final Object value) {
        // _id_ and _region_path_ are put first, so a PDX field or map key with the same name
        // replaces them. _region_path_ stays the full path, while the id embeds the user path.
        Map<String, Object> m = new HashMap<>();
        m.put("_id_", bulidId(regionPath, key));
        m.put("_region_path_", regionPath);

        StringBuilder text = new StringBuilder(128);
        if (value instanceof PdxInstance) {
            PdxInstance instance = (PdxInstance) value;
            Object fieldVal = null;
            // Every field goes into the map, but only non-reserved ones go into the text.
            // StringBuilder writes a null field value as "null". Word order follows getFieldNames.
            for (String fieldName : instance.getFieldNames()) {
                fieldVal = instance.getField(fieldName);
                if (!EXCLUDE_TEXTFIELDS_LIST.contains(fieldName.toLowerCase())) {
                    text.append(fieldVal).append(" ");
                }
                m.put(fieldName, fieldVal);
            }
        } else if (value instanceof Map) {
            // The whole of m is iterated here, including _id_ and _region_path_; both are in the
            // exclusion list, so neither reaches the text. HashMap order is unspecified, so the
            // word order in _text_ is arbitrary. Values that are neither PDX nor Map yield only
            // the id, the path and an empty _text_.
            m.putAll((Map<String, Object>) value);
            m.forEach((k, v) -> {
                if (!EXCLUDE_TEXTFIELDS_LIST.contains(k.toLowerCase())) {
                    text.append(v).append(" ");
                }
            });
        }
        // Each value is followed by one space, so only the final space is cut. For example, "a b "
        // becomes "a b".
        if (text.length() > 0) {
            text.replace(text.length() - 1, text.length(), "");
        }
        m.put("_text_", text.toString());
        // The derived maps are added after _text_ is stored, so their values never appear in the
        // full-text field.
        m = addLonLatIfExist(m);
        m = addTemporalIfExist(m);
        return buildDocument(regionPath, m);
    }

    /**
     * Returns null for a null or empty map; the public buildDocument never passes one. A field
     * whose addField call throws is logged and skipped, so the document may lack that field while
     * the rest are still added.
     */
    private static Document buildDocument(String path, final Map<String, Object> m) {
        if (m == null || m.isEmpty()) {
            return null;
        }
        Document doc = new Document();
        for (Map.Entry<String, Object> entry : m.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            try {
                doc = AdfFieldHelper.addField(doc, path, name, value);
            } catch (Exception e) {
                LogUtil.getCoreLog().error("AdfFieldHelper.addField path:{}," + "name:{},value:{} , error:{}",
                    new Object[]{path, name, value, e});
            }
        }
        return doc;
    }

    /**
     * Build Document ID as JSON of the user region path and the region key.
     *
     * @param regionPath - Full path of Region
     * @param key        - The Cache Key
     * @return - The document id
     */
    public static String bulidId(String regionPath, String key) {
        // The id is a JSON object of the user region path and the key. buildKeyfromId reverses it
        // by parsing the JSON and reading regionKey.
        JsonObject jsonKey = JsonObject.create();
        jsonKey.append("_region_path_", GridPathNameUtil.getUserPath(regionPath));
        jsonKey.append("regionKey", key);
        return jsonKey.toJson();
    }

    public static String buildKeyfromId(Document doc) {
        String docId = doc.get("_id_");
        Map<String, String> map = JsonUtils.jsonToObject(docId, HashMap.class);
        return map.get("regionKey");
    }

    /**
     * Mirrors constructSortCriteria but yields only a type and direction per position, with no
     * field names. With no order string, the result is [id STRING asc], or [spatial DOUBLE asc, id
     * STRING asc] when includeSpatial is set.
     */
    public static SortValue[] constructQueueSortCriteria(final String path, final String orderBys,
        final boolean includeSpatial, final int spatialSortOrder) {
        if (StringUtils.isEmpty(orderBys)) {
            if (includeSpatial) {
                SortValue[] sortValues = new SortValue[2];
                SortValue spatialSort = new SortValue();
                spatialSort.setAsc(true);
                spatialSort.setType(SortValue.Type.DOUBLE);
                sortValues[0] = spatialSort;
                SortValue idSort = new SortValue();
                idSort.setAsc(true);
                idSort.setType(SortValue.Type.STRING);
                sortValues[1] = idSort;
                return sortValues;
            } else {
                SortValue[] sortValues = new SortValue[1];
                SortValue idSort = new SortValue();
                idSort.setAsc(true);
                idSort.setType(SortValue.Type.STRING);
                sortValues[0] = idSort;
                return sortValues;
            }
        } else {
            List<SortValue> list = new ArrayList<>();
            // Each comma part is trimmed and split on whitespace. One token sorts ascending. With
            // two tokens, "asc" or "desc" is matched ignoring case, and any other word also means
            // ascending. Three or more tokens are logged and dropped. For example, "price desc,
            // name" gives price descending, then name ascending.
            String[] orders = orderBys.split(",");
            for (String order : orders) {
                String property;
                boolean asc;
                String[] pair = order.trim().split("\\s+");
                if (pair.length == 1) {
                    property = pair[0].trim();
                    asc = true;
                } else if (pair.length == 2) {
                    property = pair[0].trim();
                    String direction = pair[1].trim();
                    if (direction.equalsIgnoreCase("asc")) {
                        asc = true;
                    } else if (direction.equalsIgnoreCase("desc")) {
                        asc = false;
                    } else {
                        asc = true;
                    }
                } else {
                    LogUtil.getCoreLog().error("Unrecognized Sort Parameter,{}", new Object[]{order});
                    continue;
                }
                SortValue sort = new SortValue();
                sort.setAsc(asc);
                // Only the server side looks up the indexed field type; numeric types keep their
                // kind and anything else sorts as STRING. The client side always uses STRING.
                if (ADFRuntime.getRuntime().isServerSide()) {
                    AdfFieldType ft = AdfFieldHelper.getFieldType(path, property);
                    switch (ft) {
                        case DOUBLE: {
                            sort.setType(SortValue.Type.DOUBLE);
                        }
                        break;
                        case LONG: {
                            sort.setType(SortValue.Type.LONG);
                        }
                        break;
                        case FLOAT: {
                            sort.setType(SortValue.Type.FLOAT);
                        }
                        break;
                        case INTEGER: {
                            sort.setType(SortValue.Type.INT);
                        }
                        break;
                        default: {
                            sort.setType(SortValue.Type.STRING);
                        }
                        break;
                    }
                } else {
                    sort.setType(SortValue.Type.STRING);
                }
                list.add(sort);
            }
            // Placement rule: 0 puts spatial first, Integer.MAX_VALUE puts it last, a position
            // past the last index appends it, and otherwise it is inserted there. For example,
            // with two order fields, position 1 puts it between them and position 5 (maxPos 1)
            // appends it.
            if (includeSpatial) {
                SortValue spatialSort = new SortValue();
                spatialSort.setAsc(true);
                spatialSort.setType(SortValue.Type.DOUBLE);
                if (spatialSortOrder == 0) {
                    list.add(0, spatialSort);
                } else if (spatialSortOrder == Integer.MAX_VALUE) {
                    list.add(spatialSort);
                } else {
                    int maxPos = list.size() - 1;
                    if (spatialSortOrder > maxPos) {
                        list.add(spatialSort);
                    } else {
                        list.add(spatialSortOrder, spatialSort);
                    }
                }
            }
            // The ascending id tie-break is always last, so entries with equal sort keys still
            // come out in a fixed order.
            SortValue idSort = new SortValue();
            idSort.setAsc(true);
            idSort.setType(SortValue.Type.STRING);
            list.add(idSort);
            SortValue[] arr = list.toArray(new SortValue[list.size()]);
            return arr;
        }
    }
    
    /**
     * Passes no spatial field, so the -1 position is never used.
     */
    public static Sort constructSortCriteria(final String path, final String orderBys) {
        return constructSortCriteria(path, orderBys, null, -1);
    }

    public static Sort constructSortCriteria(final String path, final String orderBys,
        final SortField spatialSortField, final int spatialSortOrder) {
        // With no order string, the sort is by _id_ ascending with missing ids last, preceded by
        // the spatial field when one is given.
        if (StringUtils.isEmpty(orderBys)) {
            if (spatialSortField == null) {
                SortField pkSort = new SortField("_id_", SortField.Type.STRING, false);
                pkSort.setMissingValue(SortField.STRING_LAST);
                return new Sort(pkSort);
            } else {
                SortField[] newArr = new SortField[2];
                newArr[0] = spatialSortField;
                SortField pkSort = new SortField("_id_", SortField.Type.STRING, false);
                pkSort.setMissingValue(SortField.STRING_LAST);
                newArr[1] = pkSort;
                return new Sort(newArr);
            }
        } else {
            List<SortField> list = new ArrayList<>();
            String[] orders = orderBys.split(",");
            for (String order : orders) {
                String property;
                boolean asc;
                String[] pair = order.trim().split("\\s+");
                if (pair.length == 1) {
                    property = pair[0].trim();
                    asc = true;
                } else if (pair.length == 2) {
                    property = pair[0].trim();
                    String direction = pair[1].trim();
                    if (direction.equalsIgnoreCase("asc")) {
                        asc = true;
                    } else if (direction.equalsIgnoreCase("desc")) {
                        asc = false;
                    } else {
                        asc = true;
                    }
                } else {
                    LogUtil.getCoreLog().error("Unrecognized Sort Parameter,{}", new Object[]{order});
                    continue;
                }
                // Lucene's reverse flag is !asc. Missing values are chosen so that documents
                // lacking the field sort last in both directions. Ascending uses the maximum value
                // or STRING_LAST. Descending uses the minimum or STRING_FIRST, which the reversal
                // moves to the end.
                SortField sf = null;
                if (ADFRuntime.getRuntime().isServerSide()) {
                    AdfFieldType ft = AdfFieldHelper.getFieldType(path, property);
                    switch (ft) {
                        case DOUBLE: {
                            sf = new SortField(property, SortField.Type.DOUBLE, !asc);
                            sf.setMissingValue(asc ? Double.POSITIVE_INFINITY : Double.NEGATIVE_INFINITY);
                        }
                        break;
                        case LONG: {
                            sf = new SortField(property, SortField.Type.LONG, !asc);
                            sf.setMissingValue(asc ? Long.MAX_VALUE : Long.MIN_VALUE);
                        }
                        break;
                        case FLOAT: {
                            sf = new SortField(property, SortField.Type.FLOAT, !asc);
                            sf.setMissingValue(asc ? Float.POSITIVE_INFINITY : Float.NEGATIVE_INFINITY);
                        }
                        break;
                        case INTEGER: {
                            sf = new SortField(property, SortField.Type.INT, !asc);
                            sf.setMissingValue(asc ? Integer.MAX_VALUE : Integer.MIN_VALUE);
                        }
                        break;
                        default: {
                            sf = new SortField(property, SortField.Type.STRING, !asc);
                            sf.setMissingValue(asc ? SortField.STRING_LAST : SortField.STRING_FIRST);
                        }
                        break;
                    }
                } else {
                    sf = new SortField(property, SortField.Type.STRING, !asc);
                    sf.setMissingValue(asc ? SortField.STRING_LAST : SortField.STRING_FIRST);
                }
                list.add(sf);
            }
            // Uses the same placement rule as the SortValue version, so both builders line up
            // position by position.
            if (spatialSortField != null) {
                if (spatialSortOrder == 0) {
                    list.add(0, spatialSortField);
                } else if (spatialSortOrder == Integer.MAX_VALUE) {
                    list.add(spatialSortField);
                } else {
                    int maxPos = list.size() - 1;
                    if (spatialSortOrder > maxPos) {
                        list.add(spatialSortField);
                    } else {
                        list.add(spatialSortOrder, spatialSortField);
                    }
                }
            }
            SortField pkSort = new SortField("_id_", SortField.Type.STRING, false);
            pkSort.setMissingValue(SortField.STRING_LAST);
            list.add(pkSort);
            SortField[] arr = list.toArray(new SortField[list.size()]);
            return new Sort(arr);
        }
    }

    /**
     * Finds which sample block holds the record just before the page start. For example, page 3 of
     * size 10 with block 8 gives startPos 20, and (20 - 1) / 8 = 2. Page 1, a null sample or an
     * empty sample gives 0.
     */
    public static int getFirstSampleIndexByPage(final TopEntriesCollector sample, final int pageNo,
        final int pageSize, final int block) {
        if (sample != null && sample.size() > 0) {
            int startPos = (pageNo - 1) * pageSize;
            if (startPos > 0) {
                return ((startPos - 1) / block);
            }
        }
        return 0;
    }

    /**
     * Adds up each entry's gap and returns the index of the first entry where the running total
     * passes the limit. For example, gaps 5, 5, 5 with limit 12 give totals 5, 10, 15, so the
     * result is index 2. If the limit is never passed, it returns the last index; a null or empty
     * sample gives 0.
     */
    public static int getLastSampleIndexByLimit(final TopEntriesCollector sample, final int limit) {
        if (sample != null && sample.size() > 0) {
            int i = 0;
            for (TopEntry entry : sample.getEntries()) {
                i += entry.getGap().intValue();
                if (i > limit) {
                    return sample.getEntries().indexOf(entry);
                }
            }
            return sample.size() - 1;
        }
        return 0;
    }

    /**
     * Runs only when both coordinates are present. Each coordinate is parsed from its toString, so
     * a non-numeric value makes parseDouble throw out of buildDocument. The original latitude and
     * longitude fields remain in the map beside _location_.
     */
    private static Map<String, Object> addLonLatIfExist(Map<String, Object> value) {
        if (value.containsKey(ReservedFields.LOCATION_LATITUDE.fieldName()) &&
            value.containsKey(ReservedFields.LOCATION_LONGITUDE.fieldName())) {
            Double latitude =
                Double.parseDouble(value.get(ReservedFields.LOCATION_LATITUDE.fieldName()).toString());
            Double longitude =
                Double.parseDouble(
                    value.get(ReservedFields.LOCATION_LONGITUDE.fieldName()).toString());
            Map<String, Double> locationAttrMap = new HashMap<String, Double>();
            locationAttrMap.put(ReservedFields.LOCATION_LATITUDE.fieldName(), latitude);
            locationAttrMap.put(ReservedFields.LOCATION_LONGITUDE.fieldName(), longitude);
            value.put("_location_", locationAttrMap);
        }
        return value;
    }

    /**
     * All four reserved temporal fields must be present; if any is missing, nothing is added. Each
     * value is parsed from its toString as a long and copied into a nested map under _temporal_.
     */
    private static Map<String, Object> addTemporalIfExist(Map<String, Object> value) {
        if (value.containsKey(ReservedFields.TEMPORAL_VALID_FROM.fieldName()) &&
            value.containsKey(ReservedFields.TEMPORAL_VALID_TO.fieldName()) &&
            value.containsKey(ReservedFields.TEMPORAL_WRITTEN_TIME.fieldName()) &&
            value.containsKey(ReservedFields.TEMPORAL_WRITTEN_TIME_END.fieldName())) {
            Map<String, Long> temporalAttrMap = new HashMap<String, Long>();
            Long validFrom =
                Long.parseLong(value.get(ReservedFields.TEMPORAL_VALID_FROM.fieldName()).toString());
            Long validTo =
                Long.parseLong(value.get(ReservedFields.TEMPORAL_VALID_TO.fieldName()).toString());
            Long writtenTime =
                Long.parseLong(value.get(ReservedFields.TEMPORAL_WRITTEN_TIME.fieldName()).toString());
            Long writtenTimeEnd =
                Long.parseLong(
                    value.get(ReservedFields.TEMPORAL_WRITTEN_TIME_END.fieldName()).toString());
            temporalAttrMap.put(ReservedFields.TEMPORAL_VALID_FROM.fieldName(), validFrom);
            temporalAttrMap.put(ReservedFields.TEMPORAL_VALID_TO.fieldName(), validTo);
            temporalAttrMap.put(ReservedFields.TEMPORAL_WRITTEN_TIME.fieldName(), writtenTime);
            temporalAttrMap.put(ReservedFields.TEMPORAL_WRITTEN_TIME_END.fieldName(), writtenTimeEnd);
            value.put("_temporal_", temporalAttrMap);
        }
        return value;
    }

    /**
     * Unwraps each BytesRefWrapper into its BytesRef and leaves other values as they are, building
     * a new array. A null input gives null. It is the inverse of parseBytesRef.
     */
    public static final Object[] parseSortValue(final Object[] value) {
        if (value != null) {
            Object[] field = new Object[value.length];
            for (int i = 0; i < value.length; i++) {
                Object obj = value[i];
                if (obj instanceof BytesRefWrapper) {
                    field[i] = ((BytesRefWrapper) obj).getBytesRef();
                } else {
                    field[i] = obj;
                }
            }
            return field;
        }
        return null;
    }
    
    /**
     * Builds a FieldDoc that holds only the unwrapped sort values, with doc 0 and score 0.
     */
    public static FieldDoc toFieldDoc(final Object[] sortValue) {
        FieldDoc f = new FieldDoc(0,0.0f,parseSortValue(sortValue));
        return f;
    }

    /**
     * Wraps each BytesRef in a BytesRefWrapper and copies other values unchanged into a new array;
     * a null input gives null.
     */
    public static final Object[] parseBytesRef(final Object[] value) {
        if (value != null) {
            Object[] field = new Object[value.length];
            for (int i = 0; i < value.length; i++) {
                Object obj = value[i];
                if (obj instanceof BytesRef) {
                    BytesRefWrapper wrapper = new BytesRefWrapper((BytesRef) obj);
                    field[i] = wrapper;
                } else {
                    field[i] = obj;
                }
            }
            return field;
        }
        return null;
    }

    /**
     * Decodes wrapped BytesRef values as UTF-8 strings and keeps the other values; a null input
     * gives null.
     */
    public static final Object[] convertSortValueToString(final Object[] value) {
        if (value != null) {
            Object[] field = new Object[value.length];
            for (int i = 0; i < value.length; i++) {
                Object obj = value[i];
                if (obj instanceof BytesRefWrapper) {
                    BytesRef br = ((BytesRefWrapper) obj).getBytesRef();
                    field[i] = br.utf8ToString();
                } else {
                    field[i] = obj;
                }
            }
            return field;
        }
        return null;
    }

    /**
     * The directory is workPath/lucene/nodeName/regionPath, so each node keeps its own tree. An
     * empty or null regionPath gives null.
     */
    public static File getMmapPath(final String regionPath) {
        if (StringUtils.isEmpty(regionPath)) {
            return null;
        }
        String workPath = ADFConfigHelper.getWorkPath();
        String nodeName = ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.NODE_NAME);
        Path path = Paths.get(workPath, "lucene", nodeName, regionPath);
        return path.toFile();
    }

    /**
     * Same layout as the region directory, with one extra level named by the bucket id. For
     * example, bucket 7 of "orders" is .../lucene/<node>/orders/7.
     */
    public static File getMmapPath(final String regionPath, final int bucketId) {
        if (StringUtils.isEmpty(regionPath)) {
            return null;
        }
        String workPath = ADFConfigHelper.getWorkPath();
        String nodeName = ADFConfigHelper.getConfig(ADFConfigHelper.ITEMS.NODE_NAME);
        Path path = Paths.get(workPath, "lucene", nodeName, regionPath, String.valueOf(bucketId));
        return path.toFile();
    }

    /**
     * On the first call for a path, lists the region directory and parses each subdirectory name
     * as a bucket id; a non-numeric name makes Integer.valueOf throw. The set is cached even when
     * empty, and later calls return that same set without rescanning. The check and put are not
     * atomic, so two threads may both scan and the last put wins.
     */
    public static Set<Integer> getExistingBuckets(final String regionPath) {
        if (CACHE_BUCKETS.containsKey(regionPath)) {
            return CACHE_BUCKETS.get(regionPath);
        } else {
            Set<Integer> buckets = new HashSet<>();
            File f = getMmapPath(regionPath);
            if (f.exists()) {
                Arrays.stream(f.listFiles()).forEach(file -> {
                    if (file.isDirectory()) {
                        buckets.add(Integer.valueOf(file.getName()));
                    }
                });
            }
            CACHE_BUCKETS.put(regionPath, buckets);
            return buckets;
        }
    }

    /**
     * Backslashes are escaped before quotes so that the backslashes added for quotes are not
     * doubled. For example, a"b\c becomes a\"b\\c.
     */
    public static String keyword(String str) {
        return str.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
