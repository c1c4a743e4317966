/*
 * Checks the installer and ImportBEE against the database. Each install action run through
 * BEEinstaller.main must leave a job type found by its label, its task types linked in the
 * expected order and, where one is given, an attachment equal byte for byte to the file under
 * src/files. It also checks that the pre-install check fails once the LINK_JOB_TASK link type is
 * renamed, and that ImportBEE's create methods return 0 and build jobs with the expected title,
 * params and job object type. One logon token, taken before all tests, is shared with ImportBEE
 * through its static field.
 */
package installer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.params.provider.Arguments.arguments;

import com.lanriria.svarog.SvFileStore;
import com.lanriria.svarog.SvReader;
import com.lanriria.svarog.SvSecurity;
import com.lanriria.svarog.SvUtil;
import com.lanriria.svarog_common.DbDataArray;
import com.lanriria.svarog_common.DbDataObject;
import com.lanriria.svarog_common.DbSearchCriterion;
import com.lanriria.svarog_common.DbSearchExpression;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

public class BEEinstallerTest {
	static String token;

	@BeforeAll
	static void logon() throws Exception {
		token = new SvSecurity().logon("admin", SvUtil.getMD5("welcome"));
		// ImportBEE reads its token from this static field, so it has to be set before any
		// ImportBEE call in this class.
		ImportBEE.token = token;
	}

	/**
	 * Each row gives the install actions to run in order, the job type label, the expected task
	 * object types in link order, and the attachment file name, or null for none.
	 */
	static Stream<Arguments> actions() {
		return Stream.of(arguments(List.of("INSTALL_CALC"), "CALC_EDBAR2016", List.of("CALC"), "batch1.txt"),
				arguments(List.of("INSTALL_RANK"), "RANK_EDBAR2016", List.of("RANK"), "batch1.txt"),
				arguments(List.of("INSTALL_EXTRACTION_ADHOC"), "EXTRACTION_EDBAR2016_ADHOC",
						List.of("EXTRACTION_ADHOC"), null),
				arguments(List.of("INSTALL_EXTRACTION_ANIMAL", "INSTALL_EXTRACTION_ANIMAL_RANK"),
						"EXTRACTION_EDBAR2016_ANIMAL",
						List.of("EXTRACTION_ANIMAL_RANDOM_2016", "EXTRACTION_ANIMAL_RANK_2016"), null),
				arguments(List.of("INSTALL_EXTRACTION_PARCEL"), "EXTRACTION_EDBAR2016_PARCEL",
						List.of("EXTRACTION_PARCEL_RANDOM_2016", "EXTRACTION_PARCEL_RANK_2016"), null),
				arguments(List.of("INSTALL_BATCH_TRANSITION_TO_ADM"), "TRANSFER_APPS_TO_ADM_CONTROL",
						List.of("TRANSFER_APPS_TO_ADM_CONTROL"), null),
				arguments(List.of("INSTALL_BATCH_SELECTION_TO_PAY"), "SELECTION_PAYMENT_2016",
						List.of("SELECTION_PAY"), "batch_selection_pay.txt"),
				arguments(List.of("INSTALL_BATCH_PROCESS_PAYMENT"), "PROCESS_PAYMENT_2016",
						List.of("PROCESS_PAYMENT"), "batch_process_pay.txt"),
				arguments(List.of("INSTALL_BATCH_AUTO_ADM_APPROVED"), "ADM_APPROVED_MEASURE",
						List.of("AUTOAPPROVE_TASK"), "batch_admapprove.txt"));
	}

	@ParameterizedTest
	@MethodSource("actions")
	void actionInstallsJobTypeTaskTypesLinksAndAttachment(List<String> actions, String jobLabel,
			List<String> taskObjectTypes, String attachment) throws Exception {
		// Each action runs through main with the logon arguments, as from the command line.
		for (String action : actions)
			BEEinstaller.main(new String[] { action, "admin", "welcome" });
		checkJobType(jobLabel, taskObjectTypes, attachment);
	}

	@Test
	void calcPreCheckRefusesWithoutJobTaskLink() throws Exception {
		assertTrue(ImportBEE.preInstallChecks());
		// Renames the link type in the database so the check fails, and the finally block restores
		// it so later tests and installs still find LINK_JOB_TASK.
		setLinkTypeCode("LINK_JOB_TASK", "LINK_GONE");
		try {
			assertFalse(ImportBEE.preInstallChecks());
		} finally {
			setLinkTypeCode("LINK_GONE", "LINK_JOB_TASK");
		}
	}

