/*
 * Builds RuntimeLock instances from license details and turns them into Base64 serialized text and
 * back. create reads the lock type detail: simple gives a pass-through lock, enhanced gives a
 * DESede lock keyed from the license, and any other type gives null. encodeLock serializes a lock
 * with commons-lang and Base64. decodeLock reverses this but resolves only the classes on a fixed
 * allowlist. createMissingLock gives a lock that keeps only an id and refuses to lock or unlock.
 */
package com.garvozo.ignition.common.licensing.runtimelock;

import com.garvozo.ignition.common.Base64;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.GatewaySec;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.licensing.LicenseDetails;
import com.garvozo.ignition.common.licensing.UnlicensedFeatureException;
import com.garvozo.ignition.common.util.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.SerializationException;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Creation of instances of runtime locks.
 */
public class RuntimeLockFactory {

    public static final String LOCK_NONE = "none";
    public static final String LOCK_SIMPLE = "simple";
    public static final String LOCK_ENCRYPTED = "enhanced";

    public static final String DETAIL_ENC_KEY = "rt-lock-key";

    /**
     * decodeLock checks every class in the stream against this allowlist. Any new RuntimeLock
     * implementation must be added here, or its encoded form will fail to decode.
     */
    private static final Set<String> LOCK_CLASS_NAMES = new HashSet<String>(Arrays.asList(
            SimpleOEMLock.class.getName(),
            MissingOEMLock.class.getName(),
            SymmetricEncryptedLock.class.getName(),
            String.class.getName(),
            byte[].class.getName()));

    /**
     * Create a runtime lock, given some license. Returns null if no runtime lock present.
     *
     * @param platformLicense the license
     * @return an instance of a RuntimeLock if the license has one, null otherwise.
     * @throws IllegalArgumentException if an encrypted lock has no key or cannot be created
     */
    public static RuntimeLock create(LicenseDetails platformLicense) throws IllegalArgumentException {

        String lockType = platformLicense.getLicenseDetail(RuntimeLock.LICENSE_DETAIL);
        String lockOwner = platformLicense.getLicenseDetail(RuntimeLock.LOCK_OWNER_NAME);
        // A blank or missing owner becomes UNK, which then appears in lock ids such as "UNK -
        // simple".
        if( StringUtils.isBlank(lockOwner) ) {
            lockOwner = "UNK";
        }
        
        // Type matching ignores case, so Enhanced also selects the encrypted lock. None, a missing
        // type or any unknown type falls through to return null.
        if( LOCK_SIMPLE.equalsIgnoreCase(lockType) ) {

            // Simple locks are always editable, whatever the can-edit detail says.
            return new SimpleOEMLock(lockOwner, true);

        } else if( LOCK_ENCRYPTED.equalsIgnoreCase(lockType) ) {

            String key = platformLicense.getLicenseDetail(DETAIL_ENC_KEY);
            // Editing is allowed only when the detail reads true, in any letter case.
            boolean canEdit = TypeUtilities.equalsIgnoreCase("true", platformLicense.getLicenseDetail(RuntimeLock.DETAIL_CAN_EDIT));
            
            if( StringUtils.isBlank(key) ) {
                throw new IllegalArgumentException("Encrypted runtime lock specified, but no key present in license.");
            }

            try {
                return new SymmetricEncryptedLock(lockOwner, key, canEdit);
            } catch(Exception ex) {
                // A failure to decrypt or decode the key, or a key shorter than six characters,
                // surfaces here as an IllegalArgumentException with its cause attached.
                throw new IllegalArgumentException("Cannot instantiate runtime lock.", ex);
            }
        }

        return null;
    }
    
    public static RuntimeLock createMissingLock(String lockId) {
        return new MissingOEMLock(lockId);
    }

    public static String encodeLock(RuntimeLock lock) {
        return Base64.encodeBytes(SerializationUtils.serialize(lock));
    }

