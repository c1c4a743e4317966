/*
 * Implements ISvarogTask without any database work: call waits 200 ms between two console
 * messages, then reports completion to the worker when one is set. The future, worker, id, object,
 * objects and extra parameters are kept in fields, while the connection, core, token, details and
 * rule setters discard their argument and the matching getters return null.
 */
package com.lanriria.stribog;

import com.lanriria.stribog.Workers.ISvarogWorker;
import com.lanriria.svarog.SvCore;
import com.lanriria.svarog_common.DbDataObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Represents a test implementation of an ISvarogTask
 */
public class SvarogTask implements ISvarogTask {
        
    private Future taskFuture;
    private ISvarogWorker worker;
    private String taskId;
    private DbDataObject dbo;    
    private LinkedHashMap<Object, Object> params;   
    private List<DbDataObject> objectsToProcess;

    @Override
    public void setFuture(Future fut) {
        taskFuture = fut;
    }

    @Override
    public Future getFuture() {
        return this.taskFuture;
    }

    @Override
    public Object call() throws Exception {
        System.out.println("SLEEPING");
        // An interrupt during this sleep makes call throw InterruptedException, so the worker is
        // not notified.
        Thread.sleep(200);
        System.out.println("WOKEN UP" + new Date().toGMTString());
        // Notification comes last, after the delay, so the worker sees the task as finished only
        // once the sleep is over.
        if (worker != null)
            worker.notifyFinished(this); // notify the worker that this task has finished
        return 1;
    }

    @Override
    public String getTaskType() {
        return null;
    }

    @Override
    public String setTaskType() {
        return null;
    }

    @Override
    public DbDataObject getSvObject() {
        return this.dbo;
    }

    @Override
    public void setSvObject(DbDataObject dbo) {
         this.dbo=dbo;  
    }

    @Override
    public void setWorker(ISvarogWorker worker) {
        this.worker = worker;        
    }

    @Override
    public ISvarogWorker getWorker() {
        return worker;
    }

    @Override
    public void setId(String id) {
        this.taskId=id; 
    }

    @Override
    public String getId() {
        return taskId;
    }

    @Override
    public void setObjects(List<DbDataObject> objectsToProcess) {
        this.objectsToProcess=objectsToProcess;        
    }

    /**
     * The argument is dropped, so getConnection returns null even after a connection has been set.
     */
    @Override
    public void setConnection(Connection conn) {
        
    }

    @Override
    public SvCore getSvCore() {
        return null;
    }

    @Override
    public void setSvCore(SvCore svcore) {
        
    }

    @Override
    public Connection getConnection() {
        return null;
    }

    @Override
    public void setSvToken(String svarogToken) {
        
    }

    @Override
    public String getSvToken() {
        return null;
    }

    /**
     * Details are dropped, and getTaskDetails returns null rather than an empty list, so callers
     * that iterate it must check for null first.
     */
    @Override
    public void setTaskDetails(ArrayList<DbDataObject> details) {
        
    }

    @Override
    public ArrayList<DbDataObject> getTaskDetails() {
        return null;
    }

	@Override
	public DbDataObject getRuleDbo() {
		return null;
	}

	/**
	 * The rule is dropped, so getRuleDbo stays null.
	 */
	@Override
	public void setRuleDbo(DbDataObject dboRule) {
		
	}

	@Override
	public LinkedHashMap<Object, Object> getAdditionalParams() {
		return this.params;
	}

	@Override
	public void setAdditionalParams(LinkedHashMap<Object, Object> params) {
		this.params=params;
		
	}
    
}
