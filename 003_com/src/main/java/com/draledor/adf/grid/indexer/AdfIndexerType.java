/*
 * Kinds of indexer a provider reports through IIndexerProvider.getType.
 */
package com.draledor.adf.grid.indexer;

public enum AdfIndexerType {
    LUCENE, SOLR;
}
