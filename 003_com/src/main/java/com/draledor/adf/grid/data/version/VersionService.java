/*
 * Defines the operations for keeping per-grid version metadata. These cover reading the current
 * and next version, creating and updating the column schema, processing a change from an old to a
 * new PDX value, and reading or replacing field definitions. It extends GridVersionOperations, so
 * implementations must satisfy both contracts.
 */
package com.draledor.adf.grid.data.version;

import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.GridVersionOperations;
import com.draledor.adf.grid.data.ADFCallbakParam;
import com.draledor.adf.grid.indexer.AdfField;

import java.util.List;
import java.util.Set;

/**
 * @see VersionServiceImpl
 */
public interface VersionService extends GridVersionOperations {
    String getCurrentVersion(String gridPath);

    String getNextVersion(String gridPath);

    VersionValue getCurrentVersionValue(String gridPath);

    void createVersion(String gridPath, String[] columnNames, String[] columnTypes, String[] pkColumnNames);

    void createVersion(String gridPath, PdxInstance value, String[] columnNames);

    /**
     * Convenience overload that passes null primary-key column names. How null is handled is left
     * to the four-argument implementation.
     */
    default void updateVersion(String gridPath, String[] columnNames, String[] columnTypes) {
        updateVersion(gridPath, columnNames, columnTypes, null);
    }

    void updateVersion(String gridPath, String[] columnNames, String[] columnTypes, String[] pkColumnNames);

    /**
     * @param columnNames   all the headers in a line
     */
    void processVersion(String gridPath, PdxInstance oldValue, PdxInstance newValue, ADFCallbakParam callbackParam, String[] columnNames);

    Set<String> findVersionColumns(String gridPath, PdxInstance value);


    AdfField[] getFieldDefs(String gridPath);

    String setFieldDefs(String gridPath, AdfField[] fieldDefs);

    AdfField getFieldDef(String gridPath, String fieldName);

    List<List<String>> getKeyAndColNames(String gridPath);

}
