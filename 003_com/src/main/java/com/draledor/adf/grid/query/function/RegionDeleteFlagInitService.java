/*
 * On each server it runs on, walks every entry of the region named by the current service context.
 * Any entry lacking the reserved deleted flag gets that field set to false. Such a value is turned
 * into JSON, read into a map, given the field, and turned back into a PDX instance stored under
 * the same key. Progress text goes to standard output.
 */
package com.draledor.adf.grid.query.function;

import com.gemstone.gemfire.cache.Region;
import com.gemstone.gemfire.pdx.PdxInstance;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.common.PdxUtils;
import com.draledor.adf.grid.data.ReservedFields;
import com.draledor.adf.grid.manager.RegionHelper;
import com.draledor.adf.grid.utils.JsonUtils;
import com.draledor.adf.grid.utils.LogUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@RemoteService(securityCheckFlag = false)
public class RegionDeleteFlagInitService {

    @RemoteMethod(type = RemoteMethod.InvokeTypes.ON_SERVERS)
    public void initDeleteFlag(){
        String regionPath = ADFServiceContext.getPath();
        Region<String, PdxInstance> r = RegionHelper.getRegion(regionPath);
        // An unknown path logs an error and changes nothing.
        if(r == null){
            LogUtil.getCoreLog().error("init Delete Flag region {} is null",regionPath);
            return;
        }
        Set<Map.Entry<String, PdxInstance>> entrySet = r.entrySet();
        System.out.print("InitDeleteFlag Progress:");
        Iterator<Map.Entry<String, PdxInstance>> it = entrySet.iterator();
        while(it.hasNext()){
            Map.Entry<String, PdxInstance> entry = it.next();
            String key = entry.getKey();
            PdxInstance value = entry.getValue();
            // Entries that already have the field are skipped, so running this again rewrites only
            // those still missing it.
            if(!value.hasField(ReservedFields.DELETED_FLAG.fieldName())){
                String jsonValue = PdxUtils.toJson(value);
                Map<String,Object> map = JsonUtils.jsonToObject(jsonValue, Map.class);
                map.put(ReservedFields.DELETED_FLAG.fieldName(), false);
                String newJsonValue = JsonUtils.objectToJson(map);
                r.put(key, PdxUtils.fromJson(newJsonValue));
            }
        }
        System.out.println("Progress Finished.");
    }

    private void printProcessPercent(final int cursor,final int count){
        String s = "/"+String.valueOf(count);
        // From the second call on, backspaces are printed first to erase the earlier text. For
        // cursor 12 and count 100, s is /100, l is 6, and the loop prints 7 backspaces before
        // 12/100.
        if(cursor > 1){
            int l = String.valueOf(cursor).length()+s.length();
            for(int j=0;j<=l;j++){
                System.out.print("\b");
            }
        }
        System.out.print(String.valueOf(cursor)+s);
    }

}
