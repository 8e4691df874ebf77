package com.draledor.adf.curation.writer;

import java.util.Map;

/**
 * Transform query result map to another object.
 */
public interface IViewResultTransformer {

    /**
     * Transform original view row value to an object to write.
     * @param <T> transform result to this type
     * @param row view row value map
     * @return the object used to write the target region
     */
    <T> T transform(Map<String,Object> row);

}
