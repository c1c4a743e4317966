/*
 * Holds a job's record object and its object list in plain set/get pairs; priority and task list
 * are not stored, so their getters return null and setters do nothing.
 */
package com.lanriria.stribog;

import com.lanriria.svarog_common.DbDataObject;

import java.util.ArrayList;
import java.util.List;

public class SvarogJob implements ISvarogJob {
	private DbDataObject jobObject;

	private ArrayList<DbDataObject> objectList;

	@Override
	public Integer getPriority() {
		return null;
	}

	@Override
	public void setPriority() {
		
	}

	@Override
	public List<ISvarogTask> getTaskList() {
		return null;
	}

	@Override
	public void setTaskList(List<ISvarogTask> taskList) {
		
	}

	@Override
	public DbDataObject getSvObject() {	
		return jobObject;
	}

	@Override
	public void setSvObject(DbDataObject dbo) {
		this.jobObject=dbo;
		
	}

	@Override
	public ArrayList<DbDataObject> getObjectList() {
		return objectList;
	}

	@Override
	public void setObjectList(ArrayList<DbDataObject> listObj) {
		// Keeps the caller's list itself, so later changes to it show through getObjectList.
		this.objectList=listObj;
	}

}
