/*
 * Turns a region entry into a Lucene document, writes it to the bucket's index and reads keys back
 * by query. buildDocument copies every field of a PdxInstance or Map value into a field map. It
 * joins the values not on the exclude list into a "_text_" catch-all and adds "_location_" and
 * "_temporal_" groupings when their source fields are present. It then passes each map entry to
 * addField. findAllKeys reads matches through the inherited SearcherManager and rebuilds each key
 * from the stored "_id_". Closing here depends only on the writer.
 */
package com.draledor.adf.curation.indexer;

import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.data.ReservedFields;
import com.draledor.adf.grid.indexer.AdfField;
import com.draledor.adf.grid.indexer.lucene.AdfLuceneHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field.Store;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.util.BytesRef;

public class CurationIndexRepositoryImpl extends LocalIndexRepositoryImpl {

    /**
     * Field names kept out of "_text_". Callers lowercase the field name before comparing, so
     * "_ID_" and "_id_" are both excluded, and entries here must stay lowercase to match.
     */
    private static final String[] EXCLUDE_TEXTFIELDS = { "_grid_id_", "_region_path_", "_root_", "_version_",
                                                         "_id_", "_deleted_", "_tvt_", "_tvf_", "_txnt_", "_txnf_", "_un_",
                                                         "_location_latitude_", "_location_longitude_" };

    private static final List<String> EXCLUDE_TEXTFIELDS_LIST = Arrays.asList(EXCLUDE_TEXTFIELDS);

    public CurationIndexRepositoryImpl(String regionPath, Integer bucketId, IndexWriter writer) throws IOException {
        super(regionPath, bucketId, writer);
    }

