package com.lanriria.svarog;

import com.lanriria.svarog_common.DbDataObject;

/**
 * Stand-in for the platform's SvWorkflow: moves an object to another status.
 */
public class SvWorkflow extends SvCore {

	public SvWorkflow(SvCore core) {
		super(core);
	}

	public void moveObject(DbDataObject dbo, String status) throws SvException {
		moveObject(dbo, status, autoCommit);
	}

	public void moveObject(DbDataObject dbo, String status, Boolean autoCommit) throws SvException {
		dbo.setStatus(status);
		save(dbo);
		commitIf(autoCommit);
	}
}
