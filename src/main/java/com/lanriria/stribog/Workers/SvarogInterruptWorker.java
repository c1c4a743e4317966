/*
 * Runs one assigned task at a time on its own single-thread executor, using a core opened from the
 * given token at construction. assignTask gives the task this worker, the token and the core,
 * submits it and marks the worker BUSY. notifyStarted and notifyFinished forward to the manager
 * set through setManager and move the state to PROCESSING and AVAILABLE, so setManager must be
 * called before either. shutDown stops the executor and releases the core.
 */
package com.lanriria.stribog.Workers;

import com.lanriria.stribog.ISvarogTask;
import com.lanriria.stribog.Managers.ISvarogInterruptWorkerManager;
import com.lanriria.stribog.StribogException;
import com.lanriria.svarog.SvCore;
import com.lanriria.svarog.SvException;
import com.lanriria.svarog.SvReader;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class SvarogInterruptWorker implements ISvarogInterruptWorker {
    /**
     * Shared by all instances of this class: each constructor takes the current value and then
     * increments it, so ids run 1, 2, 3 in creation order.
     */
    private static Integer currentWorkerId=1;
    private Integer workerId;
    private String workerUID;
    private String workerState;
    private ISvarogTask currTask;
    private String type = "DEFAULT";
    ExecutorService executor;
    ISvarogInterruptWorkerManager workerManager;

    SvCore  svcore;
    String svToken;

    public SvarogInterruptWorker(String token) throws StribogException {
        this.workerId = currentWorkerId;
        currentWorkerId++;
        this.workerState="AVAILABLE";
        svToken = token;
        System.out.println(workerId);
        try {
            svcore = new SvReader(svToken);
            // Every task assigned to this worker receives this same core, with auto-commit off.
            svcore.dbSetAutoCommit(false);
        } catch (SvException e) {
            // svcore is still null when the reader itself could not be created
            throw new StribogException("Exception caught during get of connection", svcore != null ? svcore.getInstanceUser() : null, e);
        }
        // One thread runs submitted tasks one after another in submission order.
        executor = Executors.newSingleThreadExecutor();

    }

    @Override
    public String getStatus() {
        return this.workerState;
    }

    @Override
    public Object getCurrentJob() {
        return null;
    }

    @Override
    public Integer getWorkerId() {
        return this.workerId;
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
    public String getType() {
        return null;
    }

    @Override
    public void assignTask(ISvarogTask task) {
        // currTask is replaced, not queued; worker, token and core are set before submit so the
        // task already has them when the executor thread runs it.
        currTask = task;
        System.out.println(workerId);
        currTask.setWorker(this);
        currTask.setSvToken(svToken);
        currTask.setSvCore(svcore);
        Future currFuture = executor.submit(currTask);
        currTask.setFuture(currFuture);
        this.workerState="BUSY";

    }

    /**
     * Binds the task and marks the worker BUSY, but passes no token or core and does not submit
     * it, so nothing here runs the task.
     */
    public void assignTaskCompletable(ISvarogTask task) {
        currTask = task;
        System.out.println(workerId);
        currTask.setWorker(this);
        this.workerState="BUSY";
    }

    public void setManager(ISvarogInterruptWorkerManager iwrm){
        this.workerManager = iwrm;
    }

    public ISvarogInterruptWorkerManager getManager(){return this.workerManager;}

    @Override
    public void notifyFinished(ISvarogTask task){
        System.out.println("InterruptWorkerFinished " + this.getWorkerUID());
        // The manager hears of the finish before the state returns to AVAILABLE; a null
        // workerManager makes this line throw NullPointerException.
        this.workerManager.notifyFinished(task, this);
        this.workerState="AVAILABLE";
    }

    public void notifyStarted(ISvarogTask task){
        System.out.println("InterruptWorkerFinished");
        this.workerManager.notifyStarted(task, this);
        this.workerState="PROCESSING";
    }

    @Override
    public ISvarogTask getCurrentTask(){
        return currTask;
    }
    @Override
    public void shutDown(){
        this.workerState="SHUTDOWN";
        this.executor.shutdown();
        if(svcore!=null){
            try {
                // A failing release is only printed, so shutDown returns normally once the
                // executor has stopped accepting tasks.
                svcore.release();
            }catch(Exception e){e.printStackTrace();}
        }
    }



}
