/*
 * Answers table metadata queries in the designer by forwarding each one as a named remote call to
 * the gateway and casting the returned object.
 */
package com.garvozo.ignition.designer.db;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.db.schema.DatasourceMetaProvider;
import com.garvozo.ignition.common.db.schema.Table;
import com.garvozo.ignition.common.db.schema.TableType;

import java.io.Serializable;
import java.util.List;

public class DesignerDatasourceMetaProviderImpl implements DatasourceMetaProvider {


    @Override
    public Table getTableInfo(String dataSource, String tableName, TableType type) throws Exception {
        // Arguments are sent in the order the gateway handler receives them; any exception from
        // invoke propagates to the caller.
        return (Table) GatewayConnectionManager.getInstance().getGatewayInterface().invoke("DatasourceMeta.getTableInfo", new Serializable[] { dataSource, tableName, type });
    }

    @Override
    public List<String> getTables(String dataSource, TableType type) throws Exception {
        // Returns table names for the data source, passing the table type along to the gateway.
        return (List<String>) GatewayConnectionManager.getInstance().getGatewayInterface().invoke("DatasourceMeta.getTables", new Serializable[] { dataSource, type });
    }
}
