/*
 * Keeps in-memory Lucene index repositories, grouped into caches held in a static concurrent map
 * keyed by any object. getInstance creates one cache per id on first use. Within a cache,
 * getRepository creates one repository per escaped path on first use, each backed by an
 * IndexWriter over a RAMDirectory. clear closes a cache's repositories and empties it, so index
 * data lives only in process memory.
 */
package com.draledor.adf.curation.indexer;

import com.draledor.adf.curation.CurationSession;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.common.GridPathNameUtil;
import com.draledor.adf.grid.indexer.lucene.AdfAnalyzerFactory;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.RAMDirectory;

public class LocalRepository {

  /**
   * Shared by the whole process; nothing in this class removes an entry, so a cache stays
   * reachable after clear.
   */
  public static final Map<Object, LocalRepository> reposityByChunk = new ConcurrentHashMap<>();

  /**
   * Same as getInstance with the fixed key "__GLOBAL_", so every caller of this method shares one
   * cache.
   */
  public static final synchronized LocalRepository getGlobalCacheInstance() {
    return getInstance("__GLOBAL_");
  }

  /**
   * Synchronized so the get-then-put runs atomically, and two threads asking for one id get the
   * same instance; lookup relies on the key's equals and hashCode.
   */
  public static final synchronized LocalRepository getInstance(final Object cacheId) {
    LocalRepository repo = reposityByChunk.get(cacheId);
    if (repo == null) {
      repo = new LocalRepository();
      reposityByChunk.put(cacheId, repo);
    }
    return repo;
  }

  /**
   * Keys are escaped paths, so a raw path and its escaped form reach the same repository.
   */
  private Map<String, CurationIndexRepositoryImpl> indexRepositories;

  private LocalRepository() {
    indexRepositories = new ConcurrentHashMap<>();
  }

  /**
   * Closes each repository before emptying the map; later getRepository calls on this same
   * instance build fresh ones.
   */
  public void clear() {
    indexRepositories.values().forEach(repo -> repo.close());
    indexRepositories.clear();
  }

  public CurationIndexRepositoryImpl getRepository(final String path) {
    CurationSession.getCacheId(path);
    String finalPath = path;
    finalPath = GridPathNameUtil.escapePath(finalPath);

    // Creation below is not synchronized, so two threads may each build a repository for one path;
    // putIfAbsent keeps the first stored and both threads return that one.
    CurationIndexRepositoryImpl repo = indexRepositories.get(finalPath);
    if (repo == null) {
      try {
        // Every repository gets its own analyzer, config, in-memory directory and writer, so no
        // index state is shared between paths.
        final IndexWriterConfig conf = new IndexWriterConfig(AdfAnalyzerFactory.createAdfAnalyzer());
        final RAMDirectory directory = new RAMDirectory();
        if (directory != null) {
          final IndexWriter writer = new IndexWriter(directory, conf);
          repo = new CurationIndexRepositoryImpl(finalPath, 1, writer);

          final CurationIndexRepositoryImpl oldRepo = indexRepositories.putIfAbsent(finalPath, repo);
          if (oldRepo != null) {
            repo = oldRepo;
          }

          return repo;
        }
        return null;
      } catch (final IOException e) {
        throw new ADFException("Unable to create index repository", e);
      }
    }

    return repo;
  }



}
