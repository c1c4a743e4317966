/*
 * Gives the engine tests a common setup: before each test it logs on, empties every table in
 * DATA_TABLES, commits and builds a fresh StribogEngine with that token; after each test it shuts
 * down the engine's free workers, its pool and its job processor, then releases the reader. The
 * helpers store objects through one SvWriter built on the fixture's SvReader, so setup data and
 * the tests' reads share one connection. Tests drive the engine only through runPass, by way of
 * passUntil, never through the endless loop in main.
 */
package com.lanriria.stribog;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanriria.svarog.SvFileStore;
import com.lanriria.svarog.SvLink;
import com.lanriria.svarog.SvReader;
import com.lanriria.svarog.SvSecurity;
import com.lanriria.svarog.SvUtil;
import com.lanriria.svarog.SvWriter;
import com.lanriria.svarog_common.DbDataObject;

import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Test helper: an empty database of jobs and data, a started engine, and short ways to store what
 * the tests need.
 */
abstract class EngineFixture {
	/**
	 * Every row of these tables is deleted before each test, and the last two names carry a schema
	 * prefix. Any table a new helper writes to has to be listed here, or its rows carry over from
	 * one test into the next.
	 */
	static final String[] DATA_TABLES = { "SVAROG_JOB", "SVAROG_JOB_TASK", "SVAROG_TASK", "SVAROG_TASK_DETAIL",
			"SVAROG_JOB_OBJECT", "SVAROG_JOB_TYPE", "SVAROG_TASK_TYPE", "SVAROG_LINK", "SVAROG_FILES", "SVAROG_RULES",
			"SVAROG_RULE_ACTIONS", "SVAROG_RULE_EXECUTION", "SVAROG_EXECUTION_RESULTS", "APPLICATION", "FARMER",
			"EXTR_MANUAL_ADD", "CONTROLS.MV_APPS_EXTRACTED", "SITI_IACS_DWH.APPS_EXTRACTED_SV" };
	/**
	 * Object type id of applications; application() saves with it, and callers of job() pass it as
	 * JOB_OBJECT_TYPE.
	 */
	static final Long APPLICATION = 101L;
	/**
	 * Object type id of the farmer objects that application() uses as parents.
	 */
	static final Long FARMER = 100L;
	/**
	 * A serialized DbSearchExpression with the single criterion STATUS EQUAL SUBMITTED; runJob
	 * stores it as the job type's attachment, so the job's objects are the SUBMITTED applications.
	 */
	static final String SUBMITTED_APPLICATIONS = "{\"com.lanriria.svarog_common.DbSearchExpression\":{\"criteria\":["
			+ "{\"field\":\"STATUS\",\"operand\":\"EQUAL\",\"value\":\"SUBMITTED\"}]}}";

	String token;
	SvReader db;
	SvWriter svw;
	StribogEngine engine;

	@BeforeEach
	void startEngine() throws Exception {
		token = new SvSecurity().logon("admin", SvUtil.getMD5("welcome"));
		db = new SvReader(token);
		// The deletes go through the raw JDBC connection rather than the Svarog writer, and are
		// committed right after the loop, so the engine built next reads an empty database.
		try (Statement st = db.dbGetConn().createStatement()) {
			for (String table : DATA_TABLES)
				st.executeUpdate("DELETE FROM " + table);
		}
		db.dbCommit();
		svw = new SvWriter(db);
		engine = new StribogEngine(token);
	}

	@AfterEach
	void stopEngine() {
		// Shuts down the workers the manager reports as free, then the pool and the job processor;
		// the reader is released last because every helper used it until now.
		engine.workerManager.getFreeWorkers().forEach(w -> w.shutDown());
		engine.poolManager.shutdown();
		engine.jobProcessor.shutdown();
		db.release();
	}

	/**
	 * keyValues alternate field name and value, so ("FIC", "F1") sets FIC to F1. An odd count
	 * throws ArrayIndexOutOfBoundsException at the last name, and a name that is not a String
	 * throws ClassCastException. Callers read the object id of the returned object after the save.
	 */
	DbDataObject save(Long type, Long parentId, String status, Object... keyValues) throws Exception {
		DbDataObject dbo = new DbDataObject();
		dbo.setObject_type(type);
		dbo.setParent_id(parentId);
		dbo.setStatus(status);
		for (int i = 0; i < keyValues.length; i += 2)
			dbo.setVal((String) keyValues[i], keyValues[i + 1]);
		svw.saveObject(dbo);
		return dbo;
	}

	/**
	 * A job type with its attachment, if any, and its task types linked in order, as the installer
	 * stores them.
	 */
	DbDataObject jobType(String executionType, String attachment, String... taskObjectTypes) throws Exception {
		DbDataObject jobType = save(71L, null, null, "LABEL_CODE", "TEST", "EXECUTION_TYPE", executionType);
		// With a null attachment no file is saved, which is how the tests build a job type that
		// has no search.
		if (attachment != null) {
			DbDataObject file = new DbDataObject();
			file.setVal("FILE_TYPE", "ATTACHMENT");
			new SvFileStore(db).saveFile(file, jobType.getObject_id(), 71L, attachment.getBytes());
		}
		// Task types are saved and linked in argument order, each with empty PARAMS.
		for (String taskObjectType : taskObjectTypes)
			taskType(jobType, taskObjectType, "");
		return jobType;
	}

