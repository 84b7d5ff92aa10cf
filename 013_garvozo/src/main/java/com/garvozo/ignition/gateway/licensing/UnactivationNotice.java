package com.garvozo.ignition.gateway.licensing;

import com.garvozo.ignition.common.licensing.CDKey;

import java.util.Date;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

/**
 * Only the cipher differs from ActivationRequest. The format and parsing are inherited.
 */
public class UnactivationNotice extends ActivationRequest {

    /** Fixed key used when generating an un-activation notice */
    private static final byte[] UNACT_KEY =
            { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 8
              0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, // 16
              0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 }; // 24


    /**
     * Takes in an entire encrypted UnactivationNotice encoded using Base64, and
     * attempts to decrypt and parse it.  If the unactivation notice is invalid for
     * any reason, an exception is thrown.
     *
     * @param data Base 64 encoded raw bits
     * @throws Exception if the notice is invalid
     */
    public UnactivationNotice(String data) throws Exception {
        // Decryption and parsing happen in the superclass constructor. Invalid data throws there.
        super(data);
    }


    /**
     * Creates a new unactivation notice for the given product key
     * @param cdKey the key to unactivate
     * @param systemid unique identifier for this system
     * @param systemDetails details about the system being unactivated
     */
    public UnactivationNotice(CDKey cdKey, String systemid, Map<String, String> systemDetails) {
        this(cdKey, systemid, systemDetails, new Date());
    }


    public UnactivationNotice(CDKey cdKey, String systemid, Map<String, String> systemDetails, Date date) {
        super(cdKey, systemid, systemDetails);
    }

    @Override
    protected byte[] encrypt(byte[] sb)
    {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
            SecretKey key = factory.generateSecret(new DESedeKeySpec(UNACT_KEY));
            Cipher desCipher;
            // ECB with PKCS5 padding always adds 1 to 8 bytes. Example: 20 bytes become 24, and 16
            // bytes become 24. decrypt must use the same transformation.
            desCipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            desCipher.init(Cipher.ENCRYPT_MODE, key);
            return desCipher.doFinal(sb);
        } catch (Exception e) {
            // Checked crypto exceptions are rethrown unchecked, with the cause kept.
            throw new RuntimeException("Unable to create unactivation notice.", e);
        }
    }

    @Override
    protected byte[] decrypt(byte[] sb)
    {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede");
            SecretKey key = factory.generateSecret(new DESedeKeySpec(UNACT_KEY));
            Cipher desCipher;
            desCipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            desCipher.init(Cipher.DECRYPT_MODE, key);
            // Input whose length is not a multiple of 8, or whose padding is wrong, fails here.
            return desCipher.doFinal(sb);
        } catch (Exception e) {
            throw new RuntimeException("Unable to create unactivation notice.", e);
        }
    }

    public String toString() {
        return String.format("UnactivationNotice(cdKey=\"%s\", systemId=\"%s\", " +
                "systemDetails=%s)", cdKey, systemId, systemDetails);
    }
}
