/*
 * Worker that queues assigned tasks, runs pending ones when asked and hands back finished ones.
 */
package com.lanriria.stribog.Workers;

import com.lanriria.stribog.ISvarogTask;

import java.util.List;

public interface ISvarogPolledWorker extends ISvarogWorker{

    void executePendingTasks();

    List<ISvarogTask> purgeCompletedTasks();
    List<ISvarogTask> getAssignedTasks();


}
