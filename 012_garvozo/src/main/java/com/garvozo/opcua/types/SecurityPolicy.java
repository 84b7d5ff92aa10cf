/*
 * Maps OPC UA security policy constants to their full URIs and algorithm identifiers.
 * getSecurityPolicy resolves a URI back to a constant by stripping the shared prefix.
 */
package com.garvozo.opcua.types;

@Deprecated
public enum SecurityPolicy {

    Basic128Rsa15(
        "http://www.w3.org/2001/04/xmlenc#rsa-1_5",
        "http://www.w3.org/2000/09/xmldsig#rsa-sha1"
    ),

    Basic256(
        "http://www.w3.org/2001/04/xmlenc#rsa-oaep",
        "http://www.w3.org/2000/09/xmldsig#rsa-sha1"
    ),

    None("", "");

    public static final String BASE_URI = "http://opcfoundation.org/UA/SecurityPolicy#";

    /**
     * An enum's toString is its name, so Basic256 gets BASE_URI followed by "Basic256".
     */
    private final String uri = BASE_URI + this;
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

    public static SecurityPolicy getSecurityPolicy(String uri) {
        if (uri == null) return null;

        // Null input, a URI without the prefix, the bare prefix, or a suffix that names no
        // constant all yield null instead of an exception. The name match is case-sensitive.
        if (uri.startsWith(BASE_URI) && uri.length() > BASE_URI.length()) {
            try {
                return valueOf(uri.substring(BASE_URI.length()));
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else {
            return null;
        }
    }

}
