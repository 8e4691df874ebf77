/*
 * Shared string constants of the computing cache. COMPUTING_ROUTING backs
 * ComputingCacheService.routing, and the rest name paths, a separator, and the write and read
 * modes.
 */
package com.draledor.adf.curation.cache;

public class ComputingConstant {

    public static final String COMPUTING_GRID = "_COMPUTING";


    public static final String COMPUTING_ROUTING = "/_compute_routing";

    public static final String COMPUTING_TASK = "/_compute_status";

    public static final String FK_SEPERATOR = "@@";

    public static final String CACHE_PREFIX = "/cache";

    public static final String AGGREGATE_WRITE = "write";

    public static final String AGGREGATE_READ = "read";
    public static final String TESTDISK = "testDisk";
}