	DbDataObject taskType(DbDataObject jobType, String taskObjectType, String params) throws Exception {
		DbDataObject taskType = save(73L, null, null, "TASK_OBJECT_TYPE", taskObjectType, "PARAMS", params);
		// Links the task type to the job type through the LINK_JOB_TASK link type between the two
		// object types; the last argument is left empty.
		new SvLink(db).linkObjects(taskType.getObject_id(), jobType.getObject_id(),
				SvReader.getLinkType("LINK_JOB_TASK", 71L, 73L).getObject_id(), "");
		return taskType;
	}

	/**
	 * actionTypeMethodCode is read in triples of ACTION_TYPE, METHOD_NAME and CODE, and each
	 * triple is saved as a VALID child of the rule, so ("CALCULATION", "execCalc_1_1", "7") makes
	 * one action. A count that is not a multiple of three throws on the last partial triple, and
	 * no arguments leave the rule with no actions.
	 */
	DbDataObject rule(String name, String... actionTypeMethodCode) throws Exception {
		DbDataObject rule = save(67L, null, "VALID", "RULE_NAME", name);
		for (int i = 0; i < actionTypeMethodCode.length; i += 3)
			save(68L, rule.getObject_id(), "VALID", "ACTION_TYPE", actionTypeMethodCode[i], "METHOD_NAME",
					actionTypeMethodCode[i + 1], "CODE", actionTypeMethodCode[i + 2]);
		return rule;
	}

	/**
	 * Runs the engine on a job of a new job type whose search finds the SUBMITTED applications,
	 * with one task type, until its tasks are FINISHED.
	 */
	DbDataObject runJob(String executionType, String taskObjectType, String params) throws Exception {
		// No task types are passed to jobType here, so the one added next is the job type's only
		// task type.
		DbDataObject jobType = jobType(executionType, SUBMITTED_APPLICATIONS);
		taskType(jobType, taskObjectType, params);
		DbDataObject job = job(jobType, APPLICATION, "EMPTY");
		// allFinished is false while no tasks exist yet, so the loop cannot stop before the tasks
		// are generated.
		passUntil(() -> allFinished(job));
		return job;
	}

	/**
	 * Binds args to the ? markers starting at position 1, then commits so the row is visible to
	 * the engine's own readers.
	 */
	void sql(String sql, Object... args) throws Exception {
		try (PreparedStatement ps = db.dbGetConn().prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ps.executeUpdate();
		}
		db.dbCommit();
	}

	/**
	 * Saved with status VALID, which is what runPass searches for, so the next pass generates this
	 * job's data.
	 */
	DbDataObject job(DbDataObject jobType, Long jobObjectType, String params) throws Exception {
		return save(72L, jobType.getObject_id(), "VALID", "TITLE", "TEST", "PARAMS", params, "JOB_OBJECT_TYPE",
				jobObjectType);
	}

	DbDataObject application(DbDataObject farmer, String status, String appType) throws Exception {
		return save(APPLICATION, farmer.getObject_id(), status, "APP_ID", "APP", "SUBMIT_DATE", new DateTime(),
				"APP_TYPE", appType);
	}

	ArrayList<DbDataObject> children(DbDataObject parent, Long type) throws Exception {
		return db.getObjectsByParentId(parent.getObject_id(), type, new DateTime(), 0, 0).getItems();
	}

	/**
	 * The tasks of the job, through its job tasks.
	 */
	ArrayList<DbDataObject> tasks(DbDataObject job) throws Exception {
		// Flattens two levels, from the job to its job tasks and from each job task to its tasks,
		// keeping job-task order.
		ArrayList<DbDataObject> tasks = new ArrayList<DbDataObject>();
		for (DbDataObject jobTask : children(job, 76L))
			tasks.addAll(children(jobTask, 74L));
		return tasks;
	}

	DbDataObject reload(DbDataObject dbo) throws Exception {
		// Reads the object again as of now, so the test sees status changes the engine saved
		// rather than the copy it already holds.
		return db.getObjectById(dbo.getObject_id(), dbo.getObject_type(), new DateTime());
	}

	/**
	 * Runs the engine's passes until the condition holds, for at most 20 seconds.
	 */
	void passUntil(Callable<Boolean> done) throws Exception {
		// 200 tries with a 100 ms sleep after each failed check make about 20 seconds; each try
		// runs a full pass first, so slow passes stretch the total.
		for (int i = 0; i < 200; i++) {
			engine.runPass();
			if (done.call())
				return;
			Thread.sleep(100);
		}
		// One last check after the final sleep; if it fails, the test fails with this message
		// instead of returning quietly.
		assertTrue(done.call(), "the engine did not get there in time");
	}

	boolean allFinished(DbDataObject job) throws Exception {
		ArrayList<DbDataObject> tasks = tasks(job);
		// An empty task list counts as not finished, so a job whose tasks were never generated
		// never passes; otherwise every task must have status FINISHED.
		return !tasks.isEmpty() && tasks.stream().allMatch(t -> "FINISHED".equals(t.getStatus()));
	}
}
