/*
 * Partitioned region factory bean carrying the temporal, Lucene, resolver-column and logic-key
 * settings that the partitioned-region parser copies from XML. When the region has to be created,
 * lookupFallback returns nothing for template beans. Otherwise it builds the full path, runs
 * beforeRegionCreated, lets the base class create the region, then runs afterRegionCreated. The
 * before hook drops the async event queues unless temporal or Lucene is on, and registers temporal
 * support. The after hook stores a region definition as the region's user attribute and, for
 * Lucene, opens the indexer and a view mapping region.
 */
package org.springframework.data.gemfire.config;

import com.gemstone.gemfire.cache.Cache;
import com.gemstone.gemfire.cache.GemFireCache;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.internal.cache.PartitionedRegion;
import com.draledor.adf.grid.data.MetaServiceFactory;
import com.draledor.adf.grid.data.RegionDefine_v3;
import com.draledor.adf.grid.indexer.IIndexerProvider;
import com.draledor.adf.grid.manager.gemfire.syselements.SyselementService;
import com.draledor.adf.grid.manager.gemfire.syselements.SyselementServiceFactory;
import com.draledor.adf.grid.support.context.ADFContext;
import com.draledor.adf.grid.utils.LogUtil;
import com.draledor.adf.grid.view.ViewRegionHelper;

import org.apache.commons.lang.StringUtils;
import org.springframework.data.gemfire.PartitionedRegionFactoryBean;

/**
 * Call UDF to define the attribute of region from region factory bean.
 */
public class PartitionRegionFactoryBeanExt<K,V> extends PartitionedRegionFactoryBean<K,V> {

	
	@Override
	public void afterPropertiesSet() throws Exception {
		super.afterPropertiesSet();
		// The cast relies on the base bean producing a partitioned region. getRegion may be null
		// here, hence the check.
		PartitionedRegion pr = (PartitionedRegion) getRegion();
		if(pr != null)
			LogUtil.getCoreLog().debug("Region {}, asyncQueue is {} , active asyncQueue is {}",pr.getFullPath(),pr.getAsyncEventQueueIds(),pr.getActiveAsyncQueueIds());		
	}

	private boolean enableTemporal = false;
	private boolean enableLucene = false;
	private String resolverColumns;
    private boolean enableLogicKey = false;
    private String logicKeyColumns;
    /**
     * When true, lookupFallback creates no region and returns null.
     */
    private boolean template;
	
	@Override
	protected Region<K, V> lookupFallback(GemFireCache gemfireCache, String regionName)
			throws Exception {		
		//a template definition is never created as a region
		if(template)
			return null;
		
		// Example: parent "/orders" and name "items" give "/orders/items". Without a parent, the
		// plain name is used.
		String fullPath = regionName;
		if(getParent()!=null){
			fullPath = getParent().getFullPath()+ "/"+regionName;
		}
		// Must precede creation, since clearing the async event queues only affects a region not
		// yet built.
		beforeRegionCreated((Cache) gemfireCache,fullPath);
		Region<K,V> region = super.lookupFallback(gemfireCache, regionName);
		afterRegionCreated((Cache) gemfireCache,region);
	
		LogUtil.getCoreLog().debug("Region created temporalEnabled:{} luceneEnabled:{}",enableTemporal,enableLucene);
		
		return region;
	}
	
	public boolean isEnableTemporal() {
		return enableTemporal;
	}
	public void setEnableTemporal(boolean enableTemporal) {
		this.enableTemporal = enableTemporal;
	}
	
	public boolean isEnableLucene() {
		return enableLucene;
	}
	public void setEnableLucene(boolean enableLucene) {
		this.enableLucene = enableLucene;
	}
	
	public String getResolverColumns() {
		return resolverColumns;
	}
	public void setResolverColumns(String resolverColumns) {
		this.resolverColumns = resolverColumns;
	}

	public boolean isEnableLogicKey() {
		return enableLogicKey;
	}

	public void setEnableLogicKey(boolean enableLogicKey) {
		this.enableLogicKey = enableLogicKey;
	}

	public String getLogicKeyColumns() {
		return logicKeyColumns;
	}

	public void setLogicKeyColumns(String logicKeyColumns) {
		this.logicKeyColumns = logicKeyColumns;
	}
	
	private void beforeRegionCreated(Cache cache,String fullPath){
		//not to disable aysnc event queues if lucene index is on
		if(!(enableTemporal || enableLucene)){
			// The region is then created with no async event queues.
			super.setAsyncEventQueues(null);
		}else{
			//If enable temporal, register temporal support for the region
			if(enableTemporal){
				MetaServiceFactory.createMetaService().enableTemporal(fullPath,true);
			}
		}
	}
	
	private void afterRegionCreated(Cache cache,Region<K,V> region){
		
		SyselementService<String,RegionDefine_v3> srv = SyselementServiceFactory.getUDFAttributeService();
        // A definition already stored for this path is reused, keeping its other fields. Only the
        // flags below are overwritten.
        RegionDefine_v3 def= srv.get(region.getFullPath());
        if(def==null){
        	def = new RegionDefine_v3(enableTemporal,enableLucene);
        }else{
        	def.setEnabledLucene(enableLucene);
        	def.setEnabledTemporal(enableTemporal);
        }
		// Commons-lang split treats adjacent commas as one, so "a,,b" gives [a, b]. With no
		// columns set, any stored columns stay.
		if(!StringUtils.isEmpty(resolverColumns)){
			String[] columns = StringUtils.split(resolverColumns, ",");
			def.setResolverColumns(columns);
		}
        def.setEnableLogicKey(enableLogicKey);
        region.setUserAttribute(def);
        if(enableLucene){
        	LogUtil.getCoreLog().debug("spring after region:{} create!!",region.getFullPath());
			ADFContext.getBean(IIndexerProvider.class).open(region.getFullPath());
			//Create the view mapping region for the partition region
			ViewRegionHelper.createViewMappingRegion(cache,region);
		}
	}

	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}
	
}
