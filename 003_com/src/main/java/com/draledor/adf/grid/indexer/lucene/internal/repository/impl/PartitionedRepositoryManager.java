package com.draledor.adf.grid.indexer.lucene.internal.repository.impl;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.internal.cache.BucketRegion;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.gemstone.gemfire.internal.util.concurrent.CopyOnWriteHashMap;
import com.google.common.collect.Sets;
import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.data.temporal.TemporalManager;
import com.draledor.adf.grid.data.temporal.TemporalProcessor;
import com.draledor.adf.grid.data.temporal.TemporalRKey;
import com.draledor.adf.grid.data.temporal.utils.TemporalHelper;
import com.draledor.adf.grid.indexer.lucene.AdfAnalyzerFactory;
import com.draledor.adf.grid.indexer.lucene.AdfLuceneHelper;
import com.draledor.adf.grid.indexer.lucene.internal.directory.AdfDirectoryFactory;
import com.draledor.adf.grid.indexer.lucene.internal.directory.IDirectoryProvider;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IIndexRepository;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IRepositoryManager;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;

/**
 * Repository manager that is designed to manage multiple
 * repositories in a partitioned region.
 * 
 *
 */
public class PartitionedRepositoryManager implements IRepositoryManager {
  CopyOnWriteHashMap<Integer, IIndexRepository> indexRepositories = new CopyOnWriteHashMap<>();
  private final PartitionedRegion userRegion;
  private final IDirectoryProvider idp;

  public PartitionedRepositoryManager(PartitionedRegion userRegion) {
    this.userRegion = userRegion;
    idp = AdfDirectoryFactory.getInstance().getProvider(userRegion.getFullPath());
  }

  /**
   * Get the index writer for a particular user's bucket
   * 
   * @param region
   *          the user's region
   * @param key
   *          the region key
   * @param callbackArg
   *          the callback arg for this region operation, or null if
   *          there is none.
   * @return the index writer for the user bucket.
   */
  public IIndexRepository getRepository(Region<?,?> region, Object key, Object callbackArg) {
    BucketRegion userBucket = userRegion.getBucketRegion(key);
    // Only the primary copy of a bucket gets a repository; on a secondary or a key with no local
    // bucket this logs and returns null instead of throwing.
    if(userBucket == null || !userBucket.getBucketAdvisor().isPrimary()) {
      String error = "User bucket was not found for region " + region + "key " + key + " callbackarg " + callbackArg;
      LogUtil.getCoreLog().error(error);
      return null;
    } else {
      return getRepository(userBucket.getId());
    }
  }
  
  /**
   * Get the index writer for a particular user's bucket
   * 
   * @param bucketId
   *          a bucket id in the user's region.
   * @return the repository corresponding to that user bucket
   */
  public synchronized IIndexRepository getRepository(Integer bucketId) {
    
    IIndexRepository repo = indexRepositories.get(bucketId);
    // A closed repository stays in the map until next asked for; it is dropped here so a fresh
    // writer is opened over the same bucket directory.
    if(repo != null && repo.isClosed()) {
      indexRepositories.remove(bucketId);
      repo = null;
    }
    if(repo == null) {
      try {
        IndexWriterConfig config = new IndexWriterConfig(AdfAnalyzerFactory.createAdfAnalyzer());
        Directory dir = idp.getDirectory(bucketId);
        // The directory provider may have no directory for this bucket, and then no repository is
        // created or cached and callers get null.
        if(dir != null) {
          IndexWriter writer = new IndexWriter(dir, config);
          IIndexRepository repository = new IndexRepositoryImpl(userRegion.getFullPath(), bucketId,  writer);
          // Creation is serialized by this method's lock, so only one writer is opened per bucket;
          // putIfAbsent keeps the stored one, so every caller gets the same repository.
          IIndexRepository oldRepo = indexRepositories.putIfAbsent(bucketId, repository);
          repo = oldRepo != null ? oldRepo : repository;
          return repo;
        } else {
          return null;
        }
      } catch (IOException e) {
        throw new ADFException("Unable to create index repository",e);
      }
    }
    return repo;
  }

