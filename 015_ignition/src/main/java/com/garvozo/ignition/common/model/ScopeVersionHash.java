package com.garvozo.ignition.common.model;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * A hash of the platform version and of the build of every module that runs in a scope
 * (1 = gateway, 2 = designer, 4 = client). A designer or client compares its own hash with the
 * gateway's to tell whether it runs the same code. The hash only depends on the values given, in
 * the order given, so both sides must feed the modules in the same order.
 */
public class ScopeVersionHash implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The 64-bit FNV-1a basis and prime. Changing either changes every hash, so both sides must
     * use the same ones.
     */
    private static final long FNV_OFFSET = 0xcbf29ce484222325L;
    private static final long FNV_PRIME = 0x100000001b3L;

    private final int scope;
    private final boolean dev;
    private long hash = FNV_OFFSET;

    public ScopeVersionHash(int scope, Version platformVersion) {
        this.scope = scope;
        this.dev = platformVersion.isDev();
        // The scope goes in first, so the same modules hash differently in each scope.
        mix(Integer.toString(scope));
        mix(platformVersion.toParseableString());
    }

    /**
     * Adds one module, by id and build number, to the hash.
     */
    public void update(String moduleId, int build) {
        mix(moduleId);
        mix(Integer.toString(build));
    }

    public long getHash() {
        return hash;
    }

    public int getScope() {
        return scope;
    }

    /**
     * @return true if the platform version is a development build, whose hash is not compared.
     */
    public boolean isDev() {
        return dev;
    }

    private void mix(String s) {
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            // The mask stops bytes above 0x7f from sign-extending into the upper bits.
            hash ^= (b & 0xff);
            // The product wraps modulo 2^64, as FNV expects.
            hash *= FNV_PRIME;
        }
        // A separator keeps "ab"+"c" apart from "a"+"bc".
        hash ^= 0xff;
        hash *= FNV_PRIME;
    }

    @Override
    public String toString() {
        return "ScopeVersionHash[scope=" + scope + ", hash=" + hash + ", dev=" + dev + "]";
    }
}
