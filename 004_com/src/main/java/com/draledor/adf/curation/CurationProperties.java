/*
 * Property keys for the driver's Properties. processProperties reads MaxRunningChunk,
 * PartitionPerServer, LatencyThreshold, ExitWithEnterKey, AggrStreamResultCollectorClassName and
 * ChunkBytes through these constants.
 */
package com.draledor.adf.curation;

public interface CurationProperties {
	public final static String ChunkSize="chunkSize";
	public final static String PartitionPerServer="partitionPerServer";
	public final static String ChunkBytes="chunkBytes";
	public final static String Parallelism="parallelism";
	public final static String RelationShuffleType="relation-shuffle-type";
	/**
	 * processProperties reads this key and "relation-shuffle-type" as literal strings with the
	 * same values.
	 */
	public final static String GlobalThreshold="globalThreshold";
	public final static String ViewWriterClassName="viewWriterClassName";
	public final static String MaxRunningChunk="maxRunningChunk";
	public final static String LatencyThreshold="latencyThreshold";
	public final static String ExitWithEnterKey="exitWithEnterKey";
	public final static String AggrStreamResultCollectorClassName="aggrStreamResultCollectorClassName";
	
}
