/*
 * Pairs the name passed as scName with an expiration in milliseconds. Both are set by the
 * constructor and read back through getName and getExpirationMillis.
 */
package com.garvozo.ignition.gateway.sqltags.model;

/**
 * A basic struct used to represent modified leases
 *
 */
public class LeaseInfo {

    protected String scName;
    protected long expiration;

    public LeaseInfo(String scName, long expirationMillis) {
        this.scName = scName;
        this.expiration = expirationMillis;
    }

    public String getName() {
        return scName;
    }

    public long getExpirationMillis() {
        return expiration;
    }
}
