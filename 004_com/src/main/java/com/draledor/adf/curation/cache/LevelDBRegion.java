/*
 * Opens a memory-mapped MapDB file store, deleted on close and closed at JVM exit, then writes one
 * entry into hash map h1.
 */
package com.draledor.adf.curation.cache;

import java.io.File;
import java.util.Map;

import org.mapdb.DB;
import org.mapdb.DBMaker;

public class LevelDBRegion {

	public static void main(String[] args) {
		DB db = DBMaker.fileDB(new File("c:/tmp/mq/003")).fileMmapEnable()
				.cleanerHackEnable().fileDeleteAfterClose().closeOnJvmShutdown().make();
		// use file for storage
		Map map = db.hashMap("h1").create();

		map.put("k1", "vv");
	}
}
