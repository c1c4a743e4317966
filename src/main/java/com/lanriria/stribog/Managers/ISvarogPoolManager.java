package com.lanriria.stribog.Managers;

import com.lanriria.stribog.ISvarogTask;
import com.lanriria.stribog.Workers.ISvarogWorker;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * 
 * Interface by which classes implementing Task Pool behaviour
 * who will be interacting with WorkerManager and Workers to
 * perform some action against Pool of tasks to keep track of 
 * executing, completed and tasks ready for execution on workers
 * 
 */
public interface ISvarogPoolManager {
	
	/**
	 * Get the number count of tasks awaiting for cleanup
	 * 
	 * @return number of tasks awaiting for cleanup
	 */
	public Integer getTaskToCleanCount(); 
	
	/**
	 * Poll the SvarogPoolManager for new tasks in persisted storage
	 * 
	 * @return number of new available tasks for processing  
	 */
	public int pollTasks();
	
	/**
	 * Get tasks from Pool to be able to assign to appropriate WorkerManager
	 * 
	 * @param numberOfTasks number of tasks to retrieve 
	 * @return list of tasks to be assigned to appropriate Worker manager
	 */
	public List<ISvarogTask> getTasks(Integer numberOfTasks);
	
	/**
	 * Return task to the Pool of tasks if it cannot be assigned for processing
	 * 
	 * @param task to be put back into Pool of tasks
	 * @return whether the task has been returned to the Pool
	 */
	public Boolean returnTaskToPool(ISvarogTask task);
	
	/**
	 * Purge finished/cancelled tasks and update them to persisted storage
	 * 
	 * @param listTasksAndWorkers list of tasks and appropriate worker to be updated
	 * @return boolean value indicating if was successful update of task status on storage
	 */
	public Boolean purgeFinishedTasks(LinkedHashMap<ISvarogWorker,List<ISvarogTask>> listTasksAndWorkers);
	
	/**
	 * Actually clean the tasks that were purged into Pool of tasks if they are finished or cancelled
	 * 
	 * @return whether the tasks have been successfully cleaned
	 */
	public Boolean cleanPurgedTasks();
	
	/**
	 * Get WorkerManager associated with current PoolManager object
	 * 
	 * @return WorkerManager object associated with PoolManager
	 */
	public ISvarogWorkerManager getWorkManager();
	
	/**
	 * Set WorkerManager associated with current PoolManager object
	 * 
	 * @param work manager for PoolManager to register
	 */
	public void setWorkManager(ISvarogWorkerManager work);
	
	/**
	 * Safely shutdown executors on WorkerManagers registered with Pool Manager
	 */
	public void shutdown();
	
}
