/*
 * Declares device management for scripts: list devices as a dataset, add one, and act on an
 * existing device by its name.
 */
package com.garvozo.ignition.opcua.scripting;

import com.garvozo.ignition.common.Dataset;

import org.python.core.PyObject;

public interface IALabsDeviceFunctions {

    Dataset listDevices() throws Exception;

    /**
     * Follows the Jython calling convention, where keywords name the trailing entries of args.
     */
    void addDevice(PyObject[] args, String[] keywords) throws Exception;

    void removeDevice(String name) throws Exception;

    void setDeviceEnabled(String name, boolean enabled) throws Exception;

    void setDeviceHostname(String name, String hostname) throws Exception;

    String getDeviceHostname(String name) throws Exception;

    void refreshBrowse(String name) throws Exception;

    void restart(String name) throws Exception;
}
