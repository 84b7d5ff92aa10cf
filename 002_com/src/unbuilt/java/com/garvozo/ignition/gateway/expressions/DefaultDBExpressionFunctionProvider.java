/*
 * Lets expressions run SQL through the gateway's datasource manager. Each call resolves the
 * datasource name through getDSName, borrows a connection and closes it in a finally block, so the
 * connection is released even when the query throws. It also reports whether a datasource is
 * usable and sums cached history counts for it.
 */
package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.common.expressions.legacy.DBExpressionFunctionProvider;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.history.DataSinkInformation;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.SQLException;
import java.util.List;

/**
 * DBExpressionFunctionProvider that runs against the named datasource, falling back to
 * a default datasource when no name is given.
 */
public class DefaultDBExpressionFunctionProvider implements DBExpressionFunctionProvider {

	GatewayContext context;
	String defaultDS;
	
	public DefaultDBExpressionFunctionProvider(GatewayContext context, String dataSource) {
		this.context = context;
		defaultDS = dataSource;
	}
	
	protected String getDSName(String passedIn) {
		// Only null or "" select the default; a name of spaces is passed through unchanged.
		if(passedIn == null || "".equals(passedIn) )
			return defaultDS;
		return passedIn;
	}

	public Dataset executeQuery(String query, String dsName) throws SQLException {
		SRConnection conn = context.getDatasourceManager().getConnection(getDSName(dsName) );
		try {
			return conn.runQuery(query);
		} finally {
			DBUtilities.close(conn);
		}
	}

	public Object executeScalarQuery(String query, String dsName) throws SQLException {
		SRConnection conn = context.getDatasourceManager().getConnection(getDSName(dsName) );
		try {
			return conn.runScalarQuery(query);
		} finally {
			DBUtilities.close(conn);
		}
	}

	public int executeUpdateQuery(String query, String dsName) throws SQLException {
		SRConnection conn = context.getDatasourceManager().getConnection(getDSName(dsName) );
		try {
			return conn.runUpdateQuery(query);
		} finally {
			DBUtilities.close(conn);
		}
	}

	public boolean isConnectionAvailable(String dsName) {
		Datasource ds = context.getDatasourceManager().getDatasource(getDSName(dsName) );
		// An unknown datasource name counts as unavailable.
		if( ds == null)
			return false;
		// Any status other than VALID counts as unavailable.
		return ds.getExtendedStatus() == DatasourceStatus.VALID;
	}

	/**
	 * Adds up quarantined or pending counts over all data sinks of the datasource, skipping
	 * entries whose store status is null. Example: pending counts 5 and 7 give 12. Returns 0 when
	 * there is no sink info, and -1 when the history manager throws IllegalArgumentException.
	 */
	public int getCachedDataCount(String dsName, boolean quarantined) {
		List<DataSinkInformation> dsi = null;
		try {
			dsi = context.getHistoryManager().getStatusInfo(getDSName(dsName));
			if( dsi == null || dsi.size() == 0 )
				return 0;
			int total = 0;
			for(DataSinkInformation d : dsi){
				if( d.getDataStoreStatus() != null ){
					if(quarantined)
						total += d.getDataStoreStatus().getQuarantinedDataCount();
					else
						total += d.getDataStoreStatus().getPendingDataCount();
				} //if
			}
			return total;
		}catch( IllegalArgumentException iae ){
			return -1;
		}		
	}
}
