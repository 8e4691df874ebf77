/*
 * Names six error categories, from SOLR through VERSION_HIS.
 */
package com.draledor.adf.grid.manager.error;

public enum  ErrorTypes {
    SOLR, LUCENE, VIEW, REGION, UDF, VERSION_HIS
}
