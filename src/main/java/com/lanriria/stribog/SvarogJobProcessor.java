/*
 * Builds the child records of a stored job through one Svarog core, opened from a token with
 * auto-commit off. generateObjects collects the job's target objects from a query attached to its
 * job type, and generateJobTasks copies the job type's linked task types into ordered job tasks.
 * generateTasks expands those job tasks into task records chained by dependency, and
 * invalidateOldData deletes all three layers. Each job method opens its own reader and writer on
 * the shared core, plus a workflow where it moves the job, and releases them in finally. Statuses
 * order the steps: generateJobTasks moves the job to JT_GEN, and generateTasks requires JT_GEN,
 * then moves it to TASK_GEN.
 */
package com.lanriria.stribog;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.lanriria.svarog.SvCore;
import com.lanriria.svarog.SvException;
import com.lanriria.svarog.SvFileStore;
import com.lanriria.svarog.SvReader;
import com.lanriria.svarog.SvWorkflow;
import com.lanriria.svarog.SvWriter;
import com.lanriria.svarog_common.DbDataArray;
import com.lanriria.svarog_common.DbDataObject;
import com.lanriria.svarog_common.DbQueryExpression;
import com.lanriria.svarog_common.DbSearchExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;

public class SvarogJobProcessor{
	List<ISvarogJob> jobList = new ArrayList<ISvarogJob>();
	String svToken = "";
	/**
	 * Shared by every method below, which each derive their reader from it; only shutdown releases
	 * it.
	 */
	SvCore svcore;

	public SvarogJobProcessor(String svToken) throws StribogException {		
		this.svToken = svToken;
		try {
			svcore = new SvReader(svToken);
			svcore.dbSetAutoCommit(false);			
		} catch (SvException e) {
			// If the SvReader constructor itself fails, svcore is still null, so the exception
			// carries a null user.
			throw new StribogException("Exception caught during get of connection.",svcore != null ? svcore.getInstanceUser() : null,e);							
		} 

	}