  /**
   * This method is invoked when a clear index operation is
   * initiated, which cleans up the repository directories and recreates the directory.
   */
  public boolean clearIndex() {
	  
	// Repositories that are null are skipped; the first deleteAll that fails or throws stops the loop and
	// reports false, so later repositories keep their contents.
	Collection<IIndexRepository> irs = this.getAllRepositories();
	
	// With no repositories there is nothing to clear, which counts as success.
	if(irs != null && !irs.isEmpty()){
		for(IIndexRepository ir : irs){
			try{
				if(ir!=null)
				{
					
					if(!ir.deleteAll()){
						return false;
					}
				}
			}catch(Exception e){
				LogUtil.getCoreLog().error("clear index error:",e);
				return false;
			}
		}
	}else{
		return true;
	}
	return true;
  }

  /**
   * This method is invoked when a rebuildIndex operation is
   * initiated. Indexes will be rebuilt only in primary buckets. When they needs to be rebuilt, this method will clean up
   * the index repository directory, creating fresh empty index directories.
   */
  public boolean rebuildIndex() {
   
	IIndexRepository ir = null;
	BucketRegion br = null;
	String path = userRegion.getFullPath();
	boolean enableTemporal = TemporalHelper.isEnableTemporal(path);
	
	// Only buckets primary on this member are rebuilt; the first bucket that cannot be cleared or
	// rebuilt stops the loop and returns false, leaving buckets already handled rebuilt and the
	// rest untouched.
	for(int bucketId : userRegion.getDataStore().getAllLocalPrimaryBucketIds()){
		      ir = this.getRepository(bucketId);
		      if(ir!=null){
		    	  // The index is emptied before reading entries, so a failure partway leaves this
		    	  // bucket's index partly filled rather than holding the old contents.
		    	  if(!ir.deleteAll()){
		    		  return false;
		    	  }
		    	  br = userRegion.getDataStore().getLocalBucketById(bucketId);
		    	  //rebuild
		    	  if(br.entryCount() > 0){
		    	      LogUtil.getCoreLog().info("begion to rebuild index,path={},bucketId={},num={} ",path, bucketId,br.entryCount());
		    	      
		    	      boolean executeSuccess;
		    	      if(enableTemporal){
		    	    	  executeSuccess = this.buildTemporalIndexByBucket(path, bucketId, br, ir);
		    	      }
		    	      else{
		    	    	  executeSuccess = this.buildIndexByBucket(path, bucketId, br, ir);
		    	      }
		    	      if(executeSuccess == false)
		    	      {
		    	    	  return false;
		    		  }	  
		    	  }
		    	  else {
		    		  LogUtil.getCoreLog().info("entryCount == 0, path={}, bucketId={} ",path,bucketId);
		    	  }
		      }
		      else {
		    	  LogUtil.getCoreLog().error("can not get Repository, path={}, bucketId={} ",path,bucketId);
		    	  return false;
		      }
	        }
	return true;
  }
  private boolean buildIndexByBucket(String regionPath, int bucketId, BucketRegion br, IIndexRepository ir){
	  
	     Map.Entry entry = null;
	     List<Document> docs = new ArrayList<Document>();
	     int i = 0;
	     
	     for (Object o : br.entrySet()) {
		    	  i++;
		    	  entry = (Map.Entry)o;
		    	  docs.add(AdfLuceneHelper.buildDocument(regionPath, entry.getKey().toString(), entry.getValue()));
		    	  // Documents are flushed and committed every 2000 entries to bound the buffer;
		    	  // for 4500 entries that is commits at 2000 and 4000 and the last 500 in the
		    	  // final flush below.
		    	  if(i % 2000 == 0){ 
			    	  try {
						ir.addDocs(docs);
						ir.commit();
					} catch (Exception e) {
						LogUtil.getCoreLog().error("rebuild index error,path={},bucketId={},e={} ",regionPath,bucketId,e);
						return false;
					}
			    	  docs.clear();
		    	  }
		      }
	     // This final flush also runs with an empty list when the count is an exact multiple of
	     // 2000 or the bucket had nothing to add.
	     try {
				ir.addDocs(docs);
				ir.commit();
				LogUtil.getCoreLog().info("end of rebuild index,path={},bucketId={},num={} ",regionPath,bucketId,i);
			} catch (Exception e) {
				LogUtil.getCoreLog().error("rebuild index error,path={},bucketId={},e={} ",regionPath,bucketId,e);
				return false;
			}
	     return true;
  }
  
