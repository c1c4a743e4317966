/*
 * Extends the worker contract with a settable manager, a start notification and access to the one
 * task currently held.
 */
package com.lanriria.stribog.Workers;

import com.lanriria.stribog.ISvarogTask;
import com.lanriria.stribog.Managers.ISvarogInterruptWorkerManager;

public interface ISvarogInterruptWorker extends ISvarogWorker{

    void setManager(ISvarogInterruptWorkerManager iwrm);
    ISvarogInterruptWorkerManager getManager();
    void notifyStarted(ISvarogTask task);
    ISvarogTask getCurrentTask();


}
