/*
 * Registers remote services, or the grid itself, through registers obtained from
 * ADFRegisterFactory, and reports success as a boolean. process(serviceName, gridId) picks the
 * action by which arguments are empty. processScheduleTask registers in bulk every object in the
 * remote-service hot-deploy registry, under its simple class name, for the given grid.
 */
package com.draledor.adf.grid.manager.register;

import com.draledor.adf.grid.common.ADFException;
import com.draledor.adf.grid.connect.domain.GridInfo;
import com.draledor.adf.grid.kit.ADFRegisterFactory;
import com.draledor.adf.grid.kit.IRegionGridRegister;
import com.draledor.adf.grid.kit.IRemoteServiceRegister;
import com.draledor.adf.grid.kit.RemoteServiceInfo;
import com.draledor.adf.grid.manager.HotdeployHelper;
import com.draledor.adf.grid.manager.ManagerTypes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * RemoteService注册的处理器.
 * 
 * 
 */
public class RemoteServiceRegisterProcessor {
	
	/**
	 * Created eagerly at class load, so every caller of getInstance shares this one instance.
	 */
	private static RemoteServiceRegisterProcessor processor = new RemoteServiceRegisterProcessor();
	
	public static RemoteServiceRegisterProcessor getInstance(){
		return processor;
	}
	
	private boolean validObjectName(String serviceName,String gridId){
		if(StringUtils.isEmpty(serviceName)||StringUtils.isEmpty(gridId)){
			return false;
		}
		return true;
	}
	
	public boolean process(String serviceName,String gridId){
		IRemoteServiceRegister remoteServiceRegister = ADFRegisterFactory
				.getInstance().getRegister(IRemoteServiceRegister.class);
		
		// An empty service name with a grid id stands for the grid itself; for example ("", "g1")
		// registers grid g1 if it is not already present.
		if(StringUtils.isEmpty(serviceName)&&StringUtils.isNotEmpty(gridId)){
			return this.process(gridId);
		}
		else if (validObjectName(serviceName, gridId)){
			try {
				RemoteServiceInfo rsi = remoteServiceRegister
						.buildRemoteServiceInfo();
				rsi.setServiceName(serviceName);
				rsi.setGridId(gridId);
				boolean result= remoteServiceRegister.registerRemoteService(rsi);
				return result;
			} catch (ADFException e) {
				return false;
			}
		}
		// invalid serviceName or gridId: ignore silently
		return true;
	}
	
	private boolean process(String gridId){
		IRegionGridRegister regionGridRegister =ADFRegisterFactory.getInstance()
				.getRegister(IRegionGridRegister.class);
		try {
			// The grid id is used as the grid name.
			GridInfo gridInfo = regionGridRegister.buildRegionGridInfo();
			gridInfo.setGridName(gridId);
			return regionGridRegister.registerRegionGridIfNotExist(
					gridInfo);
		} catch (ADFException e) {
			return false;
		}
	}
	
	public boolean processScheduleTask(String gridId){
		
		IRemoteServiceRegister remoteServiceRegister = ADFRegisterFactory
				.getInstance().getRegister(IRemoteServiceRegister.class);
		List<String> serviceNames = new ArrayList<String>() ;
		Map<String, Object> remoteServiceMap = HotdeployHelper.getInstance(ManagerTypes.remoteService).getRegistry();
		for(Iterator<Object> it = remoteServiceMap.values().iterator();it.hasNext();){
			// Each name comes from the registered object's simple class name, not from the
			// registry key.
			serviceNames.add(it.next().getClass().getSimpleName());
		}
		return remoteServiceRegister.registerRemoteServices(gridId, serviceNames);
	}
}
