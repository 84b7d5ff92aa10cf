package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.datasource.DatasourceMeta;
import com.garvozo.ignition.common.datasource.DatasourceMetrics;
import com.garvozo.ignition.gateway.db.DBTranslator;

import java.sql.SQLException;
import java.util.UUID;

/**
 * Connection source for one configured database, pairing a JDBC driver with its SQL translator,
 * live problem state and metrics.
 */
public interface Datasource extends DatasourceMeta {

	/**
	 * Get the driver attached to this datasource.
	 * 
	 * @return the driver
	 */
	public JDBCDriver getDriver();

	/**
	 * Get the DBTranslator for this datasource
	 * 
	 * @return the DBTranslator
	 */
	public DBTranslator getTranslator();

	/**
	 * When returning table names that are project-specific, should the query return
	 * dbschema.tablename or just tablename?
	 * 
	 * @return true if you want the query to return a table with schema data
	 */
	public boolean includeSchemaInTablename();

	/**
	 * Return a {@link SRConnection} -- a connection specifically designed for
	 * short-burst usage by system internals.
	 * 
	 * A connection returned by this method should be closed by the caller as soon
	 * as is practical.
	 * 
	 * @return a connection to this datasource
	 * @throws SQLException if the connection is not valid.
	 */
	public SRConnection getConnection() throws SQLException;

	/**
	 * Return any problem that is currently associated with this datasource. In
	 * other words, if the connection is currently not valid, what is the reason.
	 * 
	 * If there is no problem, null is returned. getConnection() should be valid
	 * when this method return null.
	 * 
	 * @return the Throwable that contains the problem, or null if this datasource
	 *         is valid.
	 */
	public Throwable getProblem();

	/**
	 * Cancel the statement running under the given execution ID.
	 * 
	 * @param exID execution ID
	 */
	public void cancelStatement(UUID exID);

	/**
	 * This method is used to gather datasource metrics
	 * 
	 * @return {@link DatasourceMetrics} object containing the datasource metrics
	 */
	public DatasourceMetrics getMetrics();

}
