/*
 * Checked DBException subtype for failures while connecting to or preparing the database.
 */
package com.lanravik.framework.cassandra.exception;

public class DBInitException extends DBException {
	private static final long serialVersionUID = 1L;

	public DBInitException(String message, Throwable cause) {
		super(message, cause);
	}
}
