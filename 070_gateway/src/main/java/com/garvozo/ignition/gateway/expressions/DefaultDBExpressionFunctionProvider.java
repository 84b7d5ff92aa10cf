/*
 * Runs database queries for expression functions on named datasources through the gateway's
 * datasource manager, and reports datasource status and store-and-forward backlog. A null or empty
 * datasource name falls back to the default given at construction. Each query method borrows a
 * connection for a single call and closes it in a finally block, so the connection is released
 * even when the query throws.
 */
package com.garvozo.ignition.gateway.expressions;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.datasource.DatasourceStatus;
import com.garvozo.ignition.common.expressions.legacy.DBExpressionFunctionProvider;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is the default implementation of DBExpressionFunctionProvider. It wraps the services provided by the GatewayContext
 * to provide functions usable in expressions. Those functions are executeQuery, executeScalarQuery and executeUpdateQuery,
 * as well as isConnectionAvailable and getCachedDataCount.
 */
public class DefaultDBExpressionFunctionProvider implements DBExpressionFunctionProvider {

    GatewayContext context;
    String defaultDS;

    public DefaultDBExpressionFunctionProvider(GatewayContext context, String dataSource){
        this.context = context;
        this.defaultDS = dataSource;
    }

    /**
     * With a default of "main", both null and "" give "main", while "other" passes through
     * unchanged.
     */
    protected String getDSName(String passedIn){
        if( passedIn==null || "".equals(passedIn))
            return defaultDS;
        return passedIn;
    }

    @Override
    public Dataset executeQuery(String query, String dsName) throws SQLException {
        SRConnection conn = context.getDatasourceManager().getConnection(getDSName(dsName));
        try {
            return conn.runQuery(query);
        }
        finally {
            DBUtilities.close(conn);
        }
    }

    @Override
    public Object executeScalarQuery(String query, String dsName) throws SQLException {
        SRConnection conn = context.getDatasourceManager().getConnection(getDSName(dsName));
        try {
            return conn.runScalarQuery(query);
        }
        finally {
            DBUtilities.close(conn);
        }
    }

    @Override
    public int executeUpdateQuery(String query, String dsName) throws SQLException {
        SRConnection conn = context.getDatasourceManager().getConnection(getDSName(dsName));
        try {
            return conn.runUpdateQuery(query);
        }
        finally {
            DBUtilities.close(conn);
        }
    }

    @Override
    public boolean isConnectionAvailable(String dsName) {
        // An unknown name gives false, and so does any status other than VALID.
        Datasource ds = context.getDatasourceManager().getDatasource(getDSName(dsName));
        if( ds == null )
            return false;
        return ds.getExtendedStatus() == DatasourceStatus.VALID;
    }

    @Override
    public int getCachedDataCount(String dsName, boolean quarantined) {
        // AtomicInteger holds the sum because a lambda cannot assign a local variable. With no
        // engine for the datasource the count stays 0. Otherwise it is pending plus quarantined
        // entries, so 5 and 2 give 7.
        AtomicInteger count = new AtomicInteger();
        context.getStoreAndForwardManager().getEngineInformation(getDSName(dsName), false).ifPresent(ei -> {
            //Could convert to partitioning based on quarantined boolean
            count.updateAndGet(c -> c + ei.totalPending() + ei.totalQuarantined());
        });
        return count.get();
    }
}
