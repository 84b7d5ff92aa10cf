/*
 * Scan class event whose source is an ExecutableScanClass. The constructor only accepts that type,
 * so the cast in getScanClassInstance holds.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import java.util.EventObject;

public class ScanclassEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public ScanclassEvent(ExecutableScanClass source) {
        super(source);
    }

    public ExecutableScanClass getScanClassInstance() {
        return (ExecutableScanClass) getSource();
    }

}