  private boolean buildTemporalIndexByBucket(String regionPath, int bucketId, BucketRegion br, IIndexRepository ir){
	  
	     Map.Entry entry = null;
	     List<Document> docs = new ArrayList<Document>();
	     int i = 0;
	     Set<String> idKeySet = Sets.newHashSet();
	     
	     for (Object o : br.entrySet()) {
	    	  entry = (Map.Entry)o;
	          Object key = entry.getKey();
	          if(key instanceof TemporalRKey==false)
	          {
	        	  LogUtil.getCoreLog().error("Rebuild index error, entry key is not TemporalRKey object! region path:{}, key:{}",regionPath,key);
	        	  continue;
	          }
	          
	          TemporalRKey rkey = (TemporalRKey)entry.getKey();
	          String identityKey = rkey.getIdentityKey();
	          
	          // Several bucket entries can share one identity key; its full history is indexed
	          // once, on the first entry seen, and later entries with that key are skipped.
	          if(idKeySet.contains(identityKey))
	          {
	        	  continue;
	          }
	          TemporalProcessor tprc = TemporalManager.getInstance().getTemporalList(regionPath, identityKey);
	          Map<String, Map> hisMap = tprc.getDetailedHistory();
	          if(null == hisMap)
	          {
	        	  LogUtil.getCoreLog().error("Rebuild index error, can't find history list for idKey:{}, region:{}",identityKey,regionPath);
	        	  continue;
	          }
	          // The counter here counts history records, not bucket entries, so the 2000 batch
	          // size and the logged total refer to history documents.
	          for(Map.Entry hisEntry : hisMap.entrySet())
	          {
	        	  i++;
	        	  // Documents are keyed by the history map's key, not by the bucket entry's key.
	        	  docs.add(AdfLuceneHelper.buildDocument(regionPath, hisEntry.getKey().toString(), hisEntry.getValue()));
	        	  if(i % 2000 == 0){ 
				    	  try {
							ir.addDocs(docs);
							ir.commit();
						} catch (Exception e) {
							LogUtil.getCoreLog().error("rebuild index error,path={},bucketId={},e={} ",regionPath,bucketId,e);
							return false;
						}
				    	  docs.clear();
			    	  }
	          }
	          idKeySet.add(identityKey);
	      }
	     try {
				ir.addDocs(docs);
				ir.commit();
				LogUtil.getCoreLog().info("end of rebuild index,path={},bucketId={},num={} ",regionPath,bucketId,i);
			} catch (Exception e) {
				LogUtil.getCoreLog().error("rebuild index error,path={},bucketId={},e={} ",regionPath,bucketId,e);
				return false;
			}
	     return true;
}

  /**
   * Return all of the repositories managed by this class.
   */
  public Collection<IIndexRepository> getAllRepositories() {
	List<IIndexRepository> l = new ArrayList<>();
	// A fresh list is returned, so callers can hold it while the map changes underneath.
	indexRepositories.forEach((k,v)->{
		l.add(v);
	});
	
	return l;
  }
  
  public IIndexRepository removeRepository(int bucket){
	return indexRepositories.remove(bucket);
  }
  
  @Override
  public void close() {
	// Every repository is closed before the map is emptied; a later getRepository opens new
	// writers.
	indexRepositories.forEach((k,v)->{
		v.close();
	});
	indexRepositories.clear();
  }
}
