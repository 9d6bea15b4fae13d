/*
 * Checked exception for database failures, carrying a message and optionally a cause.
 */
package com.lanravik.framework.cassandra.exception;

public class DBException extends Exception {
	private static final long serialVersionUID = 1L;

	public DBException(String message) {
		super(message);
	}

	public DBException(String message, Throwable cause) {
		super(message, cause);
	}
}
