package com.lanriria.svarog;

import com.lanriria.svarog_common.DbDataArray;
import com.lanriria.svarog_common.DbDataObject;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Stand-in for the platform's SvFileStore: a file is an object of type 2 holding its bytes,
 * linked to its owner under LINK_FILE.
 */
public class SvFileStore extends SvCore {

	public SvFileStore(SvCore core) {
		super(core);
	}

	public void saveFile(DbDataObject fileObject, Long ownerId, Long ownerTypeId, byte[] data) throws SvException {
		fileObject.setObject_type(FILES_TYPE);
		fileObject.setVal("FILE_DATA", data);
		save(fileObject);
		link(ownerId, fileObject.getObject_id(), linkFile(ownerTypeId).getObject_id(), "");
		commitIf(autoCommit);
	}

	/**
	 * The owner's files of that FILE_TYPE, oldest first.
	 */
	public DbDataArray getFiles(DbDataObject owner, String fileType, DateTime refDate) throws SvException {
		List<Object> args = new ArrayList<Object>();
		args.add(linkFile(owner.getObject_type()).getObject_id());
		args.add(owner.getObject_id());
		args.add(fileType);
		String sql = "SELECT F.* FROM " + tableOf(conn, FILES_TYPE) + " F INNER JOIN " + tableOf(conn, LINKS_TYPE)
				+ " L ON L.LINK_OBJ_ID_2 = F.OBJECT_ID WHERE L.LINK_TYPE_ID = ? AND L.LINK_OBJ_ID_1 = ?"
				+ " AND F.FILE_TYPE = ? ORDER BY F.OBJECT_ID";
		return SvReader.toArray(select(conn, FILES_TYPE, sql, args));
	}

	public byte[] getFileAsByte(DbDataObject fileObject) throws SvException {
		return (byte[]) new SvReader(this).getObjectById(fileObject.getObject_id(), FILES_TYPE, null)
				.getVal("FILE_DATA");
	}

	private static DbDataObject linkFile(Long ownerTypeId) throws SvException {
		DbDataObject linkType = SvReader.getLinkType("LINK_FILE", ownerTypeId, FILES_TYPE);
		if (linkType == null)
			throw new SvException("No LINK_FILE for type " + ownerTypeId, null);
		return linkType;
	}
}
