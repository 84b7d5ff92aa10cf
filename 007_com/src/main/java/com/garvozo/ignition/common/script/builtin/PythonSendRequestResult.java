/*
 * Extends the request result with the name of a root Python class, which is stored as given next
 * to the operation id, result and exception that the superclass keeps.
 */
package com.garvozo.ignition.common.script.builtin;

import java.io.Serializable;
import java.util.UUID;

public class PythonSendRequestResult extends SendRequestResult implements Serializable {

    private static final long serialVersionUID = -3841290106939907284L;

    private final String rootPythonClass;

    public PythonSendRequestResult(UUID opId, Object result, Exception err, String rootPythonClass) {
        super(opId, result, err);
        this.rootPythonClass = rootPythonClass;
    }

    public String getRootPythonClass() {
        return rootPythonClass;
    }
}
