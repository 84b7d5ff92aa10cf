/*
 * Maps each client bridge function to the JavaScript function name that invokeClientFunction calls
 * on the client interface object.
 */
package com.garvozo.ignition.launcher.workstation.bridge;

public enum ClientBridgeFunction {
    ENABLE_FALLBACK_REDIRECT("enableFallbackRedirect"),
    FALLBACK_REDIRECT_TIMEOUT("setFallbackRedirectTimeout");
    private final String functionName;

    ClientBridgeFunction(String functionName) {
        this.functionName = functionName;
    }

    public String funName() {
        return functionName;
    }
}
