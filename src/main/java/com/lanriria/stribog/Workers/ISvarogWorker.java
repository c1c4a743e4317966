/*
 * Base contract every worker implements: status and identity getters, task assignment, a finish
 * notification and shutdown.
 */
package com.lanriria.stribog.Workers;

import com.lanriria.stribog.ISvarogTask;

public interface ISvarogWorker {

    public String getStatus();
    public Object getCurrentJob();
    public Integer getWorkerId();
    public String getWorkerUID();
    public void setWorkerUID(String UID);
    public String getType();
    public void assignTask(ISvarogTask task);
    public void notifyFinished(ISvarogTask task);
    public void shutDown();
}
