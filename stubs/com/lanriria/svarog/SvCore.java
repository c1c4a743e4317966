package com.lanriria.svarog;

import com.lanriria.svarog_common.DbDataObject;
import com.lanriria.svarog_common.DbSearchCriterion;
import com.lanriria.svarog_common.DbSearchExpression;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Stand-in for the platform's SvCore: a session of a logged-on user on the database that
 * svarog.properties names (H2). A core built from a token opens its own connection; a core built
 * from another core shares that connection and user. The JDBC connection never commits by itself:
 * each core has its own auto-commit flag, true when the core is built, which decides whether a
 * write without an explicit flag commits.
 */
public abstract class SvCore {
	static final Long FILES_TYPE = 2L;
	static final Long USERS_TYPE = 80L;
	static final Long LINK_TYPES_TYPE = 81L;
	static final Long LINKS_TYPE = 82L;
	static final Long RULE_EXEC_TYPE = 83L;
	static final Long RULE_RESULT_TYPE = 84L;

	final Connection conn;
	private final boolean ownsConnection;
	final DbDataObject instanceUser;
	Boolean autoCommit = true;

	interface SqlWork<T> {
		T run(Connection c) throws SQLException, SvException;
	}

	SvCore(String token) throws SvException {
		instanceUser = SvSecurity.getUser(token);
		if (instanceUser == null)
			throw new SvException("Invalid session token", null);
		conn = open();
		ownsConnection = true;
	}

	SvCore(SvCore core) {
		conn = core.conn;
		instanceUser = core.instanceUser;
		ownsConnection = false;
	}

	static Connection open() throws SvException {
		try {
			Connection c = DriverManager.getConnection(SvConf.getConnString(), "sa", "");
			c.setAutoCommit(false);
			return c;
		} catch (SQLException e) {
			throw new SvException("Can't connect to the database", null, e);
		}
	}

	/**
	 * Runs the work on the given connection, or on a connection of its own when none is given.
	 */
	static <T> T withConn(Connection c, SqlWork<T> work) throws SvException {
		try {
			if (c != null)
				return work.run(c);
			try (Connection own = open()) {
				return work.run(own);
			}
		} catch (SQLException e) {
			throw new SvException(e.getMessage(), null, e);
		}
	}

