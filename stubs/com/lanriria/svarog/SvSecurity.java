package com.lanriria.svarog;

import com.lanriria.svarog_common.DbDataObject;
import com.lanriria.svarog_common.DbSearchCriterion;
import com.lanriria.svarog_common.DbSearchExpression;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's SvSecurity: logs a user on against the users table and keeps the
 * session tokens in memory for the process.
 */
public class SvSecurity {
	private static final ConcurrentHashMap<String, DbDataObject> sessions = new ConcurrentHashMap<String, DbDataObject>();

	/**
	 * Returns a new token when the user's stored MD5 matches, else null.
	 */
	public String logon(String userName, String passwordMd5) throws SvException {
		DbSearchExpression search = new DbSearchExpression();
		search.addDbSearchItem(new DbSearchCriterion("USER_NAME", DbSearchCriterion.DbCompareOperand.EQUAL, userName));
		search.addDbSearchItem(
				new DbSearchCriterion("PASSWORD_HASH", DbSearchCriterion.DbCompareOperand.EQUAL, passwordMd5));
		for (DbDataObject user : SvCore.query(null, SvCore.USERS_TYPE, search, 0, 0)) {
			String token = UUID.randomUUID().toString();
			sessions.put(token, user);
			return token;
		}
		return null;
	}

	static DbDataObject getUser(String token) {
		return token == null ? null : sessions.get(token);
	}
}
