/*
 * Signals a failed clustered database call, and can pull the nearest SQLException out of its cause
 * chain.
 */
package com.garvozo.ignition.gateway.localdb;

import java.sql.SQLException;

public class ClusterSQLException extends SQLException {

	ClusterSQLException(String message) {
		super(message);
	}
	
	ClusterSQLException(String message, Throwable t) {
		super(message);
		initCause(t);
	}
	
	
	public SQLException getUnderlyingSQLException() {
		Throwable cause = getCause();
		// Stops at the first SQLException, at the end of the chain, or at a cause that is this
		// exception itself.
		while(cause != null && !(cause instanceof SQLException) && cause != this) {
			cause = cause.getCause();
		}
		
		if(cause instanceof SQLException) {
			return (SQLException)cause;
		} else {
			return this;
		}
	}
	
}
