package com.draledor.adf.grid.indexer.lucene.internal.repository;

import com.draledor.adf.grid.indexer.lucene.LuceneQueryProvider;

import java.io.IOException;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Sort;

public interface IIndexRepository {

    /**
     * create or add new doc
     *
     * @param key
     * @param value
     * @throws IOException
     */
    void create(Object key, Object value) throws IOException;

    /**
     * update doc
     *
     * @param key
     * @param value
     * @throws IOException
     * @throws QueryNodeException
     */
    void update(Object key, Object value) throws IOException, QueryNodeException;

    /**
     * delete doc by key
     *
     * @param key
     * @throws IOException
     * @throws QueryNodeException
     */
    void delete(Object key) throws IOException, QueryNodeException;

    /**
     * Deletes every document the query matches, with no key-to-id translation.
     */
    void delete(Query query) throws IOException;

    /**
     * query from index
     *
     * @param query
     * @param sf
     * @param limit
     * @param collector
     * @throws IOException
     */
    default void query(Query query, Sort sf, int limit, IndexResultCollector collector) throws IOException {
        // Plain queries run from the first hit with the cache path on.
        this.queryAfter(null, query, sf, limit, collector, true);
    }

    /**
     * query after scoreDoc
     *
     * @param after
     * @param query
     * @param sf
     * @param numHits
     * @param collector
     * @throws IOException
     */
    default void queryAfter(FieldDoc after, Query query, Sort sf, int numHits, IndexResultCollector collector) throws IOException {
        // With after set to null this is the same as query.
        this.queryAfter(after, query, sf, numHits, collector, true);
    }

    /**
     * query from index
     *
     * @param query
     * @param sf
     * @param limit
     * @param collector
     * @param withCache
     * @throws IOException
     */
    default void query(Query query, Sort sf, int limit, IndexResultCollector collector, boolean withCache) throws IOException {
        // Passing withCache picks which collector type the implementation expects.
        this.queryAfter(null, query, sf, limit, collector, withCache);
    }

    /**
     * query after scoredoc
     *
     * @param after
     * @param query
     * @param sf
     * @param numHits
     * @param collector
     * @param withCache
     * @throws IOException
     */
    void queryAfter(FieldDoc after, Query query, Sort sf, int numHits, IndexResultCollector collector, boolean withCache) throws IOException;

    /**
     * count
     *
     * @return
     */
    long count();

    /**
     * count query result
     *
     * @param query
     * @return
     * @throws IOException
     */
    int count(Query query) throws IOException;

    /**
     * commit document to disk and search
     *
     * @throws IOException
     */
    void commit() throws IOException;

    /**
     * deleteAll document
     *
     * @return
     */
    boolean deleteAll();

    /**
     * writer is closed
     * @return
     */
    boolean isClosed();

    /**
     * get update size,it will be cleared after commit operation.
     *
     * @return
     */
    int getSize();

    /**
     * get last update time
     *
     * @return
     */
    long getLastUpdateTime();

    /**
     * get bucketId
     *
     * @return
     */
    Integer getBucketId();

    /**
     * get internal document id
     * @param key
     * @return
     * @throws IOException
     * @throws QueryNodeException
     */
    int getDocmentByKey(Object key) throws IOException, QueryNodeException;

    /**
     * add some documents to index
     *
     * @param docs
     */
    void addDocs(List<Document> docs) throws IOException;

    /**
     * delete some documents from index
     *
     * @param keys
     */
    void deleteDocs(List<Object> keys) throws IOException, QueryNodeException;

    /**
     * find alll keys from query
     * @param queryStr
     * @return
     * @throws IOException
     * @throws QueryNodeException
     */
    default List<String> findAllKeys(String queryStr) throws IOException, QueryNodeException {
        return this.findAllKeys(LuceneQueryProvider.getQuery(queryStr));
    }

    /**
     * find all keys from query
     * @param query
     * @return
     * @throws IOException
     */
    List<String> findAllKeys(Query query) throws IOException;

    /**
     * close writer
     */
    void close();

    /**
     * maybeRefresh searcher
     * see more {@link org.apache.lucene.search.SearcherManager#maybeRefresh()}
     */
    void maybeRefresh();

    /**
     * optimize lucene index
     * see more {@link org.apache.lucene.index.IndexWriter#forceMergeDeletes(boolean)}
     */
    void optimizeIndex();

}
