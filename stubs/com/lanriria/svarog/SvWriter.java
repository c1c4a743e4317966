package com.lanriria.svarog;

import com.lanriria.svarog_common.DbDataArray;
import com.lanriria.svarog_common.DbDataObject;

/**
 * Stand-in for the platform's SvWriter: saves and deletes objects.
 */
public class SvWriter extends SvCore {

	public SvWriter(SvCore core) {
		super(core);
	}

	public void saveObject(DbDataObject dbo) throws SvException {
		saveObject(dbo, autoCommit);
	}

	public void saveObject(DbDataObject dbo, Boolean autoCommit) throws SvException {
		save(dbo);
		commitIf(autoCommit);
	}

	public void saveObject(DbDataArray dba, Boolean autoCommit) throws SvException {
		for (DbDataObject dbo : dba.getItems())
			save(dbo);
		commitIf(autoCommit);
	}

	/**
	 * Removes the parent's children of the type.
	 */
	public void deleteObjectsByParent(DbDataObject parent, Long typeId, Boolean autoCommit) throws SvException {
		withConn(conn, c -> {
			try (java.sql.PreparedStatement ps = c
					.prepareStatement("DELETE FROM " + tableOf(c, typeId) + " WHERE PARENT_ID = ?")) {
				ps.setLong(1, parent.getObject_id());
				ps.executeUpdate();
			}
			return null;
		});
		commitIf(autoCommit);
	}
}
