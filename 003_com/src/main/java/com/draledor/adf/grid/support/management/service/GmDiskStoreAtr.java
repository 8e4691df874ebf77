/*
 * Names the attributes of a disk store, from its name and size limits to compaction and disk-usage
 * settings.
 */
package com.draledor.adf.grid.support.management.service;

public enum GmDiskStoreAtr {

    gidName, name, maxOplogSize, location, maxSize, allowForceCompaction, autoCompact, compactionThreshold, diskUsageCriticalPercentage, diskUsageWarningPercentage, queueSize, timeInterval, writeBufferSize
}
