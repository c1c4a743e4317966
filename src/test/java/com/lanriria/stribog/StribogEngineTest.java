package com.lanriria.stribog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanriria.svarog_common.DbDataObject;

import java.util.ArrayList;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class StribogEngineTest extends EngineFixture {
	static final String SEARCH_BY_APP_TYPE = "{\"com.lanriria.svarog_common.DbSearchExpression\":{\"criteria\":["
			+ "{\"field\":\"STATUS\",\"operand\":\"EQUAL\",\"value\":\"SUBMITTED\"},"
			+ "{\"field\":\"APP_TYPE\",\"operand\":\"EQUAL\",\"value\":\"params.job.app_type\"}]}}";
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
		return job(jobType(null, SEARCH_BY_APP_TYPE, taskObjectTypes), APPLICATION, "params.job.app_type=1;");
	}

	@Test
	void searchWithJobParamsMakesOneTaskPerObject() throws Exception {
		DbDataObject farmer = save(FARMER, null, "VALID", "FIC", "F1");
		DbDataObject app1 = application(farmer, "SUBMITTED", "1");
		DbDataObject app2 = application(farmer, "SUBMITTED", "1");
		application(farmer, "SUBMITTED", "2");
		application(farmer, "DRAFT", "1");
		DbDataObject job = job(jobType(null, SEARCH_BY_APP_TYPE, "PLAIN"), APPLICATION, "params.job.app_type=1;");

		passUntil(() -> allFinished(job));

		assertEquals("TASK_GEN", reload(job).getStatus());
		ArrayList<DbDataObject> jobObjects = children(job, 77L);
		assertEquals(Set.of(app1.getObject_id(), app2.getObject_id()),
				jobObjects.stream().map(o -> o.getVal("SVAROG_OBJ_ID")).collect(Collectors.toSet()));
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

		engine.runPass();

		ArrayList<DbDataObject> tasks = tasks(job);
		assertEquals(4, tasks.size());
		for (DbDataObject task : tasks) {
			Long dependsOn = (Long) task.getVal("DEPENDENT_TASK_ID");
			if (dependsOn == null) {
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
	void jobTypeWithoutAttachmentIsLoggedAndTheLoopGoesOn() throws Exception {
		DbDataObject broken = job(jobType(null, null, "PLAIN"), APPLICATION, "EMPTY");
		DbDataObject job = jobOverTwoApplications("PLAIN");

		passUntil(() -> allFinished(job));

		assertNotEquals("TASK_GEN", reload(broken).getStatus());
		assertTrue(children(broken, 77L).isEmpty());
		assertTrue(children(broken, 76L).isEmpty());
	}

	@Test
	void invalidateOldDataRemovesJobObjectsJobTasksAndTasks() throws Exception {
		DbDataObject job = jobOverTwoApplications("PLAIN");
		passUntil(() -> allFinished(job));
		ArrayList<DbDataObject> jobTasks = children(job, 76L);
		assertEquals(2, children(job, 77L).size());

		engine.jobProcessor.invalidateOldData(reload(job));

		assertTrue(children(job, 77L).isEmpty());
		assertTrue(children(job, 76L).isEmpty());
		for (DbDataObject jobTask : jobTasks)
			assertTrue(children(jobTask, 74L).isEmpty());
	}
}
