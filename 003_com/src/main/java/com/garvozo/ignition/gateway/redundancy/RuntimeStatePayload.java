/*
 * Serializable pair of a provider id string and a serializable payload. Both are set once in the
 * constructor and then only read through getters.
 */
package com.garvozo.ignition.gateway.redundancy;

import java.io.Serializable;

public class RuntimeStatePayload implements Serializable {
    private static final long serialVersionUID = 1L;

    private String provider;
    private Serializable payload;


    public RuntimeStatePayload(String provider, Serializable payload) {
        this.provider = provider;
        this.payload = payload;
    }

    public Serializable getPayload() {
        return payload;
    }

    public String getProvider() {
        return provider;
    }


}
