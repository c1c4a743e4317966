/*
 * Extracts a random share of the applications handed to the task. call sets up a reader and writer
 * and runs extractSelectedApps, which copies the input into a DbDataArray and has chooseRandomApps
 * work out the target count from the percentage in the task object's PARAMS, drop applications
 * listed in CONTROLS.MV_APPS_EXTRACTED, and take a random sample of what remains. The sample is
 * marked EXTRACTED, saved and committed by the writer, after which call records RESULT and NOTE on
 * the task object and commits or rolls back the shared SvCore. The setters must supply the task
 * object, objects and SvCore before call runs.
 */
package com.lanriria.stribog;

import com.lanriria.stribog.Workers.ISvarogWorker;
import com.lanriria.svarog.SvCore;
import com.lanriria.svarog.SvException;
import com.lanriria.svarog.SvReader;
import com.lanriria.svarog.SvWriter;
import com.lanriria.svarog_common.DbDataArray;
import com.lanriria.svarog_common.DbDataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SvarogExtractionRandomTask implements ISvarogTask {

	static final Logger log4j = LogManager.getLogger(SvarogExtractionRandomTask.class.getName());

	private Future taskFuture;
	private ISvarogWorker worker;
	private String taskId;
	/**
	 * Task object: PARAMS gives the percentage, its parent id becomes each extracted object's
	 * RESULT, and call writes RESULT and NOTE on it.
	 */
	private DbDataObject taskObj;
	private List<DbDataObject> objectsToProcess;

	private Connection conn;
	private SvCore svcore;
	private String token;
	private DbDataObject dboRule;
	private LinkedHashMap<Object, Object> params;
	private ArrayList<DbDataObject> taskDetails = new ArrayList<>();

	@Override
	public void setFuture(Future fut) {
		this.taskFuture = fut;

	}

	@Override
	public Future getFuture() {
		return taskFuture;
	}

	@Override
	public Object call() throws Exception {

		SvReader db = null;
		SvWriter svw = null;

		try {
			db = new SvReader(this.svcore);
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);
			// False covers empty input, a zero target, nothing left to pick and a failed save;
			// each ends in the rollback branch below.
			Boolean resultFromExtraction = extractSelectedApps(objectsToProcess, taskObj, svw, db);
			if (resultFromExtraction) 
			{
				taskObj.setVal("RESULT", "1");
				taskObj.setVal("NOTE", "EXTRACTION SUCCESS");
				// The sample was already committed by the writer; this commit records the task's
				// RESULT and NOTE.
				this.svcore.dbCommit();	
			} 
			else 
			{
				taskObj.setVal("RESULT", "0");
				taskObj.setVal("NOTE", "ERROR");
				try {
					// A failed rollback is only logged, so the task still returns and notifies the
					// worker.
					this.svcore.dbRollback();
				} catch (SvException e) {
					log4j.info("Task of extraction on randomly selected had a major error!", e);
				}
			}

		} catch (Exception e) {
			taskObj.setVal("RESULT", "0");
			taskObj.setVal("NOTE", (e.toString().substring(0, Math.min(e.toString().length(), 1999))));
			// Exceptions other than SvException from the extraction end here; the note is capped
			// at 1999 characters.
			this.svcore.dbCommit();
		} finally {
			if (db != null)
				db.release();
			if (svw != null)
				svw.release();
		}
		// Runs after release on every path, including the failure ones.
		if (worker != null) {
			worker.notifyFinished(this);
		}
		return 1;
	}

	@Override
	public String getTaskType() {
		return null;
	}

	@Override
	public String setTaskType() {
		return null;
	}

	@Override
	public DbDataObject getSvObject() {
		return taskObj;
	}

	@Override
	public void setSvObject(DbDataObject dbo) {
		this.taskObj = dbo;
	}

	@Override
	public void setWorker(ISvarogWorker worker) {
		this.worker = worker;
	}

	@Override
	public ISvarogWorker getWorker() {
		return worker;
	}

	@Override
	public void setId(String id) {
		taskId = id;

	}

	@Override
	public String getId() {
		return taskId;
	}

	@Override
	public void setObjects(List<DbDataObject> objectsToProcess) {
		this.objectsToProcess = objectsToProcess;

	}

	@Override
	public void setConnection(Connection conn) {
		this.conn = conn;

	}

	@Override
	public Connection getConnection() {
		return conn;
	}

	@Override
	public void setSvCore(SvCore svcore) {
		this.svcore = svcore;

	}

	@Override
	public SvCore getSvCore() {
		return this.svcore;
	}

	@Override
	public void setSvToken(String svarogToken) {
		this.token = svarogToken;

	}

	@Override
	public String getSvToken() {
		return this.token;
	}

	@Override
	public void setTaskDetails(ArrayList<DbDataObject> details) {
		taskDetails = details;

	}

	@Override
	public ArrayList<DbDataObject> getTaskDetails() {
		return taskDetails;
	}

	private int getNumberOfObjectsToProcess(DbDataArray objectsToProcess) {
		int result = 0;
		// A null array or one with no items counts as zero, which stops the selection early.
		if (objectsToProcess == null || objectsToProcess.getItems().size() == 0) {
			return result;
		}

		else {
			result = objectsToProcess.getItems().size();
			return result;
		}
	}

	/**
	 * Reads the percentage from the task params and returns it as a fraction.
	 */
	private double getPercentageToExtract(DbDataObject taksObj) {
		double result = 0;
		if (taksObj == null || taskObj.getVal("PARAMS") == null)
			return result;
		String params = taskObj.getVal("PARAMS").toString();
		// e.g. "params.task.percentage=20;" loses the prefix to give "20;", and dropping the last
		// character leaves "20", which returns 0.2.
		String perc_str = params.replaceAll("params.task.percentage=", "");
		if (perc_str != null && perc_str.length() > 0) {
			perc_str = perc_str.substring(0, perc_str.length() - 1);
		}
		// Double.valueOf throws on text that is not a number, and that exception reaches call's
		// outer catch.
		result = Double.valueOf(perc_str.trim());
		if (result != 0) {
			result = result / 100;
		}
		return result;
	}

	/**
	 * Number of objects to extract: the configured percentage of the objects to
	 * process.
	 * 
	 * @param objectsToProcess
	 * @param taksObj
	 * @return
	 */
	private int calculateNumberObjectsToExtract(DbDataArray objectsToProcess, DbDataObject taksObj) {
		int objectsToExtract = 0;
		int numberObjectsToProcess = getNumberOfObjectsToProcess(objectsToProcess);
		if (numberObjectsToProcess == 0) {
			return 0;
		}
		double percentToExtract = getPercentageToExtract(taksObj);
		if (percentToExtract == 0) {
			return 0;
		}

		// The product is truncated, e.g. 7 objects at 0.2 give 1.4 and so 1; with 7 objects a
		// percentage under about 14.3 gives 0 and nothing is extracted.
		objectsToExtract = (int) (numberObjectsToProcess * percentToExtract);

		return objectsToExtract;
	}

	private DbDataArray filterExtractedApps(SvReader svr, DbDataArray objectsToProcess) {

		ResultSet rs = null;
		PreparedStatement ps = null;

		List<DbDataObject> listObjects = objectsToProcess.getItems();

		try {
			// ps is null on entry; the statement is taken from the result set so it can be closed
			// at the end.
			rs = getAlreadyExtractedApps(svr, ps, rs);
			ps = (PreparedStatement) rs.getStatement();

			// A null result set makes rs.next() throw; the exception is logged and no object is
			// picked.
			while (rs.next()) {
				for (DbDataObject dob : listObjects) {
					Long d = rs.getLong("APPLICATION_ID");
					// Objects are matched on SVAROG_OBJ_ID against APPLICATION_ID; every matching
					// object is marked, and its RESULT is cleared.
					if (((Long) dob.getVal("SVAROG_OBJ_ID")).compareTo(d) == 0) {
						dob.setStatus("EXTRACTED");
						dob.setVal("NOTE", "ALREADY EXTRACTED");
						dob.setVal("RESULT", null);
					}
				}
			}
		} catch (Exception e) {
			

			log4j.error(e);
			// Without the list of extracted applications none can be told apart, so none is left
			// to pick.
			objectsToProcess = new DbDataArray();
		}

		DbDataArray listWithNotExtractedApps = new DbDataArray();
		if (objectsToProcess != null && objectsToProcess.getItems().size() != 0) {
			for (DbDataObject dbo : objectsToProcess.getItems()) {
				// Objects that arrived already EXTRACTED are left out as well as those found by
				// the query.
				if (!dbo.getStatus().equals("EXTRACTED")) {
					listWithNotExtractedApps.addDataItem(dbo);
				}
			}
		}

		// Closing happens after the filtering and only logs on failure, so the returned array is
		// unaffected.
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {

				e.printStackTrace();
			}
		}
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {

				e.printStackTrace();
			}
		}
		return listWithNotExtractedApps;
	}

	/**
	 * Picks a random sample of the not yet extracted applications.
	 * 
	 * @param svr
	 * @param objectsToProcess
	 * @param taksObj
	 * @return
	 */
	private DbDataArray chooseRandomApps(SvReader svr, DbDataArray objectsToProcess, DbDataObject taksObj) {
		DbDataArray selectedApps = new DbDataArray();
		// The target is worked out from all input objects, before already extracted ones are
		// removed, e.g. 10 objects at 50% give 5.
		int numberObjectsToSelect = calculateNumberObjectsToExtract(objectsToProcess, taskObj);
		if (numberObjectsToSelect == 0) {
			log4j.info(
					"Number of objects that should be selected with RANDOM TASK CRITERIA is 0. -> returning empty array;");
			return selectedApps;
		}
		// Runs only when the target is above zero, so no query is made for a zero percentage.
		DbDataArray listWithNotExtractedApps = filterExtractedApps(svr, objectsToProcess);
		if (listWithNotExtractedApps == null || listWithNotExtractedApps.getItems().size() == 0) {
			log4j.info(
					"There are not applications that are not extracted... size of list with unextracted apps is 0 -> returning empty array;");
			return selectedApps;
		}
		int numberObjects = listWithNotExtractedApps.getItems().size();
		// A random ordering of 1..numberObjects; reading it front to back gives a sample without
		// repeats.
		int[] randomIndexes = uniqueRandomArray(numberObjects);
		if (randomIndexes == null || randomIndexes.length == 0) {
			log4j.info("Function uniqueRandomArray returns 0 randomized indexes. -> returning empty array;");
			return selectedApps;
		}
		int selectedObjCnt = 0;
		for (int i = 0; i < randomIndexes.length; i++) {

			// the random values start at 1
			DbDataObject appToExtract = listWithNotExtractedApps.getItems().get(randomIndexes[i] - 1);
			if (appToExtract != null) {
				selectedApps.addDataItem(appToExtract);
				selectedObjCnt++;
			}
			// If fewer objects remain than the target, e.g. 3 left against a target of 5, the loop
			// ends after all 3 are taken.
			if (selectedObjCnt == numberObjectsToSelect) {
				break;
			}
		}
		return selectedApps;
	}

	public Boolean extractSelectedApps(List<DbDataObject> inObjectsToProcess, DbDataObject taksObj, SvWriter dbu,
			SvReader svr) {
		log4j.info("Process of extraction has started!");
		
		Boolean result = false;
		try {
			// An empty or null list makes the task report ERROR without touching the database.
			if (inObjectsToProcess == null || inObjectsToProcess.size() == 0)
				return false;
			log4j.info("Sample size:" + inObjectsToProcess.size());
			DbDataArray objectsToProcess = new DbDataArray();
			// The array wraps the same objects, so status changes made during selection show on
			// the caller's list.
			for (DbDataObject temp : inObjectsToProcess) {
				objectsToProcess.addDataItem(temp);
			}
			log4j.info("Process of random selection has started!");
			DbDataArray appsToExtract = chooseRandomApps(svr, objectsToProcess, taksObj);
			if (appsToExtract == null || appsToExtract.getItems().size() == 0) {
				log4j.info(
						"Process of random selection returned empty sample...Check the input params for extractSelectedApps()..");
				return false;
			}

			log4j.info("Randomly selected: " + appsToExtract.getItems().size() + " applications..");
			log4j.info("Process of extraction on randomly selected sample has started!");

			DbDataArray saveNewlyExtractedApps = new DbDataArray();
			for (DbDataObject temp : appsToExtract.getItems()) {
				if (temp != null) {
					temp.setStatus("EXTRACTED");
					// RESULT is the task object's parent id.
					temp.setVal("RESULT", taksObj.getParent_id().toString());
					temp.setVal("NOTE", "RANDOMLY_EXTRACTED");
					saveNewlyExtractedApps.addDataItem(temp);
				}
			}
			if (saveNewlyExtractedApps.getItems().size() > 0) {
				// The writer commits the sample itself; call's later commit or rollback goes
				// through the SvCore.
				dbu.saveObject(saveNewlyExtractedApps, false);
				dbu.dbCommit();
				result = true;
			}
		} catch (SvException e) {
			try {
				dbu.dbRollback();
			} catch (SvException e1) {
				log4j.info("Process of extraction on randomly selected had a major error!", e1);
			}
		} 

		return result;
	}

	/**
	 * Returns n distinct random values between 1 and n.
	 * 
	 * @param n
	 * @return
	 */
	public int[] uniqueRandomArray(int n) {

		// The array starts as zeros, and since drawn values are at least 1 a zero never counts as
		// already chosen.
		int[] randomIndexes = new int[n];
		for (int i = 0; i < randomIndexes.length;) {
			if (i == randomIndexes.length) {
				break;
			}
			// Draws from 1 to n inclusive; a value already present is redrawn, so the loop runs
			// until every slot holds a distinct value, and n of 0 returns an empty array.
			int randomIndex = (int) (Math.random() * n) + 1;
			if (!checkIfAlreadyChoosen(randomIndexes, randomIndex)) {
				randomIndexes[i++] = randomIndex;
			}
		}
		return randomIndexes;
	}

	public boolean checkIfAlreadyChoosen(int[] A, int n) {
		// Linear scan over the whole array, including the still-zero slots.
		for (int i = 0; i < A.length; i++) {
			if (A[i] == n) {
				return true;
			}
		}
		return false;
	}

	private ResultSet getAlreadyExtractedApps(SvReader svr, PreparedStatement ps, ResultSet rs) throws SvException {
		Connection connLocal = svr.dbGetConn();
		try {
			// The schema name is fixed here rather than taken from SvConf's default schema.
			String sqlStatement = "Select application_id from CONTROLS.MV_APPS_EXTRACTED";
			ps = connLocal.prepareStatement(sqlStatement);
			ps.execute();
			rs = ps.getResultSet();
			return rs;
		} catch (Exception e) {
			log4j.error("Something went wrong in getFICToExtractFromDb()! Please check..", e);
			// Returns null after logging a failure; filterExtractedApps then picks nothing.
			return null;
		}

	}

	@Override
	public DbDataObject getRuleDbo() {
		return this.dboRule;
	}

	@Override
	public void setRuleDbo(DbDataObject dboRule) {
		this.dboRule = dboRule;

	}

	@Override
	public LinkedHashMap<Object, Object> getAdditionalParams() {
		return params;
	}

	@Override
	public void setAdditionalParams(LinkedHashMap<Object, Object> params) {
		this.params = params;
	}

}
