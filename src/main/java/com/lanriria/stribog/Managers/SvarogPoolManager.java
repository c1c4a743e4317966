/*
 * Keeps an in-memory queue of runnable tasks that is filled from the database, and writes finished
 * tasks back to it. pollTasks queries VALID tasks under TASK_GEN jobs and locks each one by id. It
 * turns each into a typed ISvarogTask through generateTaskByType and moves it to QUEUED, and only
 * after a commit appends it to taskList, where getTasks hands tasks out and returnTaskToPool takes
 * them back. Finished tasks pass through purgeFinishedTasks into tasksToBeCleaned, and
 * cleanPurgedTasks later saves them as FINISHED in one batch. setWorkManager must be called before
 * pollTasks runs while tasks are queued.
 */
package com.lanriria.stribog.Managers;

import com.lanriria.stribog.ISvarogTask;
import com.lanriria.stribog.StribogException;
import com.lanriria.stribog.SvarogAutoApproveTask;
import com.lanriria.stribog.SvarogCalculationTask;
import com.lanriria.stribog.SvarogExtractionAdHoc;
import com.lanriria.stribog.SvarogExtractionRandomTask;
import com.lanriria.stribog.SvarogExtractionRankTask;
import com.lanriria.stribog.SvarogProcessPaymentTask;
import com.lanriria.stribog.SvarogRankingTask;
import com.lanriria.stribog.SvarogSelectionPaymentTask;
import com.lanriria.stribog.SvarogTask;
import com.lanriria.stribog.SvarogTransitionTask;
import com.lanriria.stribog.Workers.ISvarogWorker;
import com.lanriria.svarog.SvException;
import com.lanriria.svarog.SvLock;
import com.lanriria.svarog.SvReader;
import com.lanriria.svarog.SvWorkflow;
import com.lanriria.svarog.SvWriter;
import com.lanriria.svarog_common.DbDataArray;
import com.lanriria.svarog_common.DbDataObject;
import com.lanriria.svarog_common.DbQueryExpression;
import com.lanriria.svarog_common.DbQueryObject;
import com.lanriria.svarog_common.DbSearchCriterion;
import com.lanriria.svarog_common.DbSearchExpression;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

/**
 * Methods of one instance share its reader, writer and workflow, the two concurrent queues and the
 * rule caches, so each polling or cleaning round ends in its own commit or rollback.
 */
public class SvarogPoolManager implements ISvarogPoolManager {

	final static Logger log4j = LogManager.getLogger(SvarogPoolManager.class.getName());

	SvReader svr;
	SvWriter svw;
	SvWorkflow workflow;
	/**
	 * The calculation and ranking rules are loaded on first use by generateTaskByType and reused
	 * by every later task of that type.
	 */
	DbDataObject DboCalcRule;
	DbDataObject DboRankRule;
	DbDataObject DboExtractionRandomRule;
	DbDataObject DboExtractionRankRule;
	/**
	 * Shared between pollTasks and the callers of getTasks and returnTaskToPool; tasks enter it
	 * only after a committed poll or when they are handed back.
	 */
	ConcurrentLinkedQueue<ISvarogTask> taskList = new ConcurrentLinkedQueue<ISvarogTask>();
	DbDataObject dbtJobTask, dbtTaskType, dbtJobObject, dbtJob, dblJobObjectWithTask;
	ISvarogWorkerManager workManager;
	/**
	 * Caps how many queried tasks one poll examines; the loop uses the smaller of this value and
	 * the result size.
	 */
	int pollNumber = 10000;
	/**
	 * A poll queries the database only while taskList holds at most this many tasks; with 0 that
	 * means only when the queue is empty.
	 */
	int minPoolSize = 0;
	/**
	 * Filled by purgeFinishedTasks and drained by cleanPurgedTasks; a failed clean round puts its
	 * tasks back here.
	 */
	ConcurrentLinkedQueue<ISvarogTask> tasksToBeCleaned = new ConcurrentLinkedQueue<>();

