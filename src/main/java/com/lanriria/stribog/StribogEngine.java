package com.lanriria.stribog;

import com.lanriria.stribog.Managers.SvarogInterruptWorkerManager;
import com.lanriria.stribog.Managers.SvarogPoolManager;
import com.lanriria.stribog.Workers.SvarogInterruptWorker;
import com.lanriria.svarog.SvReader;
import com.lanriria.svarog.SvSecurity;
import com.lanriria.svarog.SvUtil;
import com.lanriria.svarog_common.DbDataObject;
import com.lanriria.svarog_common.DbSearchCriterion;
import com.lanriria.svarog_common.DbSearchExpression;

import java.net.UnknownHostException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Starts the job engine: logs on to Svarog, joins the job processor, the task pool and its
 * interrupt workers, then runs one pass after another, with a short pause, until the process is
 * stopped.
 */
public class StribogEngine {
	final static Logger log4j = LogManager.getLogger(StribogEngine.class.getName());
	static final int WORKERS = 4;
	static final long PAUSE_MILLIS = 5000;

	final String token;
	final SvarogJobProcessor jobProcessor;
	final SvarogPoolManager poolManager;
	final SvarogInterruptWorkerManager workerManager;

	public StribogEngine(String token) throws StribogException, UnknownHostException {
		this.token = token;
		jobProcessor = new SvarogJobProcessor(token);
		poolManager = new SvarogPoolManager(token);
		workerManager = new SvarogInterruptWorkerManager();
		// The pool and the interrupt worker manager each hold the other. Both links are set before
		// any worker is registered.
		workerManager.registerManager(poolManager);
		poolManager.setWorkManager(workerManager);
		// Four workers share one token, the same token the job processor and the pool use.
		for (int i = 0; i < WORKERS; i++)
			workerManager.registerWorker(new SvarogInterruptWorker(token));
	}

	/**
	 * Takes the Svarog user name and password; exit code -2 marks a failure, as in BEEinstaller.
	 */
	public static void main(String[] args) {
		if (args.length != 2) {
			System.out.println("Example: StribogEngine SV_USER_NAME SV_PASSWORD");
			// Wrong argument count exits with -2 here, before any logon is tried.
			System.exit(-2);
		}
		try {
			// The password is passed to logon as its MD5 hash, never in clear.
			String token = new SvSecurity().logon(args[0], SvUtil.getMD5(args[1]));
			// A null token means the logon was refused. System.exit ends the process, so the
			// engine is never built with it.
			if (token == null) {
				System.out.println("Logon not successful. Username and Password are INVALID.");
				System.exit(-2);
			}
			StribogEngine engine = new StribogEngine(token);
			log4j.info("Stribog engine started.");
			// runPass logs its own exceptions, so only an interrupted sleep or a failure in
			// building the engine reaches the catch below.
			while (true) {
				engine.runPass();
				Thread.sleep(PAUSE_MILLIS);
			}
		} catch (Exception e) {
			log4j.error("Stribog engine stopped.", e);
			System.exit(-2);
		}
	}

	/**
	 * One pass: every job whose STATUS is VALID gets its job objects, job tasks and tasks anew;
	 * then the pool polls the tasks for its workers and stores the finished ones. An exception is
	 * logged and the pass goes on.
	 */
	public void runPass() {
		SvReader db = null;
		try {
			db = new SvReader(token);
			DbSearchExpression search = new DbSearchExpression();
			search.addDbSearchItem(new DbSearchCriterion("STATUS", DbSearchCriterion.DbCompareOperand.EQUAL, "VALID"));
			// 72L is the object type that EngineFixture.job stores jobs under.
			for (DbDataObject job : db.getObjects(search, 72L, new DateTime(), 0, 0).getItems()) {
				// Each job has its own try, so one job that fails is logged and the other jobs and
				// the poll still run.
				try {
					// Old job objects, job tasks and tasks are removed first, so each pass
					// rebuilds them rather than adding to them.
					jobProcessor.invalidateOldData(job);
					jobProcessor.generateObjects(job);
					jobProcessor.generateJobTasks(job);
					// Tasks are children of job tasks and point at job objects through
					// TASK_OBJ_ID, so both are generated before them.
					jobProcessor.generateTasks(job);
					log4j.info("Job " + job.getObject_id() + " generated its tasks.");
				} catch (Exception e) {
					log4j.error("Job " + job.getObject_id() + " could not generate its tasks.", e);
				}
			}
			// The poll runs after every job's tasks are generated. Finished tasks are stored only
			// after the poll.
			poolManager.pollTasks();
			poolManager.cleanPurgedTasks();
		} catch (Exception e) {
			log4j.error("Engine pass failed.", e);
		} finally {
			// db stays null when the SvReader constructor throws, and then there is nothing to
			// release.
			if (db != null)
				db.release();
		}
	}
}
