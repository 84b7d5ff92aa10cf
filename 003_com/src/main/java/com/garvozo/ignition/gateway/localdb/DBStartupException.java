/*
 * Checked exception, with a message and an optional cause, declared by DBManager startup.
 */
package com.garvozo.ignition.gateway.localdb;

public class DBStartupException extends Exception {
	public DBStartupException(String msg) {
		super(msg);
	}

	public DBStartupException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
