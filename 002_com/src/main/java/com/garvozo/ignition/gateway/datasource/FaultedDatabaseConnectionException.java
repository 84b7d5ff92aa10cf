package com.garvozo.ignition.gateway.datasource;

import com.garvozo.ignition.common.BundleUtil;

import java.sql.SQLException;

/**
 * DatasourceManager interface indicates throws a SQLException on failure. This indicates a failed "getConnection"
 * because there are problems with the associated datasource.
 */
public class FaultedDatabaseConnectionException extends SQLException {
    /**
     * Package-private, so only this package raises it. The message names the faulted datasource.
     */
    FaultedDatabaseConnectionException(String datasourceName) {
        super(BundleUtil.get().getString("exceptions.FaultedDatasource", new Object[]{datasourceName}));
    }
}