	/**
	 * Transition rules found by RULE_NAME in generateTaskByType, shared by the four
	 * parameter-driven task types, so each distinct name is queried once per manager.
	 */
	List<DbDataObject> rules = new ArrayList<>();

	/**
	 * Runs with auto-commit off, so every change made through svr and svw stays pending until an
	 * explicit commit. If setup fails the constructor throws.
	 */
	public SvarogPoolManager(String token) throws StribogException {
		try {
			svr = new SvReader(token);
			svr.dbSetAutoCommit(false);
			svw = new SvWriter(svr);
			workflow = new SvWorkflow(svr);
			// pollTasks later uses these metadata objects as the types for reading job tasks, task
			// types, job objects and jobs by id.
			dbtJobTask = svr.getObjectById(76L, 50L, new DateTime());
			dbtTaskType = svr.getObjectById(73L, 50L, new DateTime());
			dbtJobObject = svr.getObjectById(77L, 50L, new DateTime());
			dbtJob = svr.getObjectById(72L, 50L, new DateTime());

			dblJobObjectWithTask = SvReader.getLinkType("LINK_JOB_OBJECT_WITH_TASK", 77L, 74L);
		} catch (SvException e) {
			throw new StribogException("could not set up the pool manager", svr != null ? svr.getInstanceUser() : null, e);
		}
	}

	@Override
	public List<ISvarogTask> getTasks(Integer numTasks) {
		// Takes up to numTasks tasks from the head of the queue, in the order they were added;
		// numTasks must not be null, and 0 or less gives an empty list. counter counts polls, so a
		// poll that loses a race to another consumer and gets null still uses up one slot.
		List<ISvarogTask> tasksToReturn = new ArrayList<ISvarogTask>();
		Integer counter = 0;
		while (taskList.peek() != null && counter < numTasks) {
			ISvarogTask currTask = taskList.poll();
			if (currTask != null)
				tasksToReturn.add(currTask);
			counter++;

		}

		return tasksToReturn;
	}

	@Override
	public Boolean returnTaskToPool(ISvarogTask task) {
		// The task is appended at the tail, so it is handed out after every task already waiting;
		// the result is always true.
		taskList.add(task);
		return true;
	}

