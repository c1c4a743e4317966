package com.lanriria.svarog;

import com.lanriria.svarog_common.DbDataArray;
import com.lanriria.svarog_common.DbDataObject;
import com.lanriria.svarog_common.DbQueryObject;
import com.lanriria.svarog_common.DbQueryExpression;
import com.lanriria.svarog_common.DbSearchCriterion;
import com.lanriria.svarog_common.DbSearchExpression;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Stand-in for the platform's SvReader: reads objects from the type's table. Rows are removed when
 * deleted and changed in place when saved, so the reference date of a read is not needed.
 */
public class SvReader extends SvCore {

	public SvReader(String token) throws SvException {
		super(token);
	}

	public SvReader(SvCore core) {
		super(core);
	}

	public DbDataObject getObjectById(Long objectId, Long typeId, DateTime refDate) throws SvException {
		DbSearchExpression search = new DbSearchExpression();
		search.addDbSearchItem(new DbSearchCriterion("OBJECT_ID", DbSearchCriterion.DbCompareOperand.EQUAL, objectId));
		ArrayList<DbDataObject> found = query(conn, typeId, search, 0, 0);
		return found.isEmpty() ? null : found.get(0);
	}

	public DbDataArray getObjects(DbSearchExpression search, Long typeId, DateTime refDate, Integer limit,
			Integer offset) throws SvException {
		return toArray(query(conn, typeId, search, limit, offset));
	}

	/**
	 * Joins the items in order, item i aliased TBLi; a CHILD link makes item i+1 a child of item i.
	 * Returns the objects of the item marked as return type, or of the last item.
	 */
	public DbDataArray getObjects(DbQueryExpression query, Integer limit, Integer offset) throws SvException {
		List<Object> args = new ArrayList<Object>();
		StringBuilder from = new StringBuilder();
		StringBuilder where = new StringBuilder(" WHERE 1=1");
		List<String> order = new ArrayList<String>();
		List<DbQueryObject> items = query.getItems();
		int returned = items.size() - 1;
		for (int i = 0; i < items.size(); i++) {
			DbQueryObject item = items.get(i);
			String table = (String) item.getDbt().getVal("TABLE_NAME");
			if (i == 0)
				from.append(table).append(" TBL0");
			else
				from.append(" INNER JOIN ").append(table).append(" TBL").append(i).append(" ON TBL").append(i)
						.append(".PARENT_ID = TBL").append(i - 1).append(".OBJECT_ID");
			where.append(where("TBL" + i + ".", item.getSearch(), args));
			if (item.getOrderFields() != null)
				order.addAll(item.getOrderFields());
			if (item.getIsReturnType())
				returned = i;
		}
		order.add("TBL" + returned + ".OBJECT_ID");
		String sql = "SELECT TBL" + returned + ".* FROM " + from + where + " ORDER BY " + String.join(", ", order)
				+ page(limit, offset, args);
		Long typeId = getTypeIdByName((String) items.get(returned).getDbt().getVal("TABLE_NAME"));
		return toArray(select(conn, typeId, sql, args));
	}

	public DbDataArray getObjectsByParentId(Long parentId, Long typeId, DateTime refDate, Integer limit,
			Integer offset) throws SvException {
		return getObjectsByParentId(parentId, typeId, refDate, limit, offset, null);
	}

	public DbDataArray getObjectsByParentId(Long parentId, Long typeId, DateTime refDate, Integer limit,
			Integer offset, String sortByField) throws SvException {
		List<Object> args = new ArrayList<Object>();
		args.add(parentId);
		String sql = "SELECT * FROM " + tableOf(conn, typeId) + " WHERE PARENT_ID = ? ORDER BY "
				+ (sortByField != null ? sortByField + ", " : "") + "OBJECT_ID" + page(limit, offset, args);
		return toArray(select(conn, typeId, sql, args));
	}

	/**
	 * Objects of the return type linked to the given object under the link type. With reverse true
	 * the given object is the link's second object and the first objects are returned.
	 */
	public DbDataArray getObjectsByLinkedId(Long objectId, Long typeId, DbDataObject linkType, Long returnTypeId,
			Boolean reverse, DateTime refDate, Integer limit, Integer offset, String status) throws SvException {
		List<Object> args = new ArrayList<Object>();
		args.add(linkType.getObject_id());
		args.add(objectId);
		args.add(status);
		String sql = "SELECT R.* FROM " + tableOf(conn, returnTypeId) + " R INNER JOIN " + tableOf(conn, LINKS_TYPE)
				+ " L ON L." + (reverse ? "LINK_OBJ_ID_1" : "LINK_OBJ_ID_2") + " = R.OBJECT_ID"
				+ " WHERE L.LINK_TYPE_ID = ? AND L." + (reverse ? "LINK_OBJ_ID_2" : "LINK_OBJ_ID_1")
				+ " = ? AND R.STATUS = ? ORDER BY R.OBJECT_ID" + page(limit, offset, args);
		return toArray(select(conn, returnTypeId, sql, args));
	}

	/**
	 * The link type object, or null when there is none.
	 */
	public static DbDataObject getLinkType(String code, Long typeId1, Long typeId2) throws SvException {
		DbSearchExpression search = new DbSearchExpression();
		search.addDbSearchItem(new DbSearchCriterion("LINK_TYPE", DbSearchCriterion.DbCompareOperand.EQUAL, code));
		search.addDbSearchItem(
				new DbSearchCriterion("LINK_OBJ_TYPE_1", DbSearchCriterion.DbCompareOperand.EQUAL, typeId1));
		search.addDbSearchItem(
				new DbSearchCriterion("LINK_OBJ_TYPE_2", DbSearchCriterion.DbCompareOperand.EQUAL, typeId2));
		ArrayList<DbDataObject> found = query(null, LINK_TYPES_TYPE, search, 0, 0);
		return found.isEmpty() ? null : found.get(0);
	}

	public static Long getTypeIdByName(String tableName) throws SvException {
		DbSearchExpression search = new DbSearchExpression();
		search.addDbSearchItem(new DbSearchCriterion("TABLE_NAME", DbSearchCriterion.DbCompareOperand.EQUAL, tableName));
		ArrayList<DbDataObject> found = query(null, 50L, search, 0, 0);
		if (found.isEmpty())
			throw new SvException("Unknown object type " + tableName, null);
		return found.get(0).getObject_id();
	}

	/**
	 * One object per column of the type's table, holding its FIELD_NAME.
	 */
	public static DbDataArray getFields(Long typeId) throws SvException {
		return withConn(null, c -> {
			DbDataArray fields = new DbDataArray();
			try (PreparedStatement ps = c.prepareStatement(
					"SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
				ps.setString(1, tableOf(c, typeId));
				try (ResultSet rs = ps.executeQuery()) {
					while (rs.next()) {
						DbDataObject field = new DbDataObject();
						field.setParent_id(typeId);
						field.setVal("FIELD_NAME", rs.getString(1));
						fields.addDataItem(field);
					}
				}
			}
			return fields;
		});
	}

	static DbDataArray toArray(ArrayList<DbDataObject> items) {
		DbDataArray arr = new DbDataArray();
		arr.setItems(items);
		return arr;
	}
}
