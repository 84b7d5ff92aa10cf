/*
 * RPC endpoint that forwards each call unchanged to an IALabsDatasourceFunctions instance it owns,
 * so datasource changes run in the gateway. The annotation on each method names the client
 * permission required when the call comes from a client: "datasource" for adding, removing and
 * altering connections, "legacy-db" for the two store-and-forward query methods. The only
 * translation it performs is converting the datasource list into an array for
 * runSFUpdateQueryImpl.
 */
package com.garvozo.ignition.gateway.script.ialabs;

import com.garvozo.ignition.common.rpc.impl.IALabsDatasourceRpc;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;

import java.util.List;

import org.python.core.PyObject;

public class IALabsDatasourceRpcImpl implements IALabsDatasourceRpc {

    /**
     * A single functions object serves every call; it holds no fields of its own, so sharing it
     * across calls keeps no per-call state.
     */
    private final IALabsDatasourceFunctions iaLabsDatasourceFunctions =
        new IALabsDatasourceFunctions();

    @RpcDelegate.RunsOnClient(clientPermissionId="datasource")
    @Override
    public void addDatasourceImpl(PyObject[] args, String[] keywords) throws Exception {
        iaLabsDatasourceFunctions.addDatasourceImpl(args, keywords);
    }

    @RpcDelegate.RunsOnClient(clientPermissionId="datasource")
    @Override
    public void removeDatasourceImpl(String name) throws Exception {
        iaLabsDatasourceFunctions.removeDatasourceImpl(name);
    }

    @RpcDelegate.RunsOnClient(clientPermissionId="datasource")
    @Override
    public void setDatasourceEnabledImpl(String name, boolean enabled) throws Exception {
        iaLabsDatasourceFunctions.setDatasourceEnabledImpl(name, enabled);
    }

    @RpcDelegate.RunsOnClient(clientPermissionId="datasource")
    @Override
    public void setDatasourceMaxConnectionsImpl(String name, int maxConnections) throws Exception {
        iaLabsDatasourceFunctions.setDatasourceMaxConnectionsImpl(name, maxConnections);
    }

    @RpcDelegate.RunsOnClient(clientPermissionId="datasource")
    @Override
    public void setDatasourceConnectUrlImpl(String name, String connectUrl) throws Exception {
        // The delegate's method is spelled setDatasourceConnectURLImpl, unlike this interface
        // method's Url.
        iaLabsDatasourceFunctions.setDatasourceConnectURLImpl(name, connectUrl);
    }

    @RpcDelegate.RunsOnClient(clientPermissionId="legacy-db")
    @Override
    public boolean runSFUpdateQueryImpl(String query, List<String> datasources) throws Exception {
        // The list is copied into a fresh String array, because the functions class takes an array
        // and handles null and blank entries itself.
        return iaLabsDatasourceFunctions.runSFUpdateQueryImpl(query, datasources.toArray(String[]::new));
    }

    @RpcDelegate.RunsOnClient(clientPermissionId="legacy-db")
    @Override
    public boolean runSFPrepUpdateImpl(PyObject[] args, String[] kwargs) throws Exception {
        return iaLabsDatasourceFunctions.runSFPrepUpdateImpl(args, kwargs);
    }

}
