/*
 * Gathers the subject fields, the subject alternative names and a validity period through chained
 * setters, each of which returns the same builder. build() turns these into an X500Name and a list
 * of GeneralNames, sets the validity to start and end at UTC midnight, and hands everything to
 * SelfSignedCertificateGenerator. Any string that is null or blank is dropped, whether it comes
 * from a single field or a list entry. Null lists are stored as empty lists, so build() never has
 * to check a list for null.
 */
package com.garvozo.ignition.gateway.ssl;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.GeneralName;
import org.jspecify.annotations.Nullable;

/**
 * Collects the subject and names of a self-signed certificate and has the generator make it. Unset
 * (null or empty) values are left out of the certificate.
 */
public class SelfSignedCertificateBuilder {

    /**
     * Validity when none is set.
     */
    private static final Period DEFAULT_VALIDITY = Period.ofYears(3);

    /**
     * Both are fixed at construction. The same key pair is signed again each time build() is
     * called.
     */
    private final KeyPair keyPair;
    private final SelfSignedCertificateGenerator generator;

    private @Nullable String commonName;
    private @Nullable String organization;
    /**
     * List fields start out empty rather than null. Setters keep the caller's list object itself,
     * so changes the caller makes to it before build() still show up.
     */
    private List<String> organizationalUnits = List.of();
    private List<String> streets = List.of();
    private @Nullable String localityName;
    private @Nullable String stateName;
    private @Nullable String countryCode;
    private @Nullable String postalCode;
    private @Nullable String email;
    private @Nullable Period validityPeriod;
    private List<String> dnsNames = List.of();
    private List<String> ipAddresses = List.of();
    private @Nullable String applicationUri;

    public SelfSignedCertificateBuilder(KeyPair keyPair, SelfSignedCertificateGenerator generator) {
        this.keyPair = keyPair;
        this.generator = generator;
    }

    public SelfSignedCertificateBuilder setCommonName(@Nullable String commonName) {
        this.commonName = commonName;
        return this;
    }

    public SelfSignedCertificateBuilder setOrganization(@Nullable String organization) {
        this.organization = organization;
        return this;
    }

    public SelfSignedCertificateBuilder setOrganizationalUnit(@Nullable List<String> organizationalUnits) {
        this.organizationalUnits = organizationalUnits == null ? List.of() : organizationalUnits;
        return this;
    }

    public SelfSignedCertificateBuilder setStreet(@Nullable List<String> streets) {
        this.streets = streets == null ? List.of() : streets;
        return this;
    }

    public SelfSignedCertificateBuilder setLocalityName(@Nullable String localityName) {
        this.localityName = localityName;
        return this;
    }

    public SelfSignedCertificateBuilder setStateName(@Nullable String stateName) {
        this.stateName = stateName;
        return this;
    }

    public SelfSignedCertificateBuilder setCountryCode(@Nullable String countryCode) {
        this.countryCode = countryCode;
        return this;
    }

    public SelfSignedCertificateBuilder setPostalCode(@Nullable String postalCode) {
        this.postalCode = postalCode;
        return this;
    }

    public SelfSignedCertificateBuilder setEmail(@Nullable String email) {
        this.email = email;
        return this;
    }

    /**
     * How long the certificate is valid from now; three years when null.
     */
    public SelfSignedCertificateBuilder setValidityPeriod(@Nullable Period validityPeriod) {
        this.validityPeriod = validityPeriod;
        return this;
    }

    public SelfSignedCertificateBuilder setDnsNames(@Nullable List<String> dnsNames) {
        this.dnsNames = dnsNames == null ? List.of() : dnsNames;
        return this;
    }

    public SelfSignedCertificateBuilder setIpAddresses(@Nullable List<String> ipAddresses) {
        this.ipAddresses = ipAddresses == null ? List.of() : ipAddresses;
        return this;
    }

    public SelfSignedCertificateBuilder setApplicationUri(@Nullable String applicationUri) {
        this.applicationUri = applicationUri;
        return this;
    }

    /**
     * Can be called more than once. Each call reads the current field values and the current date,
     * and throws whatever the generator throws.
     */
    public X509Certificate build() throws Exception {
        // The subject's RDNs appear in the order of the addRdn calls: CN, O, each OU, each street,
        // L, ST, C, postal code, then email. Each list adds one RDN per entry that is set.
        X500NameBuilder nameBuilder = new X500NameBuilder(BCStyle.INSTANCE);
        addRdn(nameBuilder, BCStyle.CN, commonName);
        addRdn(nameBuilder, BCStyle.O, organization);
        organizationalUnits.forEach(ou -> addRdn(nameBuilder, BCStyle.OU, ou));
        streets.forEach(street -> addRdn(nameBuilder, BCStyle.STREET, street));
        addRdn(nameBuilder, BCStyle.L, localityName);
        addRdn(nameBuilder, BCStyle.ST, stateName);
        addRdn(nameBuilder, BCStyle.C, countryCode);
        addRdn(nameBuilder, BCStyle.POSTAL_CODE, postalCode);
        addRdn(nameBuilder, BCStyle.EmailAddress, email);

        List<GeneralName> names = new ArrayList<>();
        // DNS names come first, then IP addresses, then the application URI. The GeneralName
        // constructor encodes each IP address string. An empty result list makes the generator
        // leave out the alternative-name extension.
        dnsNames.stream().filter(this::isSet).forEach(dns -> names.add(new GeneralName(GeneralName.dNSName, dns)));
        ipAddresses.stream().filter(this::isSet).forEach(ip -> names.add(new GeneralName(GeneralName.iPAddress, ip)));
        if (isSet(applicationUri)) {
            names.add(new GeneralName(GeneralName.uniformResourceIdentifier, applicationUri));
        }

        // valid from the start of today (UTC), so clocks slightly behind still accept it
        LocalDate today = LocalDate.now(ZoneOffset.UTC);
        // Both ends fall on a UTC midnight. For a call made on day D at 15:00 UTC with no period
        // set, notBefore is D 00:00 and notAfter is D plus three years at 00:00. The certificate
        // therefore runs slightly under three years from the moment it is built.
        Instant notBefore = today.atStartOfDay(ZoneOffset.UTC).toInstant();
        Instant notAfter = today.plus(validityPeriod == null ? DEFAULT_VALIDITY : validityPeriod)
            .atStartOfDay(ZoneOffset.UTC).toInstant();

        return generator.generateSelfSigned(keyPair, Date.from(notBefore), Date.from(notAfter),
            nameBuilder.build(), names);
    }

    /**
     * Whitespace counts as unset, so a value of "  " adds neither an RDN nor an alternative name.
     */
    private boolean isSet(@Nullable String value) {
        return value != null && !value.isBlank();
    }

    /**
     * The shared filter for single-valued fields and for each list entry of the subject.
     */
    private void addRdn(X500NameBuilder builder, org.bouncycastle.asn1.ASN1ObjectIdentifier type, @Nullable String value) {
        if (isSet(value)) {
            builder.addRDN(type, value);
        }
    }
}
