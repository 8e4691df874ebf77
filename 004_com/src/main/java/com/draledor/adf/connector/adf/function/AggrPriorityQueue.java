/*
 * A PriorityBlockingQueue whose maxSize argument becomes only the initial capacity of the
 * underlying queue.
 */
package com.draledor.adf.connector.adf.function;

import java.util.concurrent.PriorityBlockingQueue;

public class AggrPriorityQueue<T> extends PriorityBlockingQueue<T>{

	public AggrPriorityQueue(int maxSize) {
		super(maxSize);
	}
	
	

}
