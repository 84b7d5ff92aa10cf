/*
 * Client-side implementation of the datasource scripting functions that forwards every call to a
 * gateway RPC proxy. The proxy is obtained once at construction. Each override passes its
 * arguments straight through and returns the gateway's result where there is one; only
 * runSFUpdateQueryImpl reshapes its input.
 */
package com.garvozo.ignition.client.script;

import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.common.rpc.impl.IALabsDatasourceRpc;
import com.garvozo.ignition.common.rpc.impl.OpcSystemRpc;
import com.garvozo.ignition.common.script.builtin.ialabs.AbstractIALabsDatasourceFunctions;

import java.util.List;

import org.python.core.PyObject;

public class IALabsDatasourceFunctions extends AbstractIALabsDatasourceFunctions {

  private final IALabsDatasourceRpc rpc;

  public IALabsDatasourceFunctions() {
    // The proxy is built once per instance and shared by all seven forwarding methods, so they
    // need no setup of their own.
    rpc = GatewayConnection.getRpcInterface(OpcSystemRpc.SERIALIZER, "ignition", IALabsDatasourceRpc.class);
  }

  @Override
  protected void addDatasourceImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
    rpc.addDatasourceImpl(pyArgs, keywords);
  }

  @Override
  protected void removeDatasourceImpl(String name) throws Exception {
    rpc.removeDatasourceImpl(name);
  }

  @Override
  protected void setDatasourceEnabledImpl(String name, boolean enabled) throws Exception {
    rpc.setDatasourceEnabledImpl(name, enabled);
  }

  @Override
  protected void setDatasourceMaxConnectionsImpl(String name, int maxConnections) throws Exception {
    rpc.setDatasourceMaxConnectionsImpl(name, maxConnections);
  }

  @Override
  protected void setDatasourceConnectURLImpl(String name, String connectUrl) throws Exception {
    rpc.setDatasourceConnectUrlImpl(name, connectUrl);
  }

  @Override
  protected boolean runSFUpdateQueryImpl(String query, String[] datasources) throws Exception {
    // List.of copies the array into an unmodifiable list. It throws NullPointerException if the
    // array or any datasource name in it is null, before the gateway is reached.
    return rpc.runSFUpdateQueryImpl(query, List.of(datasources));
  }

  @Override
  protected boolean runSFPrepUpdateImpl(PyObject[] pyArgs, String[] keywords) throws Exception {
    return rpc.runSFPrepUpdateImpl(pyArgs, keywords);
  }
}
