package com.lanriria.stribog.Managers;

import com.lanriria.stribog.ISvarogTask;
import com.lanriria.stribog.Workers.ISvarogWorker;

/**
 * 
 * Interface by which classes implementing Work Manager behaviour
 * who will be interacting with PoolManager 
 * 
 */
public interface ISvarogWorkerManager {

	/**
	 * Register worker with current WorkerManager object
	 * 
	 * @param worker the worker object to be assigned to current WorkerManger
	 */
	public void registerWorker(ISvarogWorker worker);

	/**
	 * Assign task to current WorkerManager for getting executed on Worker
	 * 
	 * @param t task to be assigned for execution 
	 * @return number of tasks assigned to a worker
	 */
	public Integer assignTask(ISvarogTask t);

	/**
	 * Get a unique identifier assigned to curent WorkerManager object
	 * 
	 * @return identifier for current WorkerManager object
	 */
	public String getSvManagerUID();

	/**
	 * Register current WorkerManager with PoolManager object so that they can interact with each other
	 * 
	 * @param poolMan PoolManager object with which WorkerManager is to be registered  
	 */
	public void registerManager(ISvarogPoolManager poolMan);
}
