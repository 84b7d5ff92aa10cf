/*
 * An activation request variant whose encrypt and decrypt hooks use triple-DES (DESede) with a key
 * held by this class, so data encrypted here decrypts only with that same key. Its constructors
 * hand either the base64 text or the key, system id and details to the superclass.
 */
package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.CDKey;
import com.garvozo.ignition.common.util.SecurityUtils;

import java.util.Date;
import java.util.Map;

public class UnactivationNotice extends ActivationRequest {
    // placeholder key
    private static final byte[] UNACT_KEY = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public UnactivationNotice(String base64) throws Exception {
        super(base64);
    }

    public UnactivationNotice(CDKey cdKey, String systemId, Map<String,String> systemDetails) {
        this(cdKey, systemId, systemDetails, new Date());
    }

    public UnactivationNotice(CDKey cdKey, String systemId, Map<String,String> systemDetails, Date date) {
        super(cdKey, systemId, systemDetails);
    }

    @Override
    protected byte[] encrypt(byte[] input) {
        try {
            return SecurityUtils.encryptDESede(input, UNACT_KEY);
        } catch (Exception e) {
            throw new RuntimeException("Unable to create unactivation notice.", e);
        }
    }

    @Override
    protected byte[] decrypt(byte[] input) {
        try {
            return SecurityUtils.decryptDESede(input, UNACT_KEY);
        } catch (Exception e) {
            throw new RuntimeException("Unable to create unactivation notice.", e);
        }
    }

    @Override
    public String toString() {
        // Reads cdKey, systemId and systemDetails, which are inherited from the superclass.
        return String.format("UnactivationNotice(cdKey=\"%s\", systemId=\"%s\", systemDetails=%s)", cdKey, systemId, systemDetails);
    }
}