	public void dbSetAutoCommit(Boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	public void dbCommit() throws SvException {
		withConn(conn, c -> {
			c.commit();
			return null;
		});
	}

	public void dbRollback() throws SvException {
		withConn(conn, c -> {
			c.rollback();
			return null;
		});
	}

	public Connection dbGetConn() {
		return conn;
	}

	public DbDataObject getInstanceUser() {
		return instanceUser;
	}

	/**
	 * Closes the connection in the core that opened it, rolling back what is still open.
	 */
	public void release() {
		if (!ownsConnection)
			return;
		try {
			if (!conn.isClosed()) {
				conn.rollback();
				conn.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	void commitIf(Boolean commit) throws SvException {
		if (commit)
			dbCommit();
	}

	static String tableOf(Connection c, Long typeId) throws SvException {
		return withConn(c, cn -> {
			try (PreparedStatement ps = cn.prepareStatement("SELECT TABLE_NAME FROM SVAROG_TABLES WHERE OBJECT_ID = ?")) {
				ps.setObject(1, typeId);
				try (ResultSet rs = ps.executeQuery()) {
					if (!rs.next())
						throw new SvException("Unknown object type " + typeId, null);
					return rs.getString(1);
				}
			}
		});
	}

	static void bind(PreparedStatement ps, List<Object> args) throws SQLException {
		for (int i = 0; i < args.size(); i++) {
			Object v = args.get(i);
			ps.setObject(i + 1, v instanceof DateTime ? new Timestamp(((DateTime) v).getMillis()) : v);
		}
	}

	/**
	 * Runs a select whose rows are objects of the given type.
	 */
	static ArrayList<DbDataObject> select(Connection c, Long typeId, String sql, List<Object> args)
			throws SvException {
		return withConn(c, cn -> {
			ArrayList<DbDataObject> result = new ArrayList<DbDataObject>();
			try (PreparedStatement ps = cn.prepareStatement(sql)) {
				bind(ps, args);
				try (ResultSet rs = ps.executeQuery()) {
					ResultSetMetaData md = rs.getMetaData();
					while (rs.next()) {
						DbDataObject dbo = new DbDataObject();
						dbo.setObject_type(typeId);
						for (int i = 1; i <= md.getColumnCount(); i++) {
							String col = md.getColumnLabel(i).toUpperCase();
							Object v = rs.getObject(i);
							if (col.equals("OBJECT_ID"))
								dbo.setObject_id((Long) v);
							else if (col.equals("PARENT_ID"))
								dbo.setParent_id((Long) v);
							else if (col.equals("STATUS"))
								dbo.setStatus((String) v);
							else if (!col.equals("DT_INSERT") && !col.equals("DT_DELETE"))
								dbo.setVal(col, v instanceof Timestamp ? new DateTime(((Timestamp) v).getTime()) : v);
						}
						result.add(dbo);
					}
				}
			}
			return result;
		});
	}

	static String where(String alias, DbSearchExpression search, List<Object> args) {
		StringBuilder sb = new StringBuilder();
		if (search != null)
			for (DbSearchCriterion crit : search.getItems()) {
				sb.append(" AND ").append(alias).append(crit.getFieldName()).append(" = ?");
				args.add(crit.getValue());
			}
		return sb.toString();
	}

	static String page(Integer limit, Integer offset, List<Object> args) {
		String sql = " OFFSET ? ROWS";
		args.add(offset);
		if (limit > 0) {
			sql += " FETCH NEXT ? ROWS ONLY";
			args.add(limit);
		}
		return sql;
	}

	/**
	 * The objects of a type matching every criterion, in the order of their ids; a limit of 0 means
	 * no limit.
	 */
	static ArrayList<DbDataObject> query(Connection c, Long typeId, DbSearchExpression search, Integer limit,
			Integer offset) throws SvException {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM " + tableOf(c, typeId) + " WHERE 1=1" + where("", search, args)
				+ " ORDER BY OBJECT_ID" + page(limit, offset, args);
		return select(c, typeId, sql, args);
	}

	/**
	 * Inserts an object whose id is null or 0 (and sets its id), otherwise updates it.
	 */
	void save(DbDataObject dbo) throws SvException {
		withConn(conn, c -> {
			String table = tableOf(c, dbo.getObject_type());
			List<Object> args = new ArrayList<Object>();
			StringBuilder sql = new StringBuilder();
			if (dbo.getObject_id() == null || dbo.getObject_id() == 0) {
				try (ResultSet rs = c.createStatement().executeQuery("SELECT NEXT VALUE FOR SVAROG_SEQ")) {
					rs.next();
					dbo.setObject_id(rs.getLong(1));
				}
				if (dbo.getStatus() == null)
					dbo.setStatus("VALID");
				sql.append("INSERT INTO ").append(table)
						.append(" (OBJECT_ID, PARENT_ID, STATUS, DT_INSERT, DT_DELETE");
				StringBuilder values = new StringBuilder(
						" VALUES (?, ?, ?, SYSDATE, TIMESTAMP '9999-12-31 00:00:00'");
				args.add(dbo.getObject_id());
				args.add(dbo.getParent_id());
				args.add(dbo.getStatus());
				for (Map.Entry<String, Object> e : dbo.getValues().entrySet()) {
					sql.append(", ").append(e.getKey());
					values.append(", ?");
					args.add(e.getValue());
				}
				sql.append(")").append(values).append(")");
			} else {
				sql.append("UPDATE ").append(table).append(" SET PARENT_ID = ?, STATUS = ?");
				args.add(dbo.getParent_id());
				args.add(dbo.getStatus());
				for (Map.Entry<String, Object> e : dbo.getValues().entrySet()) {
					sql.append(", ").append(e.getKey()).append(" = ?");
					args.add(e.getValue());
				}
				sql.append(" WHERE OBJECT_ID = ?");
				args.add(dbo.getObject_id());
			}
			try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
				bind(ps, args);
				ps.executeUpdate();
			}
			return null;
		});
	}

	/**
	 * Stores a link of the link type between two objects.
	 */
	void link(Long objectId1, Long objectId2, Long linkTypeId, String note) throws SvException {
		DbDataObject link = new DbDataObject();
		link.setObject_type(LINKS_TYPE);
		link.setVal("LINK_TYPE_ID", linkTypeId);
		link.setVal("LINK_OBJ_ID_1", objectId1);
		link.setVal("LINK_OBJ_ID_2", objectId2);
		link.setVal("LINK_NOTES", note);
		save(link);
	}
}
