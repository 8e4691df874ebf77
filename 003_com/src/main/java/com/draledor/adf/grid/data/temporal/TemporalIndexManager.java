/*
 * Rebuilds the indexes of every region flagged as temporal in the cached metadata, but only when
 * the PARTITIONLISTENER processor is enabled. buildAllLocalIndex walks the cached temporal flags
 * and calls buildTemporalIndex for each flagged region path. That call hands the work to the
 * IIndexerProvider bean, and each region's boolean result is logged.
 */
package com.draledor.adf.grid.data.temporal;

import com.draledor.adf.grid.data.MetaKey;
import com.draledor.adf.grid.data.MetaRegionHelper;
import com.draledor.adf.grid.data.MetaServiceFactory;
import com.draledor.adf.grid.data.MetaTypes;
import com.draledor.adf.grid.data.schema.ProcessorTypes;
import com.draledor.adf.grid.indexer.IIndexerProvider;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Iterator;
import java.util.Map;

/**
 * Initial TemporalIndex
 * 
 */
public class TemporalIndexManager
{

	/**
	 * Eagerly created shared instance; the class keeps no state of its own.
	 */
	private static final TemporalIndexManager INST = new TemporalIndexManager();

	/**
	 * Get instance of TemporalIndexManager
	 * 
	 * @return the shared instance
	 */
	public static final TemporalIndexManager getInstance()
	{
		return INST;
	}

	public void buildAllLocalIndex()
	{
		// need create index only when the PARTITIONLISTENER processor is enabled
		boolean needCreateIndex = MetaServiceFactory.createMetaService().aqProcessorEnabled(ProcessorTypes.PARTITIONLISTENER);
		if (!needCreateIndex)
		{
			return;
		}
		// Region metadata keyed by MetaKey, each with its temporal flag.
		Map<MetaKey, Boolean> map = MetaRegionHelper.getInstance().getCachedValues(MetaTypes.TEMPORAL);

		Iterator<Map.Entry<MetaKey, Boolean>> it = map.entrySet().iterator();

		while (it.hasNext())
		{
			Map.Entry<MetaKey, Boolean> entry = it.next();
			Boolean temporalFlag = entry.getValue();
			// A null or false flag skips the region, so only explicitly flagged regions are
			// indexed.
			if (temporalFlag != null && temporalFlag)
			{
				MetaKey key = entry.getKey();
				boolean result = this.buildTemporalIndex(key.getPath());
				LogUtil.getCoreLog().info("Intialize temporal index for {}, success:{}", key.getPath(), result);
			}
		}
	}

	public boolean buildTemporalIndex(String regionPath)
	{
		// The indexer bean is looked up from the context on every call.
		IIndexerProvider indexer = ADFContext.getBean(IIndexerProvider.class);

		return indexer.rebuildIndex(regionPath);
	}

}
