/*
 * Collects assigned tasks in a list and runs them only when executePendingTasks is called, on a
 * single-thread executor sharing one reader and token. A caller polls: it assigns tasks, calls
 * executePendingTasks to submit those not yet submitted, then calls purgeCompletedTasks to take
 * out the ones whose future is done. Whether a task was submitted is read from its future, which
 * is the only per-task state kept here. shutDown stops the executor and releases the readers.
 */
package com.lanriria.stribog.Workers;

import com.lanriria.stribog.ISvarogTask;
import com.lanriria.stribog.StribogException;
import com.lanriria.svarog.SvException;
import com.lanriria.svarog.SvReader;
import com.lanriria.svarog.SvWriter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SvarogPolledWorker implements ISvarogPolledWorker {
    /**
     * This counter is separate from the one in SvarogInterruptWorker, so both kinds of worker
     * number their instances from 1.
     */
    private static Integer currentWorkerId=1;
    private Integer workerId;
    private String workerUID;
    /**
     * Set only in the constructor, so getStatus returns AVAILABLE for the whole life of this
     * worker.
     */
    private String workerState;
    /**
     * getAssignedTasks returns this list itself rather than a copy, so a caller's changes to it
     * alter what gets executed and purged.
     */
    private List<ISvarogTask> taskList = new ArrayList<>();
    private String type = "DEFAULT";
    private ExecutorService executor;

    SvReader svr;
    SvWriter svw;
    String svToken;

    /**
     * Opens its own SvReader with the given token and turns auto-commit off, as the interrupt
     * worker does; every task it runs gets that core and token.
     */
    public SvarogPolledWorker(String token) throws StribogException {
        this.workerId = currentWorkerId;
        currentWorkerId++;
        this.workerState="AVAILABLE";
        System.out.println(workerId);
        svToken = token;
        try {
            svr = new SvReader(svToken);
            svr.dbSetAutoCommit(false);
        } catch (SvException e) {
            throw new StribogException("Exception caught during get of connection", null, e);
        }
        executor = Executors.newSingleThreadExecutor();
    }

    public void setType(String vType){
        this.type=vType;
    }
    @Override
    public String getStatus() {
        return this.workerState;
    }

    @Override
    public void assignTask(ISvarogTask task) {
        // Only appends; nothing runs until executePendingTasks. Adding the same task twice gives
        // two entries, and after the first is submitted the second is skipped because the future
        // is then set.
        this.taskList.add(task);
    }

    @Override
    public Integer getWorkerId() {
        return this.workerId;
    }

    public String getType() {
        return this.type;
    }

    @Override
    public Object getCurrentJob() {
        return null;
    }

    @Override
    public void executePendingTasks(){
        for(ISvarogTask currTask: taskList){
            // A task that was submitted before keeps its future and is not run again.
            if (currTask.getFuture() != null)
                continue;
            try {
                System.out.println(workerId);
                currTask.setWorker(this);
                currTask.setSvToken(svToken);
                currTask.setSvCore(svr);
                // If submit throws, for example after shutDown, the error is printed, the task
                // keeps a null future and the next call tries it again.
                Future currFuture = executor.submit(currTask);
                currTask.setFuture(currFuture);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public List<ISvarogTask> purgeCompletedTasks(){
        List<ISvarogTask> finishedTasks = new ArrayList<>();
        Iterator<ISvarogTask> taskIterator = taskList.iterator();
        while(taskIterator.hasNext()){
            ISvarogTask currTask = taskIterator.next();
            try {
                Future currFuture = currTask.getFuture();
                // A task that was never submitted has no future and counts as unfinished, so it
                // stays in the list. isDone is also true for cancelled or failed tasks. Example:
                // with [A done, B running, C not submitted], the result is [A] and the list
                // becomes [B, C].
                Boolean isFinished = false;
                if(currFuture != null) {
                    isFinished = currFuture.isDone();
                }
                if(isFinished){
                    finishedTasks.add(currTask);
                    // Removing through the iterator keeps the loop valid while the list shrinks.
                    taskIterator.remove();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return finishedTasks;
    }

    @Override
    public List<ISvarogTask> getAssignedTasks(){
        return this.taskList;
    }

    @Override
    public String getWorkerUID() {
        return this.workerUID;
    }

    @Override
    public void setWorkerUID(String UID) {
        this.workerUID=UID;
    }

    @Override
    public void notifyFinished(ISvarogTask task){
        // Only prints; the state and the task list are unchanged, and tasks leave the list only
        // through purgeCompletedTasks.
        System.out.println("task FINISHED NOTIFICATION");
    }
    @Override
    public void shutDown(){
        // Tasks already submitted may still run, but no new ones are accepted.
        executor.shutdown();
        if( svw != null){
            svw.release();
        }
        if( svr != null){
            svr.release();
        }
    }





}
