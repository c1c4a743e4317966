/*
 * Covers the engine's job flow: how a job's search or query, with its params substituted, selects
 * job objects and tasks, how dependent tasks wait for the first ones, how a failed poll leaves its
 * tasks unlocked, how finished tasks whose save fails stay for the next clean, and how a job type
 * without attachment or a bad token is handled. Most tests save data, call passUntil until the
 * job's tasks are FINISHED, and inspect the children that result.
 */
package com.lanriria.stribog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanriria.stribog.Workers.ISvarogWorker;
import com.lanriria.svarog.SvLock;
import com.lanriria.svarog_common.DbDataObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class StribogEngineTest extends EngineFixture {
	/**
	 * The value params.job.app_type is a placeholder that the job's PARAMS entry of the same name
	 * replaces, so with PARAMS params.job.app_type=1; the second criterion becomes APP_TYPE EQUAL
	 * 1.
	 */
	static final String SEARCH_BY_APP_TYPE = "{\"com.lanriria.svarog_common.DbSearchExpression\":{\"criteria\":["
			+ "{\"field\":\"STATUS\",\"operand\":\"EQUAL\",\"value\":\"SUBMITTED\"},"
			+ "{\"field\":\"APP_TYPE\",\"operand\":\"EQUAL\",\"value\":\"params.job.app_type\"}]}}";
	/**
	 * Query from farmer to application: farmers with FIC F1, returning their applications.
	 */
	static final String QUERY_APPS_OF_FARMER = "{\"com.lanriria.svarog_common.DbQueryExpression\":{\"items\":["
			+ "{\"table\":\"FARMER\",\"search\":{\"com.lanriria.svarog_common.DbSearchExpression\":"
			+ "{\"criteria\":[{\"field\":\"FIC\",\"operand\":\"EQUAL\",\"value\":\"F1\"}]}}},"
			+ "{\"table\":\"APPLICATION\",\"returnType\":true}]}}";

	/**
	 * A per-object job over two SUBMITTED applications of type 1.
	 */
	DbDataObject jobOverTwoApplications(String... taskObjectTypes) throws Exception {
		DbDataObject farmer = save(FARMER, null, "VALID", "FIC", "F1");
		application(farmer, "SUBMITTED", "1");
		application(farmer, "SUBMITTED", "1");
		// Both applications match app_type 1, so with one task type the job gets two job objects
		// and two tasks.
		return job(jobType(null, SEARCH_BY_APP_TYPE, taskObjectTypes), APPLICATION, "params.job.app_type=1;");
	}

	@Test
	void searchWithJobParamsMakesOneTaskPerObject() throws Exception {
		DbDataObject farmer = save(FARMER, null, "VALID", "FIC", "F1");
		DbDataObject app1 = application(farmer, "SUBMITTED", "1");
		DbDataObject app2 = application(farmer, "SUBMITTED", "1");
		// Left out by APP_TYPE, and the DRAFT one next by STATUS, so only app1 and app2 become job
		// objects.
		application(farmer, "SUBMITTED", "2");
		application(farmer, "DRAFT", "1");
		// An entry with an empty value replaces its name by nothing.
		DbDataObject job = job(jobType(null, SEARCH_BY_APP_TYPE, "PLAIN"), APPLICATION,
				"params.job.app_type=1;params.job.unused=;");

		passUntil(() -> allFinished(job));

		// Once its tasks are generated, the job itself ends with status TASK_GEN.
		assertEquals("TASK_GEN", reload(job).getStatus());
		ArrayList<DbDataObject> jobObjects = children(job, 77L);
		assertEquals(Set.of(app1.getObject_id(), app2.getObject_id()),
				jobObjects.stream().map(o -> o.getVal("SVAROG_OBJ_ID")).collect(Collectors.toSet()));
		// Each task's TASK_OBJ_ID holds the id of a job object, not of an application; the
		// application id sits in SVAROG_OBJ_ID on the job object.
		assertEquals(jobObjects.stream().map(DbDataObject::getObject_id).collect(Collectors.toSet()),
				tasks(job).stream().map(t -> t.getVal("TASK_OBJ_ID")).collect(Collectors.toSet()));
	}

	@Test
	void queryMakesOneGlobalTask() throws Exception {
		DbDataObject farmer1 = save(FARMER, null, "VALID", "FIC", "F1");
		DbDataObject farmer2 = save(FARMER, null, "VALID", "FIC", "F2");
		DbDataObject app1 = application(farmer1, "SUBMITTED", "1");
		DbDataObject app2 = application(farmer1, "SUBMITTED", "2");
		application(farmer2, "SUBMITTED", "1");
		// GLOBAL execution gives a single task with no TASK_OBJ_ID, while the job objects still
		// list each application the query found; the application of farmer2 is left out by its
		// FIC.
		DbDataObject job = job(jobType("GLOBAL", QUERY_APPS_OF_FARMER, "PLAIN"), APPLICATION, "EMPTY");

		passUntil(() -> allFinished(job));

		assertEquals(Set.of(app1.getObject_id(), app2.getObject_id()),
				children(job, 77L).stream().map(o -> o.getVal("SVAROG_OBJ_ID")).collect(Collectors.toSet()));
		ArrayList<DbDataObject> tasks = tasks(job);
		assertEquals(1, tasks.size());
		assertNull(tasks.get(0).getVal("TASK_OBJ_ID"));
	}

	@Test
	void dependentTaskIsPolledOnlyOnceTheFirstIsFinished() throws Exception {
		DbDataObject job = jobOverTwoApplications("PLAIN", "PLAIN");

		// A single pass, so the state between polling the first tasks and polling the dependent
		// ones can be checked.
		engine.runPass();

		ArrayList<DbDataObject> tasks = tasks(job);
		// Two task types times two applications.
		assertEquals(4, tasks.size());
		for (DbDataObject task : tasks) {
			Long dependsOn = (Long) task.getVal("DEPENDENT_TASK_ID");
			if (dependsOn == null) {
				// Tasks without DEPENDENT_TASK_ID were already moved off VALID by this pass; each
				// dependent one stays VALID and points to the first task of the same job object.
				assertNotEquals("VALID", task.getStatus());
			} else {
				assertEquals("VALID", task.getStatus());
				DbDataObject first = tasks.stream().filter(t -> t.getObject_id().equals(dependsOn)).findFirst().get();
				assertEquals(first.getVal("TASK_OBJ_ID"), task.getVal("TASK_OBJ_ID"));
			}
		}
		passUntil(() -> allFinished(job));
	}

	@Test
	void aPollThatFailsIsRolledBackAndUnlockedSoItsTasksRunOnceTheyCan() throws Exception {
		DbDataObject plain = jobOverTwoApplications("PLAIN");
		// No rule exists yet for the CALC tasks, so polling them fails in the first pass.
		DbDataObject calc = job(jobType(null, SEARCH_BY_APP_TYPE, "CALC"), APPLICATION, "params.job.app_type=1;");

		engine.runPass();

		for (DbDataObject task : tasks(calc)) {
			String key = "PM-TASK-" + task.getObject_id();
			// The lock is tried from another thread than the one that ran the pass, and released
			// straight away; a true result shows no lock on the task was left behind.
			assertTrue(CompletableFuture.supplyAsync(() -> {
				boolean locked = SvLock.getLock(key, false);
				SvLock.releaseLock(key);
				return locked;
			}).get(), "the poll left the task locked");
		}
		// Once the rule exists, later passes run the CALC tasks too, and both jobs have to finish.
		rule("calcApplication_edbar2016", "CALCULATION", "execCalc_1_1", "7");
		passUntil(() -> allFinished(plain) && allFinished(calc));
	}

	@Test
	void finishedTasksWhoseSaveFailsWaitForTheNextClean() throws Exception {
		DbDataObject task = save(74L, null, "QUEUED");
		DbDataObject detail = new DbDataObject();
		detail.setObject_type(75L);
		detail.setParent_id(task.getObject_id());
		detail.setVal("RESULT_TYPE", "SUM_VAL");
		// Its NO_SUCH_COLUMN field makes this detail fail to save, while the other detail saves;
		// the task is handed to the pool as if a worker had finished it.
		DbDataObject broken = new DbDataObject();
		broken.setObject_type(75L);
		broken.setVal("NO_SUCH_COLUMN", "1");
		SvarogCalculationTask finished = new SvarogCalculationTask();
		finished.setSvObject(task);
		finished.setTaskDetails(new ArrayList<DbDataObject>(List.of(detail, broken)));
		LinkedHashMap<ISvarogWorker, List<ISvarogTask>> purged = new LinkedHashMap<ISvarogWorker, List<ISvarogTask>>();
		// The worker key is null; the pool only gets the finished task.
		purged.put(null, List.of(finished));
		engine.poolManager.purgeFinishedTasks(purged);

		// The bad detail makes the clean return false and keep the one task; once the detail is
		// removed, the next clean saves the task FINISHED with its one remaining detail.
		assertFalse(engine.poolManager.cleanPurgedTasks());
		assertEquals(1, engine.poolManager.getTaskToCleanCount());
		finished.getTaskDetails().remove(broken);
		assertTrue(engine.poolManager.cleanPurgedTasks());
		assertEquals("FINISHED", reload(task).getStatus());
		assertEquals(1, children(task, 75L).size());
	}

	@Test
	void jobProcessorWithABadTokenThrowsItsOwnException() {
		// A token that matches no logon makes the constructor fail with StribogException.
		assertThrows(StribogException.class, () -> new SvarogJobProcessor("no such token"));
	}

	@Test
	void jobTypeWithoutAttachmentIsLoggedAndTheLoopGoesOn() throws Exception {
		// This job type has no attachment and so no search; its job fails in each pass and is
		// logged, while the second job still finishes.
		DbDataObject broken = job(jobType(null, null, "PLAIN"), APPLICATION, "EMPTY");
		DbDataObject job = jobOverTwoApplications("PLAIN");

		passUntil(() -> allFinished(job));

		// The failed job never reaches TASK_GEN and gets no job objects or job tasks.
		assertNotEquals("TASK_GEN", reload(broken).getStatus());
		assertTrue(children(broken, 77L).isEmpty());
		assertTrue(children(broken, 76L).isEmpty());
	}

	@Test
	void invalidateOldDataRemovesJobObjectsJobTasksAndTasks() throws Exception {
		DbDataObject job = jobOverTwoApplications("PLAIN");
		passUntil(() -> allFinished(job));
		// Read before the invalidation, so their tasks can still be looked up afterwards.
		ArrayList<DbDataObject> jobTasks = children(job, 76L);
		assertEquals(2, children(job, 77L).size());

		engine.jobProcessor.invalidateOldData(reload(job));

		assertTrue(children(job, 77L).isEmpty());
		assertTrue(children(job, 76L).isEmpty());
		for (DbDataObject jobTask : jobTasks)
			assertTrue(children(jobTask, 74L).isEmpty());
	}
}
