/*
 * Marks applications as extracted for a task whose job task names an extraction import code. call
 * opens a reader and writer on the shared SvCore, then extractApps loads the job task that is the
 * parent of the task object, reads its PARAMS for the import code, and runs a query joining manual
 * extraction entries to submitted applications by FIC. Each object whose SVAROG_OBJ_ID equals a
 * returned application OBJECT_ID becomes EXTRACTED; those objects are saved together and the task
 * object gets RESULT and NOTE before the commit. The setters must supply the task object, objects
 * and SvCore before call runs.
 */
package com.lanriria.stribog;

import com.lanriria.stribog.Workers.ISvarogWorker;
import com.lanriria.svarog.SvConf;
import com.lanriria.svarog.SvCore;
import com.lanriria.svarog.SvReader;
import com.lanriria.svarog.SvWriter;
import com.lanriria.svarog_common.DbDataArray;
import com.lanriria.svarog_common.DbDataObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

public class SvarogExtractionAdHoc implements ISvarogTask {
	static final Logger log4j = LogManager.getLogger(SvarogExtractionAdHoc.class.getName());
	private Future taskFuture;
	private ISvarogWorker worker;
	private String taskId;
	/**
	 * Task object: its parent id locates the job task, and call writes its RESULT and NOTE.
	 */
	private DbDataObject dbo;
	/**
	 * Objects checked against the query; extractApps changes their status, NOTE and RESULT in
	 * place.
	 */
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
			db.dbSetAutoCommit(false);
			svw = new SvWriter(db);
			// Marks matching objects in objectsToProcess in place; any failure here skips the save
			// and lands in the catch below.
			extractApps(db, objectsToProcess);
			ArrayList<DbDataObject> finalObjects = new ArrayList<>();
			// Objects that were already EXTRACTED on input pass this filter too and are saved
			// again.
			for (DbDataObject dbo : objectsToProcess) {
				if (dbo.getStatus().equals("EXTRACTED"))
					finalObjects.add(dbo);
			}
			if (finalObjects.size() > 0) {
				DbDataArray dbarr = new DbDataArray();
				dbarr.setItems(finalObjects);
				// One save covers all extracted objects, e.g. 3 matches in a list of 10 give one
				// array of 3.
				svw.saveObject(dbarr, true);
			}
			// RESULT is 1 even when nothing matched; only the note tells the two cases apart.
			dbo.setVal("RESULT", "1");
			dbo.setVal("NOTE",
					finalObjects.size() > 0 ? "SUCCESFULLY EXTRACTED " + finalObjects.size() + " objects"
							: "NOTHING TO EXTRACT");
			// The commit is on the shared SvCore, so it also covers the values set on the task
			// object above.
			this.svcore.dbCommit();
		} catch (Exception e) {
			e.printStackTrace();
			dbo.setVal("RESULT", "0");
			// The note is capped at 1999 characters; a shorter exception text is kept whole.
			dbo.setVal("NOTE", (e.toString().substring(0, Math.min(e.toString().length(), 1999))));
			this.svcore.dbCommit();
		} finally {
			if (db != null)
				db.release();
			if (svw != null)
				svw.release();
		}
		// The worker is told after the reader and writer are released, on both success and
		// failure.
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

	/**
	 * 1. for each DbDataObject in the list, check if a submitted application
	 * exists for a FIC manually added for extraction. 2. if exists - set the
	 * object status EXTRACTED, populate note with the note of the manual entry and
	 * result with the id of the job task
	 * 
	 * @param db
	 * @param listObjects
	 * @return true when the check completed
	 * @throws Exception
	 */
	private Boolean extractApps(SvReader db, List<DbDataObject> listObjects) throws Exception {
		// Turns true only when every row was read; a failure throws instead of returning false.
		Boolean result = false;
		ResultSet rs = null;
		PreparedStatement ps = null;
		try {
			// 76 is the object type of the job task
			DbDataObject jobTask = db.getObjectById(dbo.getParent_id(), 76L, new DateTime());
			// ps is null when passed, so the statement is taken back from the result set to be
			// closed in finally.
			rs = getFICToExtractFromDb(jobTask, db, ps, rs);
			ps = (PreparedStatement) rs.getStatement();
			while (rs.next()) {
				String isAppFound = rs.getString("APP_FOUND");
				// Rows for manual entries with no submitted application carry APP_NOT_FOUND and
				// are skipped.
				if (isAppFound != null && isAppFound.equals("APP_FOUND"))
					for (DbDataObject dob : listObjects) {
						Long d = rs.getLong("OBJECT_ID");
						// Every object with the same id is updated, so duplicates in the list all
						// become EXTRACTED.
						if (((Long) dob.getVal("SVAROG_OBJ_ID")).compareTo(d) == 0) {
							dob.setStatus("EXTRACTED");
							dob.setVal("NOTE", rs.getString("NOTE"));
							// RESULT holds the job task's id, not the task object's.
							dob.setVal("RESULT", jobTask.getObject_id().toString());
						}
					}
			}
			result = true;
		} catch (Exception e) {
			log4j.error("Could not get JobTask", e);
			// Any failure, including a null result set from the query helper, is rethrown with the
			// instance user.
			throw new StribogException("Could not get JobTask", db.getInstanceUser(), e);
		} finally {
			// rs is checked for null because a failed query leaves it null.
			if (rs != null && !rs.isClosed())
				rs.close();
			if (ps != null)
				ps.close();
		}
		return result;
	}

	/**
	 * Returns an open result set, or null after logging a failure; the caller closes it and its
	 * statement.
	 */
	private ResultSet getFICToExtractFromDb(DbDataObject jobTask, SvReader dbu, PreparedStatement ps, ResultSet rs) {
		String extractionCodeParam = "";
		String params = String.valueOf(jobTask.getVal("PARAMS"));
		// PARAMS is read as name=value pairs split on semicolons, e.g.
		// "a=1;params.task.extraction_import_code=X7" yields X7; if the name repeats the last
		// value wins, and if it is absent the empty string is bound.
		List<String> paramsList = Arrays.asList(params.split("\\;"));
		for (int i = 0; i < paramsList.size(); i++) {
			String temp_param = paramsList.get(i);
			if (temp_param.contains("=")) {
				// The limit -1 keeps an empty trailing value, so splitParam always has a second
				// element.
				String[] splitParam = temp_param.split("=", -1);
				String paramName = splitParam[0];
				// A pair with nothing after the equals sign, such as "name=", gives an empty value.
				String paramValue = splitParam[1];
				if (paramName != null && paramName.equals("params.task.extraction_import_code")) {
					extractionCodeParam = paramValue;
				}
			}
		}
		try {
			DateTime dt_insert = new DateTime();
			Connection conn = dbu.dbGetConn();
			// Manual entries valid at the given time are left-joined by FIC to submitted
			// applications whose own rows and farmer rows are current at SYSDATE.
			String sqlStatement = "SELECT man.NOTE, app.FIC, APP.OBJECT_ID, CASE WHEN app.app_id IS NULL THEN 'APP_NOT_FOUND' ELSE 'APP_FOUND' END   app_found"
					+ " FROM " + SvConf.getDefaultSchema() + ".EXTR_MANUAL_ADD man"
							+ "      LEFT JOIN "
					+ "     (SELECT FARM.FIC, APP.OBJECT_ID, APP.APP_ID"
					+ "        FROM " + SvConf.getDefaultSchema() + ".vfarmer farm"
					+ "            INNER JOIN " + SvConf.getDefaultSchema() + ".vapplication app ON farm.object_id = APP.PARENT_ID"
					+ "     WHERE     SYSDATE BETWEEN FARM.DT_INSERT AND FARM.DT_DELETE"
					+ "          AND SYSDATE BETWEEN APP.DT_INSERT AND app.DT_DELETE"
					+ "         AND app.status = 'SUBMITTED') app" + "   ON man.fic = app.fic"
					+ " WHERE ? BETWEEN man.dt_insert AND man.dt_delete and EXTRACTION_IMPORT_CODE=?";
			ps = conn.prepareStatement(sqlStatement);
			// The first parameter is the current time, the second the import code.
			ps.setTimestamp(1, new Timestamp(dt_insert.getMillis()));
			ps.setString(2, extractionCodeParam);
			ps.execute();
			rs = ps.getResultSet();
			return rs;
		} catch (Exception e) {
			log4j.error("Something went wrong in getFICToExtractFromDb()! Please check..", e);
			return null;
		}

	}

}
