/*
 * Turns an X509Certificate into text maps for display. The constructor runs every parser once and
 * stores the results in final fields, which the getters, equals, hashCode and toString only read
 * back. Labels come from the launchercommon resource bundle, so a missing key throws when a class
 * or enum here first loads or during construction. Name fields go through certRdnDetails, and
 * extensions are routed by OID through the nested ExtensionParser, which unwraps each extension's
 * octet string with getAsnPrimitiveDirect. Key usage bits are decoded by the private KeyUsage
 * enum, and fingerprints and key identifiers share bytesToReadableHex for spaced uppercase hex.
 */
package com.garvozo.ignition.launcher.common.model;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.util.encoders.Hex;

/**
 * Parses an X509 certificate once, in the constructor, into display-ready details.
 */
public class CoherentCertificate {

    /**
     * Loaded once when the class initializes. Every label and error text in this file is looked up
     * here with getString, including the text for the enum constants.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("launchercommon");

    /**
     * The LinkedHashMap-backed maps keep insertion order, so displays list fields in a fixed
     * order. Results built with Map.of or HashMap have no set order.
     */
    private final Map<String, String> subjectNameDetails;
    private final Map<String, String> issuerNameDetails;
    private final Map<String, String> additionalDetails;
    private final Map<String, String> publicKeyDetails;
    /**
     * Keyed by extension OID. Each inner map starts with the display name and a YES/NO critical
     * flag, followed by whatever ExtensionParser.getValues produced.
     */
    private final Map<String, Map<String, String>> extensionDetails;
    private final Map<String, String> fingerPrintDetails;

    private final String certificateName;
    private final String issuedBy;
    private final Date expiresBy;
    /**
     * Computed against the clock at construction time, so it stays the same even if the
     * certificate expires while this object is alive.
     */
    private final CertificateExpiry expiry;
    private final boolean isSelfSigned;

    public CoherentCertificate(X509Certificate certificate) {
        certificateName = getCertName(certificate);
        // issuedBy runs the same self-signed check as the isSelfSigned step below, so the
        // signature is verified twice per construction.
        issuedBy = issuedBy(certificate);
        expiresBy = certificate.getNotAfter();
        expiry = checkExpiry(certificate);
        isSelfSigned = certificateIsSelfSigned(certificate);

        subjectNameDetails = parseSubjectDetails(certificate.getSubjectX500Principal());
        issuerNameDetails = parseSubjectDetails(certificate.getIssuerX500Principal());
        additionalDetails = parseAdditionalSubjectDetails(certificate);
        publicKeyDetails = parsePublicKeyDetails(certificate.getPublicKey());
        extensionDetails = parseExtensions(certificate);
        fingerPrintDetails = parseFingerprints(certificate);
    }

    /**
     * Getters return the stored maps themselves, not copies.
     */
    public Map<String, String> getSubjectNameDetails() { return subjectNameDetails; }
    public Map<String, String> getIssuerNameDetails() { return issuerNameDetails; }
    public Map<String, String> getAdditionalDetails() { return additionalDetails; }
    public Map<String, String> getPublicKeyDetails() { return publicKeyDetails; }
    public Map<String, Map<String, String>> getExtensionDetails() { return extensionDetails; }
    public Map<String, String> getFingerPrintDetails() { return fingerPrintDetails; }

    public String getCertificateName() {
        return certificateName;
    }

    public String getIssuedBy() { return issuedBy; }
    public Date getExpiresBy() { return expiresBy; }
    public CertificateExpiry getExpiry() { return expiry; }
    public boolean isSelfSigned() { return isSelfSigned; }

    /**
     * Public and static so callers can name a certificate without building the whole object. The
     * subject CN wins. Otherwise the canonical subject name is used, with every run of characters
     * other than word characters, dots and underscores collapsed to one underscore; for example, a
     * CN-less o=acme inc,c=us becomes o_acme_inc_c_us.
     */
    public static String getCertName(X509Certificate certificate) {
        String name = certRdnDetails(certificate.getSubjectX500Principal(), "CN");
        // certRdnDetails returns an empty string when there is no CN, and the literal ERROR is
        // also treated as no name.
        if (!"".equals(name) && !"ERROR".equals(name)) {
            return name;
        } else {
            // Couldn't get CN, so fall back to the canonical subject name with unsafe characters replaced
            String hasName = certificate.getSubjectX500Principal().getName(X500Principal.CANONICAL);
            return hasName.replaceAll("(?U)[^\\w\\._]+", "_");
        }
    }

