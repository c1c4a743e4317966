/*
 * Declares a unit of job work that is run as a Callable. Before it runs, callers give it a worker,
 * a task object, the objects to process, an SvCore, a token, a rule and any extra parameters. The
 * Future it was submitted under can be stored on the task through setFuture.
 */
package com.lanriria.stribog;

import com.lanriria.stribog.Workers.ISvarogWorker;
import com.lanriria.svarog.SvCore;
import com.lanriria.svarog_common.DbDataObject;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public interface ISvarogTask extends Callable{

	public void setFuture(Future fut);

	public Future getFuture();
	
	public String getTaskType();

	public String setTaskType();

	// Gets task object
	public DbDataObject getSvObject();

	// set task object
	public void setSvObject(DbDataObject dbo);

	public void setWorker(ISvarogWorker worker);

	public ISvarogWorker getWorker();

	public void setId(String id);

	public String getId();

	/**
	 * The task implementations read only the first element of this list, as the reference to the
	 * application being processed.
	 */
	public void setObjects(List<DbDataObject> objectsToProcess);

	public void setConnection(Connection conn);

	public Connection getConnection();

	public void setSvCore(SvCore svcore);

	public SvCore getSvCore();

	public void setSvToken(String svarogToken);

	public String getSvToken();

	public void setTaskDetails(ArrayList<DbDataObject> details);

	public ArrayList<DbDataObject> getTaskDetails();
	public DbDataObject getRuleDbo();
	public void setRuleDbo(DbDataObject dboRule);
	public LinkedHashMap<Object, Object> getAdditionalParams();
	public void setAdditionalParams(LinkedHashMap<Object, Object> params);

}