	/**
	 * Creates one type-77 row under the job for each object found by the query stored as the first
	 * attachment of the job's type (type 71, the job's parent). The job moves to OBJ_GEN before
	 * the query runs. Only SvException is wrapped, so an empty attachment list fails at get(0)
	 * with an exception that passes through unwrapped.
	 */
	public void generateObjects(DbDataObject jobObject) throws StribogException {
		SvReader db = null;
		SvWriter svw=null;
				
		SvWorkflow workflow = null;
		try {
			db = new SvReader(svcore);
			db.dbSetAutoCommit(false);
			svw = new SvWriter(db);
			workflow = new SvWorkflow(svcore);

			SvarogJob job = new SvarogJob();
			job.setSvObject(jobObject);

			ArrayList<DbDataObject> objectsToSave = new ArrayList<DbDataObject>();

			Long parentId = jobObject.getParent_id();
			workflow.moveObject(jobObject, "OBJ_GEN", false);			
			DbDataObject jobType = db.getObjectById(parentId, 71L,
					new DateTime());
			SvFileStore dbfs = new SvFileStore(svcore);			
			DbDataArray files = dbfs.getFiles(jobType, "ATTACHMENT",
					new DateTime());
			DbDataObject searchFile = files.getItems().get(0);
			byte[] bytes = dbfs.getFileAsByte(searchFile);
			// The attachment bytes are decoded with the platform default charset.
			String searchText = new String(bytes);
			// PARAMS holds name=value pairs separated by ';', and each trimmed name is replaced
			// literally (not as a regex) by its trimmed value. Example: "@A=5; @B=x" turns every
			// "@A" into "5" and every "@B" into "x". Entries without '=' are skipped, "N=" yields
			// an empty value because of the -1 limit, "N=a=b" uses only "a", and a null PARAMS
			// becomes "null", which replaces nothing.
			String params = String.valueOf(jobObject.getVal("PARAMS"));
			List<String> paramsList = Arrays.asList(params.split("\\;"));
			for (int i = 0; i < paramsList.size(); i++) {
				String temp_param = paramsList.get(i);
				if (temp_param.contains("=")) {
					String splitedParam[] = temp_param.split("=", -1);
					String paramName = splitedParam[0];
					String paramValue = splitedParam[1];
					searchText = searchText.replace(paramName.trim(),
							paramValue.trim());
				}
			}
			JsonObject jobj = new JsonObject();
			Gson gson = new Gson();
			jobj = gson.fromJson(searchText, JsonObject.class);

			DbSearchExpression dbSearch = new DbSearchExpression();
			DbQueryExpression dbq = new DbQueryExpression();
			DbDataArray dbarr = new DbDataArray();

			// The query kind is chosen by the top-level key the text starts with: a search
			// expression runs against the type in JOB_OBJECT_TYPE, while a query expression needs
			// no type. Any other text leaves dbarr empty, so nothing is saved.
			if (searchText.trim().startsWith("{\"com.lanriria.svarog_common.DbSearchExpression\":")) {						
				dbSearch.fromJson(jobj);
				Long jobObjectType = Long.valueOf(String.valueOf(jobObject
						.getVal("JOB_OBJECT_TYPE")));
				dbarr = db.getObjects(dbSearch, jobObjectType, new DateTime(),
						0, 0);
			} else if (searchText.trim().startsWith(
					"{\"com.lanriria.svarog_common.DbQueryExpression\":")) {				
				dbq.fromJson(jobj);
				dbarr = db.getObjects(dbq, 0, 0);
			}
			ArrayList<DbDataObject> objects = dbarr.getItems();			

			for (int i = 0; i < objects.size(); i++) {
				DbDataObject currObjToSave = new DbDataObject();
				currObjToSave.setObject_type(77L);
				currObjToSave.setParent_id(jobObject.getObject_id());
				currObjToSave.setVal("SVAROG_OBJ_ID", objects.get(i)
						.getObject_id());
				currObjToSave.setVal("RESULT", "");
				objectsToSave.add(currObjToSave);
			}

			if (objectsToSave.size() > 0) {
				DbDataArray list = new DbDataArray();
				for (int i = 0; i < objectsToSave.size(); i++) {
					list.addDataItem(objectsToSave.get(i));
					// Saves and commits when i is a multiple of 1000 or at the last item. Example
					// with 2500 rows: batches of 1 (i=0), 1000, 1000 and 499, each committed
					// alone, so a later failure leaves earlier batches stored.
					if ((i % 1000 == 0)
							|| ((i + 1 == objectsToSave.size()))) {
						svw.saveObject(list, true);
						svw.dbCommit();
						list.setItems(new ArrayList<DbDataObject>());
					}
				}
			}
			
		} 
		catch (SvException e) {
			throw new StribogException("Exception caught",svcore.getInstanceUser(),e);
		}
		 finally {
			 if(db!=null)
				 db.release();
			 if(svw!=null)
				 svw.release();
				if(workflow!=null)
					workflow.release();
		}
	
	}	

	/**
	 * Deletes in dependent order: the type-77 rows, then the type-74 tasks under each type-76 job
	 * task, then the job tasks. The job tasks are listed before they are deleted, so their
	 * children can still be found. Each delete commits on its own, so a failure partway leaves the
	 * earlier deletes in place.
	 */
	public void invalidateOldData(DbDataObject jobObject) throws StribogException {

		SvReader db = null;
		SvWriter svw = null;
		try {
			db = new SvReader(svcore);
			db.dbSetAutoCommit(false);
			svw = new SvWriter(db);
			DateTime currDate = new DateTime();
			Boolean cleaned = false;
			cleaned = cleanChildObjects(svw, jobObject, 77L, currDate);

			if (!cleaned) {
				throw new StribogException("Could not clean job objects",db.getInstanceUser());

			}
			DbDataArray jobTasks = db.getObjectsByParentId(
					jobObject.getObject_id(), 76L, currDate, 0, 0);
			for (DbDataObject dbo : jobTasks.getItems()) {
				cleaned = cleanChildObjects(svw, dbo, 74L, currDate);
				if (!cleaned) {
					throw new StribogException("Could not clean tasks for job_task " + dbo.getObject_id(),db.getInstanceUser());					
				}
			}
			cleaned = cleanChildObjects(svw, jobObject, 76L, currDate);

			if (!cleaned) {
				throw new StribogException("Could not clean job tasks",db.getInstanceUser());					
			}
		} catch (Exception e) {
			throw new StribogException("Exception caught",svcore.getInstanceUser(),e);
		} finally {
			 if(db!=null)
				 db.release();
			 if(svw!=null)
				 svw.release();
			
		}
	}

