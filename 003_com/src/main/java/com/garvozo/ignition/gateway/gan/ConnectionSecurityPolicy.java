/*
 * Lists the three connection security policies a channel can select.
 */
package com.garvozo.ignition.gateway.gan;

public enum ConnectionSecurityPolicy {
    Unrestricted,
    ApprovedOnly,
    SpecifiedList;

}
