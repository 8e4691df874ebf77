package com.draledor.adf.connector.adf.function;

import com.gemstone.gemfire.distributed.internal.ServerLocation;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A region's partitioning as a data server sees it: the total bucket count and the primary
 * buckets each server holds. Sent to clients as Kryo bytes (AdfDataStreamService.getRegionMetaData);
 * the client then calls makeBucketToServer to get the bucket-to-server routing.
 */
public class RegionMetaData {
	private String path;
	private boolean partitioned;
	private int totalBuckets;
	private HashMap<ServerLocation, HashSet<Integer>> serverBucketMap;
	private String keyClass;
	private String valueClass;
	private transient Map<Integer, String> bucketToServer;

	public RegionMetaData() {
	}

	public RegionMetaData(String path, boolean partitioned, int totalBuckets,
			HashMap<ServerLocation, HashSet<Integer>> serverBucketMap, String keyClass, String valueClass) {
		this.path = path;
		this.partitioned = partitioned;
		this.totalBuckets = totalBuckets;
		this.serverBucketMap = serverBucketMap;
		this.keyClass = keyClass;
		this.valueClass = valueClass;
	}

	public int getTotalBuckets() {
		return totalBuckets;
	}

	public void setTotalBuckets(int totalBuckets) {
		this.totalBuckets = totalBuckets;
	}

	public HashMap<ServerLocation, HashSet<Integer>> getServerBucketMap() {
		return serverBucketMap;
	}

	public void setServerBucketMap(HashMap<ServerLocation, HashSet<Integer>> serverBucketMap) {
		this.serverBucketMap = serverBucketMap;
	}

	/**
	 * Fills the bucket id to "host:port" map from the server bucket map (empty for a region that
	 * is not partitioned).
	 */
	public void makeBucketToServer() {
		Map<Integer, String> map = new HashMap<>();
		if (serverBucketMap != null) {
			serverBucketMap.forEach((server, buckets) -> {
				String name = server.getHostName() + ":" + server.getPort();
				buckets.forEach(id -> map.put(id, name));
			});
		}
		bucketToServer = map;
	}

	public Map<Integer, String> getBucketToServer() {
		return bucketToServer;
	}

	@Override
	public String toString() {
		return "RegionMetaData{path=" + path + ", partitioned=" + partitioned + ", totalBuckets=" + totalBuckets
				+ ", serverBucketMap=" + serverBucketMap + ", keyClass=" + keyClass + ", valueClass=" + valueClass + "}";
	}
}
