/*
 * Ties path destruction to the indexer. The check fails while the IIndexerProvider bean still
 * holds a repository manager for the path, and cleanup asks the provider to close the path's
 * indexing. destroyable returns true, so during a destroy check an open repository does not block.
 */
package com.draledor.adf.grid.manager.gemfire.syselements;

import com.draledor.adf.grid.indexer.IIndexerProvider;
import com.draledor.adf.grid.indexer.lucene.internal.repository.IRepositoryManager;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.support.domain.RemoteResult;

public class IndexerDependancy extends PathDestroyDependancyAdapter{

    @Override
    public RemoteResult checkDenpendancy(String fullPath) {
        RemoteResult dr = new RemoteResult(this.getClass());
        IIndexerProvider provider = ADFContext.getBean(IIndexerProvider.class);
        IRepositoryManager mgr = provider.getRepositoryManager(fullPath);
        if(mgr !=null){
            dr.setMessage("IRepositoryManager still exists.\n");
            dr.setSuccess(false);
        }
        return dr;
    }
    @Override
    public boolean destroyable() {
        return true;
    }
    @Override
    public RemoteResult destroyDependancy(String fullPath) {
        RemoteResult rr  = new RemoteResult();
        rr.setSuccess(true);
        try {
            ADFContext.getBean(IIndexerProvider.class).close(fullPath);
        }catch (Exception e){
            rr.setSuccess(false);
            rr.setMessage("Close indexer exception:"+(e.getCause() != null ? e.getCause() : e).toString());
        }
        return rr;
    }
}
