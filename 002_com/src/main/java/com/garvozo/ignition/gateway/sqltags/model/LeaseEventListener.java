/*
 * Callback interface that is handed a collection of modified leases as LeaseInfo records.
 */
package com.garvozo.ignition.gateway.sqltags.model;

import java.util.Collection;

public interface LeaseEventListener {

    public void leasesModified(Collection<LeaseInfo> modifiedLeases);
}
