/*
 * Assigns pool tasks to workers that the caller drives step by step, instead of workers reporting
 * back. A worker counts as free while it holds fewer than taskListLimitPerWorker (6) assigned
 * tasks. In each cycle, getTasksFromPool fills free capacity, executePending starts tasks on
 * workers that hold any, and purgeFinishedTasks collects completed tasks and forwards the finished
 * ones to the pool manager. registerManager must come first, since these methods call the pool
 * manager. Workers join through registerWorker(ISvarogPolledWorker), which lists them and derives
 * each UID from the manager's UID and the worker id.
 */
package com.lanriria.stribog.Managers;

import com.lanriria.stribog.ISvarogTask;
import com.lanriria.stribog.Workers.ISvarogPolledWorker;
import com.lanriria.stribog.Workers.ISvarogWorker;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

/**
 * 
 * 
 * Manager for polled worker
 * 
 */
public class SvarogPolledWorkerManager implements ISvarogPolledWorkerManager{
	
	List<ISvarogPolledWorker> workers = new ArrayList<ISvarogPolledWorker>();
	/**
	 * An entry is created on a worker's first task, so a worker that has never been given a task
	 * has no entry and purgeFinishedTasks skips it.
	 */
	LinkedHashMap<ISvarogPolledWorker, List<ISvarogTask>> svTaskList = new LinkedHashMap<ISvarogPolledWorker, List<ISvarogTask>>();
	ISvarogPoolManager svPoolManager;
	Integer taskListLimitPerWorker = 6;
	private String svManagerUID;
	static Integer svManagerID = 0;
	
	public SvarogPolledWorkerManager() throws UnknownHostException{
		InetAddress IP = InetAddress.getLocalHost();
		// Same scheme as the interrupt manager: the host string, a dash and this class's own
		// counter, so the first instance ends in "-0".
		setSvManagerUID(IP.toString() + "-" + svManagerID.toString());
		svManagerID++;
	}
	
	@Override
	public void registerManager(ISvarogPoolManager poolMan) {
		this.svPoolManager = poolMan;
	}
	
	@Override
	public void registerWorker(ISvarogWorker workerE) {
	}

	public void registerWorker(ISvarogPolledWorker worker) {
		workers.add(worker);
		Integer idWorker= worker.getWorkerId();
		worker.setWorkerUID(this.getSvManagerUID() + "-" + idWorker);
		System.out.println("Worker registered " + worker.getWorkerUID());
	}
	
	@Override
	public List<ISvarogPolledWorker>getRegisteredWorkers() {
		return workers;
	}

	@Override
	public List<ISvarogPolledWorker> getFreeWorkers() {
		List<ISvarogPolledWorker> freeWorkers = new ArrayList<ISvarogPolledWorker>();
		for (ISvarogPolledWorker currWorker : workers){
			// Capacity is read from the worker's own assigned list, not from svTaskList; with the
			// limit at 6, a worker holding 5 tasks is free and one holding 6 is not.
			if (currWorker.getAssignedTasks().size() < this.taskListLimitPerWorker) freeWorkers.add(currWorker);
		}
		return freeWorkers;
	}
	
	/**
	 * Assign task to the first free worker
	 * 
	 * @param task
	 */
	@Override
	public Integer assignTask(ISvarogTask task) {
		// Takes the first free worker in registration order and requires at least one, since
		// get(0) on an empty list throws IndexOutOfBoundsException.
		ISvarogPolledWorker currWorker = getFreeWorkers().get(0); 
		currWorker.assignTask(task);
		List<ISvarogTask> currTasks = this.svTaskList.get(currWorker);
		if (currTasks == null){
			currTasks = new ArrayList<ISvarogTask>();
			this.svTaskList.put(currWorker, currTasks);
		}
		currTasks.add(task);
		return 1;
	}

	@Override
	public void executePending() {
		for (ISvarogPolledWorker currWorker : getRegisteredWorkers()){
			if (currWorker.getAssignedTasks().size() > 0){
				currWorker.executePendingTasks();
			}
		}
	}
	
