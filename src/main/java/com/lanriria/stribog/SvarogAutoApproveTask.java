/*
 * Runs one auto-approval step for an application. call() opens a SvReader with auto-commit off and
 * loads the APPLICATION whose id is the SVAROG_OBJ_ID of the first object to process. When a rule
 * is set, it runs that rule through a RuleEngine, using the additional params plus the token. The
 * outcome goes onto the task object as RESULT: 1 for success, 2 for failure, 0 for an exception.
 * The first object is marked APPROVED and saved only if no rule result has an EXEC_STATE other
 * than PASS or WARNING. Once the reader and writer are released, the worker, if one is set, is
 * notified.
 */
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SvarogAutoApproveTask implements ISvarogTask {
	
	final Logger log4j = LogManager
			.getLogger(SvarogAutoApproveTask.class.getName());

	private Future taskFuture;
	private ISvarogWorker worker;
	private String taskId;
	private DbDataObject taskObj;// task object from the job
	private List<DbDataObject> objectsToProcess;
	private Connection conn;
	private SvCore svcore;
	private String token;
	private DbDataObject dboRule;
	private LinkedHashMap<Object, Object> params; 
	/**
	 * Starts empty for each instance. setTaskDetails replaces this list, and call() appends to
	 * whichever list is current at that point.
	 */
	private ArrayList<DbDataObject> taskDetails = new ArrayList<DbDataObject>();

	public void setFuture(Future fut) {
		this.taskFuture = fut;
	}

	public Future getFuture() {
		return this.taskFuture;
	}

	public Object call() throws Exception {
		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(svcore);
			db.dbSetAutoCommit(false);
			svw = new SvWriter(db);
			Boolean isSuccess = false;
			DbDataArray results = new DbDataArray();

			// Precondition: objectsToProcess holds at least one object, and its SVAROG_OBJ_ID is a
			// Long. A null or empty list, or another type, throws here; the catch then records
			// RESULT 0.
			Long applicationId = (Long) objectsToProcess.get(0).getVal("SVAROG_OBJ_ID");
			DbDataObject dboApp = db.getObjectById(applicationId, SvReader.getTypeIdByName("APPLICATION"), null);
			// The token is put into the map passed to setAdditionalParams, so the caller still
			// sees the entry after the call. If no map was set, this throws and the task ends with
			// RESULT 0.
			params.put("SV_TOKEN", token);
			if (dboRule != null) {
				RuleEngine engine = new RuleEngine(svcore);
				isSuccess = engine.execute(dboRule.getObject_id(), results, dboApp, params, false);
                taskObj.setVal("RESULT", isSuccess ? "1" : "2");
				// The first result's parent id is recorded, when there is a result. The detail is
				// only added to taskDetails and is not saved here.
				if (results.getItems().size() > 0)
					taskDetails.add(insertDetail(taskObj.getObject_id(), "RULE_ENGINE_EXEC",
							results.getItems().get(0).getParent_id().toString(), ""));
            }
			
			// approve only if every executed rule either passed or ended with a warning
			Boolean shouldApproveTransitionToAdm=true;
			// With no rule set, results stays empty and the object is approved. For EXEC_STATE
			// values PASS, WARNING and FAIL, the loop stops at FAIL and nothing is saved. A null
			// EXEC_STATE is ignored, and values are trimmed, so " PASS " counts as a pass.
			if(results != null && results.getItems().size() != 0) {
				for(DbDataObject tempResult:results.getItems()) {
					if(tempResult.getVal("EXEC_STATE") !=null && (! tempResult.getVal("EXEC_STATE").toString().trim().equals("PASS") && ! tempResult.getVal("EXEC_STATE").toString().trim().equals("WARNING"))){
						shouldApproveTransitionToAdm=false;
                		break;
					}
				}
			}
			// When approval is refused, this method issues no commit.
			if(shouldApproveTransitionToAdm) {
				objectsToProcess.get(0).setStatus("APPROVED");
				svw.saveObject(objectsToProcess.get(0), false);
				svw.dbCommit();
			}
		} catch (Exception e) {
			// The nested try keeps a failure that happens while recording the error, such as a
			// null taskObj, from escaping call(). Such a failure is only logged.
			try {
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				e.printStackTrace(pw);
				taskObj.setVal("RESULT", "0");
				String exceptionAsString = sw.toString();
				// An example: a 5000-character trace keeps its first 1999 characters.
				taskObj.setVal("NOTE", exceptionAsString.substring(0, Integer.min(exceptionAsString.length(), 1999)));
			} catch (Exception e1) {
				log4j.info("Task of auto approved had a major error!", e1);

			}
		} finally {
			// Both are released even after a caught exception; the reader is released before the
			// writer that was built on it.
			if (db != null)
				db.release();
			if (svw != null)
				svw.release();
		}
		// The worker is notified after the finally block, on success and after caught failures
		// alike. Every path that reaches here returns 1, whatever RESULT was recorded.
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
		return taskObj;
	}

	// set task object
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
	
	/**
	 * Builds a detail object of type 75 under the given parent, in memory only. Callers pass the
	 * task object's id as the parent.
	 */
	private static DbDataObject insertDetail(Long parentId, String resultType, String result, String resultNote) {
		DbDataObject currObjToSave = new DbDataObject();
		currObjToSave.setObject_type(75L);
		currObjToSave.setParent_id(parentId);
		currObjToSave.setVal("RESULT_TYPE", resultType);
		currObjToSave.setVal("RESULT", result);
		currObjToSave.setVal("RESULT_NOTE", resultNote);
		return currObjToSave;
	}
				
	
}
