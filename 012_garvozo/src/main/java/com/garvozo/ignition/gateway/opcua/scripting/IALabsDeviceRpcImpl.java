/*
 * Handles device-management RPC calls by passing each one to the scripting-functions object
 * obtained for the gateway context. listDevices turns the returned dataset into DeviceInfo
 * records, one per row, converting the name, enabled, state and driver columns. Every other method
 * forwards its arguments unchanged and returns whatever the scripting functions give back. Listing
 * devices is marked with the unrestricted client permission, and every other call with the device
 * permission.
 */
package com.garvozo.ignition.gateway.opcua.scripting;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.rpc.RpcDelegate;
import com.garvozo.ignition.opcua.scripting.IALabsDeviceRpc;

import java.util.ArrayList;
import java.util.List;

import org.python.core.PyObject;

public class IALabsDeviceRpcImpl implements IALabsDeviceRpc {

    private final IALabsGatewayScriptingFunctions iaLabsScriptingFunctions;

    public IALabsDeviceRpcImpl(GatewayContext context) {
        // The scripting-functions object is fetched once here and used by every call on this
        // instance.
        this.iaLabsScriptingFunctions = IALabsGatewayScriptingFunctions.getInstance(context);
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "unrestricted")
    public List<DeviceInfo> listDevices() throws Exception {
        var resList = new ArrayList<DeviceInfo>();
        var res = iaLabsScriptingFunctions.listDevices();
        // Rows are read by column name in row order, so the list keeps the dataset's order, and an
        // empty dataset gives an empty list.
        for (var i=0; i < res.getRowCount(); i++) {
            resList.add(new DeviceInfo(
                TypeUtilities.toString(res.getValueAt(i, "name")),
                TypeUtilities.toBool(res.getValueAt(i, "enabled")),
                TypeUtilities.toString(res.getValueAt(i, "state")),
                TypeUtilities.toString(res.getValueAt(i, "driver"))
            ));
        }

        return resList;
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "device")
    public void addDevice(PyObject[] pyArgs, String[] keywords) throws Exception {
        iaLabsScriptingFunctions.addDevice(pyArgs, keywords);
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "device")
    public void removeDevice(String deviceName) throws Exception {
        iaLabsScriptingFunctions.removeDevice(deviceName);
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "device")
    public void setDeviceEnabled(String deviceName, boolean enabled) throws Exception {
        iaLabsScriptingFunctions.setDeviceEnabled(deviceName, enabled);
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "device")
    public void setDeviceHostname(String deviceName, String hostname) throws Exception {
        iaLabsScriptingFunctions.setDeviceHostname(deviceName, hostname);
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "device")
    public String getDeviceHostname(String deviceName) throws Exception {
        return iaLabsScriptingFunctions.getDeviceHostname(deviceName);
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "device")
    public void refreshBrowse(String deviceName) throws Exception {
        iaLabsScriptingFunctions.refreshBrowse(deviceName);
    }

    @Override
    @RpcDelegate.RunsOnClient(clientPermissionId = "device")
    public void restart(String deviceName) throws Exception {
        iaLabsScriptingFunctions.restart(deviceName);
    }
}
