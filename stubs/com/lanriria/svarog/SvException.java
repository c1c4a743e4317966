package com.lanriria.svarog;

import com.lanriria.svarog_common.DbDataObject;

/**
 * Stand-in for the platform's SvException: a message, the instance user and an optional cause.
 */
public class SvException extends Exception {
	private static final long serialVersionUID = 1L;
	private final DbDataObject instanceUser;

	public SvException(String message, DbDataObject instanceUser) {
		super(message);
		this.instanceUser = instanceUser;
	}

	public SvException(String message, DbDataObject instanceUser, Throwable cause) {
		super(message, cause);
		this.instanceUser = instanceUser;
	}
}
