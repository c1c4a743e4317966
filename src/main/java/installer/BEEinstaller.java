/*
 * Command-line tool that logs on to Svarog with a user name and password and then creates the job
 * type and task type records for one chosen action. The action string picks a switch case, and
 * each case calls ImportBEE create methods one by one. Each create method returns 0 on success.
 * Any other result logs a message and exits with -2, so later steps of that action are not
 * attempted. A bad argument count or a failed logon exits with -2 before any step runs.
 */
package installer;

import com.lanriria.svarog.SvException;
import com.lanriria.svarog.SvSecurity;
import com.lanriria.svarog.SvUtil;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BEEinstaller {
	final static Logger log4j = LogManager.getLogger(BEEinstaller.class.getName());
	static SvSecurity svSec;
	static String[] errMsg = new String[1];


	 

	/**
	 * Main method takes the action, the Svarog user name and the password as
	 * arguments and installs the matching job and task types.
	 * 
	 * @param args
	 */
	public static void main(String[] args) {

		// Exactly three arguments are required, in the order action, user name, password;
		// otherwise the tool prints the usage text and exits before logging on.
		if (args.length != 3) {
			printUsage();
			System.exit(-2);
		}

		try {
			svSec = new SvSecurity();
			// The password is not sent as typed; it is passed through SvUtil.getMD5 and the result
			// is handed to logon.
			String token = svSec.logon(args[1], SvUtil.getMD5(args[2]));
			// A null token means the logon was refused, and the tool exits before any install
			// step.
			if (token == null) {
				System.out.println("Logon not successful. Username and Password are INVALID.");
			System.exit(-2);
			}

			ImportBEE impBee = new ImportBEE();
			// The token goes into a static field of ImportBEE before any create method is called
			// on the instance.
			ImportBEE.token = token;
			String action = args[0];
			// A String switch matches with equals, so the action must be written exactly as
			// listed, in upper case.
			switch (action) {
			case "INSTALL_CALC":
				// INSTALL_CALC is the only action that runs a pre-check. A false result stops the
				// tool before the job type is created.
				Boolean resultFromPreChecks = ImportBEE.preInstallChecks();
				if(!resultFromPreChecks) {
					log4j.info("One or both of the links between JOB_TYPE and TASK_TYPE or JOB_TYPE and FILE are missing!");
					log4j.info("Check in project svarog, class EDBARTest.java and run tests linkJobTask, linkJobFile.. or run upgrade_svarog if it is fixes to handle the links...");
					System.exit(-2);
				}
				// If the job type step returns nonzero, the task type step is never called. If the
				// job type succeeds and the task type fails, the job type step has already run
				// when the tool exits with -2.
				int res_install_calc_jobType = impBee.createJobTypeCalculation();
				if(res_install_calc_jobType != 0) {
					log4j.info("JOB_TYPE CALCULATION was not created!");
					System.exit(-2);
				} else {
					log4j.info("JOB_TYPE CALCULATION created!");
				}
				int res_install_calc_taskType = impBee.createTaskTypeCalculation();
				if(res_install_calc_taskType != 0) {
					log4j.info("TASK_TYPE CALCULATION was not created!");
					System.exit(-2);
				} else {
					log4j.info("TASK_TYPE CALCULATION created!");
					log4j.info("INSTALL_CALC finished successfully!");
				}
				
				break;
			case "INSTALL_RANK":
				// Unlike INSTALL_CALC, no pre-check runs before these steps.
				int res_install_rank_jobType = impBee.createJobTypeRanking();
				if(res_install_rank_jobType != 0) {
					log4j.info("JOB_TYPE RANKING was not created!");
					System.exit(-2);
				} else {
					log4j.info("JOB_TYPE RANKING created!");
				}
				int res_install_rank_taskType = impBee.createTaskTypeRanking();
				if(res_install_rank_taskType != 0) {
					log4j.info("TASK_TYPE RANKING was not created!");
					System.exit(-2);
				} else {
					log4j.info("TASK_TYPE RANKING created!");
					log4j.info("INSTALL_RANK finished successfully!");
				}
				break;
			case "INSTALL_EXTRACTION_ADHOC":
				int res_install_extr_adhoc_jobType = impBee.createJobTypeExtractionAdHoc();
				if(res_install_extr_adhoc_jobType != 0) {
					log4j.info("JOB_TYPE EXTRACTION ADHOC was not created!");
					System.exit(-2);
				} else {
					log4j.info("JOB_TYPE EXTRACTION ADHOC created!");
				}
				int res_install_extr_adhoc_taskType = impBee.createTaskTypeExtractionAdHoc();
				if(res_install_extr_adhoc_taskType != 0) {
					log4j.info("TASK_TYPE EXTRACTION ADHOC was not created!");
					System.exit(-2);
				} else {
					log4j.info("TASK_TYPE EXTRACTION ADHOC created!");
					log4j.info("INSTALL_EXTRACTION_ADHOC finished successfully!");
				}
				break;
			case "INSTALL_EXTRACTION_ANIMAL":
				// This action creates the job type and only the random task type; the rank task
				// type has its own action.
				int res_install_extr_animal_jobType = impBee.createJobTypeExtractionAnimal();
				if(res_install_extr_animal_jobType != 0) {
					log4j.info("JOB_TYPE EXTRACTION ANIMAL was not created!");
					System.exit(-2);
				} else {
					log4j.info("JOB_TYPE EXTRACTION ANIMAL created!");
				}
			
				int res_install_extr_ani_random_taskType = impBee.createTaskTypeExtractionAnimalRandom();
				if(res_install_extr_ani_random_taskType != 0) {
					log4j.info("TASK_TYPE EXTRACTION ANIMAL RANDOM was not created!");
					System.exit(-2);
				} else {
					log4j.info("TASK_TYPE EXTRACTION Animal random created!");
					log4j.info("INSTALL_EXTRACTION_ANIMAL finished successfully!");
				}	
				break;
			case "INSTALL_EXTRACTION_ANIMAL_RANK":
				// Creates only the rank task type and no job type, which is why the usage text
				// asks for it after INSTALL_EXTRACTION_ANIMAL.
				int res_install_extr_ani_rank_taskType = impBee.createTaskTypeExtractionAnimalRank();
				if(res_install_extr_ani_rank_taskType != 0) {
					log4j.info("TASK_TYPE EXTRACTION ANIMAL RANK was not created!");
					System.exit(-2);
				} else {
					log4j.info("TASK_TYPE EXTRACTION ANIMAL RANK created!");
					log4j.info("INSTALL_EXTRACTION_ANIMAL_RANK finished successfully!");
				}	
				break;
				
			case "INSTALL_EXTRACTION_PARCEL":
				// Unlike the animal actions, one run creates the job type and both the random and
				// the rank task types, in that order, stopping at the first nonzero result.
				int res_install_extr_parcel_jobType = impBee.createJobTypeExtractionParcel();
				if(res_install_extr_parcel_jobType != 0) {
					log4j.info("JOB_TYPE EXTRACTION PARCEL was not created!");
					System.exit(-2);
				} else {
					log4j.info("JOB_TYPE EXTRACTION PARCEL created!");
				}
				
				int res_install_extr_parcel_random_taskType = impBee.createTaskTypeExtractionParcelRandom();
				if(res_install_extr_parcel_random_taskType != 0) {
					log4j.info("TASK_TYPE EXTRACTION PARCEL RANDOM was not created!");
					System.exit(-2);
				} else {
					log4j.info("TASK_TYPE EXTRACTION PARCEL random created!");
					log4j.info("INSTALL_EXTRACTION_PARCEL finished successfully!");
				}
				
				int res_install_extr_parcel_rank_taskType = impBee.createTaskTypeExtractionParcelRank();
				if(res_install_extr_parcel_rank_taskType != 0) {
					log4j.info("TASK_TYPE EXTRACTION PARCEL RANK was not created!");
					System.exit(-2);
				} else {
					log4j.info("TASK_TYPE EXTRACTION PARCEL RANK created!");
					log4j.info("INSTALL_EXTRACTION_PARCEL finished successfully!");
				}	
				break;
			case "INSTALL_BATCH_TRANSITION_TO_ADM":
				// This and the three cases below follow the same pattern: a job type, then its
				// task type, each checked for 0.
				int res_install_batch_transition_adm_job = impBee.createJobTypeBatchAdmTransition();
				if(res_install_batch_transition_adm_job != 0) {
					log4j.info("JOB_TYPE TRANSFER_APPS_TO_ADM_CONTROL was not created!");
					System.exit(-2);
				} else {
					log4j.info("JOB_TYPE TRANSFER_APPS_TO_ADM_CONTROL created!");
				}
				
				int res_install_batch_transition_adm_task = impBee.createTaskTypeTransferAppsAdm();
				if(res_install_batch_transition_adm_task != 0) {
					log4j.info("TASK_TYPE EXTRACTION TRANSFER_APPS_ADM was not created!");
					System.exit(-2);
				} else {
					log4j.info("TASK_TYPE TRANSFER_APPS_ADM random created!");
					log4j.info("INSTALL_BATCH_TRANSITION_TO_ADM finished successfully!");
				}
				break;
			case "INSTALL_BATCH_SELECTION_TO_PAY":
				int res_install_batch_transition_selpay = impBee.createJobTypeSelectionPayment();
				if(res_install_batch_transition_selpay != 0) {
					log4j.info("JOB_TYPE INSTALL_BATCH_SELECTION_TO_PAY was not created!");
					System.exit(-2);
				} else {
					log4j.info("JOB_TYPE INSTALL_BATCH_SELECTION_TO_PAY created!");
				}
				int res_install_batch_transition_selpay_task = impBee.createTaskTypeSelectionPayment();
				if(res_install_batch_transition_selpay_task != 0) {
					log4j.info("TASK_TYPE INSTALL_BATCH_SELECTION_TO_PAY was not created!");
					System.exit(-2);

				} else {
					log4j.info("TASK_TYPE INSTALL_BATCH_SELECTION_TO_PAY created!");
					log4j.info("INSTALL_BATCH_SELECTION_TO_PAY finished successfully!");
				}
				break;
			case "INSTALL_BATCH_PROCESS_PAYMENT":
				int res_process_pay = impBee.createJobTypeProcessPayment();
				if(res_process_pay != 0) {
					log4j.info("JOB_TYPE INSTALL_BATCH_PROCESS_TO_PAY was not created!");
					System.exit(-2);
				} else {
					log4j.info("JOB_TYPE INSTALL_BATCH_PROCESS_TO_PAY created!");
				}
				int res_process_pay_task = impBee.createTaskTypeProcessPayment();
				if(res_process_pay_task != 0) {
					log4j.info("TASK_TYPE INSTALL_BATCH_PROCESS_TO_PAY was not created!");
					System.exit(-2);

				} else {
					log4j.info("TASK_TYPE INSTALL_BATCH_PROCESS__TO_PAY created!");
					log4j.info("INSTALL_BATCH_PROCESS_TO_PAY finished successfully!");
				}
				break;
			case "INSTALL_BATCH_AUTO_ADM_APPROVED":
				int res_install_batch_auto_adm_approved = impBee.createJobTypeAutoAdmApproved();
				if(res_install_batch_auto_adm_approved != 0) {
					log4j.info("JOB_TYPE INSTALL_BATCH_AUTO_ADM_APPROVED was not created!");
					System.exit(-2);
				} else {
					log4j.info("JOB_TYPE INSTALL_BATCH_AUTO_ADM_APPROVED created!");
				}
				int res_install_batch_auto_adm_approved_task = impBee.createTaskTypeAutoAdmApproved();
				if(res_install_batch_auto_adm_approved_task != 0) {
					log4j.info("TASK_TYPE INSTALL_BATCH_AUTO_ADM_APPROVED was not created!");
					System.exit(-2);

				} else {
					log4j.info("TASK_TYPE INSTALL_BATCH_AUTO_ADM_APPROVED created!");
					log4j.info("INSTALL_BATCH_AUTO_ADM_APPROVED finished successfully!");
				}
				break;
			default:
				// An unknown action prints the usage text, and main then returns without calling
				// System.exit(-2), unlike the other failures.
				printUsage();
				break;
			}
			
		} catch (SvException e) {
			// An SvException from the logon or from any create method ends up here. It is logged
			// and main returns without calling System.exit(-2).
			log4j.error("couldn't get token.", e);
		}
	}
	
	/**
	 * Printed both for a wrong argument count and for an unknown action.
	 */
	static void printUsage() {
		System.out.println("BEEInstaller is missing mandatory command line parameters");
		System.out.println("Example: BEEInstaller ACTION SV_USER_NAME SV_PASSWORD");
		System.out.println("ACTION: INSTALL_CALC, INSTALL_RANK, INSTALL_EXTRACTION_ADHOC, INSTALL_EXTRACTION_ANIMAL,");
		System.out.println("        INSTALL_EXTRACTION_ANIMAL_RANK (after INSTALL_EXTRACTION_ANIMAL), INSTALL_EXTRACTION_PARCEL,");
		System.out.println("        INSTALL_BATCH_TRANSITION_TO_ADM, INSTALL_BATCH_SELECTION_TO_PAY, INSTALL_BATCH_PROCESS_PAYMENT,");
		System.out.println("        INSTALL_BATCH_AUTO_ADM_APPROVED");
		System.out.println("SV_USER_NAME: Your Svarog username");
		System.out.println("SV_PASSWORD: Your Svarog password");
	}
}
