package com.lanriria.stribog.Managers;

import com.lanriria.stribog.ISvarogTask;
import com.lanriria.stribog.Workers.ISvarogInterruptWorker;

/**
 * Contract for managers whose workers call back when a task starts or finishes, instead of being
 * polled for progress.
 */
public interface ISvarogInterruptWorkerManager  extends ISvarogWorkerManager{
	/**
	 * Inform the manager that a task which was assigned to specific worker object has started.
	 * 
	 * @param t The started task
	 * @param worker The ISvarogInterruptWorker worker on which the task is executed
	 */
	public void notifyStarted(ISvarogTask t, ISvarogInterruptWorker worker);
	
	/**
	 * Inform the manager that a task which was assigned to specific worker object has finished.
	 * 
	 * @param t The finished task
	 * @param worker The ISvarogInterruptWorker worker on which the task was executed
	 */
	public void notifyFinished(ISvarogTask t, ISvarogInterruptWorker worker);
	
	/**
	 * Tells the manager that the pool has tasks, so it can hand them to idle workers.
	 */
	public void notifyNewTasks();
	
}
