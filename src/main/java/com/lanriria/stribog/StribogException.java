package com.lanriria.stribog;

import com.lanriria.svarog.SvException;
import com.lanriria.svarog_common.DbDataObject;

/**
 * This is the exception type for this package. Like its parent, it carries the instance user for
 * which it was thrown.
 */
public class StribogException extends SvException{
	/**
	 * Constructor to create an exception with instance user and message
	 * 
	 * @param message
	 *            The message associated with the exception
	 * @param instanceUser
	 *            The user for which the exception was thrown.
	 */
	public StribogException(String message, DbDataObject instanceUser) {
		super(message, instanceUser);
	}

	/**
	 * Constructor to create an exception with instance user, message and
	 * underlying cause
	 * 
	 * @param message
	 *            The message associated with the exception
	 * @param instanceUser
	 *            The user for which the exception was thrown.
	 * @param cause
	 *            The underlying cause of the parent exception
	 */
	public StribogException(String message, DbDataObject instanceUser, Throwable cause) {
		super(message, instanceUser, cause);
	}
}
