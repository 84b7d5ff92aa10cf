/*
 * Declares script functions that call a method on an object node over a named connection, and that
 * add or remove connections.
 */
package com.garvozo.ignition.opcua.scripting;

import java.util.List;
import java.util.Map;

import org.python.core.PyTuple;

public interface OpcUaScriptingFunctions {

    /**
     * Takes arguments as a list and returns the results as a Python tuple.
     */
    PyTuple callMethod(String connection, String objectNodeId, String methodNodeId, List<Object> arguments) throws Exception;

    void addConnection(
        String name,
        String endpointUrl,
        String securityPolicy,
        String securityMode,
        String username,
        String password,
        Map<String, Object> d3Options
    );

    boolean removeConnection(String name);
}
