/*
 * Gathers function results from several members into one flat list that both getResult variants
 * return directly, without waiting; endResults does nothing and clearResults empties the list for
 * reuse.
 */
package com.draledor.adf.grid.view2.common;

import com.gemstone.gemfire.cache.execute.FunctionException;
import com.gemstone.gemfire.cache.execute.ResultCollector;
import com.gemstone.gemfire.distributed.DistributedMember;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ListResultCollector implements ResultCollector<Object, List<Object>>{
	
	/**
	 * Results arriving concurrently from several members share this list, so addResult is
	 * synchronized.
	 */
	private final List<Object> resultList = new ArrayList<Object>();

	public List<Object> getResult() throws FunctionException {
		return resultList;
	}

    /**
     * The timeout is ignored; this returns the same live list at once.
     */
    public List<Object> getResult(long paramLong, TimeUnit paramTimeUnit) throws FunctionException, InterruptedException
    {
        return resultList;
    }
	
    @SuppressWarnings("unchecked")
	public synchronized void addResult(DistributedMember dm, Object paramT)
    {
		// A list result is flattened: results [a, b] then c give [a, b, c]; a null result is not a
		// List, so it is added as one null element.
		if(List.class.isInstance(paramT)){
			resultList.addAll((List<Object>)paramT);
		}else{
			resultList.add(paramT);
		}
    }

    public void endResults()
    {
    }

    public void clearResults()
    {
    	resultList.clear();
    }

	

}
