package com.garvozo.ignition.gateway.gan.security.config;

import java.util.ArrayList;

/**
 * A list of security policies to be enforced in a specific zone.
 */
public class ZoneSecurityPolicyModel extends ArrayList<SecuredEntityPolicyModel> {

    private String zoneName;

    public ZoneSecurityPolicyModel(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getZoneName() {
        return zoneName;
    }

}
