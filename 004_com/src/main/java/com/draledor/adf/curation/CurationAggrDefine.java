/*
 * Pairs an aggregation parameter with the full list of column names.
 */
package com.draledor.adf.curation;

import com.draledor.adf.connector.adf.function.AggregatorParam;

public class CurationAggrDefine {

  public String[] allColumns;
  public AggregatorParam param;
  
}