	/**
	 * Either returns true after deleting and committing, or throws a StribogException wrapping the
	 * SvException.
	 */
	public Boolean cleanChildObjects(SvWriter svw, DbDataObject parent,
			Long objType, DateTime currDate) throws StribogException {	
		try {
			svw.deleteObjectsByParent(parent, objType, false);
			svw.dbCommit();
			return true;
		} catch (SvException e) {
			throw new StribogException("Exception caught during cleaning of objects", svw.getInstanceUser(),e);
		}
	}

	/**
	 * Creates one type-76 job task for each valid task type (73) linked to the job's type through
	 * LINK_JOB_TASK. EXEC_ORDER follows the link query's order starting at 1, and every job task
	 * after the first gets IS_DEPENDENT=PREV, so they form one chain. Rows are committed in
	 * batches before the move to JT_GEN, which is committed separately.
	 */
	public void generateJobTasks(DbDataObject jobObject) throws StribogException {
		SvReader db = null;
		SvWriter svw=null;		
		SvWorkflow workflow=null;
		try {

			db = new SvReader(svcore);
			db.dbSetAutoCommit(false);
			svw = new SvWriter(db);
			workflow = new SvWorkflow(db);
			ArrayList<DbDataObject> objectsToSave = new ArrayList<DbDataObject>();
			Long parentId = jobObject.getParent_id();
			DbDataObject jobType = db.getObjectById(parentId, 71L,
					new DateTime());
			DbDataObject linkBetweenJobAndTask = SvReader.getLinkType("LINK_JOB_TASK", 71L, 73L);
			DbDataArray linkedTasks = db.getObjectsByLinkedId(jobType.getObject_id(), 71L, linkBetweenJobAndTask, 73L, true, new DateTime(), 0, 0, "VALID");
						
			
			ArrayList<DbDataObject> objects = linkedTasks.getItems();

			for (int i = 0; i < objects.size(); i++) {
				DbDataObject currObjToSave = new DbDataObject();
				currObjToSave.setObject_type(76L);
				currObjToSave.setParent_id(jobObject.getObject_id());
				currObjToSave.setVal("TASK_TYPE", objects.get(i).getObject_id());
				currObjToSave.setVal("EXEC_ORDER", i + 1);
				currObjToSave.setVal("PARAMS", objects.get(i).getVal("PARAMS"));
				if(i>0)
					currObjToSave.setVal("IS_DEPENDENT", "PREV");
				objectsToSave.add(currObjToSave);
			}

			if (objectsToSave.size() > 0) {
				DbDataArray list = new DbDataArray();
				for (int i = 0; i < objectsToSave.size(); i++) {
					list.addDataItem(objectsToSave.get(i));					
					if ((i % 1000 == 0)
							|| ((i + 1 == objectsToSave.size()))) {
						svw.saveObject(list, true);
						svw.dbCommit();
						list.setItems(new ArrayList<DbDataObject>());
					}
				}
			}

			workflow.moveObject(jobObject, "JT_GEN", false);
			workflow.dbCommit();			
		} 
		catch (Exception e) {
			throw new StribogException("Exception caught",svcore.getInstanceUser(),e);
		} finally {
			 if(db!=null)
				 db.release();
			 if(svw!=null)
				 svw.release();
			 if(workflow!=null)
				 workflow.release();
		}

	}

