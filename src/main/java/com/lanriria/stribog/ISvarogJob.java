package com.lanriria.stribog;

import com.lanriria.svarog_common.DbDataObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A job groups the Svarog tasks that run together. It also holds the database object that
 * describes the job and the list of objects those tasks work on.
 */
public interface ISvarogJob {
	
	/**
	 * Method used to retrieve the priority of the job
	 * @return Integer with the priority
	 */
	public Integer getPriority();
	
	/**
	 * Method used to set the priority of the job
	 */
	public void setPriority();
	
	/**
	 * Method used to obtain a list of all Svarog tasks that are part of this job
	 * @return List<ISvarogTask>
	 */
	public List<ISvarogTask> getTaskList();
	
	/**
	 * Method used to set the list of tasks which are part of a job
	 * @param tasks
	 */
	public void setTaskList(List<ISvarogTask> tasks);
	
	/**
	 * Method used to retrieve a database object representing the job
	 */
	public DbDataObject getSvObject();

	/**
	 * Method used to set the object representing the Job
	 * @param dbo
	 */
	public void setSvObject(DbDataObject dbo);
	
	/**
	 * Method used to obtain the list of objects which are part of the job
	 * @return ArrayList<DbDataObject>
	 */
	public ArrayList<DbDataObject> getObjectList();

	/**
	 * Method used to set the list of objects which are part of the job
	 * @param list
	 */
	public void setObjectList(ArrayList<DbDataObject> list);
}
