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
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Task that executes the payment selection rule for the application referenced
 * by the first processed object. The application, the token, the submit date
 * and the selection job are passed to the {@link RuleEngine}. If every entry of
 * every rule result ends with <b>Y</b>, the processed object gets the status
 * <b>SELECTED</b>, otherwise <b>NOT_SEL</b>.
 */
public class SvarogSelectionPaymentTask implements ISvarogTask {

	/**
	 * Log4j instance.
	 */
	static final Logger log4j = LogManager.getLogger(SvarogSelectionPaymentTask.class.getName());

	private Future taskFuture;
	private ISvarogWorker worker;
	private String taskId;
	private DbDataObject taskObj;
	private List<DbDataObject> objectsToProcess;
	private Connection conn;

	SvCore svcore;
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

			DbDataObject objectProcessed = objectsToProcess.get(0);
			Boolean isSuccess = false;
			DbDataArray results = new DbDataArray();

			// Additional params set on the task are kept and extended here, so values from the
			// caller reach the rule engine together with SV_TOKEN, ref_date and SELECTION. Keys of
			// the same name are overwritten.
			if (this.params == null)
				this.params = new LinkedHashMap<Object, Object>();

			//extract the application object
			Long applicationId = (Long) objectProcessed.getVal("SVAROG_OBJ_ID");
			DbDataObject dboApp = db.getObjectById(applicationId, SvReader.getTypeIdByName("APPLICATION"), null);

			params.put("SV_TOKEN", this.token);

			//extract the submit date of the application
			DateTime submitDate = (DateTime) dboApp.getVal("SUBMIT_DATE");
			params.put("ref_date", submitDate);

			//put the job to the parameters of the rule engine
			DbDataObject job = db.getObjectById(objectProcessed.getParent_id(), 72L,
					new DateTime());
			params.put("SELECTION", job);
			//execute the rule assigned to that task
			if (this.dboRule != null) {
				RuleEngine engine = new RuleEngine(svcore);
				isSuccess = engine.execute(dboRule.getObject_id(), results, dboApp, params, false);

				taskObj.setVal("RESULT", isSuccess ? "1" : "2");
				if (results.getItems().size() > 0)
					taskDetails.add(insertDetail(taskObj.getObject_id(), "RULE_ENGINE_EXEC",
							results.getItems().get(0).getParent_id().toString(), ""));
				taskObj.setVal("NOTE", "Selection task successfully executed");

				//the object is selected only if every result entry ends with Y
				Boolean shouldSelect = true;

				// With no results, shouldSelect stays true and the object is marked SELECTED.
				// Results whose RESULT is null are skipped rather than rejected.
				if (results != null && results.getItems().size() != 0) {
					for (DbDataObject tempResult : results.getItems()) {
						if (tempResult.getVal("RESULT") != null) {
							String result = tempResult.getVal("RESULT").toString();
							List<String> resultList = Arrays.asList(result.split("\\;"));
							for (String singleResult : resultList) {
								// Each ";" separated entry must end with "Y"; e.g. "A=Y;B=N" fails
								// on B, and one failure ends both loops.
								if (singleResult.endsWith("Y")) {
									continue;
								}
								shouldSelect = false;
								break;
							}
							if (shouldSelect.equals(false))
								break;
						}
					}
				}

				if (shouldSelect.equals(true)) {
					objectProcessed.setStatus("SELECTED");
				} else {
					objectProcessed.setStatus("NOT_SEL");

				}
				// The status change is committed by the same dbCommit as the task result.
				svw.saveObject(objectProcessed);
			}
			// Commit all changes at once
			svcore.dbCommit();

		} catch (Exception e) {
			//store the stack trace of the rule engine or database error in the task object
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			taskObj.setVal("RESULT", "0");
			String exceptionAsString = sw.toString();
			taskObj.setVal("NOTE", exceptionAsString.substring(0,
					Integer.min(exceptionAsString.length(), 1999)));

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
	 * {@link SvarogSelectionPaymentTask} object details.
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