	/**
	 * Job tasks are sorted by EXEC_ORDER, which sets the order the dependency chains follow. The
	 * job must be in JT_GEN and moves to TASK_GEN after the records are saved.
	 */
	public void generateTasks(DbDataObject jobObject) throws StribogException {
		SvReader db = null;
		SvWriter svw =null;		
		SvWorkflow workflow = null;
		try {
			db = new SvReader(svcore);
			db.dbSetAutoCommit(false);
			svw = new SvWriter(db);
			workflow = new SvWorkflow(db);
			if (!jobObject.getStatus().equals("JT_GEN"))
				throw new StribogException("Job is not in valid status",db.getInstanceUser());
			LinkedHashMap<DbDataObject, DbDataObject> dependencyList = new LinkedHashMap<DbDataObject, DbDataObject>();
			Long parentId = jobObject.getParent_id();
			DbDataObject jobType = db.getObjectById(parentId, 71L,
					new DateTime());
			
			DbDataArray assignedTasks = db.getObjectsByParentId(
					jobObject.getObject_id(), 76L, new DateTime(), 0, 0, null);
			ArrayList<DbDataObject> taskList = assignedTasks
					.getSortedItems("EXEC_ORDER");

			DbDataArray jobObjects = db.getObjectsByParentId(
					jobObject.getObject_id(), 77L, new DateTime(), 0, 0, null);
			ArrayList<DbDataObject> objectsList = jobObjects.getItems();

			// GLOBAL gives one record per job task for the whole job; any other value, or none,
			// gives one per job task for each type-77 row.
			if (jobType.getVal("EXECUTION_TYPE") != null
					&& jobType.getVal("EXECUTION_TYPE").equals("GLOBAL")) {
				dependencyList = getGlobalData(taskList, objectsList);
			} else
				dependencyList = getIndividualData(taskList, objectsList);

			Boolean isInsertSuccess = recursiveInsert(dependencyList, svw);
			if (!isInsertSuccess) {
				throw new StribogException("Could not generate tasks properly", db.getInstanceUser());			
			}
			workflow.moveObject(jobObject, "TASK_GEN");
		}
		catch (Exception e) {
			throw new StribogException("Exception caught",svcore.getInstanceUser(),e);
		} finally {
			 if(db!=null)
				 db.release();
			 if(svw!=null)
				 svw.release();
			 if(workflow!=null)
				 workflow.release();
		}
	}

	/**
	 * A record depends on the one built just before it when its job task is IS_DEPENDENT=PREV; the
	 * first never does. Example: t1, t2(PREV), t3 give t1→none, t2→t1's record, t3→none.
	 */
	private LinkedHashMap<DbDataObject, DbDataObject> getGlobalData(
			ArrayList<DbDataObject> taskList, ArrayList<DbDataObject> objectsList) {
		LinkedHashMap<DbDataObject, DbDataObject> data = new LinkedHashMap<DbDataObject, DbDataObject>();
		DbDataObject previousObject = new DbDataObject();
		for (int j = 0; j < taskList.size(); j++) {
			DbDataObject currObjToSave = new DbDataObject();
			currObjToSave.setObject_type(74L);
			currObjToSave.setParent_id(taskList.get(j).getObject_id());
			currObjToSave.setVal("PARAMS", taskList.get(j).getVal("PARAMS"));
			currObjToSave.setVal("RESULT", "PENDING");
			String dependancyVal = (String) taskList.get(j).getVal(
					"IS_DEPENDENT");
			if (dependancyVal != null && dependancyVal.equals("PREV")) {
				if(j>0)
					data.put(currObjToSave, previousObject);
				else
					data.put(currObjToSave, null);
			}

			else
				data.put(currObjToSave, null);
			previousObject = currObjToSave;
		}
		return data;
	}

