/*
 * Kinds of internal database; flavorOfBackup matches suffixes, e.g. "x.idb" gives SQLITE, anything
 * unmatched NOT_DEFINED.
 */
package com.garvozo.ignition.gateway.localdb;

public enum InternalDBFlavor {
	NOT_DEFINED,
	HSQL,
	SQLITE,
	TEMP_UPG_REQUIRED;
	public static InternalDBFlavor flavorOfBackup(String backupFilename){
		if(backupFilename.endsWith(".tar.gz")) {
			return HSQL;
		} else if(backupFilename.endsWith(".idb")) {
			return SQLITE;
		}
		return NOT_DEFINED;
	}
}
