/*
 * Turns an X.509 certificate into a record holding its validity window, the subject and issuer
 * common names, a self-signed flag and a hex thumbprint.
 */
package com.garvozo.ignition.gateway.modules;

import com.garvozo.ignition.common.HexUtils;
import com.garvozo.ignition.common.util.SecurityUtils;

import java.security.cert.X509Certificate;
import java.util.Date;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

public record ModuleCertificate(
    Date notValidAfter,
    Date notValidBefore,
    String subjectName,
    String issuerName,
    boolean selfSigned,
    String serialNumber) {

    /**
     * The serialNumber component is filled with the hex-encoded thumbprint bytes, not with the
     * certificate's own serial number.
     */
    public static ModuleCertificate from(X509Certificate cert) throws Exception {
        return new ModuleCertificate(
            cert.getNotAfter(),
            cert.getNotBefore(),
            certRdnDetails(cert.getSubjectX500Principal(), "CN"),
            certRdnDetails(cert.getIssuerX500Principal(), "CN"),
            SecurityUtils.certificateIsSelfSigned(cert),
            HexUtils.convert(SecurityUtils.getCertificateThumbprintBytes(cert)));
    }

    /**
     * Splits the principal's name into RDNs and returns the value of the first one whose type
     * matches exactly (case-sensitive), in getRdns order. A missing field or an unparsable name
     * yields an empty string.
     */
    private static String certRdnDetails(X500Principal principal, String rdnField) {
        try {
            LdapName ln = new LdapName(principal.getName());

            for (Rdn rdn : ln.getRdns()) {
                if (rdn.getType().equals(rdnField)) {
                    return (String)rdn.getValue();
                }
            }

            return "";
        } catch (InvalidNameException ignored) {
            return "";
        }
    }
}
