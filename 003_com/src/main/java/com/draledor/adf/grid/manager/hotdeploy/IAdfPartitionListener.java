package com.draledor.adf.grid.manager.hotdeploy;

public interface IAdfPartitionListener {

    /**
     * a callback function called after region's primary node changed
     *
     * @param path
     * @param bucketId
     */
    public void afterPrimary(String path, int bucketId);

    /**
     * Called after a bucket is removed from a region, with the keys it held.
     */
    public void afterBucketRemoved(String path, int bucketId, Iterable<?> keys);

    /**
     * a callback function called after bucket created
     *
     * @param path     region path
     * @param bucketId
     * @param keys
     */
    public void afterBucketCreated(String path, int bucketId, Iterable<?> keys);

}
