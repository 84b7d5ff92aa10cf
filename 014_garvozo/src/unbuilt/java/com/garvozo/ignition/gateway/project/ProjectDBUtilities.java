/*
 * Gateway-scoped system.db script library that sends calls naming no database to one datasource
 * fixed at construction and passes every other database name through unchanged.
 */
package com.garvozo.ignition.gateway.project;

import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.script.GatewayDBUtilities;

import org.apache.commons.lang3.StringUtils;

@PythonBuiltinLib(
    mountPath = "system.db",
    scope = "G"
)
public class ProjectDBUtilities extends GatewayDBUtilities {

    /**
     * Can be null when the project has no default; wrap then returns null for blank names.
     */
    String defaultDatasource;

    public ProjectDBUtilities(GatewayContext context, String datasource) {
        super(context);
        defaultDatasource = datasource;
    }

    @Override
    protected String wrap(String dbName) {
        // Both null and "" select the default, so wrap(null) and wrap("") give the same result.
        if (StringUtils.isEmpty(dbName)) {
            return defaultDatasource;
        } else {
            return dbName;
        }
    }

}
