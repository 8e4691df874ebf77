/*
 * Gives typed access to a single cache region, identified by a path, that stores system records.
 * Every call looks the region up again, so nothing is held between calls. When the region is
 * absent, save does nothing, get and remove return null, and getAll returns an empty list.
 */
package com.draledor.adf.grid.manager.gemfire.syselements;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.Region;

import java.util.ArrayList;
import java.util.List;

public class SyselementService<K,S> {
    private String syspath;

    public SyselementService(String syspath){
        this.syspath = syspath;
    }

    public void save(K key, S item){
        Region region = CacheFactory.getAnyInstance().getRegion(syspath);
        if(region!=null){
            region.put(key, item);
        }
    }
    public S get(K key){
        Region region = CacheFactory.getAnyInstance().getRegion(syspath);
        if(region!=null){
            return (S)region.get(key);
        }else{
            return null;
        }

    }

    /**
     * The values are copied into a new list, so the caller can change the list without touching
     * the region.
     */
    public List<S> getAll(){
        Region region = CacheFactory.getAnyInstance().getRegion(syspath);
        List<S> list = new ArrayList<S>();
        if(region!=null){
            list.addAll(region.values());
        }
        return list;
    }

    public S remove(K key){
        Region region = CacheFactory.getAnyInstance().getRegion(syspath);
        if(region!=null){
            return (S)region.remove(key);
        }
        return null;
    }
}
