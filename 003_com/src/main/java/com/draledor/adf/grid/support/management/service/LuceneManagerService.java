/*
 * Management operations on the Lucene indexes kept for a region. Some act on repositories through
 * the injected IIndexerProvider: refresh, count, rebuild, optimize and reopen. Others open Lucene
 * directories from AdfDirectoryFactory to list fields, terms, documents or files: one directory
 * per local primary bucket for a partitioned region, a single directory otherwise. Each read opens
 * its own DirectoryReader and closes it. A directory that fails to read is logged and skipped, so
 * results can be partial. clearIndexRegion empties the colocated ".files" and ".chunks" regions of
 * a data region.
 */
package com.draledor.adf.grid.support.management.service;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.internal.cache.BucketRegion;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.draledor.adf.client.api.JsonObject;
import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.indexer.AdfField;
import com.draledor.adf.grid.indexer.IIndexerProvider;
import com.draledor.adf.grid.indexer.lucene.AdfFieldHelper;
import com.draledor.adf.grid.indexer.lucene.AdfLuceneHelper;
import com.draledor.adf.grid.indexer.lucene.internal.directory.AdfDirectoryFactory;
import com.draledor.adf.grid.indexer.lucene.internal.directory.IDirectoryProvider;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IIndexRepository;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IRepositoryManager;
import com.draledor.adf.grid.indexer.lucene.internal.repository.impl.PartitionedRepositoryManager;
import com.draledor.adf.grid.indexer.lucene.internal.repository.impl.ReplicatedRepositoryManager;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.utils.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Fields;
import org.apache.lucene.index.MultiFields;
import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.queryparser.flexible.core.QueryNodeException;
import org.apache.lucene.store.Directory;
import org.apache.lucene.util.Bits;
import org.apache.lucene.util.BytesRef;
import org.springframework.beans.factory.annotation.Autowired;

@RemoteService(value = "LuceneManagerService")
public class LuceneManagerService {
    /**
     * Injected by Spring; every method that reaches repositories or repository managers goes
     * through it.
     */
    @Autowired
    private IIndexerProvider indexer;

    /**
     * Calls maybeRefresh on every repository of the region and returns the elapsed time as text,
     * such as "Cost:" followed by the value from LogUtil.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
    public String refreshRepo(String regionPath) {
        // Started before the repositories are fetched, so the reported cost covers the lookup and
        // the refreshes.
        LogUtil.startTimer();

        Collection<IIndexRepository> repositories = indexer.getRepositories(regionPath);

        for (IIndexRepository repo : repositories) {
            repo.maybeRefresh();
        }
        return "Cost:" + LogUtil.cost();
    }

    /**
     * Gathers the indexed field names from each directory into a Set, so a field found in several
     * buckets is listed once; each name is then turned into an AdfField. The list follows HashSet
     * order.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public List<AdfField> viewFields(String regionPath) {
        Region<?, ?> region = RegionHelper.getRegion(regionPath);

        List<AdfField> resultList = new ArrayList<>();

        Set<String> fields = new HashSet<>();

        IDirectoryProvider idp = AdfDirectoryFactory.getInstance().getProvider(regionPath);
        Directory dir = null;
        if (PartitionRegionHelper.isPartitionedRegion(region)) {
            PartitionedRegion pr = (PartitionedRegion) region;
            for (int bucketId : pr.getDataStore().getAllLocalPrimaryBucketIds()) {
                dir = idp.getDirectory(bucketId);
                try {
                    fields.addAll(readFields(dir));
                } catch (IOException e) {
                    LogUtil.getCoreLog().error("read dirctory error:", e);
                }
            }
        } else {
            // A region that is not partitioned has one directory, fetched without a bucket id.
            dir = idp.getDirectory();
            try {
                fields.addAll(readFields(dir));
            } catch (IOException e) {
                LogUtil.getCoreLog().error("read dirctory error:", e);
            }
        }

        fields.forEach(f -> resultList.add(AdfFieldHelper.getFieldInfo(regionPath, f)));

        return resultList;
    }

    /**
     * A null directory or one with no index gives an empty set. An index with no postings throws
     * IOException, which the callers log before skipping that directory.
     */
    private Set<String> readFields(Directory dir) throws IOException {
        Set<String> fieldNames = new HashSet<>();

        if (dir == null || !DirectoryReader.indexExists(dir)) {
            return fieldNames;
        }

        try (DirectoryReader dr = DirectoryReader.open(dir)) {
            Fields fields = MultiFields.getFields(dr);

            if (fields == null) {
                throw new IOException("There are no postings in the index reader.");
            }

            fields.forEach(f -> fieldNames.add(f));
        }

        return fieldNames;
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVER)
    public List<Object[]> viewFieldsByKey(String regionPath, String regionKey) {
        Region<?, ?> region = RegionHelper.getRegion(regionPath);

        IDirectoryProvider idp = AdfDirectoryFactory.getInstance().getProvider(regionPath);
        Directory dir = null;
        BucketRegion br = null;

        if (PartitionRegionHelper.isPartitionedRegion(region)) {
            PartitionedRegion pr = (PartitionedRegion) region;
            br = pr.getDataStore().getLocalBucketByKey(regionKey);
            if (br != null && br.getBucketAdvisor().isPrimary()) {
                dir = idp.getDirectory(br.getId());
            } else {
                return null;
            }

        } else {
            dir = idp.getDirectory();
        }

        IIndexRepository repo = indexer.getRepository(regionPath, regionKey);

        // Builds the id the document is stored under in the index, from the region path and the
        // key.
        String key = AdfLuceneHelper.bulidId(regionPath, regionKey);

        int docId = -1;
        try {
            docId = repo.getDocmentByKey(key);
        } catch (IOException | QueryNodeException e) {
            LogUtil.getCoreLog().error("read field by key error:", e);
        }

        if (docId != -1) {
            try {
                return readFieldsByKey(dir, docId);
            } catch (IOException e) {
                LogUtil.getCoreLog().error("read field by key error:", e);
            }
        }

        return null;
    }