	@Override
	public void pollManagerTasks(){
		svPoolManager.pollTasks();
	}

	@Override
	public void getTasksFromPool() {
		// Repeats while any worker has spare capacity and the pool has tasks; each pass fills one
		// slot per free worker.
		while (assignToFreeWorkers())
		{}
	}
	
	private Boolean assignToFreeWorkers(){
		Boolean retval = false;
		List<ISvarogPolledWorker> freeWorkers = getFreeWorkers();
		Integer freeWorkersNumber = freeWorkers.size();
		if (freeWorkersNumber > 0){
			retval = true;
			// Asks for one task per free worker; when the pool returns fewer, the later workers
			// wait. For example, with 3 free workers and 2 tasks, workers 0 and 1 each get one and
			// worker 2 gets none this pass.
			List<ISvarogTask> currTasksToGet = svPoolManager.getTasks(freeWorkersNumber);
			if (currTasksToGet.size() == 0){
				// An empty pool triggers a poll of storage; the loop goes on only if it found tasks.
				retval = svPoolManager.pollTasks() > 0;
			} else {
				for (int i=0;i<freeWorkersNumber;i++){
					ISvarogPolledWorker currWorker = freeWorkers.get(i);
					if (i < currTasksToGet.size()){
						ISvarogTask currTask = currTasksToGet.get(i);
						currWorker.assignTask(currTask);
						if (this.svTaskList.containsKey(currWorker)){
							this.svTaskList.get(currWorker).add(currTask);
						} else {
							List<ISvarogTask> localsvTaskList = new ArrayList<ISvarogTask>();
							localsvTaskList.add(currTask);
							this.svTaskList.put(currWorker, localsvTaskList);
						}
					}
				}
			}
		}
		// True after any handout, so another pass runs while workers remain below the limit.
		return retval;
	}
	
	/**
	 * 
	 * Purge the finished tasks from the workers
	 * 
	 * @return success or fail boolean indicator for purge operation
	 */
	@Override
	public Boolean purgeFinishedTasks(){
		LinkedHashMap<ISvarogWorker,List<ISvarogTask>> listFinishedTasksPerWorker= new LinkedHashMap<ISvarogWorker,List<ISvarogTask>>();
		Set<Map.Entry<ISvarogPolledWorker, List<ISvarogTask>>> svWorkerSet = svTaskList.entrySet();
		Iterator<Map.Entry<ISvarogPolledWorker, List<ISvarogTask>>>  itSet = svWorkerSet.iterator();
		while (itSet.hasNext()){
			Map.Entry<ISvarogPolledWorker, List<ISvarogTask>> entry = itSet.next();
			ISvarogWorker currwork = entry.getKey();
			// The worker gives up its completed tasks, which leave this manager's list too.
			List<ISvarogTask> tasksForWorker = entry.getKey().purgeCompletedTasks();
			entry.getValue().removeAll(tasksForWorker);
			for (ISvarogTask currTask : tasksForWorker){
				try {
					// Only tasks whose Future reports done are forwarded to the pool, and a null
					// Future counts as not done.
					Future currFuture = currTask.getFuture();
					Boolean isFinished = false;
					if (currFuture != null) isFinished = currFuture.isDone();
					if (isFinished)
					{
						if (listFinishedTasksPerWorker.containsKey(currwork))
						{
							listFinishedTasksPerWorker.get(currwork).add(currTask);
						} else {
							List<ISvarogTask> finishedTasks = new ArrayList<ISvarogTask>();
							finishedTasks.add(currTask);
							listFinishedTasksPerWorker.put(currwork,finishedTasks);
						}	
					}
				} catch (Exception e){
					// An exception on one task is printed and the loop goes on with the rest.
					e.printStackTrace();
				}
			}
		}
		// Returns the pool manager's result for the whole batch, which is an empty map when
		// nothing has finished.
		return svPoolManager.purgeFinishedTasks(listFinishedTasksPerWorker);
	}

	@Override
	public String getSvManagerUID() {
		return svManagerUID;
	}

	private void setSvManagerUID(String svManagerUID) {
		this.svManagerUID = svManagerUID;
	}

}
