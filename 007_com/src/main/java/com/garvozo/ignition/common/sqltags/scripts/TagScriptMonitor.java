package com.garvozo.ignition.common.sqltags.scripts;

/**
 * A component that may be notified when script compilation or execution results in success or failure.
 */
public interface TagScriptMonitor {
    /**
     * Callback indicating script compilation or execution was successful.
     */
    void onScriptSuccess(String scriptId);

    /**
     * Callback indicating script compilation or execution failed.
     */
    void onScriptError(String scriptId, String errorMessage, Exception error);
}
