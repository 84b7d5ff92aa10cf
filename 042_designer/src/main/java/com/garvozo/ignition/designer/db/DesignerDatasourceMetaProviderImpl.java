/*
 * Answers table metadata questions for the designer by passing each call unchanged to the
 * datasource RPC instance, returning its result and letting any exception it throws propagate.
 */
package com.garvozo.ignition.designer.db;

import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.common.db.schema.DatasourceMetaProvider;
import com.garvozo.ignition.common.db.schema.Table;
import com.garvozo.ignition.common.db.schema.TableType;

import java.util.List;

public class DesignerDatasourceMetaProviderImpl implements DatasourceMetaProvider {

    @Override
    public Table getTableInfo(String dataSource, String tableName,
                              TableType type) throws Exception {
        // This class keeps no cache, so each call goes to the RPC instance.
        return PlatformRpcInstances.DATASOURCE_RPC.getTableInfo(dataSource, tableName, type);
    }

    @Override
    public List<String> getTables(String dataSource, TableType type) throws Exception {
        return PlatformRpcInstances.DATASOURCE_RPC.getTables(dataSource, type);
    }

}
