/*
 * Declares lookups that return security zone names: every zone, the zones for given traits, or the
 * zones for the current context.
 */
package com.garvozo.ignition.gateway.authentication.securityzones;

import java.util.List;

public interface SecurityZoneManager {

    List<String> getZones();
    List<String> getZonesFor(IdentityTraits traits);
    List<String> getZonesForCurrentContext();
}
