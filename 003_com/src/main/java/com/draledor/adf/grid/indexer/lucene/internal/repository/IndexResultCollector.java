package com.draledor.adf.grid.indexer.lucene.internal.repository;

/**
 * Receives hits one by one as a repository query walks its results.
 */
public interface IndexResultCollector<T> {

    /**
     * get topengry name
     *
     * @return
     */
    String getName();

    /**
     * size
     *
     * @return
     */
    int size();

    /**
     * collect one
     *
     * @param entry
     */
    void collect(T entry);
}
