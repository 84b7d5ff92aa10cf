/*
 * Dropdown whose options are the audit profile names returned by the audit RPC. The no-argument
 * constructor passes true to the base class's initialize flag.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;

import java.util.List;

/**
 * A dropdown menu that contains the names of all Audit Profiles.
 */
public class AuditProfileComboBox extends AbstractProfileOptionDropdown {

    public AuditProfileComboBox() {
        this(true);
    }

    public AuditProfileComboBox(boolean initialize) {
        super(initialize);
    }

    @Override
    protected List<String> getOptions() {
        return PlatformRpcInstances.AUDIT_RPC.listAuditProfiles();
    }
}
