/*
 * Hands pool tasks to workers that report back when done, keeping a queue of idle workers and, per
 * worker, a list of the tasks it was given. registerWorker must run before a worker gets tasks,
 * since it creates that worker's task list, gives it a UID built from this manager's UID, links
 * the worker back to this manager and queues it as free. notifyNewTasks moves tasks from the pool
 * into idle workers one at a time. notifyFinished then reports each finished task to the pool's
 * purge and either gives the same worker one more task or returns it to the free queue.
 * registerManager must be called before either notify method, because both call the pool manager.
 */
package com.lanriria.stribog.Managers;

import com.lanriria.stribog.ISvarogTask;
import com.lanriria.stribog.Workers.ISvarogInterruptWorker;
import com.lanriria.stribog.Workers.ISvarogWorker;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.joda.time.DateTime;

public class SvarogInterruptWorkerManager implements ISvarogInterruptWorkerManager {

	ConcurrentLinkedQueue<ISvarogInterruptWorker> workers = new ConcurrentLinkedQueue<ISvarogInterruptWorker>();
	ConcurrentLinkedQueue<ISvarogInterruptWorker> freeWorkers = new ConcurrentLinkedQueue<ISvarogInterruptWorker>();
	ConcurrentHashMap<ISvarogInterruptWorker, List<ISvarogTask>> svTaskList = new ConcurrentHashMap<ISvarogInterruptWorker, List<ISvarogTask>>();
	Integer taskListLimitPerWorker = 6;
	private String svManagerUID;
	/**
	 * Shared by the managers of this process, so each one gets its own UID.
	 */
	static Integer svManagerID = 0;
	ISvarogPoolManager svPoolManager;
	
	public SvarogInterruptWorkerManager() throws UnknownHostException{
		InetAddress IP = InetAddress.getLocalHost();
		// The UID is the local host's InetAddress string, a dash and the class counter, so the
		// first manager ends in "-0" and the second in "-1".
		setSvManagerUID(IP.toString() + "-" + svManagerID.toString());
		svManagerID++;
	}
	
	private void setSvManagerUID(String svManagerUID) {
		this.svManagerUID = svManagerUID;
	}
	
	public ConcurrentLinkedQueue<ISvarogInterruptWorker> getFreeWorkers(){
		return this.freeWorkers;
	}

	@Override
	public Integer assignTask(ISvarogTask task) {
		Integer retval = 1;
		// poll removes the worker from the free queue, so this path gives a worker one task until
		// notifyFinished puts it back; returns 1 on assignment and 0 when no worker is idle, which
		// notifyNewTasks checks.
		ISvarogInterruptWorker currWorker = this.freeWorkers.poll();
		if (currWorker != null){
			List<ISvarogTask> currTasks = this.svTaskList.get(currWorker);
			currTasks.add(task);
			currWorker.assignTask(task);
		} else retval = 0;
		return retval;
	}
	
	/**
	 * Assigns to a given worker without touching the free queue; notifyFinished uses it to hand
	 * the worker that just finished its next task directly.
	 */
	public Integer assignTask(ISvarogTask task, ISvarogWorker worker) {
		List<ISvarogTask> currTasks = this.svTaskList.get(worker);
		currTasks.add(task);
		worker.assignTask(task);
		return 1;
	}

	@Override
	public String getSvManagerUID() {
		return this.svManagerUID;
	}

	@Override
	public void notifyStarted(ISvarogTask t, ISvarogInterruptWorker worker) {
	}

	@Override
	public void notifyFinished(ISvarogTask t, ISvarogInterruptWorker iwr) {
		try {
			System.out.println("WORKER " + iwr.getWorkerUID() + " FINISHED TASK " + t.getId() + " AT TIME: " + new DateTime().toString());
			this.svTaskList.get(iwr).remove(t);
			// Builds a one-entry map because the pool's purge takes tasks grouped by worker, so
			// only this task is purged.
			LinkedHashMap<ISvarogWorker,List<ISvarogTask>> tasklistPerWorker = new LinkedHashMap<ISvarogWorker,List<ISvarogTask>>();
			List<ISvarogTask> currTaskList = new ArrayList<ISvarogTask>();
			currTaskList.add(t);
			tasklistPerWorker.put(iwr, currTaskList);
			this.svPoolManager.purgeFinishedTasks(tasklistPerWorker);
			List<ISvarogTask> newTasks = this.svPoolManager.getTasks(1);
			if (newTasks.size() > 0){
				assignTask(newTasks.get(0),iwr);
			} else {
				this.freeWorkers.add(iwr);
			}
		} catch (Exception e){
			e.printStackTrace();
			// The worker stays available for the next tasks.
			this.freeWorkers.add(iwr);
		}
		
	}

	@Override
	public void registerWorker(ISvarogWorker workerE) {
		ISvarogInterruptWorker worker = (ISvarogInterruptWorker)workerE;
		workers.add(worker);
		// Both assignTask overloads add to this list without creating it, so the entry must exist
		// before the worker is queued as free.
		this.svTaskList.put(worker, new CopyOnWriteArrayList<ISvarogTask>());
		Integer idWorker= worker.getWorkerId();
		worker.setWorkerUID(this.getSvManagerUID() + "-" + idWorker);
		System.out.println("Worker registered " + worker.getWorkerUID());
		worker.setManager(this);
		this.freeWorkers.add(worker);
	}

	@Override
	public void registerManager(ISvarogPoolManager poolMan) {
		this.svPoolManager = poolMan;
	}

	@Override
	public void notifyNewTasks() {
		// Stops when no worker is idle or the pool returns no task; when an assignment fails, the
		// task goes back to the pool and the loop checks the queue again.
		while (this.freeWorkers.peek() != null){
			List<ISvarogTask> newTasks = this.svPoolManager.getTasks(1);
			if (newTasks.size() > 0){
				ISvarogTask taskToAssign = newTasks.get(0);
				if (assignTask(taskToAssign) == 1){
					continue;
				} else {
					System.out.println("SHIT HAPPENED !!!!!");
					this.svPoolManager.returnTaskToPool(taskToAssign);
				}
			} else {
				break;
			}
		}
	}
	
}
