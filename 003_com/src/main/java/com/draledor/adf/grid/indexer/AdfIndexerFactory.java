/*
 * Spring FactoryBean that supplies the IIndexerProvider bean, which is always a
 * LuceneIndexerProvider. Because isSingleton returns true, Spring keeps the first object it gets
 * instead of asking again.
 */
package com.draledor.adf.grid.indexer;

import com.draledor.adf.grid.indexer.lucene.LuceneIndexerProvider;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.stereotype.Component;

@Component
public class AdfIndexerFactory implements FactoryBean<IIndexerProvider>{
    private IIndexerProvider _provider =null;
    @Override
    public IIndexerProvider getObject() throws Exception {
       // Each call builds a new provider and overwrites _provider.
       _provider= new LuceneIndexerProvider();
        return _provider;
    }
    @Override
    public Class<?> getObjectType() {
        return IIndexerProvider.class;
    }
    @Override
    public boolean isSingleton() {
        return true;
    }
}
