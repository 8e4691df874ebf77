/*
 * Runs on a cache member as a function that loads data from disk through MapDBService and returns
 * the loaded total. execute wraps doExecute, so any failure, including a timestamp that is not a
 * number, is logged with this member's id. The stack-trace text of that failure is sent back as
 * the result.
 */
package com.draledor.adf.curation.cache.function;

import com.gemstone.gemfire.cache.CacheFactory;
import com.gemstone.gemfire.cache.execute.FunctionAdapter;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.draledor.adf.curation.cache.MapDBService;
import com.draledor.adf.grid.utils.LogUtil;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class LoadMapDBFunction extends FunctionAdapter {


    @Override
    public void execute(FunctionContext functionContext) {
        try {
            doExecute(functionContext);
        } catch (Exception e) {
            e.printStackTrace();
            String error= ExceptionUtils.getStackTrace(e);
            LogUtil.getCoreLog().error("member:{} call function error ,args:{} error:{}",getMemberId(), functionContext.getArguments(),error);
            functionContext.getResultSender().lastResult(error);
        }
    }

    private void doExecute(FunctionContext functionContext) {
        Object obj=functionContext.getArguments();
        if(obj instanceof String[]){
            String[] arr=(String[])obj;
            // Needs at least nine strings, in this order: folder, shuffle key, main path, view
            // path, region path, columns, expression, fk and timestamp. All are passed to
            // loadFromDisk unchanged except the timestamp, which is parsed as a long.
            if(arr.length>=9){
                String folder=arr[0];
                String shuffleKey=arr[1];
                String mainPath=arr[2];
                String viewPath=arr[3];
                String regionPath=arr[4];
                String columns=arr[5];
                String expression=arr[6];
                String fk=arr[7];
                long timestamp=Long.parseLong(arr[8]);
                //do load
                MapDBService service=new MapDBService();
                long total=service.loadFromDisk(folder,shuffleKey,mainPath,viewPath,regionPath,columns,expression,fk,timestamp).intValue();
                functionContext.getResultSender().lastResult(total);// return
            }

        }else{
            LogUtil.getCoreLog().info("args is not a String[], skip this request.");
            functionContext.getResultSender().lastResult("args error:"+obj);
        }
    }
    public static final String getMemberId(){
        String memberId=CacheFactory.getAnyInstance().getDistributedSystem().getDistributedMember().getId();
        return memberId;
    }



    @Override
    public String getId() {
        // The function id is the fully qualified class name.
        return this.getClass().getName();
    }
    public boolean isHA() {
        return false;
    }

}
