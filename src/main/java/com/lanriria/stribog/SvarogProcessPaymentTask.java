/*
 * Runs one payment check as a task. For the first object handed in, it loads the referenced
 * APPLICATION and runs the configured rule with the token, submit date and parent job in the
 * parameter map. It then marks the object PAID or NOT_PAID from the rule results. The outcome goes
 * into the task object's RESULT and NOTE, and the worker, if set, is notified whether the run
 * succeeded or failed. The other members only store and return what the caller sets.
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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

public class SvarogProcessPaymentTask implements ISvarogTask {

	static final Logger log4j = LogManager
			.getLogger(SvarogProcessPaymentTask.class.getName());
	
	private Future taskFuture;	
	private ISvarogWorker worker;
	private String taskId;
	private DbDataObject taskObj;
	private List<DbDataObject> objectsToProcess;
	private Connection conn;
	private SvCore svcore;
	private String token;	
	private DbDataObject dboRule;	
	/**
	 * Extra rule parameters; call puts its own keys into this same map, so a map passed to
	 * setAdditionalParams gains them too.
	 */
	private LinkedHashMap<Object, Object> params;
	private ArrayList<DbDataObject> taskDetails = new ArrayList<DbDataObject>(); 

	/**
	 * Only the first entry of objectsToProcess is processed: its SVAROG_OBJ_ID names the
	 * application and its parent is the job (type 72). Without a rule nothing is evaluated or
	 * saved, and only the commit runs. The return value is always 1.
	 */
	@Override
	public Object call() throws Exception {
		SvReader db = null;
		SvWriter svw=null;
		
		try {
			db = new SvReader(svcore);			
			svw = new SvWriter(db);
			db.dbSetAutoCommit(false);
			DbDataObject objectProcessed = objectsToProcess.get(0);
			Boolean isSuccess=false;
			DbDataArray results = new DbDataArray();
			
			if(params==null)
				params=new LinkedHashMap<Object,Object>();			
			Long applicationId = (Long)objectProcessed.getVal("SVAROG_OBJ_ID");
			DbDataObject dboApp = db.getObjectById(applicationId, SvReader.getTypeIdByName("APPLICATION"), null);
			params.put("SV_TOKEN",this.token);			
			DateTime submitDate = (DateTime) dboApp.getVal("SUBMIT_DATE");
			params.put("ref_date", submitDate);
			DbDataObject job = db.getObjectById(objectProcessed.getParent_id(), 72L, new DateTime());
			params.put("PROCESS_PAYMENT", job);
			params.put("PROCESS_PAYMENT_ID", job.getObject_id());
			if(dboRule != null) {
				RuleEngine engine = new RuleEngine(svcore);
				isSuccess = engine.execute(dboRule.getObject_id(), results, dboApp, params, false);
				// RESULT is "1" when the engine reports success and "2" otherwise; an exception
				// gives "0" below.
				this.taskObj.setVal("RESULT", isSuccess?"1":"2");
				// The detail takes the first rule result's parent id, when there is a result.
				if (results.getItems().size() > 0)
					taskDetails.add(insertDetail(this.taskObj.getObject_id(), "RULE_ENGINE_EXEC", results.getItems().get(0).getParent_id().toString(), ""));
				/*Objects where paid should be PAID, all other NOT_PAID*/
				this.taskObj.setVal("NOTE", "Process payment task successfully executed");	
				Boolean shouldPay=true; // No rules means we always pay
				// Each result's RESULT is split on ';', and every part must end with "Y" for
				// payment. Example: "A:Y;B:N" fails on "B:N", so the object is NOT_PAID. Results
				// without a RESULT value are ignored.
				if(results!=null && results.getItems().size()!=0)
				{
					for(DbDataObject tempResult : results.getItems())
					{
						if(tempResult.getVal("RESULT")!=null){
							String result = tempResult.getVal("RESULT").toString();
							List<String> resultList = Arrays.asList(result.split("\\;"));
							for(String singleResult : resultList)
							{
								if(!singleResult.endsWith("Y"))
								{
									shouldPay=false;
									// The break leaves only the inner loop; later results are
									// still scanned, but shouldPay cannot return to true.
									break;
								}
							}
						}
					}
				}
				
				if(shouldPay==true)
					objectProcessed.setStatus("PAID");
				else
					objectProcessed.setStatus("NOT_PAID");
				
				// Only objectProcessed is saved here; taskObj and taskDetails are changed only in
				// memory.
				svw.saveObject(objectProcessed);				
			}

			svcore.dbCommit();
		
		} catch (Exception e) {
			// On an exception the task gets RESULT "0" and the stack trace as NOTE, at most 1999
			// characters of it.
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			this.taskObj.setVal("RESULT", "0");
			String exceptionAsString = sw.toString();
			this.taskObj.setVal("NOTE",exceptionAsString.substring(0, Integer.min(exceptionAsString.length(), 1999)));			
			svcore.dbCommit();
		} 
		// The worker is notified after success and after an exception.
		if(worker!=null)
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
		return taskObj;
	}

	@Override
	public void setSvObject(DbDataObject dbo) {
		taskObj = dbo;
		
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
	public void setFuture(Future fut) {
		taskFuture = fut;
	}

	@Override
	public Future getFuture() {
		return taskFuture;
	}

	@Override
	public void setTaskDetails(ArrayList<DbDataObject> details) {
		taskDetails = details;
	}

	@Override
	public ArrayList<DbDataObject> getTaskDetails() {
		return taskDetails;
	}	

	@Override
	public DbDataObject getRuleDbo() {
		return dboRule;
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
		this.params=params;		
	}

	/**
	 * Builds, without saving, a type-75 detail row under parentId; call adds it to taskDetails.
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
