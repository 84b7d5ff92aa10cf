package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.BundleUtil;

import java.sql.SQLException;

/**
 * DatasourceManager interface indicates throws a SQLException on failure. This indicates a failed "getConnection"
 * because connections are not currently allowed.
 */
public class DisabledDatabaseConnectionException extends SQLException {
    /**
     * Package-private, so only classes in this package can throw it. The message comes from the
     * resource bundle, with the datasource name filled in.
     */
    DisabledDatabaseConnectionException(String datasourceName) {
        super(BundleUtil.get().getString("exceptions.DisabledDatasource", new Object[]{datasourceName}));
    }
}