    /**
     * Finds a document's terms without stored fields: it walks every term of every field and scans
     * its postings for docId, so the cost grows with the size of the whole index. A tokenized
     * field can give several pairs, such as ["city","new"] and ["city","york"].
     */
    private List<Object[]> readFieldsByKey(Directory dir, int docId) throws IOException {
        List<Object[]> l = new ArrayList<>();

        try (DirectoryReader dr = DirectoryReader.open(dir)) {
            Fields fields = MultiFields.getFields(dr);
            Terms terms = null;
            TermsEnum te = null;
            BytesRef term = null;
            PostingsEnum pe = null;
            int tmpDocId = -1;
            Object[] arr = null;
            String value = null;
            for (String field : fields) {
                terms = fields.terms(field);
                if (terms != null) {
                    te = terms.iterator();
                    while ((term = te.next()) != null) {
                        pe = MultiFields.getTermDocsEnum(dr, field, term);
                        if (pe != null) {
                            // At the end of the postings, nextDoc returns NO_MORE_DOCS
                            // (Integer.MAX_VALUE), which is above maxDoc and so ends the loop.
                            for (tmpDocId = pe.nextDoc(); tmpDocId >= 0 && tmpDocId <= dr.maxDoc(); tmpDocId = pe.nextDoc()) {
                                if (tmpDocId == docId) {
                                    arr = new Object[2];
                                    arr[0] = field;
                                    value = term.utf8ToString();
                                    arr[1] = value;

                                    // Blank terms and the literal text "null" are left out of the
                                    // result.
                                    if (StringUtils.isNoneBlank(value) && "null".equals(value) == false) {
                                        l.add(arr);
                                    }

                                    // Only leaves this term's postings; later terms of the same
                                    // field are still checked.
                                    break;
                                }
                            }
                        }
                    }
                }

            }
        }

        return l;
    }

    /**
     * Returns each live document as JSON text, reading the local primary buckets one by one. The
     * size check runs only after a whole bucket is added, so 90 documents followed by a bucket of
     * 50 give 140. A region that is not partitioned gives an empty list.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public List<String> viewIndex(String regionPath) {
        Region<?, ?> region = RegionHelper.getRegion(regionPath);

        List<String> resultList = new ArrayList<>();

        if (PartitionRegionHelper.isPartitionedRegion(region)) {
            PartitionedRegion pr = (PartitionedRegion) region;

            IDirectoryProvider idp = AdfDirectoryFactory.getInstance().getProvider(regionPath);
            Directory dir = null;
            for (int bucketId : pr.getDataStore().getAllLocalPrimaryBucketIds()) {
                dir = idp.getDirectory(bucketId);
                try {
                    resultList.addAll(readDocuments(dir));
                } catch (IOException e) {
                    LogUtil.getCoreLog().error("read dirctory error:", e);
                }
                if (resultList.size() > 100) {
                    break;
                }
            }
        }

        return resultList;

    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public long getIndexCount(String regionPath) {
        long count = 0L;

        Collection<IIndexRepository> irs = indexer.getRepositories(regionPath);

        if (irs == null || irs.isEmpty()) {
            return count;
        }

        for (IIndexRepository ir : irs) {
            count += ir.count();
        }

        return count;
    }

    /**
     * Reads every document that is not deleted and writes each stored value under its field name
     * in a JSON object.
     */
    private List<String> readDocuments(Directory dir) throws IOException {
        List<String> resultList = new ArrayList<>();
        try (DirectoryReader dr = DirectoryReader.open(dir)) {
            Fields fields = MultiFields.getFields(dr);

            Set<String> fieldNames = new HashSet<>();
            if (fields != null) {
                fields.forEach(f -> fieldNames.add(f));
            }

            Document doc = null;
            // A null liveDocs means the index has no deletions, so every id up to maxDoc is read.
            Bits liveDocs = MultiFields.getLiveDocs(dr);
            int len = dr.maxDoc();
            for (int i = 0; i < len; i++) {
                if (liveDocs != null && !liveDocs.get(i)) {
                    continue;
                }
                // Only fields that appear in the postings are loaded, so a field that is stored
                // but never indexed is left out of the JSON.
                doc = dr.document(i, fieldNames);
                JsonObject jsonObj = JsonObject.create();
                doc.forEach(field -> jsonObj.append(field.name(), field.stringValue()));

                resultList.add(jsonObj.toJson());
            }
        }

        return resultList;

    }

