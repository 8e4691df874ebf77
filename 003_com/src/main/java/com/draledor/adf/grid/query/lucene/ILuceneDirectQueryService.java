/*
 * Declares a remote API, registered under the name in its annotation, with two region-scoped calls
 * on the region at a path. One runs a Lucene query whose results pass through a caller-supplied
 * collector. The other fetches every entry, keyed by its key.
 */
package com.draledor.adf.grid.query.lucene;

import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.config.annotations.Collector;
import com.draledor.adf.config.annotations.Path;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteServiceApi;
import com.draledor.adf.grid.indexer.SimpleLuceneParam;

import java.io.Serializable;
import java.util.Map;

@RemoteServiceApi("_lucene_direct_query_service")
public interface ILuceneDirectQueryService {

	/**
	 * 直接查询远程节点 (远程查询)
	 * 
	 * @param path
	 *            查询路径
	 * @param collector
	 *            集合收集器
	 * @param queryParam
	 *            查询条件
	 */
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
	Object[] queryForListLocally(@Path String path,
			@Collector ResultCollector<?, ?> collector,
			SimpleLuceneParam queryParam);

	/**
	 * 获取远程节点的所有数据数据
	 */
	@RemoteMethod(type = RemoteMethod.InvokeTypes.ON_REGION)
	Map<Serializable, PdxInstance> findAllLocally(@Path String path);

}
