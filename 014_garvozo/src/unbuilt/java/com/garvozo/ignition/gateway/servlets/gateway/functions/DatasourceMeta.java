/*
 * Exposes datasource metadata as gateway functions. Table names and table details are passed
 * straight to the datasource manager's meta provider, while the connection list and the column
 * quote character are built here from the manager's datasource objects. Every method takes the
 * context, the HTTP session and a project name first, and none of them uses the session or the
 * project name.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.garvozo.ignition.common.datasource.SerializableDatasourceMeta;
import com.garvozo.ignition.common.db.schema.Table;
import com.garvozo.ignition.common.db.schema.TableType;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.servlets.gateway.AbstractGatewayFunction;
import com.garvozo.ignition.gateway.servlets.gateway.GatewayFunction;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSession;

public class DatasourceMeta extends AbstractGatewayFunction {

    @GatewayFunction
    public List<String> getTables(GatewayContext context, HttpSession session, String projectName,
            String dataSource, TableType type) throws Exception {
        // Any exception from the meta provider reaches the caller, since the method declares
        // throws Exception.
        return context.getDatasourceManager().getMetaProvider().getTables(dataSource, type);
    }

    @GatewayFunction
    public Table getTableInfo(GatewayContext context, HttpSession session, String projectName,
            String dataSource, String tableName, TableType type) throws Exception {
        return context.getDatasourceManager().getMetaProvider().getTableInfo(dataSource, tableName, type);
    }

    @GatewayFunction
    public List<SerializableDatasourceMeta> getConnections(GatewayContext context, HttpSession session,
        String projectName) {
        List<Datasource> datasources = context.getDatasourceManager().getDatasources();
        // The list is presized to the datasource count. A null list from the manager gives an
        // empty result rather than null.
        List<SerializableDatasourceMeta> copy = new ArrayList<>(datasources == null ? 0 : datasources.size());
        if (datasources != null) {
            for (Datasource d : datasources) {
                // The returned list holds SerializableDatasourceMeta objects built from each
                // datasource, not the Datasource objects themselves.
                copy.add(new SerializableDatasourceMeta(d));
            }
        }
        return copy;
    }

    @GatewayFunction
    public String getColumnQuoteChar(GatewayContext context, HttpSession session, String projectName,
            String dataSource) {
        Datasource ds = context.getDatasourceManager().getDatasource(dataSource);
        // Returns null when the name matches no datasource or the datasource has no translator.
        // getTranslator is called twice: once for the check and once for the value.
        return ds != null && ds.getTranslator() != null ? ds.getTranslator().getColumnQuoteChar() : null;
    }
}
