/*
 * Subclass of DBException that only forwards a message, and optionally a cause, to its superclass.
 */
package com.lanravik.framework.cassandra.exception;

public class EntryNotExistsException extends DBException {
	private static final long serialVersionUID = 1L;

	public EntryNotExistsException(String message) {
		super(message);
	}

	public EntryNotExistsException(String message, Throwable cause) {
		super(message, cause);
	}
}
