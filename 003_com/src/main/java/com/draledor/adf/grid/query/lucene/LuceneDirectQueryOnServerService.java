/*
 * Server-side entry points that delegate to the direct query service obtained through IBiz.lookup,
 * logging how long each delegated call took and the result size. findAll returns region entries as
 * PDX instances keyed by region key; queryForList returns query hits as an array.
 */
package com.draledor.adf.grid.query.lucene;

import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.client.api.IBiz;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.indexer.SimpleLuceneParam;
import com.draledor.adf.grid.indexer.lucene.internal.distributed.SimpleTopEntriesFunctionCollector;
import com.draledor.adf.grid.utils.LogUtil;

import java.io.Serializable;
import java.util.Map;

import org.springframework.stereotype.Component;

@RemoteService(securityCheckFlag = false)
@Component("_lucene_direct_query_onserver_service")
public class LuceneDirectQueryOnServerService {

	@RemoteMethod
	public Map<Serializable, PdxInstance> findAll(final String path) {
		final ILuceneDirectQueryService srv = IBiz.lookup(ILuceneDirectQueryService.class);
		final long l1 = System.currentTimeMillis();
		final Map<Serializable, PdxInstance> results = srv.findAllLocally(path);
		final long l2 = System.currentTimeMillis();
		LogUtil.getCoreLog().debug("findAll finished. onRegion cost:{}, totalSize:{}",
				(l2 - l1), results.size());
		return results;
	}

	@RemoteMethod
	public Object[] queryForList(final String path, final SimpleLuceneParam param,
			final boolean includeSpatial) {
		// The collector is built from the caller's limit, order, spatial flag, path and sort
		// order, then handed to the delegated call together with the param.
		final SimpleTopEntriesFunctionCollector collector = new SimpleTopEntriesFunctionCollector(
				param.getLimit(), param.getOrderBys(), includeSpatial, path, param.getSortOrder());
		final ILuceneDirectQueryService srv = IBiz.lookup(ILuceneDirectQueryService.class);
		final long l1 = System.currentTimeMillis();
		final Object[] results = srv.queryForListLocally(path, collector, param);
		final long l2 = System.currentTimeMillis();
		LogUtil.getCoreLog().debug("queryForList finished. onRegion cost:{}, totalSize:{}",
				(l2 - l1), results.length);
		return results;
	}
}
