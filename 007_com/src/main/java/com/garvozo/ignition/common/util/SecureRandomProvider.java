package com.garvozo.ignition.common.util;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class will provide consumers with the SecureRandom instance that will be used for the life of the application.
 * <p>
 * In reality, SecureRandom is thread safe and has internal synchronized methods. Making this a single instance prevents
 * us making multiple creations and therefore multiple calls to seed generation during initialization.
 */
public class SecureRandomProvider {

    private static final LoggerEx LOG = LogUtil.getLogger("Common.SecureRandomProvider");
    private static final AtomicReference<SecureRandomProvider> INSTANCE = new AtomicReference<>(null);

    private final SecureRandom secureRandom;

    public static void initialize() throws NoSuchAlgorithmException {
        // Locking on INSTANCE makes the check and set atomic, so concurrent calls create only one
        // provider; a second call only logs.
        synchronized (INSTANCE) {
            if (INSTANCE.get() == null) {
                INSTANCE.set(new SecureRandomProvider());
            } else {
                LOG.warn("SecureRandomProvider initialized twice.");
            }
        }
    }

    /**
     * Gets the SecureRandom-based random provider. This method returns a non-null object only after
     * {@link #initialize()} has been called, otherwise it will throw an {@link IllegalStateException}.
     * @return The SecureRandom-based random provider
     * @throws IllegalStateException if {@link #initialize()} has not been called successfully first.
     */
    public static SecureRandomProvider get() {
        SecureRandomProvider returnValue = INSTANCE.get();

        if (returnValue == null) {
            // Callers must run initialize first; there is no lazy creation here.
            throw new IllegalStateException("SecureRandomProvider not initialized.");
        }
        return returnValue;
    }

    private SecureRandomProvider() throws NoSuchAlgorithmException {
        // Seed the PRNG explicitly at creation instead of letting it self-seed, which may block.
        // A strong seed is then generated in the background and fed in as well.

        LOG.debug("Creating SecureRandom object...");

        // Get the SecureRandom PRNG that is backed by SHA1.
        secureRandom = SecureRandom.getInstance("SHA1PRNG");


        // seed the PRNG from the platform's default SecureRandom
        byte[] seed = new byte[128];
        new SecureRandom().nextBytes(seed);
        // Seeding before first use makes SHA1PRNG mix in this seed instead of seeding itself,
        // which may block.
        secureRandom.setSeed(seed);

        secureRandom.nextBytes(new byte[128]); // Generate (and discard) a 128 byte random number

        // In the background, fetch a strong seed and stir it into the existing instance
        new Thread(new SeedGenerator(), "secure-random-seed-gen").start();

        LOG.debug("... SecureRandom Created.");
    }

    /**
     * Gets the built-in SecureRandom instance.
     * @return a platform-specific implementation of SecureRandom.
     */
    public SecureRandom getSecureRandom() {
        return secureRandom;
    }

    /* Convenience methods wrap SecureRandom methods. Logging should be trace here, since these
     * will be called a LOT! save detailed logging for the caller.
     **/

    public byte[] generateSeed(int numBytes) {
        LOG.tracef("generatingSeed(numBytes=%s)...", numBytes);
        // May block while the platform gathers entropy.
        byte[] b = secureRandom.generateSeed(numBytes);
        LOG.trace("Done.");
        return b;
    }

    public void nextBytes(byte[] bytes) {
        LOG.tracef("nextBytes(bytes.length=%s)...", bytes.length);
        secureRandom.nextBytes(bytes);
        LOG.trace("Done.");
    }

    public long nextLong() {
        return secureRandom.nextLong();
    }

    public int nextInt() {
        return secureRandom.nextInt();
    }

    public int nextInt(int n) {
        // n must be positive, or SecureRandom throws IllegalArgumentException.
        return secureRandom.nextInt(n);
    }

    public UUID nextUUID() {
        // Both halves come straight from random longs, so the version and variant bits are not set
        // as RFC 4122 describes.
        return new UUID(secureRandom.nextLong(), secureRandom.nextLong());
    }

    /**
     * Generates a strong seed in a separate thread and stirs it into the existing instance,
     * so that a seed source which may block does not hold up startup.
     */
    private class SeedGenerator implements Runnable {
        @Override
        public void run() {
            Stopwatch watch = new Stopwatch();
            byte[] seed = secureRandom.generateSeed(128);
            secureRandom.setSeed(seed);
            LOG.infof("Secure random seed generated in %dms", watch.elapsed());
        }

    }

}