	@Test
	void importBeeCreatesJobsAndTheExtraction2016Types() throws Exception {
		ImportBEE imp = new ImportBEE();
		// Every create step is expected to return 0.
		assertEquals(0, imp.createJobTypeCalculation());
		assertEquals(0, imp.createJobCalculation());
		assertEquals(0, imp.createJobTypeRanking());
		assertEquals(0, imp.createJobRanking());
		assertEquals(0, imp.createJobTypeExtraction2016());
		assertEquals(0, imp.createTaskTypeExtraction());
		assertEquals(0, imp.createTaskTypeRandomExtraction());
		assertEquals(0, imp.createJobExtraction());
		// The extraction job type ends with the rank and random task types in that order and
		// batch2.txt attached.
		checkJobType("EXTRACTION_EDBAR2016", List.of("EXTRACTION_RANK", "EXTRACTION_RANDOM"), "batch2.txt");

		SvReader db = new SvReader(token);
		try {
			Long applicationType = SvReader.getTypeIdByName("APPLICATION");
			DbDataObject calcJob = jobOf(db, "CALC_EDBAR2016");
			assertEquals("CALCULATE APPLICATIONS", calcJob.getVal("TITLE"));
			assertEquals(applicationType, calcJob.getVal("JOB_OBJECT_TYPE"));
			assertEquals(applicationType, jobOf(db, "RANK_EDBAR2016").getVal("JOB_OBJECT_TYPE"));
			DbDataObject extractionJob = jobOf(db, "EXTRACTION_EDBAR2016");
			assertEquals("params.job.rank_id=NULL;", extractionJob.getVal("PARAMS"));
			// Unlike the calc and rank jobs, the extraction job's JOB_OBJECT_TYPE is 77 rather
			// than the APPLICATION type id.
			assertEquals(77L, extractionJob.getVal("JOB_OBJECT_TYPE"));
		} finally {
			db.release();
		}
	}

	/**
	 * The job type found by its label as ImportBEE finds it, its task types as
	 * SvarogJobProcessor.generateJobTasks reads them, and its ATTACHMENT.
	 */
	static void checkJobType(String jobLabel, List<String> taskObjectTypes, String attachment) throws Exception {
		SvReader db = new SvReader(token);
		try {
			DbDataObject jobType = jobTypeByLabel(db, jobLabel);
			// Reads the VALID task types linked to the job type by LINK_JOB_TASK; the list
			// comparison makes the order the reader returns them in part of the check.
			DbDataArray linked = db.getObjectsByLinkedId(jobType.getObject_id(), 71L,
					SvReader.getLinkType("LINK_JOB_TASK", 71L, 73L), 73L, true, new DateTime(), 0, 0, "VALID");
			assertEquals(taskObjectTypes,
					linked.getItems().stream().map(t -> t.getVal("TASK_OBJECT_TYPE")).collect(Collectors.toList()));
			SvFileStore files = new SvFileStore(db);
			DbDataArray attachments = files.getFiles(jobType, "ATTACHMENT", new DateTime());
			// No expected attachment means none may exist; otherwise there must be exactly one,
			// equal to the file under src/files.
			if (attachment == null) {
				assertTrue(attachments.getItems().isEmpty());
			} else {
				assertEquals(1, attachments.getItems().size());
				assertArrayEquals(Files.readAllBytes(Paths.get("src", "files", attachment)),
						files.getFileAsByte(attachments.getItems().get(0)));
			}
		} finally {
			db.release();
		}
	}

	public static DbDataObject jobTypeByLabel(SvReader db, String label) throws Exception {
		DbSearchExpression search = new DbSearchExpression();
		search.addDbSearchItem(new DbSearchCriterion("LABEL_CODE", DbSearchCriterion.DbCompareOperand.EQUAL, label));
		// get(0) throws when no job type has the label; with several, the first one returned is
		// used.
		return db.getObjects(search, 71L, new DateTime(), 0, 0).getItems().get(0);
	}

	static DbDataObject jobOf(SvReader db, String jobTypeLabel) throws Exception {
		// The first job under the job type, when several exist.
		return db.getObjectsByParentId(jobTypeByLabel(db, jobTypeLabel).getObject_id(), 72L, new DateTime(), 0, 0)
				.getItems().get(0);
	}

	/**
	 * Rewrites LINK_TYPE codes in the table directly with JDBC and commits; the reader is released
	 * even when the update fails.
	 */
	static void setLinkTypeCode(String from, String to) throws Exception {
		SvReader db = new SvReader(token);
		try (PreparedStatement ps = db.dbGetConn()
				.prepareStatement("UPDATE SVAROG_LINK_TYPE SET LINK_TYPE = ? WHERE LINK_TYPE = ?")) {
			ps.setString(1, to);
			ps.setString(2, from);
			ps.executeUpdate();
			db.dbCommit();
		} finally {
			db.release();
		}
	}
}
