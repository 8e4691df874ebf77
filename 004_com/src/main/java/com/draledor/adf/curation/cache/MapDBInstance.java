/*
 * Pairs an open MapDB file database with its hash map, so callers read through getFileMap and
 * release the file with close, which skips a null database.
 */
package com.draledor.adf.curation.cache;

import org.mapdb.DB;
import org.mapdb.HTreeMap;

public class MapDBInstance<K, V> {

    DB fileDB;

    HTreeMap<K, V> fileMap;

    public MapDBInstance(DB fileDB, HTreeMap<K, V> fileMap) {
        this.fileDB = fileDB;
        this.fileMap = fileMap;
    }

    public DB getFileDB() {
        return fileDB;
    }

    public HTreeMap<K, V> getFileMap() {
        return fileMap;
    }

    public void close() {

        if(fileDB != null) {

            fileDB.close();
        }
    }
}
