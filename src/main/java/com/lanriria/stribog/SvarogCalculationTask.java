/*
 * Runs a calculation rule for an application and records its outcome. call() loads the APPLICATION
 * named by the SVAROG_OBJ_ID of the first object to process. It runs the rule from setRuleDbo
 * through a RuleEngine built with the token, then sets RESULT on the task object: 1 for success, 2
 * for failure, 0 for an exception. It then appends three detail objects to taskDetails: the first
 * result's parent id, the summed RESULT values, and the application type code. Its parameter map
 * is built inside call(), so the additional-params accessors hold nothing.
 */
package com.lanriria.stribog;

import com.lanriria.stribog.Workers.ISvarogWorker;
import com.lanriria.svarog.RuleEngine;
import com.lanriria.svarog.SvCore;
import com.lanriria.svarog.SvException;
import com.lanriria.svarog.SvReader;
import com.lanriria.svarog.SvWriter;
import com.lanriria.svarog_common.DbDataArray;
import com.lanriria.svarog_common.DbDataObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SvarogCalculationTask implements ISvarogTask {

	final static Logger log4j = LogManager.getLogger(SvarogCalculationTask.class.getName());
	private Future taskFuture;
	private ISvarogWorker worker;
	private String taskId;
	private DbDataObject dbo;
	private List<DbDataObject> objectsToProcess;
	private Connection conn;
	private SvCore svcore;
	private String token;
	private DbDataObject dboRule;
	private ArrayList<DbDataObject> taskDetails = new ArrayList<DbDataObject>();

	@Override
	public void setFuture(Future fut) {
		this.taskFuture = fut;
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

			// A new TreeMap is built on each call and holds only the token.
			Map<Object, Object> params = new TreeMap<Object, Object>();
			Long applicationId = (Long) objectsToProcess.get(0).getVal("SVAROG_OBJ_ID");
			DbDataObject dboApp = db.getObjectById(applicationId, SvReader.getTypeIdByName("APPLICATION"), null);
			params.put("SV_TOKEN", token);

			RuleEngine engine = new RuleEngine(token, svcore);
			// Here the rule is required, not optional: a null dboRule throws, and the catch
			// records RESULT 0.
			isSuccess = engine.execute(dboRule.getObject_id(), results, dboApp, params, false);
			dbo.setVal("RESULT", isSuccess ? "1" : "2");
			// This needs at least one result from the engine. An empty results array throws here
			// after RESULT was already set, and the catch overwrites it with 0.
			taskDetails.add(insertDetail(dbo.getObject_id(), "RULE_ENGINE_EXEC",
					results.getItems().get(0).getParent_id().toString(), ""));
			taskDetails.add(insertDetail(dbo.getObject_id(), "SUM_VAL", getSumValue(results).toString(), ""));
			taskDetails.add(insertDetail(dbo.getObject_id(), "APP_TYPE", getAppType(results, db).toString(), ""));
			// The details appended above are only held in taskDetails; svw does not save them.
			svw.dbCommit();
		} catch (Exception e) {
			// The catch still commits whatever the writer has pending.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			dbo.setVal("RESULT", "0");
			// NOTE keeps at most the first 1999 characters of the stack trace.
			String stackTrace = sw.toString();
			dbo.setVal("NOTE", stackTrace.substring(0, Integer.min(stackTrace.length(), 1999)));
			// If the failure came before svw was created, there is nothing to commit.
			if (svw != null)
				svw.dbCommit();
		} finally {
			if (db != null)
				db.release();
			if (svw != null)
				svw.release();
		}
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

	// Gets task object
	@Override
	public DbDataObject getSvObject() {
		return dbo;
	}

	// set task object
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
		return this.worker;
	}

	@Override
	public void setId(String id) {
		this.taskId = id;
	}

	@Override
	public String getId() {
		return this.taskId;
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
		return this.conn;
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
		this.taskDetails = details;

	}

	@Override
	public ArrayList<DbDataObject> getTaskDetails() {
		return taskDetails;
	}

	private static DbDataObject insertDetail(Long parentId, String resultType, String result, String resultNote) {
		DbDataObject currObjToSave = new DbDataObject();
		currObjToSave.setObject_type(75L);
		currObjToSave.setParent_id(parentId);
		currObjToSave.setVal("RESULT_TYPE", resultType);
		currObjToSave.setVal("RESULT", result);
		currObjToSave.setVal("RESULT_NOTE", resultNote);
		return currObjToSave;
	}

	/**
	 * Adds every non-empty RESULT as a double, then truncates toward zero. For example, the values
	 * "2.5" and "3.7" sum to 6.2 and return 6. Null or empty values are skipped. A non-numeric
	 * string throws NumberFormatException, and a RESULT that is not a String throws
	 * ClassCastException.
	 */
	private static Long getSumValue(DbDataArray results) {
		Double retval = 0d;
		for (DbDataObject dbo : results.getItems()) {
			String value = (String) dbo.getVal("RESULT");
			if (value != null && !value.equals(""))
				retval = Double.sum(retval, new Double(value));
		}
		return retval.longValue();
	}

	/**
	 * Looks at each result whose ACTION_ID names an action, loaded as object type 68, with
	 * ACTION_TYPE CALCULATION, and classifies its METHOD_NAME. Names starting with execCalc_1, or
	 * exactly execCalc_215_2, mark land. Other names starting with execCalc_2 mark animal. So
	 * execCalc_215_2 counts as land even though it starts with execCalc_2.
	 */
	private static String getAppType(DbDataArray results, SvReader dbu) throws SvException {
		String retval = "";
		String methodName;
		DbDataObject actionObj;
		Boolean hasLandApplied = false;
		Boolean hasAnimalApplied = false;

		try {
			for (DbDataObject dbo : results.getItems()) {
				Long actionId = (Long) dbo.getVal("ACTION_ID");
				if (actionId != null && !actionId.toString().equals("")) {
					actionObj = dbu.getObjectById(actionId, 68L, null);
					// ACTION_TYPE is read without a null check. An action lacking it throws
					// NullPointerException, which the SvException catch does not handle, so it
					// reaches call()'s catch.
					if (actionObj != null && actionObj.getVal("ACTION_TYPE").toString().equals("CALCULATION")) {
						if (actionObj.getVal("METHOD_NAME") != null) {
							methodName = actionObj.getVal("METHOD_NAME").toString();
							if (!hasLandApplied
									&& (methodName.startsWith("execCalc_1") || methodName.equals("execCalc_215_2"))) {
								hasLandApplied = true;

							}
							if (!hasAnimalApplied && methodName.startsWith("execCalc_2")
									&& !methodName.equals("execCalc_215_2")) {
								hasAnimalApplied = true;
							}
						}
					}
				}

			}
		} catch (SvException e) {
			// The exception is logged and rethrown, so call() ends up recording RESULT 0.
			log4j.info("Process of random selection had a major error!", e);
			throw e;
		}
		// The checks exclude one another: land only gives 1, animal only gives 2, both give 3, and
		// neither leaves the empty string.
		if (hasLandApplied && !hasAnimalApplied)
			retval = "1";
		if (!hasLandApplied && hasAnimalApplied)
			retval = "2";
		if (hasLandApplied && hasAnimalApplied)
			retval = "3";
		return retval;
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
		// Always returns null, because call() uses only its own map.
		return null;
	}

	@Override
	public void setAdditionalParams(LinkedHashMap<Object, Object> params) {
        // Ignores the map it is given.
        return;
	}

}
