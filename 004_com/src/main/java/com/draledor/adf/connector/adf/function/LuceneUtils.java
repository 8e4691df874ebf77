/*
 * Runs a Lucene query string against one index repository and returns the matching keys. Any
 * failure is rethrown unchecked, which lets callers use it inside lambdas such as a parallel
 * stream.
 */
package com.draledor.adf.connector.adf.function;

import com.draledor.adf.grid.indexer.lucene.LuceneQueryProvider;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IIndexRepository;

import java.util.List;

public class LuceneUtils {
    public static List<String> findKeysOnBucket(IIndexRepository repo, String query) {
        try {
            List<String> keys = repo.findAllKeys(LuceneQueryProvider.getQuery(query));
            return keys;
        } catch (Exception e) {
            throw new RuntimeException("Lucene query failed on bucket", e);
        }
    }
}
