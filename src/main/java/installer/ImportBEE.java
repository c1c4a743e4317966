/*
 * Seeds job-processing configuration through the Sv* persistence API. It creates job-type records
 * (object type 71L), task-type records (73L) linked to a job type, job records (72L) whose parent
 * is a job type, and rule-engine text files stored as file objects (2L) attached to a job type.
 * Each public create method opens its own SvReader with the shared static token, turns auto-commit
 * off, builds one DbDataObject and saves it with an SvWriter built on that reader, then returns 0
 * on success and -2 on failure. Task-type and job methods find their job type again by LABEL_CODE,
 * so the matching job-type method must run first. preInstallChecks confirms the two link types
 * that these steps rely on.
 */
package installer;

import com.lanriria.svarog.SvCore;
import com.lanriria.svarog.SvException;
import com.lanriria.svarog.SvFileStore;
import com.lanriria.svarog.SvLink;
import com.lanriria.svarog.SvReader;
import com.lanriria.svarog.SvWriter;
import com.lanriria.svarog_common.DbDataArray;
import com.lanriria.svarog_common.DbDataObject;
import com.lanriria.svarog_common.DbSearchCriterion;
import com.lanriria.svarog_common.DbSearchExpression;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

public class ImportBEE {

	/**
	 * Class-wide logger. Failures below are logged here rather than thrown, and the outcome
	 * reaches callers only through the return code.
	 */
	static final Logger log4j = LogManager.getLogger(ImportBEE.class
			.getName());

	/**
	 * Session token passed to every SvReader this class opens. It starts as null, so it holds
	 * whatever callers assign before calling a method. Because it is static, all instances and the
	 * static preInstallChecks share one value.
	 */
	static String token = null;

	/**
	 * Creates the ADM_APPROVED_MEASURE job type and attaches batch_admapprove.txt to it as its
	 * rule-engine file. Returns 0 when both steps succeed. Returns -2 when the save throws
	 * SvException or the file step reports false.
	 */
	public int createJobTypeAutoAdmApproved() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			// Auto-commit is turned off on the reader before any save, and the writer above was
			// constructed from this same reader.
			db.dbSetAutoCommit(false);

			// Create job type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(71L);
			dbt.setVal("LABEL_CODE", "ADM_APPROVED_MEASURE");
			dbt.setVal("JOB_TYPE", "AUTOADMAPPROVED");
			// PARAMS holds semicolon-terminated key=value pairs as plain text, and the "?" here is
			// stored literally.
			dbt.setVal("PARAMS", "params.job.app_type=?;");
			svw.saveObject(dbt);

