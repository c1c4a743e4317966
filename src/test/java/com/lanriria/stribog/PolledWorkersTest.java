/*
 * Runs a CALC job over fifteen SUBMITTED applications on a second pool, fed through a polled
 * worker manager with two polled workers that the test steps by hand instead of through runPass.
 * Each loop polls tasks from the pool, executes what is pending, waits, purges the finished tasks
 * and cleans them from the pool, until every task is FINISHED within thirty seconds. It then
 * checks that each task has three details and that the rule ran fifteen times, once per task.
 */
package com.lanriria.stribog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.lanriria.stribog.Managers.SvarogPolledWorkerManager;
import com.lanriria.stribog.Managers.SvarogPoolManager;
import com.lanriria.stribog.Workers.SvarogPolledWorker;
import com.lanriria.svarog_common.DbDataObject;

import java.sql.ResultSet;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

class PolledWorkersTest extends EngineFixture {

	@Test
	void polledWorkersRunEachTaskOnceAndStopWhenThePoolIsEmpty() throws Exception {
		rule("calcApplication_edbar2016", "CALCULATION", "execCalc_1_1", "7");
		DbDataObject farmer = save(FARMER, null, "VALID", "FIC", "F1");
		for (int i = 0; i < 15; i++)
			application(farmer, "SUBMITTED", "1");
		DbDataObject jobType = jobType(null, SUBMITTED_APPLICATIONS, "CALC");
		DbDataObject job = job(jobType, APPLICATION, "EMPTY");
		// The job's data is generated directly, without invalidateOldData or a pass of the engine.
		engine.jobProcessor.generateObjects(job);
		engine.jobProcessor.generateJobTasks(job);
		engine.jobProcessor.generateTasks(job);

		SvarogPoolManager pool = new SvarogPoolManager(token);
		SvarogPolledWorkerManager manager = new SvarogPolledWorkerManager();
		manager.registerManager(pool);
		pool.setWorkManager(manager);
		SvarogPolledWorker worker1 = new SvarogPolledWorker(token);
		SvarogPolledWorker worker2 = new SvarogPolledWorker(token);
		manager.registerWorker(worker1);
		manager.registerWorker(worker2);
		try {
			assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
				while (!allFinished(job)) {
					manager.getTasksFromPool();
					manager.executePending();
					Thread.sleep(50);
					manager.purgeFinishedTasks();
					pool.cleanPurgedTasks();
				}
				// One more poll once every task is FINISHED, still inside the timeout, so a poll
				// of the emptied pool has to return rather than block.
				manager.getTasksFromPool();
			});
		} finally {
			worker1.shutDown();
			worker2.shutDown();
			pool.shutdown();
		}

		ArrayList<DbDataObject> tasks = tasks(job);
		assertEquals(15, tasks.size());
		for (DbDataObject task : tasks)
			assertEquals(3, children(task, 75L).size());
		try (ResultSet rs = db.dbGetConn().createStatement().executeQuery("SELECT COUNT(*) FROM SVAROG_RULE_EXECUTION")) {
			rs.next();
			assertEquals(15, rs.getInt(1));
		}
	}
}
