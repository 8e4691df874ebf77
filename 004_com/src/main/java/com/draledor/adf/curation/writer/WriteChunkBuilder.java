/*
 * Groups view result rows into WriteChunks, one per target region path and server, so each chunk
 * can be written to the member that owns its buckets. init() must run first. It registers the
 * view's own path, bucket layout and columns, creates the chunk for error rows and stores the path
 * remapping table. addRow() resolves each row's path, loads region metadata the first time a new
 * path appears, hashes the key to a bucket and server, and appends the row's values in column
 * order. Chunks build up in dataChunks until leftChunks() hands them over.
 */
package com.draledor.adf.curation.writer;

import com.draledor.adf.connector.adf.function.PdxKValue;
import com.draledor.adf.connector.adf.function.RegionMetaData;
import com.draledor.adf.connector.adf.function.WriteChunk;
import com.draledor.adf.curation.CurationContext;
import com.draledor.adf.curation.CurationUtils;
import com.draledor.adf.curation.RegionDefinition;
import com.draledor.adf.curation.RegionRuntimeInfo;
import com.draledor.adf.curation.logic.ViewResultItem;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class WriteChunkBuilder {

        /**
         * Bucket layout and column order for one region path. The 113 default is always
         * overwritten by the constructor's totalBuckets.
         */
        class PathServerInfo {
            String path;
            int totalBuckets = 113;
            Map<Integer,String> bucketToServer;
            String[] columns;
            int totalCount = 0;

            public PathServerInfo(int totalBuckets, Map<Integer, String> bucketToServer,String[] columns) {
                this.totalBuckets = totalBuckets;
                this.bucketToServer = bucketToServer;
                this.columns = columns;
            }
        }
        class ItemPosition {
            int bucketId;
            String server;

            public ItemPosition(int bucketId, String server) {
                this.bucketId = bucketId;
                this.server = server;
            }
        }

        /**
         * Keyed by region path. Entries are never removed, so each path's metadata is loaded at
         * most once per builder.
         */
        Map<String, PathServerInfo> infoMap = new HashMap<>();
        /**
         * Keyed by "path/server", for example "/orders/s1", so rows for the same path and server
         * land in one chunk.
         */
        Map<String,WriteChunk> dataChunks = new HashMap<>();


        private String viewPath;
        private String[] failedColumns;
        private WriteChunk failedchunk;
        private Map<String,String> failRegionMap;
        /**
         * Returns the live map, not a copy, so rows added afterwards still show up in it.
         */
        public Map<String,WriteChunk> leftChunks() {
            return dataChunks;
        }

        /**
         * An empty path falls back to the view path. A null result means the path has not been
         * registered yet.
         */
        PathServerInfo getServerInfo(String path) {
            String key = StringUtils.isEmpty(path)?viewPath:path;
            PathServerInfo info = infoMap.get(key);
            return info;
        }



        PathServerInfo addServerInfo(String path,RegionMetaData meta,String[] columns) {
            PathServerInfo info = new PathServerInfo(meta.getTotalBuckets(), meta.getBucketToServer(),columns);
            info.path = path;

            infoMap.put(path , info);
            return info;
        }



        /**
         * Creates the chunk on first use with the given columns. Later calls for the same path and
         * server reuse it and ignore the columns argument.
         */
        WriteChunk getWriteChunk(String path,ItemPosition pos,String[] columns) {
            String chunkKey = path+"/"+ pos.server;
            WriteChunk chunk = dataChunks.get(chunkKey);
            if(chunk == null) {
                chunk = new WriteChunk();
                chunk.path = path;
                chunk.server = pos.server;
                chunk.setColumns(columns);
                dataChunks.put(chunkKey, chunk);
            }

            return chunk;
        }

        private ItemPosition positionItem(String key, PathServerInfo serverInfo) {
            // The remainder has magnitude below totalBuckets, so abs gives 0 to totalBuckets-1.
            // For example, a hashCode of -7 with 113 buckets gives -7 % 113 = -7, which becomes
            // bucket 7.
            int bucketId = Math.abs(key.hashCode() % serverInfo.totalBuckets);

            // A bucket missing from the map yields a null server, and such rows share the chunk
            // key "path/null".
            String server = serverInfo.bucketToServer.get(bucketId);

            ItemPosition pos = new ItemPosition(bucketId, server);

            return pos;
        }

        public void init(RegionRuntimeInfo runtimeInfo, RegionDefinition viewDefine,Map<String,String> failRegionMap) {
            this.viewPath = viewDefine.path;
            addServerInfo(viewDefine.path,runtimeInfo.metaData,viewDefine.columns);

            failedchunk = new WriteChunk();
            failedchunk.failedData = true;

            this.failRegionMap = failRegionMap;
        }

        /**
         * Returns the chunk the row was added to, which is either a per-server data chunk or the
         * single shared failed chunk.
         */
        public WriteChunk addRow(CurationContext context,ViewResultItem item) {
            String  path =  parsePath(item.getPath());

            PathServerInfo si = getServerInfo(path);
            if(si == null) {
                //path not registered yet: load its region metadata
                LogUtil.getCoreLog().info("Found non-default view write chunk:{}", path);

                RegionMetaData meta = CurationUtils.getRegionMetaData(path);
                // Paths found this way have no configured columns. They get them from the first
                // good row below.
                si = addServerInfo(path,meta,null);
            }

            if(!item.isError()) {
                ItemPosition pos = positionItem(item.getKey(), si);
                String[] columns = si.columns;
                if(columns == null) {
                    // Column names are taken from the first good row and sorted, for example keys
                    // {b, a} give [a, b]. They are then fixed for the path, so later rows lose
                    // extra keys and get null for missing ones.
                    columns = item.getValue().keySet().toArray(new String[0]);
                    Arrays.sort(columns);
                    si.columns = columns;
                }


                WriteChunk chunk = getWriteChunk(si.path,pos,columns);
                // Records which buckets the chunk's rows came from, alongside the rows themselves.
                chunk.filters.add(pos.bucketId);

                Object[] values = getValueArray(columns,item.getValue());

                PdxKValue<String,Object[]> kv = new PdxKValue<>(item.getKey(),values);
                chunk.addRow(kv);

                return chunk;

            }else {
                // Failed-row columns come from the first error row and are taken in HashSet order,
                // not sorted. Later error rows are read against that same column list.
                if(failedColumns == null) {
                    Set<String> names = new HashSet<>();
                    item.getValue().keySet().forEach(k->{names.add(k);});
                    failedColumns = names.toArray(new String[0]);
                    failedchunk.setColumns(failedColumns);
                }

                Object[] values = getValueArray(failedColumns,item.getValue());

                PdxKValue<String,Object[]> kv = new PdxKValue<>(item.getKey(),values);
                // Error rows go straight into the row list, with no bucket or server positioning
                // and no bucket recorded.
                failedchunk.getkValueList().add(kv);

                return failedchunk;
            }
        }

        /**
         * An empty path means the view itself. Any other path is replaced by its failRegionMap
         * entry when that entry is non-empty, and otherwise kept as is.
         */
        private String parsePath(String regionPath) {
            String path = regionPath;
            if(StringUtils.isEmpty(regionPath)) {
                path = viewPath;
            }else {
                String qaPrefixPath = failRegionMap.get(regionPath);
                if(StringUtils.isNotEmpty(qaPrefixPath))  path = qaPrefixPath;
            }

            return path;
        }

        /**
         * Output is index-aligned with columns. A column absent from the row gives null at that
         * index.
         */
        private Object[] getValueArray(String[] columns,Map<String,Object> value) {
            Object[] values = new Object[columns.length];

            for(int i=0; i<columns.length; i++) {
                String column = columns[i];
                Object val = value.get(column);
                values[i] = val;
            }
            return values;
        }

    }