	/**
	 * Each record carries its object's id in TASK_OBJ_ID. Chains stay within one object because j
	 * restarts per object and j=0 never gets a predecessor. Example: objects o1, o2 and tasks t1,
	 * t2(PREV) give (o1,t2)→(o1,t1) and (o2,t2)→(o2,t1), with both t1 records free.
	 */
	private LinkedHashMap<DbDataObject, DbDataObject> getIndividualData(
			ArrayList<DbDataObject> taskList, ArrayList<DbDataObject> objectsList) {
		LinkedHashMap<DbDataObject, DbDataObject> data = new LinkedHashMap<DbDataObject, DbDataObject>();
		DbDataObject previousObject = new DbDataObject();
		for (int i = 0; i < objectsList.size(); i++) {
			for (int j = 0; j < taskList.size(); j++) {
				DbDataObject currObjToSave = new DbDataObject();
				currObjToSave.setObject_type(74L);
				currObjToSave.setParent_id(taskList.get(j).getObject_id());
				currObjToSave.setVal("PARAMS",
						taskList.get(j).getVal("PARAMS"));
				currObjToSave.setVal("RESULT", "PENDING");
				currObjToSave.setVal("TASK_OBJ_ID", objectsList.get(i).getObject_id());
				String dependancyVal = (String) taskList.get(j).getVal(
						"IS_DEPENDENT");
				if (dependancyVal != null && dependancyVal.equals("PREV")){
					if(j>0)
						data.put(currObjToSave, previousObject);
					else
						data.put(currObjToSave, null);
				}
				else
					data.put(currObjToSave, null);
				previousObject = currObjToSave;
			}
		}
		return data;
	}
	
	
	/**
	 * Saves the map in passes. A key is pending while its object id is null or 0. It is saved once
	 * it has no dependency, or once its dependency has a positive id, which then goes into
	 * DEPENDENT_TASK_ID. Keys whose dependency is still unsaved wait for the next pass. Each pass
	 * saves what it collected, so the keys waiting on it can follow in the next pass.
	 */
	public Boolean recursiveInsert(LinkedHashMap<DbDataObject, DbDataObject> tasksToInsert, SvWriter svw) {
		// Keys are the records to save; each value is the record that key waits for, or null.
		Set<DbDataObject> dbit = tasksToInsert.keySet();		
		Integer counter = 0;
		Boolean retval = true;
		Boolean continueRecursive = false;
		if (dbit.size() > 0) {

			Iterator<DbDataObject> iterator = dbit.iterator();

			DbDataArray list = new DbDataArray();
			
			while (iterator.hasNext()) {
				DbDataObject currDbo = iterator.next();
				// Keys that already have an id were saved in an earlier pass and are skipped.
				if(currDbo.getObject_id()==null||currDbo.getObject_id()==0){
					DbDataObject parDbo = tasksToInsert.get(currDbo);
					if (parDbo != null) {
						if(parDbo.getObject_id()!=null && parDbo.getObject_id() > 0) {
							currDbo.setVal("DEPENDENT_TASK_ID", parDbo.getObject_id());					
							list.addDataItem(currDbo);
							counter++;												
						} else {
							// A deferred key is not counted, so counter tracks only keys queued in
							// this pass.
							continueRecursive = true;
						}							
					} else {
						list.addDataItem(currDbo);
						counter++;
					}			
					if ((counter % 1000 == 0) || (counter == dbit.size())) {
						try {
							svw.saveObject(list, true);						
						} catch (SvException e) {
							retval = false;
							break;
						} 							
						list.setItems(new ArrayList<DbDataObject>());
					}
				}
			}			
			// Saves what is left after the loop, so the next pass sees these keys as saved.
			if (retval && list.getItems().size() > 0) {
				try {
					svw.saveObject(list, true);
				} catch (SvException e) {
					retval = false;
				}
			}
		}
		
		// Another pass runs only if some key waited on an unsaved predecessor and no save failed.
		if(retval) {
			if(continueRecursive)
				retval = recursiveInsert(tasksToInsert, svw);
		}
		
		return retval;
	}	
	

	/**
	 * Releases the core shared by all methods; no job method can run after this.
	 */
	public void shutdown() {		
		if(svcore!=null)
			svcore.release();
		
	}
	
}
