package com.garvozo.ignition.gateway.localdb;

import java.sql.SQLException;

/**
 * Any database-related component that might need to run upgrade scripts post
 * DBManager.startup may add an upgrade feature here.
 */
public interface SchemaFeature {
	
	/**
	 * Key that identifies this feature.
	 */
	public String getFeatureKey();
	public void apply(DBInterface db) throws SQLException;

	/**
	 * Features that don't override this report NOT_DEFINED.
	 */
	public default InternalDBFlavor dbFlavor() {
		return InternalDBFlavor.NOT_DEFINED;
	}
	
}