    /**
     * A false result from the indexer becomes an ADFException, so the caller sees the failure.
     */
    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public void rebuildIndex(String regionPath) {
        boolean success = indexer.rebuildIndex(regionPath);
        if (!success) {
            throw new ADFException("rebuild index fail for " + regionPath);
        }
    }

    @RemoteMethod
    public Map<Integer, String[]> viewIndexDistribution(String regionPath) {
        Region<?, ?> region = RegionHelper.getRegion(regionPath);

        Map<Integer, String[]> distributionMap = new HashMap<>();
        Directory dir = null;

        if (PartitionRegionHelper.isPartitionedRegion(region)) {
            PartitionedRegion pr = (PartitionedRegion) region;
            IDirectoryProvider idp = AdfDirectoryFactory.getInstance().getProvider(regionPath);
            for (int bucketId : (Set<Integer>) pr.getDataStore().getAllLocalPrimaryBucketIds()) {
                dir = idp.getDirectory(bucketId);
                try {
                    distributionMap.put(bucketId, dir.listAll());
                } catch (IOException e) {
                    LogUtil.getCoreLog().error("read dirctory error:", e);
                }
            }
        }

        return distributionMap;
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public void clearIndexRegion(@Path String regionPath) {
        Region<?, ?> dataRegion = RegionHelper.getRegion(regionPath);
        String filePath = AdfLuceneHelper.buildColocatedRegionName(dataRegion, ".files");
        String chunkPath = AdfLuceneHelper.buildColocatedRegionName(dataRegion, ".chunks");

        clearRegion(filePath);
        clearRegion(chunkPath);
    }

    private void clearRegion(String path) {
        Region<?, ?> region = RegionHelper.getRegion(path);

        if (PartitionRegionHelper.isPartitionedRegion(region)) {

             // entries are expired by a custom idle timeout; wait until the region is drained
             ((Region<Object, Object>) region).getAttributesMutator().setCustomEntryIdleTimeout(new CleanExpire());

             // There is no time limit: the method returns only after every entry has expired and
             // the region is empty, checking every 50 ms.
             while (region.size() > 0) {
                 Util.sleep(50);

             }

            // Takes the custom expiry off again, so entries added afterwards are not expired by
            // CleanExpire.
            region.getAttributesMutator().setCustomEntryIdleTimeout(null);
        } else {
            // A region that is not partitioned is emptied at once by removing all its current
            // keys.
            Set allKeys = region.keySet();
            region.removeAll(allKeys);
        }
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public void optimizeIndex(@Path String regionPath) {
        Collection<IIndexRepository> repos = indexer.getRepositories(regionPath);

        if (repos == null || repos.isEmpty()) {
            return;
        }

        repos.forEach(repo -> {
            repo.optimizeIndex();
        });
    }

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public void reopenWriter(@Path String regionPath) {
        IRepositoryManager irm = indexer.getRepositoryManager(regionPath);
        Collection<IIndexRepository> repos = indexer.getRepositories(regionPath);

        if (irm instanceof PartitionedRepositoryManager) {
            PartitionedRepositoryManager prm = (PartitionedRepositoryManager) irm;
            if (repos == null || repos.isEmpty()) {
                return;
            }

            repos.forEach(repo -> {
                if (repo.isClosed()) {
                    prm.removeRepository(repo.getBucketId());
                    prm.getRepository(repo.getBucketId());
                }
            });

        } else if (irm instanceof ReplicatedRepositoryManager) {
            ReplicatedRepositoryManager rrm = (ReplicatedRepositoryManager) irm;
            if (repos == null || repos.isEmpty()) {
                return;
            }

            repos.forEach(repo -> {
                if (repo.isClosed()) {
                    rrm.createRepository();
                }
            });
        }
    }

}
