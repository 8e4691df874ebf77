/*
 * A cluster function that logs each class loader of the latest class-path loader at info level,
 * then returns the single result "d". It is registered under the id funx1, is not highly
 * available, and reports itself as optimized for write.
 */
package com.draledor.adf.connector.adf.function;

import com.gemstone.gemfire.cache.execute.Function;
import com.gemstone.gemfire.cache.execute.FunctionContext;
import com.gemstone.gemfire.internal.ClassPathLoader;
import com.draledor.adf.grid.utils.LogUtil;

public class Funcx1 implements Function {

    @Override
    public boolean hasResult() {
        return true;
    }

    @Override
    public void execute(FunctionContext context) {
        ClassPathLoader loader = ClassPathLoader.getLatest();
        for (ClassLoader cl : loader.getClassLoaders()) {
            LogUtil.getCoreLog().info(">>>" + cl);
        }

        // lastResult ends the result stream, so nothing can be sent after it.
        context.getResultSender().lastResult("d");
    }
    @Override	public String getId() { return "funx1"; }
    @Override	public boolean optimizeForWrite() { return true; }
    @Override	public boolean isHA() { return false; }
}
