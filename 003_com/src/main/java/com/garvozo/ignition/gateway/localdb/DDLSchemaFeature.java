/*
 * Schema feature that runs a fixed list of SQL statements in array order, one update call each,
 * tagged with a key and a database flavor that defaults to NOT_DEFINED.
 */
package com.garvozo.ignition.gateway.localdb;

import java.sql.SQLException;

/**
 * Simply run the commands against the Database to add this feature
 */
public class DDLSchemaFeature implements SchemaFeature {
	
	String key;
	String[] commands;
	InternalDBFlavor dbFlavor = InternalDBFlavor.NOT_DEFINED;

	public DDLSchemaFeature(String key, String... commands) {
		this(key, InternalDBFlavor.NOT_DEFINED, commands);
	}

	public DDLSchemaFeature(String key, InternalDBFlavor dbFlavor, String... commands) {
		this.key = key;
		this.dbFlavor = dbFlavor;
		this.commands = commands;
	}

	@Override
	public void apply(DBInterface db) throws SQLException {
		// A null command array makes apply do nothing; a statement that throws stops the loop, so
		// later statements are not run.
		if (commands != null) {
			for (String query : commands) {
				db.runUpdateQuery(query);
			}
		}
	}
	
	@Override
	public String getFeatureKey() {
		return key;
	}

	@Override
	public InternalDBFlavor dbFlavor() {
		return dbFlavor;
	}
}
