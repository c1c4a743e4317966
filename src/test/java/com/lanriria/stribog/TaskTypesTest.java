/*
 * Checks what each task object type does once the engine runs it: calculation and ranking sums
 * from rule actions, random, rank and ad hoc extraction, moving applications to administrative
 * control, and the status a check rule gives to job objects. Before each test farmer F1 gets two
 * SUBMITTED applications, land with APP_TYPE 1 and animal with APP_TYPE 2, and the rules use
 * expressions on APP_TYPE so the two get different results. Helpers find the job object, the task
 * or the details of an application, and the set of applications a job extracted.
 */
package com.lanriria.stribog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanriria.svarog_common.DbDataObject;

import installer.BEEinstaller;
import installer.BEEinstallerTest;
import installer.ImportBEE;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class TaskTypesTest extends EngineFixture {
	/**
	 * Set anew by the BeforeEach for every test, both belonging to farmer F1.
	 */
	DbDataObject land;
	DbDataObject animal;

	@BeforeEach
	void applications() throws Exception {
		DbDataObject farmer = save(FARMER, null, "VALID", "FIC", "F1");
		land = application(farmer, "SUBMITTED", "1");
		animal = application(farmer, "SUBMITTED", "2");
	}

	DbDataObject jobObjectOf(DbDataObject job, DbDataObject app) throws Exception {
		// findFirst().get() throws NoSuchElementException when the job has no job object for the
		// application.
		return children(job, 77L).stream().filter(o -> app.getObject_id().equals(o.getVal("SVAROG_OBJ_ID")))
				.findFirst().get();
	}

	DbDataObject taskOf(DbDataObject job, DbDataObject app) throws Exception {
		Long jobObjectId = jobObjectOf(job, app).getObject_id();
		// Matches on the job object id, since TASK_OBJ_ID refers to the job object and not to the
		// application.
		return tasks(job).stream().filter(t -> jobObjectId.equals(t.getVal("TASK_OBJ_ID"))).findFirst().get();
	}

	Map<Object, Object> details(DbDataObject task) throws Exception {
		// Maps RESULT_TYPE to RESULT; two details with the same RESULT_TYPE make toMap throw
		// IllegalStateException.
		return children(task, 75L).stream()
				.collect(Collectors.toMap(d -> d.getVal("RESULT_TYPE"), d -> d.getVal("RESULT")));
	}

	Set<Long> extracted(DbDataObject job) throws Exception {
		// Job objects with status EXTRACTED, mapped back to their application ids.
		return children(job, 77L).stream().filter(o -> "EXTRACTED".equals(o.getStatus()))
				.map(o -> (Long) o.getVal("SVAROG_OBJ_ID")).collect(Collectors.toSet());
	}

	@Test
	void calculationRecordsTheRuleExecutionSumAndAppType() throws Exception {
		// Two calculation actions: land gets 10 + 3 = 13 and animal 5 + 3 = 8, as the SUM_VAL
		// check expects.
		rule("calcApplication_edbar2016", "CALCULATION", "execCalc_1_1", "APP_TYPE == '1' ? 10 : 5", "CALCULATION",
				"execCalc_2_1", "3");
		DbDataObject job = runJob(null, "CALC", "");

		for (DbDataObject app : List.of(land, animal)) {
			DbDataObject task = taskOf(job, app);
			assertEquals("1", task.getVal("RESULT"));
			Map<Object, Object> details = details(task);
			assertEquals(app == land ? "13" : "8", details.get("SUM_VAL"));
			assertEquals("3", details.get("APP_TYPE"));
			// RULE_ENGINE_EXEC holds a positive number as text.
			assertTrue(Long.valueOf((String) details.get("RULE_ENGINE_EXEC")) > 0);
		}
	}

	@Test
	void rankingSumsThePValuesFromTheSubmitDate() throws Exception {
		// Only the P entries count toward SUM_VAL: land gets P=4, P=2.5 and an empty P, animal P=1
		// and P=2.5; rank2 sees ref_date set because the application has a SUBMIT_DATE. The sums
		// 6.5 and 3.5 are expected as 6 and 3, their whole parts.
		rule("rankApplication_edbar2016", "RANKING", "rank1", "'Q=9;P=' + (APP_TYPE == '1' ? 4 : 1)", "RANKING",
				"rank2", "ref_date != null ? 'P=2.5' : 'P=0'", "RANKING", "rank3", "'P='");
		DbDataObject job = runJob(null, "RANK", "");

		assertEquals("6", details(taskOf(job, land)).get("SUM_VAL"));
		assertEquals("3", details(taskOf(job, animal)).get("SUM_VAL"));
		assertEquals("1", taskOf(job, land).getVal("RESULT"));
	}

	@ParameterizedTest
	@ValueSource(strings = { "EXTRACTION_RANDOM", "EXTRACTION_ANIMAL_RANDOM_2016", "EXTRACTION_PARCEL_RANDOM_2016" })
	void randomExtractionTakesTheShareLeavingOutTheExtractedOnes(String taskObjectType) throws Exception {
		// Four SUBMITTED applications in all, one of them listed in CONTROLS.MV_APPS_EXTRACTED;
		// with 50 percent two are extracted, and the listed one is never among them.
		DbDataObject farmer = save(FARMER, null, "VALID", "FIC", "F2");
		DbDataObject done = application(farmer, "SUBMITTED", "1");
		application(farmer, "SUBMITTED", "1");
		sql("INSERT INTO CONTROLS.MV_APPS_EXTRACTED (APPLICATION_ID) VALUES (?)", done.getObject_id());
		DbDataObject job = runJob("GLOBAL", taskObjectType, "params.task.percentage=50;");

		Set<Long> extracted = extracted(job);
		assertEquals(2, extracted.size());
		assertTrue(!extracted.contains(done.getObject_id()));
		DbDataObject task = tasks(job).get(0);
		assertEquals("1", task.getVal("RESULT"));
		for (DbDataObject o : children(job, 77L))
			if (extracted.contains(o.getVal("SVAROG_OBJ_ID"))) {
				assertEquals("RANDOMLY_EXTRACTED", o.getVal("NOTE"));
				// Each extracted job object records in RESULT the id of the task's parent job
				// task.
				assertEquals(task.getParent_id().toString(), o.getVal("RESULT"));
			}
	}

	@ParameterizedTest
	@ValueSource(strings = { "EXTRACTION_RANK", "EXTRACTION_ANIMAL_RANK_2016", "EXTRACTION_PARCEL_RANK_2016" })
	void rankExtractionTakesTheTopShareLeavingOutTheExtractedOnes(String taskObjectType) throws Exception {
		DbDataObject farmer = save(FARMER, null, "VALID", "FIC", "F2");
		DbDataObject top = application(farmer, "SUBMITTED", "1");
		DbDataObject third = application(farmer, "SUBMITTED", "1");
		DbDataObject done = application(farmer, "SUBMITTED", "1");
		sql("INSERT INTO SITI_IACS_DWH.APPS_EXTRACTED_SV (APPLICATION_ID) VALUES (?)", done.getObject_id());
		// A finished ranking job built by hand: a job, one job task, and per application a job
		// object, a FINISHED task and a SUM_VAL detail with its points; params.job.rank_id points
		// the extraction at this job.
		DbDataObject ranking = save(72L, jobType(null, null).getObject_id(), "TASK_GEN");
		DbDataObject rankJobTask = save(76L, ranking.getObject_id(), "VALID");
		// Points by application: done 50, top 40, land 30, third 20, animal 10. done is listed as
		// extracted, so 50 percent of the four others takes the two highest, top and land.
		Map<DbDataObject, String> points = Map.of(land, "30", animal, "10", top, "40", third, "20", done, "50");
		for (Map.Entry<DbDataObject, String> e : points.entrySet()) {
			DbDataObject jobObject = save(77L, ranking.getObject_id(), "VALID", "SVAROG_OBJ_ID",
					e.getKey().getObject_id());
			DbDataObject task = save(74L, rankJobTask.getObject_id(), "FINISHED", "TASK_OBJ_ID",
					jobObject.getObject_id());
			save(75L, task.getObject_id(), "VALID", "RESULT_TYPE", "SUM_VAL", "RESULT", e.getValue());
		}
		DbDataObject job = runJob("GLOBAL", taskObjectType,
				"params.task.percentage=50;params.job.rank_id=" + ranking.getObject_id() + ";");

		assertEquals(Set.of(top.getObject_id(), land.getObject_id()), extracted(job));
		assertEquals("Extracted by rank with points 40", jobObjectOf(job, top).getVal("NOTE"));
		assertEquals("SUCCESFULLY EXTRACTED 2 objects", tasks(job).get(0).getVal("NOTE"));
	}

	@Test
	void rankExtractionWithNoObjectsFinishes() throws Exception {
		DbDataObject jobType = jobType("GLOBAL", StribogEngineTest.SEARCH_BY_APP_TYPE);
		taskType(jobType, "EXTRACTION_RANK", "params.task.percentage=50;params.job.rank_id=1;");
		// app_type 9 matches no application, so the extraction has no objects at all.
		DbDataObject job = job(jobType, APPLICATION, "params.job.app_type=9;");
		passUntil(() -> allFinished(job));

		assertEquals("NOTHING TO EXTRACT", tasks(job).get(0).getVal("NOTE"));
	}

	@Test
	void extractionsWithoutAPercentageExtractNothing() throws Exception {
		// Neither job's params set params.task.percentage: the random extraction finishes with
		// RESULT 0, the rank extraction with RESULT PENDING, and neither extracts anything.
		DbDataObject random = runJob("GLOBAL", "EXTRACTION_RANDOM", "params.task.extraction_import_code=C1;");
		DbDataObject rank = runJob("GLOBAL", "EXTRACTION_RANK", "params.job.rank_id=1;");

		assertTrue(extracted(random).isEmpty());
		assertEquals("0", tasks(random).get(0).getVal("RESULT"));
		assertTrue(extracted(rank).isEmpty());
		assertEquals("PENDING", tasks(rank).get(0).getVal("RESULT"));
	}

	@Test
	void adHocExtractionTakesTheManuallyAddedFarmers() throws Exception {
		DbDataObject other = application(save(FARMER, null, "VALID", "FIC", "F2"), "SUBMITTED", "1");
		// The rows are valid from a day before now to a day after, so the insert and delete dates
		// bracket the run.
		Timestamp from = new Timestamp(System.currentTimeMillis() - 86400000L);
		Timestamp to = new Timestamp(System.currentTimeMillis() + 86400000L);
		String insert = "INSERT INTO EXTR_MANUAL_ADD (FIC, NOTE, EXTRACTION_IMPORT_CODE, DT_INSERT, DT_DELETE) VALUES (?, ?, ?, ?, ?)";
		sql(insert, "F1", "added by hand", "C1", from, to);
		// F2's row has a different import code, so F2's application is not extracted and stays
		// SUBMITTED.
		sql(insert, "F2", "other list", "C2", from, to);
		DbDataObject job = runJob("GLOBAL", "EXTRACTION_ADHOC", "params.task.extraction_import_code=C1;");

		// Both F1 applications are extracted, and each job object takes the NOTE of the manual
		// row.
		assertEquals(Set.of(land.getObject_id(), animal.getObject_id()), extracted(job));
		assertEquals("added by hand", jobObjectOf(job, land).getVal("NOTE"));
		assertEquals("SUBMITTED", reload(other).getStatus());
		assertEquals("SUCCESFULLY EXTRACTED 2 objects", tasks(job).get(0).getVal("NOTE"));
	}

	@Test
	void transitionMovesTheApplicationsWhoseResultsAreAllY() throws Exception {
		// The check yields Y for land and false for animal, so only land moves to ADM_CTRL, and
		// animal's task ends with RESULT 2 but still records RULE_ENGINE_EXEC.
		rule("transferRule", "TRANSITION", "check", "APP_TYPE == '1' ? 'Y' : false");
		// An entry with an empty value is kept, not a reason to stop the poll.
		DbDataObject job = runJob(null, "TRANSFER_APPS_TO_ADM_CONTROL",
				"params.task.transition_rule_code=transferRule;params.task.note=;");

		assertEquals("ADM_CTRL", reload(land).getStatus());
		assertEquals("SUBMITTED", reload(animal).getStatus());
		assertEquals("2", taskOf(job, animal).getVal("RESULT"));
		assertTrue(details(taskOf(job, animal)).containsKey("RULE_ENGINE_EXEC"));
	}

	@Test
	void transitionTaskTypeAsInstalledMovesEveryApplication() throws Exception {
		// Installs the job type through BEEinstaller, then stores the rule file batch1.txt for it;
		// with that job type and rule file, both applications move to ADM_CTRL.
		BEEinstaller.main(new String[] { "INSTALL_BATCH_TRANSITION_TO_ADM", "admin", "welcome" });
		DbDataObject jobType = BEEinstallerTest.jobTypeByLabel(db, "TRANSFER_APPS_TO_ADM_CONTROL");
		assertTrue(new ImportBEE().insertRuleEngineFiles("batch1.txt", jobType.getObject_id()));
		DbDataObject job = job(jobType, APPLICATION, "EMPTY");
		passUntil(() -> allFinished(job));

		assertEquals("ADM_CTRL", reload(land).getStatus());
		assertEquals("ADM_CTRL", reload(animal).getStatus());
		assertEquals(2, tasks(job).size());
	}

	@ParameterizedTest
	@CsvSource({ "SELECTION_PAY, paymentCheck_2016, SELECTED, NOT_SEL",
			"PROCESS_PAYMENT, processPayments, PAID, NOT_PAID",
			"AUTOAPPROVE_TASK, autoAdmApproved_edbar2016, APPROVED, VALID" })
	void ruleDecidesTheJobObjectStatus(String taskObjectType, String ruleName, String passed, String failed)
			throws Exception {
		// A string of Y entries passes and false fails: land's job object gets the passed status
		// and RESULT 1, animal's the failed status and RESULT 2.
		rule(ruleName, "CHECK", "check", "APP_TYPE == '1' ? 'A=Y;B=Y' : false");
		DbDataObject job = runJob(null, taskObjectType, "params.task.transition_rule_code=" + ruleName + ";");

		assertEquals(passed, jobObjectOf(job, land).getStatus());
		assertEquals(failed, jobObjectOf(job, animal).getStatus());
		assertEquals("1", taskOf(job, land).getVal("RESULT"));
		assertEquals("2", taskOf(job, animal).getVal("RESULT"));
		ArrayList<DbDataObject> tasks = tasks(job);
		assertEquals(2, tasks.size());
		for (DbDataObject task : tasks)
			assertTrue(details(task).containsKey("RULE_ENGINE_EXEC"));
	}

	@ParameterizedTest
	@CsvSource({ "SELECTION_PAY, SELECTED, SUBMITTED", "PROCESS_PAYMENT, PAID, SUBMITTED",
			"TRANSFER_APPS_TO_ADM_CONTROL, VALID, ADM_CTRL" })
	void aRuleWithoutResultsPassesTheObject(String taskObjectType, String jobObjectStatus, String applicationStatus)
			throws Exception {
		// A rule with no actions gives no results, which counts as passing with RESULT 1; for the
		// transfer type the job object stays VALID while the application itself moves to ADM_CTRL.
		rule("noActions");
		DbDataObject job = runJob(null, taskObjectType, "params.task.transition_rule_code=noActions;");

		assertEquals(jobObjectStatus, jobObjectOf(job, land).getStatus());
		assertEquals(applicationStatus, reload(land).getStatus());
		assertEquals("1", taskOf(job, land).getVal("RESULT"));
	}
}
