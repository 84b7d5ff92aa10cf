/*
 * Maps the supported security policies to their policy URIs and their encryption and signature
 * algorithm identifiers. getSecurityPolicy turns a policy URI back into a constant.
 */
package com.garvozo.opcua.types;

@Deprecated
public enum SecurityPolicy {
    Basic128Rsa15("http://www.w3.org/2001/04/xmlenc#rsa-1_5", "http://www.w3.org/2000/09/xmldsig#rsa-sha1"),
    Basic256("http://www.w3.org/2001/04/xmlenc#rsa-oaep", "http://www.w3.org/2000/09/xmldsig#rsa-sha1"),
    /**
     * Has empty algorithm strings; its URI still ends in None.
     */
    None("", "");

    public static final String BASE_URI = "http://opcfoundation.org/UA/SecurityPolicy#";

    /**
     * Built from the constant's name, so Basic256 gets BASE_URI followed by Basic256.
     */
    private final String uri = BASE_URI + toString();

    private final String encryptionAlgorithm;
    private final String signatureAlgorithm;

    SecurityPolicy(String encryptionAlgorithm, String signatureAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public String getUri() {
        return uri;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    /**
     * Returns null for a null URI, a foreign prefix, the bare base URI or an unknown suffix. For
     * example, BASE_URI followed by Basic256 gives Basic256, and BASE_URI followed by Aes gives
     * null.
     */
    public static SecurityPolicy getSecurityPolicy(String uri) {
        if (uri == null) return null;

        if (uri.startsWith(BASE_URI) && uri.length() > BASE_URI.length()) {
            try {
                // The suffix must match a constant's name exactly, including case.
                return SecurityPolicy.valueOf(uri.substring(BASE_URI.length()));
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else {
            return null;
        }
    }
}