    /**
     * Used for both subject and issuer principals. Fields are stored in a fixed order from country
     * to common name, and a field absent from the principal maps to an empty string rather than
     * being left out.
     */
    private Map<String, String> parseSubjectDetails(X500Principal principal) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put(BUNDLE.getString("Certificate.Subject.Name.Country"), certRdnDetails(principal, "C"));
        values.put(BUNDLE.getString("Certificate.Subject.Name.State"), certRdnDetails(principal, "ST"));
        values.put(BUNDLE.getString("Certificate.Subject.Name.Locality"), certRdnDetails(principal, "L"));
        values.put(BUNDLE.getString("Certificate.Subject.Name.Organization"), certRdnDetails(principal, "O"));
        values.put(BUNDLE.getString("Certificate.Subject.Name.OrganizationalUnit"), certRdnDetails(principal, "OU"));
        values.put(BUNDLE.getString("Certificate.Subject.Name.Common"), certRdnDetails(principal, "CN"));
        return values;
    }

    private Map<String, String> parseAdditionalSubjectDetails(X509Certificate cert) {
        Map<String, String> values = new LinkedHashMap<>();
        // The serial is printed in decimal through BigInteger.toString, and the version is the raw
        // getVersion number, such as 3 for a v3 certificate.
        values.put(BUNDLE.getString("Certificate.Subject.Name.Serial"), cert.getSerialNumber().toString());
        values.put(BUNDLE.getString("Certificate.Subject.Name.Version"), Integer.toString(cert.getVersion()));
        // Shows the algorithm name followed by its OID, for example SHA256withRSA
        // (1.2.840.113549.1.1.11).
        values.put(BUNDLE.getString("Certificate.Subject.Name.Signature.Algorithm"),
            String.format("%s (%s)", cert.getSigAlgName(), cert.getSigAlgOID()));
        values.put(BUNDLE.getString("Certificate.Subject.Name.Parameters"), sigAlgParams(cert));
        // dateFormat gets an empty prefix, so only the formatted date is stored.
        values.put(BUNDLE.getString("Certificate.Subject.Name.Invalid.Before"), dateFormat("", cert.getNotBefore()));
        values.put(BUNDLE.getString("Certificate.Subject.Name.Invalid.After"), dateFormat("", cert.getNotAfter()));

        return values;
    }

    private Map<String, String> parsePublicKeyDetails(PublicKey publicKey) {
        // The key's own toString text is the only detail; its content depends on the provider's
        // key class, and Map.of makes this map immutable.
        return Map.of(BUNDLE.getString("Details"), publicKey.toString());
    }

    /**
     * Critical extensions are inserted before non-critical ones, so the display shows critical
     * first, then the order the certificate's OID sets iterate in. Both getters return null when
     * the certificate has no extensions, hence the null checks. An OID with no dedicated parser
     * still gets an entry holding only its name and flag.
     */
    private Map<String, Map<String, String>> parseExtensions(X509Certificate certificate) {
        Map<String, Map<String, String>> allExtensions = new LinkedHashMap<>();

        if (certificate.getCriticalExtensionOIDs() != null) {
            for (String criticalOiD : certificate.getCriticalExtensionOIDs()) {

                Map<String, String> extension = new LinkedHashMap<>();
                extension.put(BUNDLE.getString("Certificate.Extension"), ExtensionParser.getName(criticalOiD));
                extension.put(BUNDLE.getString("Certificate.Extension.Critical"), "YES");
                // An IllegalStateException from the subject-alternative-name handler is not caught
                // on this path, so it escapes the constructor.
                extension.putAll(ExtensionParser.getValues(criticalOiD, certificate));

                allExtensions.put(criticalOiD, extension);
            }
        }

        if (certificate.getNonCriticalExtensionOIDs() != null) {
            for (String optionalOiD : certificate.getNonCriticalExtensionOIDs()) {

                Map<String, String> extension = new LinkedHashMap<>();
                extension.put(BUNDLE.getString("Certificate.Extension"), ExtensionParser.getName(optionalOiD));
                extension.put(BUNDLE.getString("Certificate.Extension.Critical"), "NO");
                extension.putAll(ExtensionParser.getValues(optionalOiD, certificate));

                allExtensions.put(optionalOiD, extension);
            }
        }

        return allExtensions;
    }

    /**
     * Hashes the DER encoding with SHA-256, then SHA-1. If encoding or either digest fails, the
     * partly filled map is dropped and a single error entry is returned instead.
     */
    private Map<String, String> parseFingerprints(X509Certificate certificate) {
        Map<String, String> fingerprint = new LinkedHashMap<>();

        try {
            byte[] encoded = certificate.getEncoded();
            fingerprint.put(BUNDLE.getString("Certificate.Fingerprints.Sha256"), getFingerprint(encoded, "SHA-256"));
            fingerprint.put(BUNDLE.getString("Certificate.Fingerprints.Sha1"), getFingerprint(encoded, "SHA-1"));
        } catch (Exception e) {
            return Map.of(BUNDLE.getString("Certificate.Key.Error"), BUNDLE.getString("Certificate.Fingerprints.Error"));
        }

        return fingerprint;
    }

    /**
     * Uses a fresh MessageDigest per call, so the two algorithms share no state. For example, a
     * 32-byte SHA-256 digest becomes 32 uppercase hex pairs separated by single spaces.
     */
    private String getFingerprint(byte[] encodedCert, String messageAlgorithm) throws Exception {
        MessageDigest digest = MessageDigest.getInstance(messageAlgorithm);
        digest.update(encodedCert);
        return bytesToReadableHex(digest.digest());
    }


    /**
     * Self-signed certificates get a fixed label. Otherwise the issuer's CN is placed into the
     * bundle's format string, and an issuer without a CN fills the format with an empty string.
     */
    private String issuedBy(X509Certificate certificate) {
        if (certificateIsSelfSigned(certificate)) {
            return BUNDLE.getString("Certificate.Issuer.SelfSigned");
        } else {
            return String.format(BUNDLE.getString("Certificate.Issuer.IssuedBy.Format"),
                certRdnDetails(certificate.getIssuerX500Principal(), "CN"));
        }
    }

    /**
     * checkValidity throws when now is before notBefore or after notAfter. Each exception type
     * maps to its own constant, so the three outcomes cannot overlap.
     */
    private CertificateExpiry checkExpiry(X509Certificate certificate) {
        try {
            certificate.checkValidity(Calendar.getInstance().getTime());
            return CertificateExpiry.VALID;
        } catch (CertificateNotYetValidException e) {
            return CertificateExpiry.FUTURE;
        } catch (CertificateExpiredException e) {
            return CertificateExpiry.EXPIRED;
        }
    }

    /**
     * Both conditions must hold: the signature must verify with the certificate's own public key,
     * and the subject must equal the issuer. Any failure, such as a bad signature or an
     * unsupported algorithm, counts as not self-signed instead of propagating.
     */
    private boolean certificateIsSelfSigned(X509Certificate cert) {
        try {
            PublicKey key = cert.getPublicKey();
            cert.verify(key);

            // Reached only when verify did not throw; X500Principal equality compares the
            // canonical names.
            return Objects.equals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A new SimpleDateFormat per call avoids sharing one, since that class is not thread-safe. It
     * uses the JVM default locale and time zone. HH is the 24-hour field, so an afternoon time
     * prints like 14:05:09 PM.
     */
    private static String dateFormat(String prefix, Date date) {
        return prefix + new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss a").format(date);
    }

    private String sigAlgParams(X509Certificate certificate) {
        // Missing parameters give NONE. Otherwise the DER-encoded parameter bytes are decoded as
        // UTF-8 as they are, so the text can hold unprintable characters.
        if (certificate.getSigAlgParams() == null) {
            return "NONE";
        } else {
            return certificate.getSigAlgParams() == null ?
                "None" :
                new String(certificate.getSigAlgParams(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Tries to extract the value from a certificate's subject RDN.
     * NOTE: This can work for the Issuer X500Principal, but the external display are different
     *
     * @param principal The Subject X500Principal of the certificate.
     * @param rdnField  Name of the RDN field to extract. Case-sensitive.
     * @return The value extracted from the RDN.
     */
    private static String certRdnDetails(X500Principal principal, String rdnField) {
        try {
            // getName() returns the RFC 2253 form, which writes common attribute types such as CN,
            // O and ST as uppercase keywords, so the case-sensitive comparison below can match
            // them.
            LdapName ldapName = new LdapName(principal.getName());
            // LdapName lists RDNs starting from the rightmost one in the string, so when a type
            // appears more than once, the rightmost occurrence is returned.
            for (Rdn rdn : ldapName.getRdns()) {
                if (rdn.getType().equals(rdnField)) {
                    return (String) rdn.getValue();
                }
            }
        } catch (InvalidNameException ignored) {
            // An unparseable name yields the bundle's error text rather than an exception. A name
            // without the field falls through to the empty string below.
            return BUNDLE.getString("Certificate.Key.Error");
        }
        return "";
    }

    /**
     * Hex.encode gives lowercase ASCII digits, which are uppercased and split into pairs with a
     * space after each; strip then removes the final space. Example: bytes 0x0A 0xFF give 0aff,
     * then 0AFF, then 0A FF. An empty array gives an empty string.
     */
    private static String bytesToReadableHex(byte[] bytes) {
        return new String(Hex.encode(bytes), StandardCharsets.US_ASCII)
            .toUpperCase()
            .replaceAll("(.{2})", "$1 ")
            .strip();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CoherentCertificate that = (CoherentCertificate) o;
        // Equality is over the stored display values, not the certificate itself. Two objects
        // built from the same certificate therefore match unless their expiry status differed when
        // each was constructed. hashCode uses the same fields to stay consistent with this.
        return isSelfSigned() == that.isSelfSigned() &&
            getSubjectNameDetails().equals(that.getSubjectNameDetails()) &&
            getIssuerNameDetails().equals(that.getIssuerNameDetails()) &&
            getAdditionalDetails().equals(that.getAdditionalDetails()) &&
            getPublicKeyDetails().equals(that.getPublicKeyDetails()) &&
            getExtensionDetails().equals(that.getExtensionDetails()) &&
            getFingerPrintDetails().equals(that.getFingerPrintDetails()) &&
            getCertificateName().equals(that.getCertificateName()) &&
            getIssuedBy().equals(that.getIssuedBy()) &&
            getExpiresBy().equals(that.getExpiresBy()) &&
            getExpiry() == that.getExpiry();
    }

    @Override
    public int hashCode() {
        return Objects.hash(getSubjectNameDetails(), getIssuerNameDetails(), getAdditionalDetails(),
            getPublicKeyDetails(), getExtensionDetails(), getFingerPrintDetails(), getCertificateName(), getIssuedBy(),
            getExpiresBy(), getExpiry(), isSelfSigned());
    }

    @Override
    public String toString() {
        // Each map is rendered by the helpers below as tab-indented key=value lines inside braces.
        return "ParsedCertificate {\n" +
            " certificateName=" + certificateName + ",\n" +
            " issuedBy=" + issuedBy + ",\n" +
            " expiresBy=" + expiresBy + ",\n" +
            " expiry=" + expiry + ",\n" +
            " isSelfSigned=" + isSelfSigned + ",\n" +
            " subjectNameDetails {" + mapToString(subjectNameDetails) + "\n },\n" +
            " issuerNameDetails {" + mapToString(issuerNameDetails) + "\n },\n" +
            " additionalDetails {" + mapToString(additionalDetails) + "\n },\n" +
            " publicKeyDetails {" + mapToString(publicKeyDetails) + "\n },\n" +
            " extensionDetails {" + mapOfMapsToString(extensionDetails) + "\n },\n" +
            " fingerPrintDetails {" + mapToString(fingerPrintDetails) + "\n },\n" +
            "}";
    }

    /**
     * Each outer key, an OID for extensions, goes on its own line ending in =, followed by its
     * inner entries indented by two tabs.
     */
    private String mapOfMapsToString(Map<String, Map<String, String>> map) {
        StringBuilder builder = new StringBuilder();
        map.forEach((key, value) -> {
            builder.append("\n\t").append(key).append("=");
            value.forEach((subKey, subValue) -> builder.append("\n\t\t").append(subKey).append("=").append(subValue));
        });

        return builder.toString();
    }

    private String mapToString(Map<String, String> map) {
        StringBuilder builder = new StringBuilder();
        map.forEach((key, value) -> builder.append("\n\t").append(key).append("=").append(value));
        return builder.toString();
    }

    /**
     * Holds the localized label, so toString and textEquals work with the display string rather
     * than the constant name.
     */
    public enum CertificateExpiry {
        VALID("Valid"), FUTURE("Future"), EXPIRED("Expired");

        private final String text;

        CertificateExpiry(String bundlePart) {
            // Looked up when the enum first initializes, so a missing Certificate.Expiry key makes
            // that initialization fail.
            this.text = BUNDLE.getString("Certificate.Expiry." + bundlePart);
        }

        @Override
        public String toString() {
            return text;
        }

        /**
         * Case-insensitive match against the localized label; for example, a label of Expired
         * matches expired.
         */
        public boolean textEquals(String text) {
            return this.text.equalsIgnoreCase(text);
        }
    }

    /**
     * Static helpers for parsing certificate extensions; not meant to be instantiated.
     */
    public static class ExtensionParser {

        /**
         * Display names only. An OID listed here but not in the value tables shows its name and
         * critical flag with no parsed values.
         */
        private static final Map<String, String> EXTENSION_TO_BUNDLE_KEYS =
            Map.ofEntries(
                Map.entry("2.5.29.5", "Certificate.Extensions.PolicyMappings"),
                Map.entry("2.5.29.9", "Certificate.Extensions.SubjectDirectoryAttributes"),
                Map.entry("2.5.29.14", "Certificate.Extensions.SubjectKeyIdentifier"),
                Map.entry("2.5.29.15", "Certificate.Extensions.KeyUsage"),
                Map.entry("2.5.29.17", "Certificate.Extensions.SubjectAlternativeName"),
                Map.entry("2.5.29.18", "Certificate.Extensions.IssuerAlternativeName"),
                Map.entry("2.5.29.19", "Certificate.Extensions.BasicConstraints"),
                Map.entry("2.5.29.30", "Certificate.Extensions.NameConstraints"),
                Map.entry("2.5.29.31", "Certificate.Extensions.CRLDistributionPoints"),
                Map.entry("2.5.29.32", "Certificate.Extensions.CertificatePolicies"),
                Map.entry("2.5.29.35", "Certificate.Extensions.AuthorityKeyIdentifier"),
                Map.entry("2.5.29.36", "Certificate.Extensions.PolicyConstraints"),
                Map.entry("2.5.29.37", "Certificate.Extensions.ExtendedKeyUsage"),
                Map.entry("2.5.29.46", "Certificate.Extensions.FreshestCRL"),
                Map.entry("2.5.29.54", "Certificate.Extensions.InhibitAnyPolicy"));

        /**
         * These handlers receive getExtensionValue's bytes, which are the DER octet string
         * wrapping the extension value. Each one unwraps it through getAsnPrimitiveDirect.
         */
        private static final Map<String, Function<byte[], Map<String, String>>> EXTENSION_VALUES =
            Map.ofEntries(
                Map.entry("2.5.29.14", ExtensionParser::subjectKeyIdentifier),
                Map.entry("2.5.29.15", ExtensionParser::keyUsage),
                Map.entry("2.5.29.19", ExtensionParser::basicConstraints),
                Map.entry("2.5.29.35", ExtensionParser::authorityKeyIdentifier),
                Map.entry("2.5.29.37", ExtensionParser::extendedKeyUsage)
            );

        /**
         * These handlers take the whole certificate because they read values through
         * X509Certificate's own API.
         */
        private static final Map<String, Function<X509Certificate, Map<String, String>>> CERT_VALUES =
            Map.ofEntries(
                Map.entry("2.5.29.17", ExtensionParser::subjectAlternativeNames)
            );

        /**
         * Supresses default constructor, ensuring non-instantiability
         */
        private ExtensionParser() {
            throw new UnsupportedOperationException("Cannot instantiate a utility class");
        }

        private static String getName(String oID) {
            if (EXTENSION_TO_BUNDLE_KEYS.containsKey(oID)) {
                return String.format("%s (%s)", BUNDLE.getString(EXTENSION_TO_BUNDLE_KEYS.get(oID)), oID);
            }
            return oID;
        }

        private static Map<String, String> getValues(String oID, X509Certificate certificate) {
            // EXTENSION_VALUES is checked before CERT_VALUES, and the two tables share no OID, so
            // at most one handler runs. Unhandled OIDs get an immutable empty map.
            if (EXTENSION_VALUES.containsKey(oID)) {
                return EXTENSION_VALUES.get(oID).apply(certificate.getExtensionValue(oID));
            } else if (CERT_VALUES.containsKey(oID)) {
                return CERT_VALUES.get(oID).apply(certificate);
            }

            return Collections.emptyMap();
        }

        private static Map<String, String> keyUsage(byte[] bytes) {
            try {
                // The extension's inner BIT STRING is re-encoded and handed to KeyUsage.getUsage.
                // The matched labels are joined with a comma and a space.
                return Map.of(
                    BUNDLE.getString("Certificate.KeyUsage.Usage"),
                    String.join(", ", KeyUsage.getUsage(getAsnPrimitive(bytes))));
            } catch (IOException e) {
                return Map.of(BUNDLE.getString("Certificate.Key.Error"), BUNDLE.getString("Certificate.KeyUsage.Error"));
            }
        }

        /**
         * BasicConstraints is a SEQUENCE of an optional CA flag and an optional path length. An
         * empty sequence gives an empty map. The first element is shown through its ASN.1
         * toString, and a path length is added only when the sequence has exactly two elements.
         * Results go into a HashMap, so their display order is not fixed.
         */
        private static Map<String, String> basicConstraints(byte[] bytes) {
            Map<String, String> values = new HashMap<>();
            try {
                ASN1Primitive primitive = getAsnPrimitiveDirect(bytes);
                if (primitive instanceof ASN1Sequence && ((ASN1Sequence) primitive).toArray().length > 0) {
                    ASN1Encodable encodable = ((ASN1Sequence) primitive).getObjectAt(0);
                    values.put(BUNDLE.getString("Certificate.BasicConstraints.CA"),
                        encodable.toASN1Primitive().toString());

                    if (((ASN1Sequence) primitive).toArray().length == 2) {
                        encodable = ((ASN1Sequence) primitive).getObjectAt(1);
                        ASN1Primitive pathLength = encodable.toASN1Primitive();
                        // A second element that is not an INTEGER is read as a big-endian
                        // two's-complement number from its full encoding, tag and length bytes
                        // included.
                        BigInteger bigInteger = pathLength instanceof ASN1Integer
                            ? ((ASN1Integer) pathLength).getValue()
                            : new BigInteger(pathLength.getEncoded());
                        values.put(BUNDLE.getString("Certificate.BasicConstraints.PathLength"), bigInteger.toString());
                    }
                }
                return values;
            } catch (IOException e) {
                return Map.of(BUNDLE.getString("Certificate.Key.Error"),
                    BUNDLE.getString("Certificate.Sequence.Unreadable"));
            }
        }

        /**
         * Each element of the SEQUENCE gets a numbered label holding its toString text. The number
         * is values.size()+1 at insertion, so entries are numbered 1, 2, 3 in sequence order,
         * though the HashMap may iterate them differently. A non-sequence value or a decoding
         * error yields one error entry.
         */
        private static Map<String, String> extendedKeyUsage(byte[] bytes) {
            try {
                ASN1Primitive primitive = getAsnPrimitiveDirect(bytes);
                if (primitive instanceof ASN1Sequence) {
                    Map<String, String> values = new HashMap<>();
                    for (ASN1Encodable encodable : ((ASN1Sequence) primitive).toArray()) {
                        values.put(
                            String.format(BUNDLE.getString("Certificate.ExtendedKeyUsage.Purpose.Format"), values.size() + 1),
                            encodable.toString());
                    }

                    return values;
                } else {
                    return Map.of(BUNDLE.getString("Certificate.Key.Error"),
                        BUNDLE.getString("Certificate.Sequence.Unreadable"));
                }
            } catch (IOException e) {
                return Map.of(BUNDLE.getString("Certificate.Key.Error"),
                    BUNDLE.getString("Certificate.Sequence.Unreadable"));
            }
        }

        private static Map<String, String> subjectKeyIdentifier(byte[] bytes) {
            // Strips two bytes: the tag and short-form length of the inner OCTET STRING that holds
            // the identifier.
            return keyIdentifier(bytes, 2);
        }

        private static Map<String, String> authorityKeyIdentifier(byte[] bytes) {
            // Strips four bytes: the SEQUENCE tag and length, plus the [0] tag and length in front
            // of the identifier.
            return keyIdentifier(bytes, 4);
        }

        // Strips the leading DER header bytes so only the raw key identifier remains
        private static Map<String, String> keyIdentifier(byte[] bytes, int stripLeadingCount) {
            try {
                // getAsnPrimitive returns the inner element, which is two bytes shorter than the
                // outer bytes when the wrapping OCTET STRING has a short-form length, so
                // bytes.length - 2 equals the inner length. Example: a 20-byte subject key
                // identifier arrives as 24 bytes, the inner element is 22 bytes, and copying from
                // 2 to 22 yields the 20 identifier bytes. For the authority form, the same
                // arithmetic holds when the [0] identifier is the sequence's only field.
                byte[] actual = Arrays.copyOfRange(getAsnPrimitive(bytes), stripLeadingCount, bytes.length - 2);
                return Map.of(BUNDLE.getString("Certificate.KeyIdentifier.KeyID"), bytesToReadableHex(actual));
            } catch (IOException e) {
                return Map.of(BUNDLE.getString("Certificate.KeyIdentifier.KeyID"),
                    BUNDLE.getString("Certificate.Key.Error"));
            }
        }

        /**
         * Several names of the same type merge into one entry joined by newlines; for example, two
         * DNS names a.example and b.example become one value with a newline between them.
         * Byte-array values are decoded as ASN.1 and kept only when they decode to an ASN.1
         * string; otherwise Parse Error remains. Bytes that fail to decode fall back to UTF-8
         * text.
         */
        private static Map<String, String> subjectAlternativeNames(X509Certificate certificate) {
            Map<String, String> names = new HashMap<>();
            BiFunction<String, String, String> accumulate = (existing, more) -> String.join("\n", existing, more);

            try {
                if (certificate.getSubjectAlternativeNames() != null) {
                    for (List<?> subjAltName : certificate.getSubjectAlternativeNames()) {
                        // Each entry is a two-element list: the general-name type as an Integer,
                        // then the value as a String or byte array.
                        int type = (Integer) subjAltName.get(0);
                        String name = "Parse Error";
                        Object nameTemp = subjAltName.get(1);

                        if (nameTemp instanceof String) {
                            name = (String) nameTemp;
                        } else if (nameTemp instanceof byte[]) {
                            try {
                                ASN1Primitive primitive = getAsnPrimitiveDirect((byte[]) nameTemp);
                                if (primitive instanceof ASN1String) {
                                    name = ((ASN1String) primitive).getString();
                                }
                            } catch (IOException e) {
                                name = new String((byte[]) nameTemp, StandardCharsets.UTF_8);
                            }
                        }

                        // Types 0 to 8 cover the general-name choices. Any other value throws
                        // IllegalStateException, which no code in this file catches.
                        switch (type) {
                            case 0 -> names.merge(BUNDLE.getString("Certificate.SAN.Other"), name, accumulate);        // otherName
                            case 1 -> names.merge(BUNDLE.getString("Certificate.SAN.Rfc822"), name, accumulate);       // rfc822Name
                            case 2 -> names.merge(BUNDLE.getString("Certificate.SAN.DNS"), name, accumulate);          // dNSName
                            case 3 -> names.merge(BUNDLE.getString("Certificate.SAN.X400"), name, accumulate);         // x400Address
                            case 4 -> names.merge(BUNDLE.getString("Certificate.SAN.Directory"), name, accumulate);    // directoryName
                            case 5 -> names.merge(BUNDLE.getString("Certificate.SAN.EdiParty"), name, accumulate);     // ediPartyName
                            case 6 -> names.merge(BUNDLE.getString("Certificate.SAN.UniformResource"), name, accumulate); // uniformResourceIdentifier
                            case 7 -> names.merge(BUNDLE.getString("Certificate.SAN.IPAddress"), name, accumulate);    // ipAddress
                            case 8 -> names.merge(BUNDLE.getString("Certificate.SAN.RegisteredID"), name, accumulate); // registeredID
                            default -> throw new IllegalStateException("Unexpected value: " + type);
                        }
                    }
                } else {
                    // A null collection means the certificate has no subject alternative name
                    // extension, which is reported as a single error entry.
                    names.put(BUNDLE.getString("Certificate.Key.Error"), BUNDLE.getString("Certificate.SAN.MissingError"));
                }
            } catch (CertificateParsingException e) {
                // The exception comes from the first getSubjectAlternativeNames call, before any
                // name is added, so the map then holds only this error entry.
                names.put(BUNDLE.getString("Certificate.Key.Error"), BUNDLE.getString("Certificate.SAN.ParseError"));
            }

            return names;
        }

        private static byte[] getAsnPrimitive(byte[] bytes) throws IOException {
            // Re-encodes the unwrapped element, so callers get its full DER bytes, including its
            // own tag and length.
            return getAsnPrimitiveDirect(bytes).getEncoded();
        }

        // Reads one ASN.1 object, unwrapping it if it is held inside an octet string
        private static ASN1Primitive getAsnPrimitiveDirect(byte[] bytes) throws IOException {
            try (ByteArrayInputStream inStream = new ByteArrayInputStream(bytes);
                 ASN1InputStream asnInputStream = new ASN1InputStream(inStream)) {
                // Only the first object in the bytes is read, and only one level of octet-string
                // wrapping is removed. Try-with-resources closes both stream pairs.
                ASN1Primitive derObject = asnInputStream.readObject();
                if (derObject instanceof ASN1OctetString) {
                    try (InputStream inStream2 = new ByteArrayInputStream(((ASN1OctetString) derObject).getOctets());
                         ASN1InputStream asnInputStream2 = new ASN1InputStream(inStream2)) {
                        derObject = asnInputStream2.readObject();
                    }
                }
                return derObject;
            }
        }
    }

    /**
     * Maps key usage flags to localized labels. bitLoc is the mask tested against the integer read
     * from the BIT STRING.
     */
    private enum KeyUsage {
        DIGITAL_SIGNATURE(128, "DigitalSignature"),
        NON_REPUDIATION(64, "NonRepudiation"),
        KEY_ENCIPHERMENT(32, "KeyEncipherment"),
        DATA_ENCIPHERMENT(16, "DataEncipherment"),
        KEY_AGREEMENT(8, "KeyAgreement"),
        KEY_CERT_SIGN(4, "KeyCertificateSign"),
        CRL_SIGN(2, "CRLSign"),
        ENCHIPHER_ONLY(1, "EncipherOnly"),
        DECIPHER_ONLY(0, "DecipherOnly");

        private final int bitLoc;
        private final String displayString;

        KeyUsage(int bitLoc, String bundlePart) {
            this.bitLoc = bitLoc;
            this.displayString = BUNDLE.getString("Certificate.KeyUsage." + bundlePart);
        }

        private static List<String> getUsage(byte[] extData) {
            List<String> values = new ArrayList<>();
            // Starts with the first four bytes read big-endian as a fallback, which needs at least
            // four bytes of input. This value is replaced by the library's intValue when the bytes
            // parse as a DERBitString.
            int extValue = ByteBuffer.wrap(extData).getInt();

            try {
                ASN1Primitive primitive = ASN1BitString.fromByteArray(extData);
                if (primitive instanceof DERBitString) {
                    // intValue places the first content byte in the low eight bits, where the
                    // masks 128 down to 1 look. For example, a first byte of 0xA0 matches 128 and
                    // 32, giving the digital signature and key encipherment labels.
                    extValue = ((DERBitString) primitive).intValue();
                }
            } catch (IOException ignored) {
            }

            // Labels are collected in declaration order, so the joined text lists usages in that
            // order, whatever the order of the bits.
            for (KeyUsage keyUsage : KeyUsage.values()) {
                if ((extValue & keyUsage.bitLoc) != 0) {
                    values.add(keyUsage.displayString);
                }
            }

            return values;
        }
    }
}
