/*
 * Test remote service that streams num copies of one random payload back through the function's
 * result sender, then ends the stream.
 */
package test;

import com.gemstone.gemfire.cache.execute.ResultSender;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;
import com.draledor.adf.grid.client.api.support.ADFServiceContext;
import com.draledor.adf.grid.utils.LogUtil;

import org.apache.commons.lang3.RandomStringUtils;

@RemoteService("test001")
public class Serv1 {

    @RemoteMethod
    public void sendData(int num) {
        ResultSender rs = ADFServiceContext.getFunctionContext().getResultSender();

        // Built once, so every result carries the same 1024 random characters with its index
        // added, e.g. payload + "/7" for i = 7.
        String payload = RandomStringUtils.random(1024);
        long lastTime = 0l;
        for (int i = 0; i < num; i++) {
            rs.sendResult(payload+"/"+i);
            // log progress at most once every two seconds
            if (lastTime == 0) {
                lastTime = System.currentTimeMillis();
            } else {
                long cost = System.currentTimeMillis() - lastTime;
                if (cost >= 2000) {
                    lastTime = System.currentTimeMillis();
                    LogUtil.getCoreLog().info("i=" + i);
                }
            }
        }

        // Sent even when num is zero or negative, so the caller always gets a final "done".
        rs.lastResult("done");
    }
}
