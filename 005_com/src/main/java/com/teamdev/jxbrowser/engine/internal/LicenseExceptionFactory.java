/*
 * Turns a failed license verification status into the exception that reports it. The single static
 * method switches over the status. NO_LICENSE becomes a NoLicenseException. Each other listed
 * failure becomes an InvalidLicenseException carrying one of the message constants below. Any
 * other non-valid status gets a generic message that names the status.
 */
package com.teamdev.jxbrowser.engine.internal;

import com.teamdev.jxbrowser.deps.com.google.common.base.Preconditions;
import com.teamdev.jxbrowser.engine.InvalidLicenseException;
import com.teamdev.jxbrowser.engine.LicenseException;
import com.teamdev.jxbrowser.engine.NoLicenseException;
import com.teamdev.jxbrowser.internal.licensing.LicenseVerificationStatus;

/**
 * A factory for {@link LicenseException} instances.
 */
public final class LicenseExceptionFactory {

    /**
     * The message constants are public, and each one is used by exactly one case in create, so the
     * text a caller sees for a given status is fixed here.
     */
    public static final String EXPIRED_LICENSE_MSG =
            "This product version is incompatible with the license key. Read more at" +
                    " https://links.vendor.example/product-updates";
    public static final String EXPIRED_TRIAL_MSG =
            "Your free 30-day trial period is over. Read more at" +
                    " https://links.vendor.example/trial-period";
    public static final String EXPIRED_MCP_TRIAL_MSG =
            "Your license key has expired. To continue using the product, you may request a new " +
            "evaluation license at https://vendor.example/product/#evaluate or purchase a " +
            "commercial license at https://vendor.example/product/#licensing-and-pricing.";
    public static final String INVALID_PRODUCT_NAME_MSG = "Invalid product name.";
    public static final String INVALID_PRODUCT_BINDING_MSG =
            "The license is bound to a package that does not exist in this app.";
    public static final String INVALID_LICENSE_FORMAT_MSG = "Invalid license format.";
    public static final String BLOCKED_LICENSE_MSG = "The license has been revoked.";
    public static final String INVALID_LICENSE_TYPE_MSG = "Invalid license type.";
    public static final String INVALID_PRODUCT_VERSION_MSG = "Invalid product version.";
    public static final String INVALID_SIGNATURE_MSG = "Invalid license signature.";

    /**
     * Creates {@link LicenseException} instance by the {@link LicenseVerificationStatus}.
     */
    public static LicenseException create(LicenseVerificationStatus status) {
        // A VALID status is a caller error and fails here with IllegalArgumentException. A null
        // status passes this check, because null differs from VALID, but the switch on it then
        // throws NullPointerException.
        Preconditions.checkArgument(status != LicenseVerificationStatus.VALID);
        LicenseException e;
        switch (status) {
            case EXPIRED:
                e = new InvalidLicenseException(EXPIRED_LICENSE_MSG);
                break;
            case EVALUATION_EXPIRED:
                e = new InvalidLicenseException(EXPIRED_TRIAL_MSG);
                break;
            case MCP_EVALUATION_EXPIRED:
                e = new InvalidLicenseException(EXPIRED_MCP_TRIAL_MSG);
                break;
            case INVALID_TYPE:
                e = new InvalidLicenseException(INVALID_LICENSE_TYPE_MSG);
                break;
            case INVALID_FORMAT:
                e = new InvalidLicenseException(INVALID_LICENSE_FORMAT_MSG);
                break;
            case INVALID_PRODUCT_NAME:
                e = new InvalidLicenseException(INVALID_PRODUCT_NAME_MSG);
                break;
            case INVALID_PRODUCT_VERSION:
                e = new InvalidLicenseException(INVALID_PRODUCT_VERSION_MSG);
                break;
            case INVALID_PRODUCT_BINDING:
                e = new InvalidLicenseException(INVALID_PRODUCT_BINDING_MSG);
                break;
            case INVALID_SIGNATURE:
                e = new InvalidLicenseException(INVALID_SIGNATURE_MSG);
                break;
            case BLOCKED:
                e = new InvalidLicenseException(BLOCKED_LICENSE_MSG);
                break;
            // This is the only case that produces NoLicenseException, and the only one that passes
            // no message.
            case NO_LICENSE:
                e = new NoLicenseException();
                break;
            // Covers any status without a case above, so an added failure status still yields an
            // exception; its message is the fixed prefix followed by the status's toString.
            default:
                e = new InvalidLicenseException("Unrecognized license verification error: " + status);
        }
        return e;
    }

    /**
     * The private constructor keeps the class usable only through its static method.
     */
    private LicenseExceptionFactory() { }
}
