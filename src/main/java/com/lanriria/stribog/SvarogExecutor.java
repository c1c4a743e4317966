/*
 * A ThreadPoolExecutor that adds only a public masterWorker field, set by the constructor.
 * afterExecute just delegates to the superclass, so the pool behaves in the standard way.
 */
package com.lanriria.stribog;

import com.lanriria.stribog.Workers.ISvarogInterruptWorker;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SvarogExecutor extends ThreadPoolExecutor {
	
	public ISvarogInterruptWorker masterWorker;

	public SvarogExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ISvarogInterruptWorker irw) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		this.masterWorker=irw;
	}
	
	@Override
	protected void afterExecute(Runnable r, Throwable t) {
		super.afterExecute(r, t);
	}

}
