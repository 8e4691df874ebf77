/*
 * Region factory that creates meta regions directly through the cache's internal createVMRegion,
 * with arguments marking them as meta regions, unless the meta-visible setting is on. Non-meta
 * factories, and meta ones when that setting is on, use the normal creation path. The region
 * attributes come from the inherited private attrsFactory field, read by reflection. Any failure
 * there is logged and falls back to normal creation.
 */
package org.springframework.data.gemfire.config;

import com.gemstone.gemfire.cache.AttributesFactory;
import com.gemstone.gemfire.cache.CacheExistsException;
import com.gemstone.gemfire.cache.CacheWriterException;
import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.RegionAttributes;
import com.gemstone.gemfire.cache.RegionExistsException;
import com.gemstone.gemfire.cache.RegionFactory;
import com.gemstone.gemfire.cache.TimeoutException;
import com.gemstone.gemfire.internal.cache.GemFireCacheImpl;
import com.gemstone.gemfire.internal.cache.InternalRegionArguments;
import com.gemstone.gemfire.internal.cache.RegionFactoryImpl;
import com.draledor.adf.grid.support.system.ADFConfigHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

public class MetaRegionFactory extends RegionFactoryImpl{
	
	private boolean meta;
	private GemFireCacheImpl cache;
	
	public MetaRegionFactory(GemFireCacheImpl cache, RegionFactory factory, boolean meta) {
		super(cache);	
		this.meta = meta;
		this.cache = cache;
	}

	@Override
	public Region create(String name) throws CacheExistsException, RegionExistsException, CacheWriterException, TimeoutException {

		// Read on each create call, so a change to the setting affects later creations.
		boolean visibleMeta = ADFConfigHelper.getBoolean(ADFConfigHelper.ITEMS.GRID_META_VISIBLE);
		if(!meta || visibleMeta) {
			return super.create(name);
		}else{
			try{
				// Get current RegionAttributes
				Field field = ReflectionUtils.findField(this.getClass(), "attrsFactory");
				field.setAccessible(true);
				AttributesFactory f = (AttributesFactory) field.get(this);
				field.setAccessible(false);
				RegionAttributes ra = f.create();
				
				// Takes the destroy lock, does not recreate, uses no snapshot or image target, and
				// flags the region as a meta region.
				InternalRegionArguments ira = new InternalRegionArguments().setDestroyLockFlag(true).
						setRecreateFlag(false).
						setSnapshotInputStream(null).setImageTarget(null)
						.setIsUsedForMetaRegion(true);
				LogUtil.getCoreLog().info("Meta region:{}",name);
				return cache.createVMRegion(name, ra, ira);
			}catch(Exception e){
				LogUtil.getCoreLog().error(e);
				return super.create(name);			
			}

		}
		
	}

}
