package com.draledor.adf.grid.indexer.lucene.internal.repository;

import com.gemstone.gemfire.cache.Region;

import java.util.Collection;

public interface IRepositoryManager {

    /**
     * Uses no qualifier, which is passed on as null.
     */
    default IIndexRepository getRepository(Region<?, ?> region, Object key) {
        return this.getRepository(region, key, null);
    }

    /**
     * get lucene repository
     *
     * @param region
     * @param key
     * @param qualifier
     * @return
     */
    IIndexRepository getRepository(Region<?, ?> region, Object key, Object qualifier);

    /**
     * delete all indexs for one ccm
     *
     * @return
     */
    boolean clearIndex();

    /**
     * rebuild index for ccm
     */
    boolean rebuildIndex();

    /**
     * get all repositories
     * @return
     */
    Collection<IIndexRepository> getAllRepositories();

    /**
     * close all index writers
     */
    void close();
}