    /**
     * Reads the field called name that is declared directly on cls, so inherited fields are not
     * found, and sets its accessibility back to false afterwards. Any failure, including a missing
     * field or the check below, is logged and returns null. Callers therefore cannot tell a
     * failure from a field whose value is null.
     */
    public static final Object unsafeGet(Class cls, Object inst, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            if (field.isAccessible()) {
                throw new ADFException("Why u use this unsafe method to visit a safe property?");
            }
            field.setAccessible(true);
            Object result = field.get(inst);
            field.setAccessible(false);
            return result;
        } catch (Exception e) {
            LogUtil.getCoreLog().warn("Unsafe invoke failure.Object={},name={}", inst, name, e);
            return null;
        }
    }

    /**
     * With topN above zero, at most topN keys come back in sort order. With topN of zero or less,
     * the query is counted first and that many hits are fetched, so every match is returned. A
     * closed repository gives null; a query with no hits gives an empty list.
     */
    public List<String> findAllKeys(Query query, int topN,
                                    Sort sort) throws IOException {
        if (isClosed()) {
            return null;
        }
        IndexSearcher searcher = searcherManager.acquire();
        List<String> keys = new ArrayList<String>();
        Document doc = null;
        try {
            // count(query) acquires and releases its own searcher, so this total can come from a
            // different snapshot than the searcher used below.
            int count = topN > 0 ? topN : count(query);
            if (count == 0) {
                return keys;
            }
            TopDocs topdocs = searcher.searchAfter(null, query, count, sort);
            for (ScoreDoc scoreDoc : topdocs.scoreDocs) {
                doc = searcher.doc(scoreDoc.doc);
                keys.add(AdfLuceneHelper.buildKeyfromId(doc));
            }
            LogUtil.getCoreLog()
                   .debug("key size {}", keys.size());
            return keys;
        } finally {
            searcherManager.release(searcher);
        }
    }

    /**
     * Reports closed only when the writer is closed; the bucket-primary and region checks of the
     * inherited version are not made.
     */
    @Override
    public boolean isClosed() {

        return !writer.isOpen();
    }

    /**
     * Unlike the inherited create, this does not update size or lastUpdateTime, so these adds do
     * not raise the pending count that commit takes off.
     */
    @Override
    public void create(Object key, Object value) throws IOException {
        if (isClosed()) {
            return;
        }
        Document doc = buildDocument(this.regionPath, key.toString(), value);
        LogUtil.getCoreLog()
               .debug("add lucene document :path={},key={}", this.regionPath,
                      key);
        this.writer.addDocument(doc);
    }

    /**
     * Entry fields named "_id_" or "_region_path_" overwrite the values put first, and an entry
     * field named "_text_" is overwritten by the joined text. Example: Map {name=ann, age=7} gives
     * "_id_", "_region_path_", "name" and "age" fields plus "_text_" holding "ann" and "7" joined
     * by one space, in HashMap order. Any other value type gives only the id, the path and an
     * empty "_text_".
     */
    public static Document buildDocument(String regionPath, String key,
                                         Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put("_id_", AdfLuceneHelper.bulidId(regionPath, key));
        map.put("_region_path_", regionPath);
        StringBuilder text = new StringBuilder(128);
        if (value instanceof PdxInstance) {
            PdxInstance instance = (PdxInstance) value;
            Object fieldVal = null;
            for (String fieldName : instance.getFieldNames()) {
                fieldVal = instance.getField(fieldName);
                if (!EXCLUDE_TEXTFIELDS_LIST.contains(fieldName.toLowerCase()))
                    text.append(fieldVal).append(" ");
                map.put(fieldName, fieldVal);
            }
        } else if (value instanceof Map) {
            map.putAll((Map<String, Object>) value);
            // Iterates the merged map, so "_id_" and "_region_path_" are visited too; only the
            // exclude list keeps them out of the text.
            map.forEach( (k,v) -> {
                if(!EXCLUDE_TEXTFIELDS_LIST.contains(k.toLowerCase())) {
                    text.append(v).append(" ");
                }
            });
        }
        // Removes the single trailing space left by the last append; an empty builder is left
        // alone.
        if (text.length() > 0) {
            text.replace(text.length() - 1, text.length(),
                         "");
        }
        map.put("_text_",
                text.toString());
        map = addLonLatIfExist(map);
        map = addTemporalIfExist(map);
        return buildDocument(regionPath, map);
    }

    private static Document buildDocument(String path, Map<String, Object> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        Document doc = new Document();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String name = entry.getKey();
            Object value = entry.getValue();
            doc = addField(doc, path, name, value);
        }
        return doc;
    }

    /**
     * Groups both coordinates under "_location_" only when both keys exist with non-null values.
     * Values are parsed from their string form, so "12.5" and 12.5 both work, and a non-numeric
     * value throws NumberFormatException out of buildDocument. The separate entries stay and are
     * indexed too.
     */
    private static Map<String, Object> addLonLatIfExist(Map<String, Object> value) {
        if (value.containsKey(ReservedFields.LOCATION_LATITUDE.fieldName()) && value.containsKey(ReservedFields.LOCATION_LONGITUDE.fieldName())) {
            if (value.get(ReservedFields.LOCATION_LATITUDE.fieldName()) == null || value.get(ReservedFields.LOCATION_LONGITUDE.fieldName()) == null){
                return value;
            }
            Double latitude = Double.parseDouble(value.get(ReservedFields.LOCATION_LATITUDE.fieldName()) .toString());
            Double longitude = Double.parseDouble(value.get(ReservedFields.LOCATION_LONGITUDE.fieldName()).toString());
            Map<String,Double> locationAttrMap = new HashMap<String,Double>();
            locationAttrMap.put(ReservedFields.LOCATION_LATITUDE.fieldName(),latitude);
            locationAttrMap.put(ReservedFields.LOCATION_LONGITUDE.fieldName(),longitude);
            value.put("_location_", locationAttrMap);
        }
        return  value;
    }

    /**
     * Needs all four temporal keys; if any is missing, nothing is added. Each value is parsed as a
     * long from its string form, so "1700" works but "17.5" throws NumberFormatException.
     */
    private static Map<String, Object> addTemporalIfExist(Map<String, Object> value) {
        if (value.containsKey(ReservedFields.TEMPORAL_VALID_FROM.fieldName()) &&
            value.containsKey(ReservedFields.TEMPORAL_VALID_TO.fieldName()) &&
            value.containsKey(ReservedFields.TEMPORAL_WRITTEN_TIME.fieldName()) &&
            value.containsKey(ReservedFields.TEMPORAL_WRITTEN_TIME_END.fieldName())) {
            Map<String,Long> temporalAttrMap = new HashMap<String,Long>();
            Long validFrom = Long.parseLong(value.get(ReservedFields.TEMPORAL_VALID_FROM.fieldName()) .toString());
            Long validTo = Long.parseLong(value.get(ReservedFields.TEMPORAL_VALID_TO.fieldName()).toString());
            Long writtenTime = Long.parseLong(value.get(ReservedFields.TEMPORAL_WRITTEN_TIME.fieldName()) .toString());
            Long writtenTimeEnd = Long.parseLong(value.get(ReservedFields.TEMPORAL_WRITTEN_TIME_END.fieldName()) .toString());
            temporalAttrMap.put(ReservedFields.TEMPORAL_VALID_FROM.fieldName() , validFrom);
            temporalAttrMap.put(ReservedFields.TEMPORAL_VALID_TO.fieldName(),validTo);
            temporalAttrMap.put(ReservedFields.TEMPORAL_WRITTEN_TIME.fieldName(),writtenTime);
            temporalAttrMap.put(ReservedFields.TEMPORAL_WRITTEN_TIME_END.fieldName(),writtenTimeEnd);
            value.put("_temporal_", temporalAttrMap);
        }
        return  value;
    }

    /**
     * Indexes the value's toString as an analyzed TextField and skips null values. Only "_id_" is
     * stored, so a document loaded by searcher.doc carries just that field. Every field except
     * "_text_" also gets a SortedDocValuesField, which field sorting reads, unless its string
     * reaches 10000 characters.
     */
    public static Document addField(Document doc, String path, String name,
                                    Object value) {
        AdfField field = new AdfField(name);
        if (field == null || value == null) {
            return doc;
        }
        Store stored = Store.NO;
        if ("_id_".equals(name)) {
            stored = Store.YES;
        }
        TextField textField = new TextField(name, value.toString(), stored);
        doc.add(textField);
        if (!"_text_".equals(name)) {
            if (!exceedMaxLength(value.toString())) {
                doc.add(new SortedDocValuesField(name, new BytesRef(value.toString())));
            }
        }
        return doc;
    }

    /**
     * Example: a 9999-character value gets doc values; a 10000-character value does not, so it can
     * still match but has no sort value.
     */
    private static boolean exceedMaxLength(String str) {
        return str.length() >= 10000;
    }
}
