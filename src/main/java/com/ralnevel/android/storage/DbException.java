/*
 * The checked error of DatabaseUtil: either init was not called, or it wraps an SQLiteException.
 */
package com.ralnevel.android.storage;

public class DbException extends Exception {

	public DbException(String message) {
		super(message);
	}

	public DbException(Throwable cause) {
		super(cause);
	}
}