	@Override
	public int pollTasks() {
		int fetchedTasks = 0;
			ArrayList<ISvarogTask> svList = new ArrayList<>();
			ArrayList<String> lockedKeys = new ArrayList<>();
			try {
			// While more tasks are waiting, nothing is queried, and the method only reports the
			// queue size below.
			if(taskList.size()<=minPoolSize)
			{
				DbDataArray dbarr = getObjectsToProcess(svr);
				ArrayList<DbDataObject> dbTaskList = dbarr.getItems();
				// Tasks are tried in query order; a task whose lock is held elsewhere is skipped
				// this round, stays VALID and can be picked up by a later poll.
				for (int i = 0; i < Integer.min(pollNumber, dbTaskList.size()); i++) {
					Boolean locked = SvLock.getLock("PM-TASK-" + dbTaskList.get(i).getObject_id(), false);
					if (locked) {
						lockedKeys.add("PM-TASK-" + dbTaskList.get(i).getObject_id());
						/*
						 * If the task has DependentTaskId check the dependent
						 * task status and execute only if is finished, otherwise
						 * return the task in the queue
						 */
						DbDataObject currTask = dbTaskList.get(i);
						// String.valueOf on a missing value yields the text "null", not a null
						// reference, so that literal is tested alongside empty; any other text
						// must parse as a long or NumberFormatException ends this poll.
						String dependentId = String.valueOf(currTask.getVal("DEPENDENT_TASK_ID"));
						if(dependentId!=null && !dependentId.equals("") && !dependentId.equals("null"))
						{
							Long dependentTaskId = Long.valueOf(dependentId);
							DbDataObject dependentObject = svr.getObjectById(dependentTaskId, 74L, new DateTime());
							// A missing dependent object is only logged, and the task goes on as
							// if it had no dependency. A dependent in any status other than
							// FINISHED releases the lock and leaves the task VALID for a later
							// poll.
							if(dependentObject!=null)
							{
								if(!dependentObject.getStatus().equals("FINISHED")){
									SvLock.releaseLock("PM-TASK-" + dbTaskList.get(i).getObject_id());
									continue;
								}
							}
							else {
								log4j.error("Can't fetch dependent object although DEPENDENT_TASK_ID exists! Object id:"+dependentId);
							}
						}
						
						ISvarogTask svt = null;
						// The task's parent is read as a job task, and its TASK_TYPE id selects
						// the task type record that generateTaskByType switches on.
						DbDataObject parent = svr.getObjectById(dbTaskList.get(i).getParent_id(),
								dbtJobTask.getObject_id(), new DateTime());
						if (parent != null) {
							// parent job task

							// Get Task_Type
							Long tasktypeId = (Long) parent.getVal("TASK_TYPE");
							DbDataObject taskType = svr.getObjectById(tasktypeId, dbtTaskType.getObject_id(),
									new DateTime());

							// get(TASK_TYPE) and generate the needed
							// task
							svt = generateTaskByType(svr, taskType, parent, svt);
							// generateTaskByType either returns a task or throws, so svt is set
							// here; a throw ends the whole poll through the catch below.
							svt.setSvObject(dbTaskList.get(i));
							Long objId = (Long) dbTaskList.get(i).getVal("TASK_OBJ_ID");
							DbDataArray linkedObjects = new DbDataArray();
							// With TASK_OBJ_ID set, the task works on that one job object. Without
							// it, the task gets every child of the job above the job task, read by
							// parent id.
							if (objId != null) {
								DbDataObject dbo = svr.getObjectById(objId, dbtJobObject.getObject_id(), new DateTime());
								linkedObjects.addDataItem(dbo);
							} else {
								Long jobParentId = parent.getParent_id();
								DbDataObject jobParentObject = svr.getObjectById(jobParentId, dbtJob.getObject_id(),
										new DateTime());
								DbDataArray linkedObjectsArray = svr.getObjectsByParentId(jobParentObject.getObject_id(),
										77L, new DateTime(), 0, 0,null);
								linkedObjects = linkedObjectsArray;

							}

							svt.setObjects(linkedObjects.getItems());
							// The id is TASK- followed by the database object id; object 4711
							// gives TASK-4711.
							svt.setId("TASK-" + dbTaskList.get(i).getObject_id());
							
							// Move the Task status to QUEUED
							workflow.moveObject(dbTaskList.get(i), "QUEUED", false);
							
							svList.add(svt);
							fetchedTasks++;
						} else {
							// Without a parent the task's status is not moved, so it stays VALID
							// and later polls meet it and log it again.
							log4j.error("Can't fetch parent object! Object id:" + dbTaskList.get(i).getParent_id());
						}
					}
				}
				// Status moves and task creation are committed together; tasks reach the in-memory
				// queue only after the commit succeeds, and on an exception nothing from this
				// round is queued.
				svr.dbCommit();
				taskList.addAll(svList);

			}

		} catch (Exception e) {
			try {
				// A failed round reports 0 fetched and drops svList, and the rollback undoes its
				// QUEUED moves, so those tasks come back as VALID.
				fetchedTasks = 0;
				log4j.error("Error polling tasks", e);
				svr.dbRollback();
			} catch (SvException ex) {
				log4j.error("Can't rollback transaction",ex);
			}
		} finally {
			// Released only after the commit or rollback, so another poller that gets a lock next
			// sees the task's new status.
			for (String lockedKey : lockedKeys)
				SvLock.releaseLock(lockedKey);
		}
		// While the queue is not empty the result is never 0, because a round that fetched nothing
		// reports the queue size instead. For example, 0 fetched with 3 waiting returns 3, while 2
		// fetched with 5 waiting returns 2.
		if (taskList.size() > 0) {
			if(fetchedTasks == 0)
				fetchedTasks=taskList.size();
			// Only a work manager whose class is exactly SvarogInterruptWorkerManager is notified,
			// not a subclass. workManager must be set, or this line throws whenever tasks are
			// queued.
			if (workManager.getClass().equals(SvarogInterruptWorkerManager.class)) {
				((SvarogInterruptWorkerManager) workManager).notifyNewTasks();
			}

		}
		return fetchedTasks;

	}

