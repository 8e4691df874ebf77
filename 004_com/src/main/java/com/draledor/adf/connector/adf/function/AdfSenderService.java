/*
 * A remote service that exposes the SenderController registry of active streaming senders on this
 * member. It lists their keys prefixed with the member name, closes a sender by key, or removes
 * one by key.
 */
package com.draledor.adf.connector.adf.function;

import com.gemstone.gemfire.cache.CacheFactory;
import com.draledor.adf.config.annotations.RemoteMethod;
import com.draledor.adf.config.annotations.RemoteService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RemoteService(value = "/adf/connector/adf/AdfSenderService", securityCheckFlag=true)
public class AdfSenderService {

	public AdfSenderService() {
	}
	
	@RemoteMethod
	public List<String> getAllSender(){
		Set<String> keys = SenderController.getAllSenderKey();
		List<String> list = new ArrayList<>();
		String memberName = getMemberName();
		for(String s : keys){
			// Entries have the form "memberName,key", so callers can see which member each sender
			// belongs to.
			list.add(memberName + "," + s);
		}
		
		return list;
	}
	
	@RemoteMethod
	public boolean closeSender(String key){
		return SenderController.closeSender(key);
	}
	
	@RemoteMethod
	public boolean removeSender(String key){
		return SenderController.removeSender(key);
	}
	
	/**
	 * Requires an existing cache, since CacheFactory.getAnyInstance() throws when none is open.
	 */
	public static final String getMemberName(){
		String memberName = CacheFactory.getAnyInstance().getDistributedSystem().getDistributedMember().getName();
		return memberName;
	}

}