			// Runs after saveObject, so dbt.getObject_id() gives the id of the job type just
			// saved, and that id becomes the parent of the stored file object.
			Boolean resultFromInsert = insertRuleEngineFiles("batch_admapprove.txt",
					dbt.getObject_id());
			// insertRuleEngineFiles catches every exception and reports it as false. This check is
			// therefore the only place where a missing or unreadable file shows up in this method.
			if (!resultFromInsert) {
				log4j.error("insertRuleEngineFiles for JOB_TYPE_CALCULATION failed!");
				return -2;
			}

		} catch (SvException e) {
			log4j.error("JOB_TYPE_AUTOADMAPPROVED was not created!", e);
			return -2;

		}

		return 0;

	}

	/**
	 * Creates the ADMAPPROVED_LABEL task type and links it to the ADM_APPROVED_MEASURE job type,
	 * so createJobTypeAutoAdmApproved must have run first. Returns 0 on success and -2 on
	 * SvException.
	 */
	public int createTaskTypeAutoAdmApproved() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create task type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(73L);
			dbt.setVal("LABEL_CODE", "ADMAPPROVED_LABEL");
			dbt.setVal("TASK_OBJECT_TYPE", "AUTOAPPROVE_TASK");
			// The transition rule code is fixed in the text, while the other three keys are stored
			// with the literal value NULL.
			dbt.setVal("PARAMS",
					"params.task.transition_rule_code=autoAdmApproved_edbar2016;params.task.measure_code=NULL;params.task.app_type=NULL;params.task.org_unit=NULL;");

			// The task type is saved before the job type is looked up, so it has an object id when
			// linkObjects is called below.
			svw.saveObject(dbt);

			// Make link between job_type and task_type
			DbSearchExpression dbSearch = new DbSearchExpression();

			DbSearchCriterion dbcrit = new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL,
					"ADM_APPROVED_MEASURE");
			dbSearch.addDbSearchItem(dbcrit);

			// Searches object type 71L for records whose LABEL_CODE equals ADM_APPROVED_MEASURE,
			// as of the current time. If several job types carry that label, only the first one
			// returned is used.
			DbDataArray dbarr = db.getObjects(dbSearch, 71L, new DateTime(), 0, 0);
			// The size is not checked first. An empty result makes get(0) throw
			// IndexOutOfBoundsException, which the SvException handler does not catch, so it
			// leaves the method instead of producing -2.
			DbDataObject jobType = dbarr.getItems().get(0);
			// The link type is resolved by name and by the pair 71L/73L, the same pair
			// preInstallChecks verifies. If it were absent, link would be null and
			// link.getObject_id() would throw NullPointerException.
			DbDataObject link = SvReader.getLinkType("LINK_JOB_TASK", 71L, 73L);
			SvLink svlink = new SvLink(db);
			// The new task type's id goes first and the job type's id second, with an empty string
			// as the last argument. Every task-type method in this class passes the arguments in
			// this order.
			svlink.linkObjects(dbt.getObject_id(), jobType.getObject_id(), link.getObject_id(), "");
		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;
		}

		return 0;
	}

	/**
	 * Creates the CALC_EDBAR2016 job type of kind CALCULATION and attaches batch1.txt. The
	 * calculation task type and the calculation job both find it afterward by that label.
	 */
	public int createJobTypeCalculation() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create job type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(71L);
			dbt.setVal("LABEL_CODE", "CALC_EDBAR2016");
			dbt.setVal("JOB_TYPE", "CALCULATION");
			svw.saveObject(dbt);

			// The file is attached only after the job type has been saved, so its id is available
			// as the parent.
			Boolean resultFromInsert = insertRuleEngineFiles("batch1.txt",
					dbt.getObject_id());
			if (!resultFromInsert) {
				log4j.error("insertRuleEngineFiles for JOB_TYPE_CALCULATION failed!");
				return -2;
			}

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;

		}

		return 0;

	}

	/**
	 * Creates the CALC_LABEL task type and links it to CALC_EDBAR2016. It follows the same
	 * save-then-look-up order, and has the same empty-result behaviour, as
	 * createTaskTypeAutoAdmApproved.
	 */
	public int createTaskTypeCalculation() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create task type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(73L);
			dbt.setVal("LABEL_CODE", "CALC_LABEL");
			dbt.setVal("TASK_OBJECT_TYPE", "CALC");

			svw.saveObject(dbt);

			// Make link between job_type and task_type
			DbSearchExpression dbSearch = new DbSearchExpression();

			DbSearchCriterion dbcrit = new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL,
					"CALC_EDBAR2016");
			dbSearch.addDbSearchItem(dbcrit);

			// Re-reads the job type by label rather than by id, because the job type was saved in
			// a different method call with its own reader.
			DbDataArray dbarr = db.getObjects(dbSearch, 71L, new DateTime(), 0, 0);
			DbDataObject jobType = dbarr.getItems().get(0);
			SvLink svl = new SvLink(db);
			DbDataObject link = SvReader.getLinkType("LINK_JOB_TASK", 71L, 73L);
			svl.linkObjects(dbt.getObject_id(), jobType.getObject_id(), link.getObject_id(), "");

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;
		}

		return 0;
	}

	/**
	 * Creates one job (object type 72L) under the CALC_EDBAR2016 job type. The job type is found
	 * by label, and its object id becomes the job's parent id. Returns 0 after the save and -2 on
	 * SvException. An empty search result throws from get(0), as in the task-type methods.
	 */
	public int createJobCalculation() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			DbSearchExpression dbSearch = new DbSearchExpression();

			DbSearchCriterion dbcrit = new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL,
					"CALC_EDBAR2016");
			dbSearch.addDbSearchItem(dbcrit);

			DbDataArray dbarr = db.getObjects(dbSearch, 71L, new DateTime(), 0, 0);
			DbDataObject jobType = dbarr.getItems().get(0);

			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(72L);
			dbt.setVal("TITLE", "CALCULATE APPLICATIONS");
			// PARAMS is set to the literal text EMPTY rather than being left unset.
			dbt.setVal("PARAMS", "EMPTY");

			// The job's target object type is resolved at run time from the type name APPLICATION.
			// createJobExtraction, by contrast, writes the number 77L directly.
			dbt.setVal("JOB_OBJECT_TYPE", SvReader.getTypeIdByName("APPLICATION"));
			// Setting the parent id is what ties the job to its job type; no link record is
			// created for jobs.
			dbt.setParent_id(jobType.getObject_id());
			svw.saveObject(dbt);

			return 0;
		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;
		}

	}

	/**
	 * Creates the RANK_EDBAR2016 job type of kind RANKING. It attaches batch1.txt, the same file
	 * name createJobTypeCalculation uses, so each call stores its own file object under its own
	 * job type.
	 */
	public int createJobTypeRanking() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create job type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(71L);
			dbt.setVal("LABEL_CODE", "RANK_EDBAR2016");
			dbt.setVal("JOB_TYPE", "RANKING");
			svw.saveObject(dbt);

			Boolean resultFromInsert = insertRuleEngineFiles("batch1.txt",
					dbt.getObject_id());
			if (!resultFromInsert) {
				log4j.error("insertRuleEngineFiles for JOB_TYPE: RANK_EDBAR2016 failed!");
				return -2;
			}

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;

		}

		return 0;
	}

	/**
	 * Creates the RANKING task type and links it to RANK_EDBAR2016, which createJobTypeRanking
	 * must already have saved.
	 */
	public int createTaskTypeRanking() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create task type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(73L);
			dbt.setVal("LABEL_CODE", "RANKING");
			dbt.setVal("TASK_OBJECT_TYPE", "RANK");

			svw.saveObject(dbt);

			// Make link between job_type and task_type
			DbSearchExpression dbSearch = new DbSearchExpression();

			DbSearchCriterion dbcrit = new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL,
					"RANK_EDBAR2016");
			dbSearch.addDbSearchItem(dbcrit);

			DbDataArray dbarr = db.getObjects(dbSearch, 71L, new DateTime(), 0, 0);
			DbDataObject jobType = dbarr.getItems().get(0);
			SvLink svlink = new SvLink(db);
			DbDataObject link = SvReader.getLinkType("LINK_JOB_TASK", 71L, 73L);
			svlink.linkObjects(dbt.getObject_id(), jobType.getObject_id(), link.getObject_id(), "");

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;
		}

		return 0;
	}

	/**
	 * Creates the RANKING_2016_1 job under RANK_EDBAR2016, following the same steps as
	 * createJobCalculation: find the job type by label, use its id as parent id, then save.
	 */
	public int createJobRanking() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			DbSearchExpression dbSearch = new DbSearchExpression();

			DbSearchCriterion dbcrit = new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL,
					"RANK_EDBAR2016");
			dbSearch.addDbSearchItem(dbcrit);

			DbDataArray dbarr = db.getObjects(dbSearch, 71L, new DateTime(), 0, 0);
			DbDataObject jobType = dbarr.getItems().get(0);

			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(72L);
			dbt.setVal("TITLE", "RANKING_2016_1");
			dbt.setVal("PARAMS", "EMPTY");

			dbt.setVal("JOB_OBJECT_TYPE", SvReader.getTypeIdByName("APPLICATION"));
			dbt.setParent_id(jobType.getObject_id());
			svw.saveObject(dbt);

			return 0;
		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;
		}

	}

	/**
	 * Creates the EXTRACTION_EDBAR2016 job type with PARAMS, an OBJECT_TYPE of 77L and GLOBAL
	 * execution, and attaches batch2.txt. Two task types and one job in this class look it up by
	 * this label.
	 */
	public int createJobTypeExtraction2016() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create job type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(71L);
			dbt.setVal("LABEL_CODE", "EXTRACTION_EDBAR2016");
			dbt.setVal("JOB_TYPE", "EXTRACTION");
			// createJobExtraction copies this PARAMS text into its job, so any change here carries
			// over to that job.
			dbt.setVal("PARAMS", "params.job.rank_id=NULL;");
			// This value matches the JOB_OBJECT_TYPE that createJobExtraction writes on the job it
			// creates under this job type.
			dbt.setVal("OBJECT_TYPE", 77L);
			dbt.setVal("EXECUTION_TYPE", "GLOBAL");
			svw.saveObject(dbt);

			Boolean resultFromInsert = insertRuleEngineFiles("batch2.txt",
					dbt.getObject_id());
			if (!resultFromInsert) {
				log4j.error("insertRuleEngineFiles for JOB_TYPE: EXTRACTION_EDBAR2016 failed!");
				return -2;
			}

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;

		}

		return 0;

	}

	/**
	 * Creates the EXTRACTION_RANK_2016 task type and links it to EXTRACTION_EDBAR2016.
	 * createTaskTypeRandomExtraction links a second task type to the same job type.
	 */
	public int createTaskTypeExtraction() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create task type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(73L);
			dbt.setVal("LABEL_CODE", "EXTRACTION_RANK_2016");
			dbt.setVal("TASK_OBJECT_TYPE", "EXTRACTION_RANK");
			dbt.setVal("PARAMS", "params.task.percentage=NULL;");

			svw.saveObject(dbt);

			// Make link between job_type and task_type
			DbSearchExpression dbSearch = new DbSearchExpression();

			// This task type links to the job type created by createJobTypeExtraction2016.
			DbSearchCriterion dbcrit = new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL,
					"EXTRACTION_EDBAR2016");
			dbSearch.addDbSearchItem(dbcrit);

			DbDataArray dbarr = db.getObjects(dbSearch, 71L, new DateTime(), 0, 0);
			DbDataObject jobType = dbarr.getItems().get(0);
			SvLink svlink = new SvLink(db);
			DbDataObject link = SvReader.getLinkType("LINK_JOB_TASK", 71L, 73L);
			svlink.linkObjects(dbt.getObject_id(), jobType.getObject_id(), link.getObject_id(), "");

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;
		}

		return 0;
	}

	/**
	 * Creates a job under EXTRACTION_EDBAR2016. Its PARAMS are taken from the stored job type
	 * rather than set here, so createJobTypeExtraction2016 must have run first.
	 */
	public int createJobExtraction() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			DbSearchExpression dbSearch = new DbSearchExpression();

			DbSearchCriterion dbcrit = new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL,
					"EXTRACTION_EDBAR2016");
			dbSearch.addDbSearchItem(dbcrit);
			DbDataArray dbarr = db.getObjects(dbSearch, 71L, new DateTime(), 0, 0);
			DbDataObject jobType = dbarr.getItems().get(0);

			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(72L);
			dbt.setVal("TITLE", "TEST EXTRACTION 2016");
			// Reads PARAMS from the job type found above. With the value saved by
			// createJobTypeExtraction2016, this copies "params.job.rank_id=NULL;".
			dbt.setVal("PARAMS", jobType.getVal("PARAMS"));
			// NOTE is a fixed text label and is not derived from the job type.
			dbt.setVal("NOTE", "CALC_20062016");
			dbt.setVal("JOB_OBJECT_TYPE", 77L);

			dbt.setParent_id(jobType.getObject_id());
			svw.saveObject(dbt);

			return 0;
		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;
		}

	}

	/**
	 * Creates the EXTRACTION_RANDOM_2016 task type and links it to the same EXTRACTION_EDBAR2016
	 * job type as createTaskTypeExtraction, so that job type ends up with two linked task types.
	 */
	public int createTaskTypeRandomExtraction() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create task type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(73L);
			dbt.setVal("LABEL_CODE", "EXTRACTION_RANDOM_2016");
			dbt.setVal("TASK_OBJECT_TYPE", "EXTRACTION_RANDOM");
			dbt.setVal("PARAMS", "params.task.percentage=NULL;");

			svw.saveObject(dbt);

			// Make link between job_type and task_type
			DbSearchExpression dbSearch = new DbSearchExpression();

			DbSearchCriterion dbcrit = new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL,
					"EXTRACTION_EDBAR2016");
			dbSearch.addDbSearchItem(dbcrit);

			DbDataArray dbarr = db.getObjects(dbSearch, 71L, new DateTime(), 0, 0);
			DbDataObject jobType = dbarr.getItems().get(0);
			SvLink svlink = new SvLink(db);
			DbDataObject link = SvReader.getLinkType("LINK_JOB_TASK", 71L, 73L);
			svlink.linkObjects(dbt.getObject_id(), jobType.getObject_id(), link.getObject_id(), "");

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;
		}

		return 0;
	}

	/**
	 * Loads a rule-engine text file from src/files under the working directory and stores it as a
	 * file object attached to parentId. Returns true only after saveFile returns. Any exception,
	 * including a missing file or an SvException, is logged and turned into false, so callers see
	 * only the boolean.
	 */
	public Boolean insertRuleEngineFiles(String fileName, Long parentId) {
		Boolean isSuccess = false;
		SvCore svcore = null;

		try {
			// The file step opens its own reader, separate from the one the caller used to save
			// the parent job type.
			svcore = new SvReader(token);
			svcore.dbSetAutoCommit(false);

			Path currentRelativePath = Paths.get("");
			// Paths.get("") resolves against the JVM working directory, so its absolute form is
			// that directory.
			String s = currentRelativePath.toAbsolutePath().toString();
			// The path is built from the working directory, so rule-engine files are found only
			// when the process runs from the project root.
			File file = Paths.get(s, "src", "files", fileName).toFile();

			DbDataObject object = new DbDataObject();
			object.setObject_type(2L);
			object.setVal("FILE_TYPE", "ATTACHMENT");
			object.setVal("FILE_NAME", file.getName());
			// For a missing file, java.io.File.length() returns 0, so this line does not fail. The
			// FileInputStream below throws FileNotFoundException instead, and the catch turns that
			// into false.
			object.setVal("FILE_SIZE", file.length());
			object.setVal("FILE_DATE", new DateTime());
			// FILE_NOTES keeps the name exactly as the caller passed it, while FILE_NAME comes
			// from File.getName(). Both give the same bare name unless fileName contains path
			// separators.
			object.setVal("FILE_NOTES", fileName);
			byte[] data;
			// try-with-resources closes the stream even when reading throws.
			try (FileInputStream fis = new FileInputStream(file)) {
				data = IOUtils.toByteArray(fis);
			}
			// 71L is passed as the parent's object type, matching the job types the callers
			// create. The LINK_FILE link type checked in preInstallChecks connects 71L and 2L.
			new SvFileStore(svcore).saveFile(object, parentId, 71L, data);
			isSuccess = true;

		} catch (Exception e) {
			isSuccess = false;
			log4j.error(e);
			e.printStackTrace();
		}

		return isSuccess;
	}

	/**
	 * Returns true only when both link types resolve to non-null objects. Any SvException from
	 * opening the reader or resolving a link type gives false. The method is static, so it can run
	 * before any instance exists.
	 */
	public static Boolean preInstallChecks() {
		SvReader db = null;
		SvWriter svw = null;

		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);
			Boolean result = true;
			// Both link types must already exist before anything is created. LINK_FILE (71L to 2L)
			// is used when the rule-engine files are stored. LINK_JOB_TASK (71L to 73L) is used to
			// link task types to job types.
			DbDataObject linkJobTypeFile = SvReader.getLinkType("LINK_FILE", 71L, 2L);

			if (linkJobTypeFile == null) {
				return false;
			}
			DbDataObject linkJobTypeTaskType = SvReader.getLinkType("LINK_JOB_TASK", 71L, 73L);
			// result is still true at this point, so this branch returns true.
			if (linkJobTypeTaskType != null) {
				return result;
			} else {
				return false;
			}

		} catch (SvException e) {
			log4j.error(e);
			return false;
		}
	}

	/**
	 * Creates the EXTRACTION_EDBAR2016_ADHOC job type with GLOBAL execution. Unlike
	 * createJobTypeExtraction2016, it sets no PARAMS or OBJECT_TYPE and attaches no rule-engine
	 * file.
	 */
	public int createJobTypeExtractionAdHoc() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create job type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(71L);
			dbt.setVal("LABEL_CODE", "EXTRACTION_EDBAR2016_ADHOC");
			dbt.setVal("JOB_TYPE", "EXTRACTION");
			dbt.setVal("EXECUTION_TYPE", "GLOBAL");
			svw.saveObject(dbt);

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;

		}

		return 0;
	}

	/**
	 * Creates the EXTRACTION_RANK_2016_ADHOC task type and links it to EXTRACTION_EDBAR2016_ADHOC,
	 * so createJobTypeExtractionAdHoc must run first. An empty search result throws from get(0).
	 */
	public int createTaskTypeExtractionAdHoc() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create task type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(73L);
			dbt.setVal("LABEL_CODE", "EXTRACTION_RANK_2016_ADHOC");
			dbt.setVal("TASK_OBJECT_TYPE", "EXTRACTION_ADHOC");
			dbt.setVal("PARAMS", "params.task.percentage=NULL;");

			svw.saveObject(dbt);

			// Make link between job_type and task_type
			DbSearchExpression dbSearch = new DbSearchExpression();

			DbSearchCriterion dbcrit = new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL,
					"EXTRACTION_EDBAR2016_ADHOC");
			dbSearch.addDbSearchItem(dbcrit);

			DbDataArray dbarr = db.getObjects(dbSearch, 71L, new DateTime(), 0, 0);
			DbDataObject jobType = dbarr.getItems().get(0);
			SvLink svlink = new SvLink(db);
			DbDataObject link = SvReader.getLinkType("LINK_JOB_TASK", 71L, 73L);
			svlink.linkObjects(dbt.getObject_id(), jobType.getObject_id(), link.getObject_id(), "");

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;
		}

		return 0;
	}

	/**
	 * Creates the EXTRACTION_EDBAR2016_ANIMAL job type with GLOBAL execution and no attached file.
	 * Both animal task-type methods look it up by this label.
	 */
	public int createJobTypeExtractionAnimal() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create job type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(71L);
			dbt.setVal("LABEL_CODE", "EXTRACTION_EDBAR2016_ANIMAL");
			dbt.setVal("JOB_TYPE", "EXTRACTION");
			dbt.setVal("EXECUTION_TYPE", "GLOBAL");
			svw.saveObject(dbt);

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;

		}

		return 0;
	}

	/**
	 * Creates the EXTRACTION_RANDOM_2016_ANIMAL task type and links it to
	 * EXTRACTION_EDBAR2016_ANIMAL. Unlike the earlier link methods, it checks for an empty search
	 * result and returns -2 with a log entry rather than letting get(0) throw.
	 */
	public int createTaskTypeExtractionAnimalRandom() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create task type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(73L);
			dbt.setVal("LABEL_CODE", "EXTRACTION_RANDOM_2016_ANIMAL");
			dbt.setVal("TASK_OBJECT_TYPE", "EXTRACTION_ANIMAL_RANDOM_2016");
			dbt.setVal("PARAMS", "params.task.percentage=NULL;");

			svw.saveObject(dbt);

			// Make link between job_type and task_type
			DbSearchExpression dbSearch = new DbSearchExpression();

			DbSearchCriterion dbcrit = new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL,
					"EXTRACTION_EDBAR2016_ANIMAL");
			dbSearch.addDbSearchItem(dbcrit);

			DbDataArray dbarr = db.getObjects(dbSearch, 71L, new DateTime(), 0, 0);

			// This is reached after the task type has already been passed to saveObject, so
			// returning here skips only the link step.
			if (dbarr.getItems().size() == 0) {
				log4j.error(
						"Configuration for job type EXTRACTION_EDBAR2016_ANIMAL was not found.. Link between job_type and task_type will not be created");
				return -2;

			}
			DbDataObject jobType = dbarr.getItems().get(0);
			SvLink svlink = new SvLink(db);
			DbDataObject link = SvReader.getLinkType("LINK_JOB_TASK", 71L, 73L);
			svlink.linkObjects(dbt.getObject_id(), jobType.getObject_id(), link.getObject_id(), "");

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;
		}
		return 0;
	}

	/**
	 * Creates the EXTRACTION_ANIMAL_RANK_2016 task type and links it to
	 * EXTRACTION_EDBAR2016_ANIMAL, guarding the empty-result case the same way as the animal
	 * random variant.
	 */
	public int createTaskTypeExtractionAnimalRank() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create task type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(73L);
			dbt.setVal("LABEL_CODE", "EXTRACTION_ANIMAL_RANK_2016");
			dbt.setVal("TASK_OBJECT_TYPE", "EXTRACTION_ANIMAL_RANK_2016");
			// Two pairs are stored: one under params.task and one under params.job, both with the
			// literal value NULL.
			dbt.setVal("PARAMS", "params.task.percentage=NULL;params.job.rank_id=NULL;");

			svw.saveObject(dbt);

			// Make link between job_type and task_type
			DbSearchExpression dbSearch = new DbSearchExpression();

			DbSearchCriterion dbcrit = new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL,
					"EXTRACTION_EDBAR2016_ANIMAL");
			dbSearch.addDbSearchItem(dbcrit);

			DbDataArray dbarr = db.getObjects(dbSearch, 71L, new DateTime(), 0, 0);

			if (dbarr.getItems().size() == 0) {
				log4j.error(
						"Configuration for job type EXTRACTION_EDBAR2016_ANIMAL was not found.. Link between job_type and task_type will not be created");
				return -2;

			}
			DbDataObject jobType = dbarr.getItems().get(0);
			SvLink svlink = new SvLink(db);
			DbDataObject link = SvReader.getLinkType("LINK_JOB_TASK", 71L, 73L);
			svlink.linkObjects(dbt.getObject_id(), jobType.getObject_id(), link.getObject_id(), "");

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;
		}
		return 0;
	}

	/**
	 * Creates the EXTRACTION_EDBAR2016_PARCEL job type with GLOBAL execution and no attached file.
	 * Both parcel task-type methods link to it.
	 */
	public int createJobTypeExtractionParcel() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create job type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(71L);
			dbt.setVal("LABEL_CODE", "EXTRACTION_EDBAR2016_PARCEL");
			dbt.setVal("JOB_TYPE", "EXTRACTION");
			dbt.setVal("EXECUTION_TYPE", "GLOBAL");
			svw.saveObject(dbt);

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;

		}

		return 0;
	}

	/**
	 * Creates the EXTRACTION_RANDOM_2016_PARCEL task type and links it to
	 * EXTRACTION_EDBAR2016_PARCEL, returning -2 with a log entry when that job type is not found.
	 */
	public int createTaskTypeExtractionParcelRandom() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create task type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(73L);
			dbt.setVal("LABEL_CODE", "EXTRACTION_RANDOM_2016_PARCEL");
			dbt.setVal("TASK_OBJECT_TYPE", "EXTRACTION_PARCEL_RANDOM_2016");
			dbt.setVal("PARAMS", "params.task.percentage=NULL;");

			svw.saveObject(dbt);

			// Make link between job_type and task_type
			DbSearchExpression dbSearch = new DbSearchExpression();

			DbSearchCriterion dbcrit = new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL,
					"EXTRACTION_EDBAR2016_PARCEL");
			dbSearch.addDbSearchItem(dbcrit);

			DbDataArray dbarr = db.getObjects(dbSearch, 71L, new DateTime(), 0, 0);

			if (dbarr.getItems().size() == 0) {
				log4j.error(
						"Configuration for job type EXTRACTION_EDBAR2016_PARCEL was not found.. Link between job_type and task_type will not be created");
				return -2;
			}
			DbDataObject jobType = dbarr.getItems().get(0);
			SvLink svlink = new SvLink(db);
			DbDataObject link = SvReader.getLinkType("LINK_JOB_TASK", 71L, 73L);
			svlink.linkObjects(dbt.getObject_id(), jobType.getObject_id(), link.getObject_id(), "");

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;
		}
		return 0;
	}

	/**
	 * Creates the EXTRACTION_PARCEL_RANK_2016 task type with the same two-pair PARAMS as the
	 * animal rank variant, and links it to EXTRACTION_EDBAR2016_PARCEL with the same empty-result
	 * guard.
	 */
	public int createTaskTypeExtractionParcelRank() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create task type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(73L);
			dbt.setVal("LABEL_CODE", "EXTRACTION_PARCEL_RANK_2016");
			dbt.setVal("TASK_OBJECT_TYPE", "EXTRACTION_PARCEL_RANK_2016");
			dbt.setVal("PARAMS", "params.task.percentage=NULL;params.job.rank_id=NULL;");

			svw.saveObject(dbt);

			// Make link between job_type and task_type
			DbSearchExpression dbSearch = new DbSearchExpression();

			DbSearchCriterion dbcrit = new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL,
					"EXTRACTION_EDBAR2016_PARCEL");
			dbSearch.addDbSearchItem(dbcrit);

			DbDataArray dbarr = db.getObjects(dbSearch, 71L, new DateTime(), 0, 0);

			if (dbarr.getItems().size() == 0) {
				log4j.error(
						"Configuration for job type EXTRACTION_EDBAR2016_PARCEL was not found.. Link between job_type and task_type will not be created");
				return -2;

			}
			DbDataObject jobType = dbarr.getItems().get(0);
			SvLink svlink = new SvLink(db);
			DbDataObject link = SvReader.getLinkType("LINK_JOB_TASK", 71L, 73L);
			svlink.linkObjects(dbt.getObject_id(), jobType.getObject_id(), link.getObject_id(), "");

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;
		}
		return 0;
	}

	/**
	 * Creates the TRANSFER_APPS_TO_ADM_CONTROL job type of kind TRANSITION_ADM, with no PARAMS and
	 * no attached file.
	 */
	public int createJobTypeBatchAdmTransition() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create job type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(71L);
			dbt.setVal("LABEL_CODE", "TRANSFER_APPS_TO_ADM_CONTROL");
			dbt.setVal("JOB_TYPE", "TRANSITION_ADM");
			svw.saveObject(dbt);

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;

		}

		return 0;
	}

	/**
	 * Creates the TRANSFER_APPS_ADM task type with an empty PARAMS string, and links it to
	 * TRANSFER_APPS_TO_ADM_CONTROL. Returns -2 when that job type is not found.
	 */
	public int createTaskTypeTransferAppsAdm() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create task type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(73L);
			dbt.setVal("LABEL_CODE", "TRANSFER_APPS_ADM");
			// TASK_OBJECT_TYPE repeats the job type's label text; the lookup below matches on
			// LABEL_CODE only.
			dbt.setVal("TASK_OBJECT_TYPE", "TRANSFER_APPS_TO_ADM_CONTROL");
			dbt.setVal("PARAMS", "");

			svw.saveObject(dbt);

			// Make link between job_type and task_type
			DbSearchExpression dbSearch = new DbSearchExpression();

			DbSearchCriterion dbcrit = new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL,
					"TRANSFER_APPS_TO_ADM_CONTROL");
			dbSearch.addDbSearchItem(dbcrit);

			DbDataArray dbarr = db.getObjects(dbSearch, 71L, new DateTime(), 0, 0);

			if (dbarr.getItems().size() == 0) {
				log4j.error(
						"Configuration for job type TRANSFER_APPS_TO_ADM_CONTROL was not found.. Link between job_type and task_type will not be created");
				return -2;

			}
			DbDataObject jobType = dbarr.getItems().get(0);
			SvLink svlink = new SvLink(db);
			DbDataObject link = SvReader.getLinkType("LINK_JOB_TASK", 71L, 73L);
			svlink.linkObjects(dbt.getObject_id(), jobType.getObject_id(), link.getObject_id(), "");

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;
		}
		return 0;
	}

	/**
	 * Creates the SELECTION_PAYMENT_2016 job type and attaches batch_selection_pay.txt. A failed
	 * file step returns -2 even though the job type save has already been issued.
	 */
	public int createJobTypeSelectionPayment() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create job type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(71L);
			dbt.setVal("LABEL_CODE", "SELECTION_PAYMENT_2016");
			dbt.setVal("JOB_TYPE", "SELECTION_PAYMENT");
			svw.saveObject(dbt);

			Boolean resultFromInsert = insertRuleEngineFiles("batch_selection_pay.txt",
					dbt.getObject_id());
			if (!resultFromInsert) {
				log4j.error("insertRuleEngineFiles for SELECTION_PAYMENT failed!");
				return -2;
			}

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;

		}

		return 0;
	}

	/**
	 * Creates the SELECTION_PAY task type, with a fixed transition rule code and two NULL
	 * parameters, and links it to SELECTION_PAYMENT_2016. The lookup uses get(0) without a size
	 * check.
	 */
	public int createTaskTypeSelectionPayment() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create task type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(73L);
			dbt.setVal("LABEL_CODE", "SELECTION_PAY");
			dbt.setVal("TASK_OBJECT_TYPE", "SELECTION_PAY");
			dbt.setVal("PARAMS",
					"params.task.transition_rule_code=paymentCheck_2016;params.task.measure_code=NULL;params.task.office_id=NULL;");

			svw.saveObject(dbt);

			// Make link between job_type and task_type
			DbSearchExpression dbSearch = new DbSearchExpression();

			DbSearchCriterion dbcrit = new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL,
					"SELECTION_PAYMENT_2016");
			dbSearch.addDbSearchItem(dbcrit);

			DbDataArray dbarr = db.getObjects(dbSearch, 71L, new DateTime(), 0, 0);
			DbDataObject jobType = dbarr.getItems().get(0);
			SvLink svlink = new SvLink(db);
			DbDataObject link = SvReader.getLinkType("LINK_JOB_TASK", 71L, 73L);
			svlink.linkObjects(dbt.getObject_id(), jobType.getObject_id(), link.getObject_id(), "");

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;
		}

		return 0;
	}

	/**
	 * Creates the PROCESS_PAYMENT_2016 job type and attaches batch_process_pay.txt. It follows the
	 * same save-then-attach order as the other file-backed job types.
	 */
	public int createJobTypeProcessPayment() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create job type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(71L);
			dbt.setVal("LABEL_CODE", "PROCESS_PAYMENT_2016");
			dbt.setVal("JOB_TYPE", "GLOBAL");
			svw.saveObject(dbt);

			Boolean resultFromInsert = insertRuleEngineFiles("batch_process_pay.txt",
					dbt.getObject_id());
			if (!resultFromInsert) {
				log4j.error("insertRuleEngineFiles for PROCESS_PAYMENT failed!");
				return -2;
			}

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;

		}

		return 0;
	}

	/**
	 * Creates the PROCESS_PAY task type and links it to PROCESS_PAYMENT_2016, so
	 * createJobTypeProcessPayment must run first.
	 */
	public int createTaskTypeProcessPayment() {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(token);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);

			// Create task type
			DbDataObject dbt = new DbDataObject();
			dbt.setObject_type(73L);
			dbt.setVal("LABEL_CODE", "PROCESS_PAY");
			dbt.setVal("TASK_OBJECT_TYPE", "PROCESS_PAYMENT");
			dbt.setVal("PARAMS",
					"params.task.transition_rule_code=processPayments;params.task.payment_list_code=?;params.task.selection_id=?;");

			svw.saveObject(dbt);

			// Make link between job_type and task_type
			DbSearchExpression dbSearch = new DbSearchExpression();

			DbSearchCriterion dbcrit = new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL,
					"PROCESS_PAYMENT_2016");
			dbSearch.addDbSearchItem(dbcrit);

			DbDataArray dbarr = db.getObjects(dbSearch, 71L, new DateTime(), 0, 0);
			// The search result is not checked for size: a missing PROCESS_PAYMENT_2016 job type
			// makes get(0) throw IndexOutOfBoundsException, which escapes the SvException handler.
			DbDataObject jobType = dbarr.getItems().get(0);
			SvLink svlink = new SvLink(db);
			DbDataObject link = SvReader.getLinkType("LINK_JOB_TASK", 71L, 73L);
			svlink.linkObjects(dbt.getObject_id(), jobType.getObject_id(), link.getObject_id(), "");

		} catch (SvException e) {
			log4j.info("Exception caught: ", e);
			return -2;
		}

		return 0;
	}
}
