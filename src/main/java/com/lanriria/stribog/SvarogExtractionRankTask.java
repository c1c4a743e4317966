package com.lanriria.stribog;

import com.lanriria.stribog.Workers.ISvarogWorker;
import com.lanriria.svarog.SvCore;
import com.lanriria.svarog.SvReader;
import com.lanriria.svarog.SvWriter;
import com.lanriria.svarog_common.DbDataArray;
import com.lanriria.svarog_common.DbDataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Ranks the input objects by a points value read from task detail results and marks the top share
 * of them as EXTRACTED, saving them with a reference to the task's parent.
 */
public class SvarogExtractionRankTask implements ISvarogTask {

	static final Logger log4j = LogManager.getLogger(SvarogExtractionRankTask.class.getName());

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
	private ArrayList<DbDataObject> taskDetails = new ArrayList<DbDataObject>();

	@Override
	public void setFuture(Future fut) {
		this.taskFuture = fut;
	}

	@Override
	public Future getFuture() {
		return taskFuture;
	}

	/**
	 * This task divides the input set based on the percentage and the rank
	 * defined in the PARAMS field. Results are first ranked and then we take the
	 * set from the top whose amount is the percentage of the input set. After
	 * extraction the objects get EXTRACTED status and their RESULT is set to the
	 * parent_id of the task.
	 */
	@Override
	public Object call() throws Exception {

		SvReader db = null;
		SvWriter svw = null;

		try {

			db = new SvReader(svcore);
			db.dbSetAutoCommit(false);
			svw = new SvWriter(db);

			ArrayList<DbDataObject> finalObjects = new ArrayList<DbDataObject>();
			String percToExtract_str = "";

			// PARAMS is a ';' separated list of name=value pairs; a pair with no '=' is skipped,
			// and a pair with '=' but nothing after it has an empty value.
			String params = String.valueOf(dbo.getVal("PARAMS"));
			// parsing params to get needed arguments
			List<String> paramsList = Arrays.asList(params.split("\\;"));
			for (int i = 0; i < paramsList.size(); i++) {
				String temp_param = paramsList.get(i);
				if (temp_param.contains("=")) {
					String[] splitParam = temp_param.split("=", -1);
					String paramName = splitParam[0];
					String paramValue = splitParam[1];
					if (paramName != null && paramName.equals("params.task.percentage")) {
						percToExtract_str = paramValue;
					}
				}
			}

			// With no percentage in PARAMS nothing is read, saved or committed, and the task still
			// reports finished.
			if (percToExtract_str != null && !percToExtract_str.equals("")) {
				Double percToExtract = new Double(percToExtract_str);
				
				// the number of input apps
				int appsCount = objectsToProcess != null ? objectsToProcess.size() : 0;

				if (objectsToProcess == null || objectsToProcess.size() == 0) {
					log4j.info("Nothing to extract!");
				}
				// Truncates toward zero, e.g. 7 objects at 50% gives 3.
				int appsToExtractNumber = (int) (appsCount * (percToExtract / 100));
				Integer countExtracted = 0;

				// getting Objects with ranking
				Map<DbDataObject, Long> sortedApps = getObjectsWithRanking(objectsToProcess, svcore, dbo);
				Set<Entry<DbDataObject, Long>> entrySet = sortedApps.entrySet();

				// Now we want to extract LIMIT number of applications
				Iterator<Entry<DbDataObject, Long>> it = entrySet.iterator();
				while (it.hasNext() && countExtracted < appsToExtractNumber) {
					Entry<DbDataObject, Long> currEntry = it.next();
					DbDataObject currObj = currEntry.getKey();

					// Objects already EXTRACTED are passed over without counting toward the limit,
					// so the next ranked object takes their place.
					if (!currObj.getStatus().equals("EXTRACTED")) {
						currObj.setStatus("EXTRACTED");
						currObj.setVal("NOTE", "Extracted by rank with points " + currEntry.getValue());
						currObj.setVal("RESULT", dbo.getParent_id().toString());
						currObj.setIs_dirty(true);
						finalObjects.add(currObj);
						countExtracted++;

					}
				}
				// now we need to save list of objects with the task result reference saved
				// parent of task
				if (finalObjects.size() > 0) {
					DbDataArray dbarr = new DbDataArray();
					dbarr.setItems(finalObjects);
					// All extracted objects go out in one batch so they are stored together under
					// the same commit.
					svw.saveObject(dbarr, true);
				}

				dbo.setVal("RESULT", "1");
				dbo.setVal("NOTE",
						finalObjects.size() > 0 ? "SUCCESFULLY EXTRACTED " + finalObjects.size() + " objects"
								: "NOTHING TO EXTRACT");
				svcore.dbCommit();
			}
		} catch (Exception e) {

			// RESULT 0 with the exception text in NOTE is how a failure is reported, since call()
			// itself still returns 1.
			dbo.setVal("RESULT", "0");
			String errorText = e.toString();
			// NOTE is kept to at most 1999 characters of the exception text.
			dbo.setVal("NOTE", errorText.length() > 1999 ? errorText.substring(0, 1999) : errorText);
			svcore.dbCommit();
		} finally {
			if (db != null)
				db.release();
			if (svw != null)
				svw.release();
		}

		// The worker is notified after the readers are released, whether the task succeeded or
		// failed.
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
		this.params = params;
	}

