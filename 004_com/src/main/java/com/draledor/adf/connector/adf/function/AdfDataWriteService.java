/*
 * A remote method that applies a Kryo-serialized WriteChunk to a region. Each row is compared with
 * the stored PdxInstance column by column, skipping reserved fields. A new PDX value is built only
 * for rows that are absent or that differ. The changed rows are written in one putAll into the
 * local data set of the current region function context, with a FULL_LOAD=false callback argument.
 */
package com.draledor.adf.connector.adf.function;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.cache.execute.RegionFunctionContext;
import com.gemstone.gemfire.cache.partition.PartitionRegionHelper;
import com.gemstone.gemfire.internal.cache.LocalDataSet;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.gemstone.gemfire.pdx.internal.PdxWriterImplExt;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.data.ADFCallbakParam;
import com.draledor.adf.grid.data.ReservedFields;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.HashMap;
import java.util.Map;

@RemoteService(value = AdfDataWriteService.ID, securityCheckFlag=false)
public class AdfDataWriteService {

	public static final String ID = "/adf/connector/adf/AdfDataWriteService";

	static String FULL_LOAD = "FULL_LOAD";

	@RemoteMethod
	public void writeDataChunk(final String regionPath, final byte [] chunkBytes){
		
		WriteChunk chunk = SimpleKryoSerializer.toObject(chunkBytes, WriteChunk.class);
		LogUtil.getCoreLog().debug("receive data path:{} size:{}", regionPath, chunk.getkValueList().size());
		
		Map<String, PdxInstance> map = new HashMap<>();
		
		Region region = RegionHelper.getRegion(regionPath);
		chunk.getkValueList().forEach(kv -> {
			
			PdxInstance oldValue = null;
			boolean hasChange = false;
			// A key that is present but maps to a null value is also treated as changed.
			if(region.containsKey(kv.key)){
				oldValue = (PdxInstance) region.get(kv.key);
				if(oldValue == null){
					LogUtil.getCoreLog().info("Get oldValue is null");
					hasChange = true;
				}else{
					// kv.value is indexed in step with getColumns(). The first differing
					// non-reserved column ends the check.
					for(int i = 0; i < chunk.getColumns().length; i++){
						String column = chunk.getColumns()[i];
						if(!ReservedFields.hasField(column)){
							Object newFieldValue = kv.value[i];
							Object oldFieldValue = oldValue.getField(column);
							if(newFieldValue != null){
								// Two nulls count as equal, and a null against a non-null counts
								// as changed. For example, old 5 and new 5 give no change, while
								// old null and new 5 do.
								hasChange = (oldFieldValue == null || !oldFieldValue.equals(newFieldValue));
							}else{
								hasChange = (oldFieldValue != null);
							}
							
							if(hasChange){
								break;
							}
						}
					}
				}
			}else{
				hasChange = true;
			}
			
			if(hasChange){
				PdxWriterImplExt writer = PdxWriterImplExt.create();
				for(int i = 0; i < chunk.getColumns().length; i++){
					// The whole row is rewritten with every column, including reserved ones, each
					// declared as Object.
					writer.addField(chunk.getColumns()[i], kv.value[i], Object.class);
				}
				PdxInstance pdx = writer.makePdxInstance();
				
				// Rows are keyed by kv.key, so when a chunk repeats a key the later row wins.
				map.put(kv.key, pdx);
			}
		});
		
		// This must run inside a region function execution, because the context is cast to
		// RegionFunctionContext to reach its local data.
		RegionFunctionContext irfc = (RegionFunctionContext) ADFServiceContext.getFunctionContext();
		LocalDataSet dataSet = (LocalDataSet) PartitionRegionHelper.getLocalDataForContext(irfc);
		
		ADFCallbakParam cb = ADFCallbakParam.create();
		cb.getCallbackArgs().put(FULL_LOAD, false);
		// When no row changed, the putAll is skipped entirely.
		if(map.size() > 0){
			dataSet.putAll(map, cb.getCallbackArgs());
		}
		
		LogUtil.getCoreLog().debug("write data path:{} size:{}", regionPath, map.size());
		
	}
	
}
