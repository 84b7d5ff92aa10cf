// Stand-in for the public enum CertVerificationStatus of the JxBrowser engine; its constants are those the
// engine's protocol enum (CertVerificationStatus.java in 005_com) converts to and from.
package com.teamdev.jxbrowser.net.tls;

public enum CertVerificationStatus {
    COMMON_NAME_INVALID,
    DATE_INVALID,
    AUTHORITY_INVALID,
    NO_REVOCATION_MECHANISM,
    UNABLE_TO_CHECK_REVOCATION,
    REVOKED,
    INVALID,
    WEAK_SIGNATURE_ALGORITHM,
    NON_UNIQUE_NAME,
    WEAK_KEY,
    PINNED_KEY_MISSING,
    NAME_CONSTRAINT_VIOLATION,
    VALIDITY_TOO_LONG,
    IS_EV,
    REV_CHECKING_ENABLED,
    SHA1_SIGNATURE_PRESENT,
    CERTIFICATE_TRANSPARENCY_REQUIRED
}
