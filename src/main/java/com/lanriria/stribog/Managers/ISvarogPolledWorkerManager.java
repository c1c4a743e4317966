package com.lanriria.stribog.Managers;

import com.lanriria.stribog.Workers.ISvarogPolledWorker;

import java.util.List;

/**
 * Contract for managers that drive workers from a loop: poll the pool, assign tasks, execute them,
 * then purge finished ones.
 */
public interface ISvarogPolledWorkerManager extends ISvarogWorkerManager{
		
	/**
	 * Start tasks submitted to the worker.
	 */
	public void executePending();
	
	/**
	 * Poll the Manager for new tasks
	 */
	public void pollManagerTasks();
		
	/**
	 * Get pending tasks from Manager and assign to workers
	 */
	public void getTasksFromPool();
	
	/**
	 * Get finished tasks from workers and purge them
	 */
	public Boolean purgeFinishedTasks();
	
	/**
	 * Get list of registered workers
	 * 
	 * @return list of registered workers
	 */
	public List<ISvarogPolledWorker>getRegisteredWorkers();
	
	/**
	 * Get list of free workers
	 * 
	 * @return list of free workers
	 */
	public List<ISvarogPolledWorker>getFreeWorkers();
	
}
