package com.draledor.adf.grid.support.listener;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MemQueueManager {
	private static final Map<String,MemQueueDispatcher> dispatcherMap=new ConcurrentHashMap<String,MemQueueDispatcher>();

	/**
	 * Only the first call for a queue name creates and starts a dispatcher; later calls with the same
	 * queue name keep the existing dispatcher and ignore the new listener.
	 */
	public final static <E> void initQueueDispatcher(String queueName,MemQueueListener<E> listener){
		if(!dispatcherMap.containsKey(queueName)){
			MemQueueDispatcher dispatche=new MemQueueDispatcher(queueName,listener);
			dispatcherMap.put(queueName,dispatche);
			dispatche.start();
		}
	}
	
	/**
	 * Returns false when no dispatcher was initialised for the queue name, so the event is dropped
	 * rather than queued.
	 */
	public final static <E> boolean offer(String queueName,E event){
		MemQueueDispatcher dispatcher=dispatcherMap.get(queueName);
		if(dispatcher!=null){
			boolean success= dispatcher.offer(event);
			return success;
		}
		
		return false;
	}
	
	public void shutdown(){
		Iterator<MemQueueDispatcher> it=dispatcherMap.values().iterator();
		while(it.hasNext()){
			MemQueueDispatcher srv=it.next();
			srv.shutdown();
		}
	}
}
