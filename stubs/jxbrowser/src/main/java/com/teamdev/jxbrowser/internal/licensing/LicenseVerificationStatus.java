// Stand-in for the result of the engine's licence verification.
package com.teamdev.jxbrowser.internal.licensing;

/**
 * The outcome of checking a licence key.
 */
public enum LicenseVerificationStatus {
    VALID,
    NO_LICENSE,
    EXPIRED,
    EVALUATION_EXPIRED,
    MCP_EVALUATION_EXPIRED,
    INVALID_TYPE,
    INVALID_FORMAT,
    INVALID_PRODUCT_NAME,
    INVALID_PRODUCT_VERSION,
    INVALID_PRODUCT_BINDING,
    INVALID_SIGNATURE,
    BLOCKED
}
