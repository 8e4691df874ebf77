package com.draledor.adf.grid.indexer.lucene.internal.repository.impl;

import com.gemstone.gemfire.InternalGemFireError;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.internal.cache.DistributedRegion;
import com.draledor.adf.grid.data.temporal.utils.TemporalHelper;
import com.draledor.adf.grid.indexer.lucene.AdfAnalyzerFactory;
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

import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;

/**
 * Repository manager that is designed to manage a single 
 * repository for a replicated region.
 * 
 *
 */
public class ReplicatedRepositoryManager implements IRepositoryManager {
  private IIndexRepository repository;
  private final DistributedRegion userRegion;
  private final IDirectoryProvider idp;

  public ReplicatedRepositoryManager(DistributedRegion userRegion) {
    this.userRegion = userRegion;
    idp = AdfDirectoryFactory.getInstance().getProvider(userRegion.getFullPath());
  }
  
  
  
  public IIndexRepository getRepository(Region<?,?> region, Object key, Object callbackArg) {
 	 // The single repository is built lazily and reused for every key, since a replicated region
 	 // keeps one index for the whole region.
 	 createRepository();
 	 return repository;
  }

  public synchronized void createRepository()
  {
	  // A closed repository is replaced with a new writer over the same directory; the bucket id
	  // -1 marks the region-wide repository. One caller at a time: a second writer on the directory
	  // fails on its write lock.
	  if(repository == null || repository.isClosed()) 
	     {
	        try {
	          IndexWriterConfig config = new IndexWriterConfig(AdfAnalyzerFactory.createAdfAnalyzer());
	          
	          IndexWriter writer = new IndexWriter(idp.getDirectory(), config);
	          this.repository = new IndexRepositoryImpl(userRegion.getFullPath(), -1, writer);
	        
	        } catch (IOException e) {
	          throw new InternalGemFireError("Unable to create index repository", e);
	        }
	      }
  }
  /**
   * Get the index writer for this member
   * 
   * @return the index writer for the user region.
   */
  public IIndexRepository getRepository() {
    if(repository == null || repository.isClosed()) 
     {
       createRepository();
     }
    
    return repository;
  }
  
  

  /**
   * This method is invoked when a clear index operation is
   * initiated, which cleans up the repository directories and recreates the directory.
   */
  public boolean clearIndex() {
	// As in getRepository, a closed but non-null repository is reopened here before
	// deleteAll.
	if(repository == null || repository.isClosed()) {
       createRepository();
    }
	return repository.deleteAll();
  }

  /**
   * This method is invoked when a rebuildIndex operation is
   * initiated. When they needs to be rebuilt, this method will clean up
   * the index repository directory, creating fresh empty index directories.
   */
  public boolean rebuildIndex() {
	// temporal regions can't be rebuilt when replicated
	boolean enableTemporal = TemporalHelper.isEnableTemporal(userRegion.getFullPath());
	// Rebuild is refused for temporal regions, so only plain entries are reindexed below.
	if(enableTemporal){
		LogUtil.getCoreLog().error("Not support rebuild index for replicate temporal region!");
		return false;
	}
	  
	// The index is cleared even for an empty region, so no stale documents stay in it.
	if (!this.clearIndex()) {
		return false;
	}
	if (userRegion.entryCount() > 0) {
		   Map.Entry entry = null;
		   
		   for (Object o : userRegion.entrySet()) {
			   	entry = (Map.Entry)o;
			   	try {
		    		// Entries are added one by one with no batched commit; the first IOException
		    		// stops the rebuild with the index partly refilled.
		    		this.repository.create(entry.getKey(), entry.getValue());
		    	} catch (IOException e) {
		    		LogUtil.getCoreLog().info("rebuild index error {},key {}",e,entry.getKey());
		    		return false;
		    	}
		   }
	     }
	  return true;
  }

  /**
   * Return all of the repositories for the region. If a repository hasn't
   * been created yet for this member, it will be created.
   */
  public Collection<IIndexRepository> getAllRepositories() {
	List<IIndexRepository> l = new ArrayList<>();
    if(repository == null) {
       createRepository();
    }
    l.add(repository);
    return l;
  }

  @Override
  public void close() {
    if(repository != null) {
      repository.close();
      // Nulling the field makes the next access create a new repository.
      this.repository = null;
    }
  }
}
