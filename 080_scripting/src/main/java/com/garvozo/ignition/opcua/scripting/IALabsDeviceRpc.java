/*
 * Declares the calls behind the IALabsDevice scripting functions, which are exposed over RPC under
 * that package id: listing, adding and removing devices, toggling them, reading and setting
 * hostnames, refreshing a device's browse, and restarting.
 */
package com.garvozo.ignition.opcua.scripting;

import com.garvozo.ignition.common.rpc.RpcInterface;

import java.util.List;

import org.python.core.PyObject;

/**
 * RPC interface behind the IALabsDevice scripting functions.
 */
@RpcInterface(packageId = "IALabsDevice")
public interface IALabsDeviceRpc {
    List<DeviceInfo> listDevices() throws Exception;
    /**
     * Arguments arrive as raw Jython values plus keyword names, so the implementing side decides
     * how they map to device settings.
     */
    void addDevice(PyObject[] args, String[] kwargs) throws Exception;
    void removeDevice(String name) throws Exception;
    void setDeviceEnabled(String name, boolean enabled) throws Exception;
    void setDeviceHostname(String name, String hostname) throws Exception;
    String getDeviceHostname(String name) throws Exception;
    void refreshBrowse(String deviceName) throws Exception;
    void restart(String restartAction) throws Exception;

    /**
     * State and driver are plain strings, so callers compare them as text.
     */
    record DeviceInfo(String name, boolean enabled, String state, String driver) {}
}
