package com.draledor.adf.grid.support.remoteservice;

import com.gemstone.gemfire.cache.execute.FunctionService;
import com.draledor.adf.grid.support.context.ADFRuntime;
import com.draledor.adf.grid.utils.LogUtil;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

/**
 * Registers the RemoteServiceExecutor functions with GemFire when the Spring context of a data
 * server (or locator), whose component scan finds this class, starts. Data servers run them for
 * callers; members calling onMember/onMembers by function id need them registered too.
 */
@Component
public class RemoteServiceExecutorRegister implements InitializingBean {

	@Override
	public void afterPropertiesSet() {
		if (!ADFRuntime.getRuntime().isServerSide()) {
			return;
		}
		for (RemoteServiceExecutor function : RemoteServiceExecutor.all()) {
			FunctionService.registerFunction(function);
			LogUtil.getCoreLog().info("Register function {}", function.getId());
		}
	}
}
