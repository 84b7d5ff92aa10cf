package com.garvozo.ignition.gateway.secrets.pwd;

import java.io.Closeable;
import java.nio.CharBuffer;

import org.jose4j.jwe.JsonWebEncryption;
import org.jose4j.keys.PbkdfKey;
import org.jose4j.keys.resolvers.DecryptionKeyResolver;
import org.jose4j.lang.UnresolvableKeyException;

/**
 * A password that can be cleared from memory once it is no longer needed.
 *
 * <p>
 * System-level code should keep the amount of time passwords are resident in memory to a minimum
 * so that they can be safely cleared as soon as possible. This interface provides a mechanism to
 * do this.
 * </p>
 * <p>
 * Additionally, this interface allows the system to "close" a password when it is no longer needed,
 * therefore clearing the password from memory as much as reasonably possible. The timing of invoking the
 * {@link #close()} method is up to the implementation, but a sensible default is to call it when the
 * password is no longer needed.
 * </p>
 *
 * <p>
 * <strong>Use this class only via try-with-resources in system-level code!</strong>
 * </p>
 */
public interface Password extends Closeable {

    /** Return the password as a {@link CharBuffer}. */
    CharBuffer asCharBuffer();

    /**
     * Returns a {@link DecryptionKeyResolver} that can be used with {@link JsonWebEncryption} to
     * resolve decryption keys derived from the password.
     */
    default DecryptionKeyResolver asDecryptionKeyResolver() {
        // The second resolver argument is unused; the key depends only on the algorithm header and
        // this password.
        return (jsonWebEncryption, ignored) -> {
            String alg = jsonWebEncryption.getAlgorithmHeaderValue();
            // Only PBES2-HS512+A256KW is resolved; any other algorithm header fails rather than
            // falling back to a different key.
            if ("PBES2-HS512+A256KW".equals(alg)) {
                // Uses asCharBuffer() each time a key is resolved, so after close() a
                // CharArrayPassword yields a key built from spaces.
                CharBuffer bufferedPassword = asCharBuffer();
                // toString() copies the chars into a String, which close() can never clear.
                return new PbkdfKey(bufferedPassword.toString());
            }
            else {
                // Also reached when the header is missing, since alg is then null and the message
                // shows "null".
                throw new UnresolvableKeyException("Unsupported key management algorithm: " + alg);
            }
        };
    }

    /**
     * Clears the password from memory, if possible.
     *
     * <p>
     *   The details of how this is done is up to the implementation. Most implementations
     *   will simply clear underlying arrays or null out references.
     * </p>
     * <p>
     *   Implementations may leave this method blank.
     * </p>
     */
    @Override
    default void close() {}
}