	private Map<DbDataObject, Long> getObjectsWithRanking(List<DbDataObject> entryData, SvCore svcore, DbDataObject task)
			throws Exception {

		LinkedHashMap<DbDataObject, Long> retval = new LinkedHashMap<DbDataObject, Long>();

		// The map is ordered by descending points, so iterating it yields the highest-ranked
		// objects first.
		retval = getRanking(entryData, task, svcore);

		Map<DbDataObject, Long> sortedVal = sortByValue(retval);

		return sortedVal;

	}

	/**
	 * Returns each input object whose SVAROG_OBJ_ID appears in the query result, mapped to its
	 * SUM_VAL points; objects with no match are left out, and any error is thrown on.
	 */
	private LinkedHashMap<DbDataObject, Long> getRanking(List<DbDataObject> objectList, DbDataObject task,
			SvCore svcore) throws Exception {

		PreparedStatement ps = null;
		ResultSet rs = null;

		LinkedHashMap<DbDataObject, Long> appWithRank = new LinkedHashMap<DbDataObject, Long>();

		String params = String.valueOf(task.getVal("PARAMS"));
		// parsing params to get needed arguments
		List<String> paramsList = Arrays.asList(params.split("\\;"));

		// rank_id picks which job's task details supply the points and stays empty when PARAMS
		// lacks params.job.rank_id.
		String rank_id = "";
		for (int i = 0; i < paramsList.size(); i++) {
			String temp_param = paramsList.get(i);
			if (temp_param.contains("=")) {
				String[] splitParam = temp_param.split("=", -1);
				String paramName = splitParam[0];
				String paramValue = splitParam[1];
				if (paramName != null && paramName.equals("params.job.rank_id")) {
					rank_id = paramValue;

				}
			}
		}

		try {
			// get the app final values based on the results stored in task detail
			Connection conn = svcore.dbGetConn();
			// Only rows valid now by DT_INSERT/DT_DELETE are used, and applications already listed
			// in APPS_EXTRACTED_SV are excluded.
			String sqlStatement = "SELECT app.object_id,TDS.RESULT  FROM vapplication app       INNER JOIN vsvarog_job_object jobobj          ON app.object_id = JOBOBJ.SVAROG_OBJ_ID       INNER JOIN vsvarog_task tsk ON JOBOBJ.OBJECT_ID = TSK.TASK_OBJ_ID       INNER JOIN vsvarog_task_detail tds ON TSK.OBJECT_ID = TDS.PARENT_ID 	  WHERE SYSDATE BETWEEN APP.DT_INSERT AND APP.DT_DELETE       		AND SYSDATE BETWEEN JOBOBJ.DT_INSERT AND JOBOBJ.DT_DELETE       		AND SYSDATE BETWEEN tsk.DT_INSERT AND tsk.DT_DELETE       		AND SYSDATE BETWEEN tds.DT_INSERT AND tds.DT_DELETE       		AND tds.result_type='SUM_VAL' AND jobobj.parent_id = ?       		AND app.object_id NOT IN (SELECT application_id FROM SITI_IACS_DWH.APPS_EXTRACTED_SV)";
			ps = conn.prepareStatement(sqlStatement);
			ps.setString(1, rank_id);
			ps.execute();

			rs = ps.getResultSet();
			while (rs.next()) {

				// Each result row is matched by a linear scan of objectList, so the cost grows as
				// rows times objects.
				for (DbDataObject dob : objectList) {

					Long objectId = rs.getLong("OBJECT_ID");
					String res = rs.getString("RESULT");
					if (((Long) dob.getVal("SVAROG_OBJ_ID")).compareTo(objectId) == 0) {
						// A non-numeric RESULT throws and the whole ranking fails; a later row for
						// the same object overwrites the earlier points.
						appWithRank.put(dob, new Long(res));
						break;
					}

				}

			}

		}

		catch (Exception e) {
			log4j.error("Something went wrong in getRanking()! Please check..", e);
			throw e;
		}

		finally {
			if (rs != null && !rs.isClosed())
				rs.close();
			if (ps != null)
				ps.close();
		}

		return appWithRank;

	}

	/**
	 * Sorts entries by value in descending order; equal values keep their input order because
	 * Collections.sort is stable.
	 */
	public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
		List<Entry<K, V>> list = new LinkedList<>(map.entrySet());
		Collections.sort(list, new Comparator<Entry<K, V>>() {
			@Override
			public int compare(Entry<K, V> o1, Entry<K, V> o2) {
				return (o2.getValue()).compareTo(o1.getValue());
			}
		});

		Map<K, V> result = new LinkedHashMap<K, V>();
		for (Entry<K, V> entry : list) {
			result.put(entry.getKey(), entry.getValue());
		}
		return result;
	}
}
