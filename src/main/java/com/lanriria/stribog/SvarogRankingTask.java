package com.lanriria.stribog;

import com.lanriria.stribog.Workers.ISvarogWorker;
import com.lanriria.svarog.RuleEngine;
import com.lanriria.svarog.SvCore;
import com.lanriria.svarog.SvReader;
import com.lanriria.svarog.SvWriter;
import com.lanriria.svarog_common.DbDataArray;
import com.lanriria.svarog_common.DbDataObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Future;

import org.joda.time.DateTime;

/**
 * Task that runs the rule attached to it against the application named by the first processed
 * object and records the outcome on the task object: RESULT "1" when the rule engine reports
 * success, "2" when it does not, "0" on an exception. Two unsaved detail objects are added to
 * the task details, the rule execution reference and the summed P value.
 */
public class SvarogRankingTask implements ISvarogTask {

	private Future taskFuture;
	private ISvarogWorker worker;
	private String taskId;
	private DbDataObject dbo;
	private List<DbDataObject> objectsToProcess;
	private Connection conn;
	private SvCore svcore;
	private String token;
	private DbDataObject dboRule;
	private LinkedHashMap<Object, Object> params;

	private ArrayList<DbDataObject> taskDetails = new ArrayList<>();

	@Override
	public void setFuture(Future fut) {
		taskFuture = fut;
	}

	@Override
	public Future getFuture() {
		return this.taskFuture;
	}

	@Override
	public Object call() throws Exception {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(svcore);
			db.dbSetAutoCommit(false);
			svw = new SvWriter(db);

			Boolean isSuccess = false;
			DbDataArray results = new DbDataArray();

			//create params collection to be passed to the rule engine
			Map<Object, Object> params = new TreeMap<Object, Object>();
			//extract the application object
			Long applicationId = (Long) objectsToProcess.get(0).getVal("SVAROG_OBJ_ID");
			DbDataObject dboApp = db.getObjectById(applicationId, SvReader.getTypeIdByName("APPLICATION"), null);
			params.put("SV_TOKEN", this.token);

			//extract the submit date of the application
			DateTime submitDate = (DateTime) dboApp.getVal("SUBMIT_DATE");
			params.put("ref_date", submitDate);

			//execute the rule assigned to that task
			RuleEngine engine = new RuleEngine(svcore);
			// Only the first processed object is used; objectsToProcess must hold at least one
			// element whose SVAROG_OBJ_ID is a Long.
			isSuccess = engine.execute(dboRule.getObject_id(), results, dboApp, params, false);

			dbo.setVal("RESULT", isSuccess ? "1" : "2");

			// Assumes the rule engine returned at least one result item; an empty result list
			// throws IndexOutOfBoundsException, which ends the task with RESULT "0".
			taskDetails.add(insertDetail(dbo.getObject_id(), "RULE_ENGINE_EXEC",
					results.getItems().get(0).getParent_id().toString(), ""));

			//sum of the P values of all results
			taskDetails.add(insertDetail(dbo.getObject_id(), "SUM_VAL", getSumValue(results).toString(), ""));

			// Commit all changes at once
			svcore.dbCommit();

		} catch (Exception e) {
			//store the stack trace of the rule engine or database error in the task object
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String retval = sw.toString();
			dbo.setVal("RESULT", "0");
			// At most the first 1999 characters of the trace are kept.
			dbo.setVal("NOTE", sw.toString().substring(0,
					Integer.min(retval.length(), 1999)));
			svcore.dbCommit();
		} finally {
			if (db != null) {
				db.release();
			}
			if (svw != null) {
				svw.release();
			}
		}

		//notify the listeners that this task has completed
		if (worker != null)
			worker.notifyFinished(this);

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
		return dbo;
	}

	@Override
	public void setSvObject(DbDataObject dbo) {
		this.dbo = dbo;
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
		this.taskId = id;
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
		return svcore;
	}

	@Override
	public void setSvToken(String svarogToken) {
		this.token = svarogToken;
	}

	@Override
	public String getSvToken() {
		return token;
	}

	@Override
	public void setTaskDetails(ArrayList<DbDataObject> details) {
		this.taskDetails = details;
	}

	@Override
	public ArrayList<DbDataObject> getTaskDetails() {
		return taskDetails;
	}

	/**
	 * Template {@link DbDataObject} which will be used to store {@link SvarogRankingTask} object details.
	 * 
	 * @param parentId
	 *            object id of the task object
	 * @param resultType
	 *            value of the RESULT_TYPE field
	 * @param result
	 *            value of the RESULT field
	 * @param resultNote
	 *            value of the RESULT_NOTE field
	 * @return the unsaved task detail object
	 */
	private static DbDataObject insertDetail(Long parentId, String resultType, String result, String resultNote) {

		DbDataObject currObjToSave = new DbDataObject();
		// Every detail object has type id 75 and is returned unsaved; the caller owns persisting
		// it.
		currObjToSave.setObject_type(75L);
		currObjToSave.setParent_id(parentId);
		currObjToSave.setVal("RESULT_TYPE", resultType);
		currObjToSave.setVal("RESULT", result);
		currObjToSave.setVal("RESULT_NOTE", resultNote);
		return currObjToSave;
	}

	/**
	 * Method to extract the sum of the P values of all the results.
	 * 
	 * @param results
	 *            Result of the rule execution
	 * @return Long
	 */
	private static Long getSumValue(DbDataArray results) {

		// A Double accumulates the values and the decimal part is dropped only at the end, e.g.
		// P=1.4 and P=2.8 give 4.2, returned as 4.
		Double retval = 0.0;
		for (DbDataObject dbo : results.getItems()) {
			String value = (String) dbo.getVal("RESULT");
			// RESULT is read as "name=value" pairs separated by ";", e.g. "A=3;P=2.5;B=1"; a null
			// RESULT throws NullPointerException.
			List<String> paramsList = Arrays.asList(value.split("\\;"));
			String currVal = "";

			for (int i = 0; i < paramsList.size(); i++) {
				String temp_param = paramsList.get(i);
				// When P appears more than once in an entry, the last occurrence wins. A pair such
				// as "P=" has an empty value part.
				if (temp_param.contains("=")) {
					String splitParam[] = temp_param.split("=", -1);
					String paramName = splitParam[0];
					String paramValue = splitParam[1];
					if (paramName != null && paramName.equals("P")) {
						currVal = paramValue;
					}
				}

			}

			// Entries without a P pair add nothing. A non-numeric P value throws
			// NumberFormatException.
			if (currVal != null && !currVal.equals("")) {
				retval = Double.sum(retval, new Double(currVal));
			}

		}

		return retval.longValue();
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
		return this.params;
	}

	@Override
	public void setAdditionalParams(LinkedHashMap<Object, Object> params) {
		this.params = params;
	}

}
