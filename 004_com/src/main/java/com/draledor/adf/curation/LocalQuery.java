/*
 * Runs Lucene queries against the local index of a curation region and resolves the matching keys
 * to values in that region's cache. The session maps the region path to a cache id, which selects
 * both the CurationCache and the LocalRepository that hold the region and its index.
 * queryForObject and queryForList return key/string pairs, each value being either the whole JSON
 * or one field's text. queryForMap returns the first match as a field map.
 */
package com.draledor.adf.curation;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.curation.indexer.AdfLuceneHelper;
import com.draledor.adf.curation.indexer.CurationIndexRepositoryImpl;
import com.draledor.adf.curation.indexer.LocalRepository;
import com.draledor.adf.grid.indexer.lucene.LuceneQueryProvider;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IIndexRepository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

public class LocalQuery {

    /**
     * Mutable Map.Entry holder. It overrides neither equals nor hashCode, so two entries with
     * equal key and value do not compare equal.
     */
    static class CurationEntr<K,V> implements Map.Entry<K,V>{
        K key;
        V value;
        public CurationEntr(K key, V value){
            this.key=key;
            this.value=value;
        }
        @Override
        public K getKey() {
            return key;
        }
        @Override
        public V getValue() {
            return value;
        }
        @Override
        public V setValue(V value) {
            V old=this.value;
            this.value=value;
            return old;
        }
    }
    
    /**
     * Asks for at most one hit and returns null when nothing matches or the query does not parse.
     */
    public static Map.Entry<String,String> queryForObject(String path, String queryString, String field){
        List<Map.Entry<String,String>> list = queryForList(path, queryString, field, 1);
        return list.size()>0?list.get(0):null;
    }

    /**
     * Caps the result at 10 keys and passes no ordering.
     */
    public static List<Map.Entry<String,String>> queryForList(String path, String queryString,String field){
        return queryForList(path, queryString, field, 10);
    }

    public static List<Map.Entry<String,String>> queryForList(String path, String queryString, String field, int topN){
        return queryForList(path, queryString, field, topN, null);
    }
    /**
     * A query string that fails to parse yields an empty list rather than an exception, while
     * index I/O errors are rethrown unchecked. With an empty field, each value is the whole
     * instance as JSON. Otherwise it is the named field's toString, or null when that field is
     * null.
     */
    public static List<Map.Entry<String,String>> queryForList(String path, String queryString, String field, int topN, String orderBys){
        List<Map.Entry<String,String>> resultList = new ArrayList<>();
        Query query = null;
        try {
            query = LuceneQueryProvider.getQuery(queryString,"*:*", null);
        } catch (QueryNodeException e) {
            return resultList;
        }
        Object cacheId = CurationSession.getCacheId(path);
        CurationCache cache = CurationCache.getCacheInstance(cacheId);
        Region<String, CurationPdxInstance> r = cache.getRegion(path);

        LocalRepository localRepository = LocalRepository.getInstance(cacheId);
        CurationIndexRepositoryImpl repo = localRepository.getRepository(path);

        try {
            Sort sort = AdfLuceneHelper.constructSortCriteria(path, orderBys);
            List<String> keys = repo.findAllKeys(query, topN, sort);

            // Keys are visited in the order findAllKeys returns them, so the list keeps the
            // index's ranking and sort.
            keys.iterator().forEachRemaining(key->{
                CurationPdxInstance inst = r.get(key);
                if(StringUtils.isEmpty(field)){
                    String vstr = inst.toJson();
                    resultList.add(new CurationEntr<>(key, vstr));
                }else{
                    java.util.Map.Entry<String,String> entry = new CurationEntr<>(key, inst.getField(field)==null?null:inst.getField(field).toString());
                    resultList.add(entry);
                }
            });
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return resultList;
    }

    /**
     * Uses only the first key found and converts its instance with toMap. Returns null when
     * nothing matches or the query does not parse, and wraps any other failure in a
     * RuntimeException.
     */
    public static Map.Entry<String,Map<String,Object>> queryForMap(String path, String queryString){
        Object cacheId = CurationSession.getCacheId(path);
        LocalRepository localRepository = LocalRepository.getInstance(cacheId);
        IIndexRepository repo = localRepository.getRepository(path);
        try {
            Query query = LuceneQueryProvider.getQuery(queryString,"*:*", null);
            List<String> keys = repo.findAllKeys(query);
            if(keys!=null && keys.size()>0){
                CurationCache cache = CurationCache.getCacheInstance(cacheId);
                CurationRegion<String,PdxInstance> region = cache.getRegion(path);
                String key = keys.get(0);

                CurationPdxInstance value = (CurationPdxInstance)region.get(key);
                Map.Entry<String,Map<String,Object>> entry = new CurationEntr<>(key, value.toMap());
                return entry;
            }
        } catch (QueryNodeException e) {
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return null;
    }
}
