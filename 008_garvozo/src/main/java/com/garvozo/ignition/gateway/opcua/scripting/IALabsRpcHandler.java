package com.garvozo.ignition.gateway.opcua.scripting;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.gateway.clientcomm.ClientProtected;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.opcua.scripting.IALabsDeviceFunctions;

import org.python.core.PyObject;

/**
 * Handles device functions by delegating to {@link IALabsGatewayScriptingFunctions}.
 */
@Deprecated
public class IALabsRpcHandler implements IALabsDeviceFunctions {
    /**
     * All calls forward here; this handler holds no device state of its own.
     */
    private final IALabsGatewayScriptingFunctions iaLabsScriptingFunctions;

    public IALabsRpcHandler(GatewayContext context) {
        // A new functions instance is built per handler, so two handlers share nothing beyond the
        // context.
        this.iaLabsScriptingFunctions = new IALabsGatewayScriptingFunctions(context);
    }

    /**
     * @return a representation of all devices on this OPC UA server.
     */
    @Override
    public Dataset listDevices() {
        return this.iaLabsScriptingFunctions.listDevices();
    }

    /**
     * Add a new device to the server.
     *
     * @see #setDeviceEnabled(String, boolean)
     *
     * @param pyArgs   Positional arguments.
     * @param keywords Kw arguments.
     */
    @Override
    @ClientProtected(id = "device")
    public void addDevice(PyObject[] pyArgs, String[] keywords) throws Exception {
        // Positional and keyword arrays are passed through unchanged; parsing them is left to the
        // delegate.
        this.iaLabsScriptingFunctions.addDevice(pyArgs, keywords);
    }

    /**
     * Remove a device from the server.
     *
     * @param deviceName The name of the device.
     */
    @Override
    @ClientProtected(id = "device")
    public void removeDevice(String deviceName) throws Exception {
        // Exceptions from the delegate propagate to the caller as they are.
        this.iaLabsScriptingFunctions.removeDevice(deviceName);
    }

    /**
     * Enables or disables a device.
     *
     * @param deviceName The name of the device.
     * @param enabled    True to enable the device, or false to turn it off.
     */
    @Override
    @ClientProtected(id = "device")
    public void setDeviceEnabled(String deviceName, boolean enabled) throws Exception {
        this.iaLabsScriptingFunctions.setDeviceEnabled(deviceName, enabled);
    }

    /**
     * Updates a device's hostname.
     *
     * @param deviceName The name of the device.
     * @param hostname   The target hostname.
     */
    @Override
    @ClientProtected(id = "device")
    public void setDeviceHostname(String deviceName, String hostname) throws Exception {
        this.iaLabsScriptingFunctions.setDeviceHostname(deviceName, hostname);
    }

    /**
     * Returns a device's hostname.
     *
     * @param deviceName The name of the device.
     */
    @Override
    @ClientProtected(id = "device")
    public String getDeviceHostname(String deviceName) throws Exception {
        return this.iaLabsScriptingFunctions.getDeviceHostname(deviceName);
    }

    /**
     * Attempts to refresh a device's tags.
     *
     * @param deviceName The name of the device.
     */
    @Override
    @ClientProtected(id = "device")
    public void refreshBrowse(String deviceName) throws Exception {
        this.iaLabsScriptingFunctions.refreshBrowse(deviceName);
    }

    @Override
    @ClientProtected(id = "device")
    public void restart(String deviceName) throws Exception {
        this.iaLabsScriptingFunctions.restart(deviceName);
    }
}