    /**
     * Reverses encodeLock. IO and class failures are rethrown as the unchecked commons-lang
     * SerializationException.
     */
    public static RuntimeLock decodeLock(String encoded) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new ByteArrayInputStream(Base64.decodePlain(encoded))) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Rejects any class not in LOCK_CLASS_NAMES before it is loaded, so the data
                    // can only build the known lock types and their String and byte array fields.
                    if (!LOCK_CLASS_NAMES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in runtime lock data");
                    }
                    return super.resolveClass(desc);
                }
            };
            return (RuntimeLock) in.readObject();
        } catch (IOException ex) {
            throw new SerializationException(ex);
        } catch (ClassNotFoundException ex) {
            throw new SerializationException(ex);
        } finally {
            // The stream is closed in finally because it is created inside the try. A failure to
            // close is ignored, so it cannot hide the result or the first error.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }


    /**
     * Pass-through lock whose locking and unlocking both return the same array. It only records
     * the owner, for its id, and the edit flag.
     */
    protected static class SimpleOEMLock implements RuntimeLock {

        private static final long serialVersionUID = 1L;
        
        private String lockOwner;
        private boolean canEdit = false;

        public SimpleOEMLock(String lockOwner, boolean canEdit) {
            this.lockOwner = lockOwner;
            this.canEdit = canEdit;
        }

        public String getLockId() {
            return String.format("%s - simple", lockOwner);
        }

        public boolean supportsEditing() {
            return canEdit;
        }

        public byte[] lockResource(byte[] resource) throws UnlicensedFeatureException {
            return resource;
        }

        public byte[] unlockResource(byte[] resource) {
            return resource;
        }
    }
    
    /**
     * Lock that holds only an id. Editing is off, and any attempt to lock or unlock throws
     * UnlicensedFeatureException.
     */
    protected static class MissingOEMLock implements RuntimeLock {
        
        private String lockId;
        
        public MissingOEMLock(String id) {
            this.lockId = id;
        }

        public String getLockId() {
            return lockId;
        }

        public boolean supportsEditing() {
            return false;
        }

        public byte[] lockResource(byte[] resource) throws Exception {
            throw new com.garvozo.ignition.common.licensing.UnlicensedFeatureException(RuntimeLock.LICENSE_DETAIL);
        }

        public byte[] unlockResource(byte[] resource) throws Exception {
            throw new com.garvozo.ignition.common.licensing.UnlicensedFeatureException(RuntimeLock.LICENSE_DETAIL);
        }
    }

    protected static class SymmetricEncryptedLock implements RuntimeLock {

        private byte[] key;
        private String lockId;
        private boolean canEdit = false;
        /**
         * The logger is static, so it is not part of the serialized lock, and getLogger creates it
         * on first use.
         */
        private static Logger log;


        public SymmetricEncryptedLock(String lockOwner, String licenseKey, boolean canEdit) throws Exception {
            // Reverses KeyGenApp's output: the license key string is decrypted, then
            // Base64-decoded into raw DESede key bytes.
            this.key = Base64.decode(GatewaySec.decrypt(licenseKey));
            this.canEdit = canEdit;
            // The id joins the owner with the first six characters of the encrypted key in upper
            // case. For owner Owner and key abc123xyz it is "Owner - ABC123".
            this.lockId = String.format("%s - %s", lockOwner, licenseKey.substring(0,6).toUpperCase());
        }

        protected static Logger getLogger() {
            if( log == null ) {
                log = LogManager.getLogger("Project.RuntimeLock.EnhancedLock");
            }

            return log;
        }

        public String getLockId() {
            return lockId;
        }

        public boolean supportsEditing() {
            return canEdit;
        }

        public byte[] lockResource(byte[] resource) throws Exception {

            long startTime = System.currentTimeMillis();

            // Encryption needs the edit right, while unlockResource below decrypts whether or not
            // canEdit is set.
            if( !canEdit ) {
                throw new com.garvozo.ignition.common.licensing.UnlicensedFeatureException("resource-edit");
            }

            try {
                return SecurityUtils.encryptDESede(resource, key);
            } finally {
                // The timing is logged in finally, so it is written at debug level even when
                // encryption throws.
                getLogger().debug("Resource encrypted in " + FormatUtil.formatDurationSince(startTime));
            }
        }

        public byte[] unlockResource(byte[] resource) throws Exception {

            long startTime = System.currentTimeMillis();

            try {
                return SecurityUtils.decryptDESede(resource, key);
            } finally {
                getLogger().debug("Resource decrypted in " + FormatUtil.formatDurationSince(startTime));
            }
        }
    }

}