	@Override
	public Boolean purgeFinishedTasks(LinkedHashMap<ISvarogWorker, List<ISvarogTask>> finishedTaskList) {
		// Flattens every worker's list into tasksToBeCleaned without regard to which worker
		// finished them; nothing is written to the database here, and the result is always true.
		try {

			try {
				Collection<List<ISvarogTask>> tasks = finishedTaskList.values();
				Iterator<List<ISvarogTask>> taskIt = tasks.iterator();
				while (taskIt.hasNext()) {
					List<ISvarogTask> currTaskList = taskIt.next();
					for (ISvarogTask currTask : currTaskList) {
						tasksToBeCleaned.add(currTask);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {

			e.printStackTrace();
		}
		return true;
	}

	@Override
	public Boolean cleanPurgedTasks() {
		// Returns true only when at least one task was drained and the commit succeeded; with an
		// empty queue it still commits and returns false.
		Boolean retval = false;
		ArrayList<ISvarogTask> cleanedTasks = new ArrayList<>();
		ArrayList<DbDataObject> taskDetailsToMassUpdate = new ArrayList<>();
		try {
			ArrayList<DbDataObject> tasksToMassUpdate = new ArrayList<>();
			while (tasksToBeCleaned.peek() != null) {
				retval = true;
				ISvarogTask currTask = tasksToBeCleaned.poll();
				cleanedTasks.add(currTask);
				DbDataObject currDbo = currTask.getSvObject();
				// A task without a database object is drained but not saved, and its details are
				// skipped as well; after a failure it is requeued with the rest.
				if (currDbo != null) {
					currDbo.setStatus("FINISHED");
					tasksToMassUpdate.add(currDbo);
					if (currTask != null && currTask.getTaskDetails() != null)
						taskDetailsToMassUpdate.addAll(currTask.getTaskDetails());
				}
			}
			DbDataArray taskDbArray = new DbDataArray();
			taskDbArray.setItems(tasksToMassUpdate);
			DbDataArray taskDetDbArray = new DbDataArray();
			taskDetDbArray.setItems(taskDetailsToMassUpdate);
			// Details are saved after the tasks, and only when some task was saved; both go
			// through svw, so the single commit below covers both.
			if (taskDbArray.getItems().size() > 0){
				svw.saveObject(taskDbArray, true);
				if(taskDetDbArray.getItems().size() > 0)
					svw.saveObject(taskDetDbArray, true);
			}
			svw.dbCommit();
			
		} catch (Exception e) {
			e.printStackTrace();
			// Nothing of this round is kept: its tasks wait in the queue for the next clean, and
			// their details are inserted anew then.
			retval = false;
			tasksToBeCleaned.addAll(cleanedTasks);
			for (DbDataObject detail : taskDetailsToMassUpdate)
				detail.setObject_id(null);
			try {
				svw.dbRollback();
			} catch (SvException ex) {
				log4j.error("Can't rollback transaction", ex);
			}
		}

		return retval;
	}

	@Override
	public ISvarogWorkerManager getWorkManager() {
		return workManager;
	}

	@Override
	public void setWorkManager(ISvarogWorkerManager manager) {
		workManager = manager;
	}

	@Override
	public void shutdown() {
		// svw was built on svr and is released before it, and workflow is released last.
		if (svw != null)
			svw.release();
		if (svr != null)
			svr.release();
		if (workflow != null)
			workflow.release();
		

	}

	@Override
	public Integer getTaskToCleanCount() {
		return tasksToBeCleaned.size();
	}

	private DbDataArray getObjectsToProcess(SvReader svr) throws StribogException {
		try {

			// Builds a three-level query: jobs in status TASK_GEN, then job tasks, then tasks in
			// status VALID, each joined to the previous level as an inner CHILD link. Only the
			// last level is the return type, so the result holds task objects ordered by
			// TBL2.OBJECT_ID.
			DbDataArray ret = null;
			ArrayList<String> orderFields = new ArrayList<String>();
			orderFields.add("TBL2.OBJECT_ID");
			DbDataObject repoDbt = svr.getObjectById(1L, 50L, null);
			DbDataObject jobDbt = svr.getObjectById(72L, 50L, null);
			DbDataObject jobTaskDbt = svr.getObjectById(76L, 50L, null);
			DbDataObject taskDbt = svr.getObjectById(74L, 50L, null);
			DbDataArray repoFields = SvReader.getFields(repoDbt.getObject_id());
			DbDataArray jobFields = SvReader.getFields(jobDbt.getObject_id());
			DbDataArray jobTaskFields = SvReader.getFields(jobTaskDbt.getObject_id());
			DbDataArray taskFields = SvReader.getFields(taskDbt.getObject_id());
			DbSearchExpression jobStatusSearch = new DbSearchExpression();
			DbSearchCriterion jobStatusCrit = new DbSearchCriterion("STATUS", DbSearchCriterion.DbCompareOperand.EQUAL,
					"TASK_GEN");
			jobStatusSearch.addDbSearchItem(jobStatusCrit);
			DbSearchExpression taskStatusSearch = new DbSearchExpression();
			DbSearchCriterion taskStatusCrit = new DbSearchCriterion("STATUS", DbSearchCriterion.DbCompareOperand.EQUAL,
					"VALID");
			taskStatusSearch.addDbSearchItem(taskStatusCrit);
			DbQueryExpression q = new DbQueryExpression();
			DbQueryObject itJob = new DbQueryObject(repoDbt, repoFields, jobDbt, jobFields, jobStatusSearch,
					DbQueryObject.DbJoinType.INNER, null, DbQueryObject.LinkType.CHILD, null, null);
			DbQueryObject itJobTask = new DbQueryObject(repoDbt, repoFields, jobTaskDbt, jobTaskFields, null,
					DbQueryObject.DbJoinType.INNER, null, DbQueryObject.LinkType.CHILD, null, null);
			DbQueryObject itTask = new DbQueryObject(repoDbt, repoFields, taskDbt, taskFields, taskStatusSearch,
					DbQueryObject.DbJoinType.INNER, null, DbQueryObject.LinkType.CHILD, orderFields, null);
			itTask.setIsReturnType(true);
			q.addItem(itJob);
			q.addItem(itJobTask);
			q.addItem(itTask);
			q.setReturnType(taskDbt);
			ret = svr.getObjects(q, 100, 0);
			return ret;

		} catch (SvException e) {
			log4j.error(e);
			// The SvException is logged and rethrown wrapped; pollTasks catches it and rolls back
			// the round.
			throw new StribogException("could not get objects to process", svr.getInstanceUser(), e);
		}

	}

	private ISvarogTask generateTaskByType(SvReader svr, DbDataObject taskType, DbDataObject jobTask, ISvarogTask svt)
			throws StribogException {
		// A null TASK_OBJECT_TYPE makes the switch throw NullPointerException; an unknown value
		// falls to the default case.
		String taskTypeString = (String) taskType.getVal("TASK_OBJECT_TYPE");
		switch (taskTypeString) {
		case "CALC": {
			try {
				// The rule is looked up by a fixed RULE_NAME only while the field is null, then
				// kept for later CALC tasks. If no rule matches, get(0) throws
				// IndexOutOfBoundsException, which this catch does not handle. RANK below follows
				// the same pattern.
				if (DboCalcRule == null) {

					DbSearchExpression searchExpr = new DbSearchExpression();
					DbSearchCriterion searchMe = new DbSearchCriterion("RULE_NAME", DbSearchCriterion.DbCompareOperand.EQUAL,
							"calcApplication_edbar2016");
					searchExpr.addDbSearchItem(searchMe);
					DbDataArray dbaRule = svr.getObjects(searchExpr, 67L, null, 0, 0);
					DboCalcRule = dbaRule.getItems().get(0);

				}
				svt = new SvarogCalculationTask();
				svt.setRuleDbo(DboCalcRule);
			} catch (SvException e) {
				log4j.error(e);
				throw new StribogException("could not generate task by type: " + taskType.getObject_id().toString(),
						svr.getInstanceUser(), e);
			}
			break;
		}
		case "RANK": {
			try {
				if (DboRankRule == null) {
					DbSearchExpression searchExpr = new DbSearchExpression();
					DbSearchCriterion searchMe = new DbSearchCriterion("RULE_NAME", DbSearchCriterion.DbCompareOperand.EQUAL,
							"rankApplication_edbar2016");
					searchExpr.addDbSearchItem(searchMe);
					DbDataArray dbaRule = svr.getObjects(searchExpr, 67L, null, 0, 0);
					DboRankRule = dbaRule.getItems().get(0);
				}
				svt = new SvarogRankingTask();
				svt.setRuleDbo(DboRankRule);
			} catch (SvException e) {
				log4j.error(e);
				throw new StribogException("could not generate task by type: " + taskType.getObject_id().toString(),
						svr.getInstanceUser(), e);
			}

			break;
		}
		// The extraction types carry no rule: the random and rank variants share
		// SvarogExtractionRandomTask or SvarogExtractionRankTask, and EXTRACTION_ADHOC gets its
		// own class.
		case "EXTRACTION_RANDOM": {
			svt = new SvarogExtractionRandomTask();
			break;
		}
		case "EXTRACTION_ANIMAL_RANDOM_2016": {
			svt = new SvarogExtractionRandomTask();
			break;
		}
		case "EXTRACTION_ANIMAL_RANK_2016": {
			svt = new SvarogExtractionRankTask();
			break;
		}
		case "EXTRACTION_RANK": {
			svt = new SvarogExtractionRankTask();
			break;
		}
		case "EXTRACTION_ADHOC": {
			svt = new SvarogExtractionAdHoc();
			break;
		}
		case "EXTRACTION_PARCEL_RANDOM_2016": {
			svt = new SvarogExtractionRandomTask();
			break;
		}
		case "EXTRACTION_PARCEL_RANK_2016": {
			svt = new SvarogExtractionRankTask();
			break;
		}
		// TRANSFER_APPS_TO_ADM_CONTROL
		case "TRANSFER_APPS_TO_ADM_CONTROL": {
			try {
				DbDataObject ruleToBeExecuted = null;

				// Here PARAMS is read from the task type, while the other parameter-driven cases
				// read it from the job task. String.valueOf turns a missing value into the text
				// null, which has no = and so gives an empty map and a null rule.
				String params = String.valueOf(taskType.getVal("PARAMS"));
				LinkedHashMap<Object, Object> paramsToSend = new LinkedHashMap<>();
				// PARAMS holds name=value pairs split on ;. For
				// a=1;params.task.transition_rule_code=R1;b the map gets a=1 and the code R1, and
				// b is skipped because it has no =. With split limit -1, x= maps x to the empty
				// string, and x=y=z keeps only y.
				List<String> paramsList = Arrays.asList(params.split("\\;"));
				for (int i = 0; i < paramsList.size(); i++) {
					String temp_param = paramsList.get(i);
					if (temp_param.contains("=")) {
						String[] splitedParam = temp_param.split("=", -1);
						String paramName = splitedParam[0];
						String paramValue = splitedParam[1];
						if (paramName != null && paramValue != null) {
							paramsToSend.put(paramName, paramValue);
							if (paramName.equals("params.task.transition_rule_code")) {
								// The cached rules are searched first, and the last match wins.
								// Otherwise the rule is queried by name and its first hit is
								// cached; no hit throws IndexOutOfBoundsException out of this
								// method.
								for (DbDataObject currRule : rules)
									if (currRule.getVal("RULE_NAME").equals(paramValue))
										ruleToBeExecuted = currRule;
								if (ruleToBeExecuted == null) {
									DbSearchExpression searchExpr = new DbSearchExpression();
									DbSearchCriterion searchMe = new DbSearchCriterion("RULE_NAME",
											DbSearchCriterion.DbCompareOperand.EQUAL, paramValue);
									searchExpr.addDbSearchItem(searchMe);
									DbDataArray dbaRule = svr.getObjects(searchExpr, 67L, null, 0,
											0);
									ruleToBeExecuted = dbaRule.getItems().get(0);
									rules.add(ruleToBeExecuted);
								}
							}
						}
					}
				}
				// Without a params.task.transition_rule_code entry the task gets a null rule; the
				// whole map, rule code included, is passed as additional params.
				svt = new SvarogTransitionTask();
				svt.setRuleDbo(ruleToBeExecuted);
				svt.setAdditionalParams(paramsToSend);
			} catch (SvException e) {
				log4j.error(e);
				throw new StribogException("could not generate task by type: " + taskType.getObject_id().toString(),
						svr.getInstanceUser(), e);
			}

			break;
		}
		// SELECTION_PAY
		case "SELECTION_PAY": {
			try {
				DbDataObject ruleToBeExecuted = null;

				// Unlike TRANSFER_APPS_TO_ADM_CONTROL, PARAMS comes from the job task and is cast,
				// so a missing value throws NullPointerException at split. Parsing and rule lookup
				// otherwise match that case.
				String params = (String) jobTask.getVal("PARAMS");
				LinkedHashMap<Object, Object> paramsToSend = new LinkedHashMap<>();
				List<String> paramsList = Arrays.asList(params.split("\\;"));
				for (int i = 0; i < paramsList.size(); i++) {
					String temp_param = paramsList.get(i);
					if (temp_param.contains("=")) {
						String[] splitedParam = temp_param.split("=", -1);
						String paramName = splitedParam[0];
						String paramValue = splitedParam[1];
						if (paramName != null && paramValue != null) {
							paramsToSend.put(paramName, paramValue);
							if (paramName.equals("params.task.transition_rule_code")) {
								for (DbDataObject currRule : rules)
									if (currRule.getVal("RULE_NAME").equals(paramValue))
										ruleToBeExecuted = currRule;
								if (ruleToBeExecuted == null) {
									DbSearchExpression searchExpr = new DbSearchExpression();
									DbSearchCriterion searchMe = new DbSearchCriterion("RULE_NAME",
											DbSearchCriterion.DbCompareOperand.EQUAL, paramValue);
									searchExpr.addDbSearchItem(searchMe);
									DbDataArray dbaRule = svr.getObjects(searchExpr, 67L, null, 0,
											0);
									ruleToBeExecuted = dbaRule.getItems().get(0);
									rules.add(ruleToBeExecuted);
								}
							}
						}
					}
				}
				svt = new SvarogSelectionPaymentTask();
				svt.setRuleDbo(ruleToBeExecuted);
				svt.setAdditionalParams(paramsToSend);
			} catch (SvException e) {
				log4j.error(e);
				throw new StribogException("could not generate task by type: " + taskType.getObject_id().toString(),
						svr.getInstanceUser(), e);
			}

			break;
		}
		// PROCESS_PAYMENT
		case "PROCESS_PAYMENT": {
			try {
				DbDataObject ruleToBeExecuted = null;
				// Parsing and rule lookup are the same as in SELECTION_PAY; only the task class
				// created differs.
				String params = (String) jobTask.getVal("PARAMS");
				LinkedHashMap<Object, Object> paramsToSend = new LinkedHashMap<>();
				List<String> paramsList = Arrays.asList(params.split("\\;"));
				for (int i = 0; i < paramsList.size(); i++) {
					String temp_param = paramsList.get(i);
					if (temp_param.contains("=")) {
						String[] splitedParam = temp_param.split("=", -1);
						String paramName = splitedParam[0];
						String paramValue = splitedParam[1];
						if (paramName != null && paramValue != null) {
							paramsToSend.put(paramName, paramValue);
							if (paramName.equals("params.task.transition_rule_code")) {
								for (DbDataObject currRule : rules)
									if (currRule.getVal("RULE_NAME").equals(paramValue))
										ruleToBeExecuted = currRule;
								if (ruleToBeExecuted == null) {
									DbSearchExpression searchExpr = new DbSearchExpression();
									DbSearchCriterion searchMe = new DbSearchCriterion("RULE_NAME",
											DbSearchCriterion.DbCompareOperand.EQUAL, paramValue);
									searchExpr.addDbSearchItem(searchMe);
									DbDataArray dbaRule = svr.getObjects(searchExpr, 67L, null, 0,
											0);
									ruleToBeExecuted = dbaRule.getItems().get(0);
									rules.add(ruleToBeExecuted);
								}
							}
						}
					}
				}
				svt = new SvarogProcessPaymentTask();
				svt.setRuleDbo(ruleToBeExecuted);
				svt.setAdditionalParams(paramsToSend);
				
			} catch (SvException e) {
				log4j.error(e);
				throw new StribogException("could not generate task by type: " + taskType.getObject_id().toString(),
						svr.getInstanceUser(), e);
			}
			break;
		}
		case "AUTOAPPROVE_TASK": {
			try {
				DbDataObject ruleToBeExecuted = null;
				// Parsing and rule lookup are the same as in SELECTION_PAY; the rule and map go to
				// an SvarogAutoApproveTask.
				String params = (String) jobTask.getVal("PARAMS");
				LinkedHashMap<Object, Object> paramsToSend = new LinkedHashMap<>();
				List<String> paramsList = Arrays.asList(params.split("\\;"));
				for (int i = 0; i < paramsList.size(); i++) {
					String temp_param = paramsList.get(i);
					if (temp_param.contains("=")) {
						String[] splitedParam = temp_param.split("=", -1);
						String paramName = splitedParam[0];
						String paramValue = splitedParam[1];
						if (paramName != null && paramValue != null) {
							paramsToSend.put(paramName, paramValue);
							if (paramName.equals("params.task.transition_rule_code")) {
								for (DbDataObject currRule : rules)
									if (currRule.getVal("RULE_NAME").equals(paramValue))
										ruleToBeExecuted = currRule;
								if (ruleToBeExecuted == null) {
									DbSearchExpression searchExpr = new DbSearchExpression();
									DbSearchCriterion searchMe = new DbSearchCriterion("RULE_NAME",
											DbSearchCriterion.DbCompareOperand.EQUAL, paramValue);
									searchExpr.addDbSearchItem(searchMe);
									DbDataArray dbaRule = svr.getObjects(searchExpr, 67L, null, 0,
											0);
									ruleToBeExecuted = dbaRule.getItems().get(0);
									rules.add(ruleToBeExecuted);
								}
							}
						}
					}
				}
				svt = new SvarogAutoApproveTask();
				svt.setRuleDbo(ruleToBeExecuted);
				svt.setAdditionalParams(paramsToSend);

			} catch (SvException e) {
				log4j.error(e);
				throw new StribogException("could not generate task by type: " + taskType.getObject_id().toString(),
						svr.getInstanceUser(), e);
			}
			break;
		}
		default: {
			// Any type not listed above runs as a plain SvarogTask with no rule and no params set
			// here.
			svt = new SvarogTask();
			break;
		}
		}
		return svt;

	}

}
