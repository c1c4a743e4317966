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
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Task that executes the rule assigned to it for the application referenced by
 * the first processed object and moves the application to the ADM_CTRL status
 * when every rule result is <b>Y</b>.
 */
public class SvarogTransitionTask implements ISvarogTask {

	/**
	 * Log4j instance.
	 */
	static final Logger log4j = LogManager.getLogger(SvarogTransitionTask.class.getName());

	private Future taskFuture;
	private ISvarogWorker worker;
	private String taskId;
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

			// With no rule, results stays empty and the check below still approves, so the
			// application moves to ADM_CTRL without any rule being run.
			if (dboRule != null) {
				//execute the rule assigned to that task
				RuleEngine engine = new RuleEngine(svcore);
				isSuccess = engine.execute(dboRule.getObject_id(), results, dboApp, params, false);

				taskObj.setVal("RESULT", isSuccess ? "1" : "2");

				// The detail takes the first result's parent id, when there is a result.
				if (results.getItems().size() > 0)
					taskDetails.add(insertDetail(taskObj.getObject_id(), "RULE_ENGINE_EXEC",
							results.getItems().get(0).getParent_id().toString(), ""));

			}

			//approve the transition only if no rule result differs from Y

			Boolean shouldApproveTransitionToAdm = true;
			if (results != null && results.getItems().size() != 0) {
				for (DbDataObject tempResult : results.getItems()) {
					if (tempResult.getVal("RESULT") != null) {
						String result = tempResult.getVal("RESULT").toString();
						// Unlike the selection task, the whole RESULT must equal "Y" after
						// trimming; "A=Y;B=Y" does not approve. Null RESULT values are skipped.
						if (!result.trim().equals("Y")) {
							shouldApproveTransitionToAdm = false;
							break;
						}
					}
				}
			}

			if (shouldApproveTransitionToAdm) {
				dboApp.setStatus("ADM_CTRL");
				// The commit happens only when the transition is approved, so when it is not
				// approved the task RESULT set above is never committed here.
				svw.saveObject(dboApp, false);
				svw.dbCommit();
			}

		} catch (Exception e) {
			//store the stack trace of the rule engine or database error in the task object
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			taskObj.setVal("RESULT", "0");
			String exceptionAsString = sw.toString();
			taskObj.setVal("NOTE",
					exceptionAsString.substring(0, Integer.min(exceptionAsString.length(), 1999)));

			// svw is null here if the reader or writer could not be made; then there is nothing to
			// commit.
			if (svw != null)
				svw.dbCommit();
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
		return this.taskObj;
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
		return this.taskDetails;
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
	 * Template {@link DbDataObject} which will be used to store
	 * {@link SvarogTransitionTask} object details.
	 * 
	 * @param parentId   object id of the task object
	 * @param resultType value of the RESULT_TYPE field
	 * @param result     value of the RESULT field
	 * @param resultNote value of the RESULT_NOTE field
	 * @return the unsaved task detail object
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
