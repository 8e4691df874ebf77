/*
 * Base record for register queue entries: an operation name that defaults to ACTIVE, an attempt
 * counter, and an attempt limit of 50 that subclasses may lower.
 */
package com.draledor.adf.grid.manager.register;

import com.draledor.adf.grid.master.domain.ActiveStatus;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 注册队列实体.
 *
 */
public class RegisterEntry {
	//更新,删除.
	protected String operation = ActiveStatus.ACTIVE.name();
	
	//当前已经尝试处理的次数. 超过一定次数将认为处理失败.
	protected AtomicInteger tryTimes = new AtomicInteger(0);
	protected int maxTryTimes = 50;

	public void setOperation(String operation) {
		this.operation = operation;
	}
	
	/**
	 * Sets the limit maxTryTimes and leaves the counter unchanged.
	 */
	public void setTryTimes(int maxTryTimes) {
		this.maxTryTimes = maxTryTimes;
	}

}
