/*
 * Builds a SAML AuthnRequestType through chained setters, each of which stores one value and
 * returns the same builder. The constructor fills in defaults for the ID, version, both flags and
 * the issue instant. The name ID policy, destination, protocol binding, assertion consumer URL and
 * issuer have no defaults and must be set before build(). build() checks every field, converts
 * URIs and the binding to strings, and stops at the first missing or blank value.
 */
package com.garvozo.ignition.gateway.auth.saml.protocol;

import com.garvozo.ignition.gateway.auth.saml.SAMLUtil;
import com.garvozo.ignition.gateway.auth.saml.assertion.NameIDType;
import com.garvozo.ignition.gateway.auth.saml.binding.SAMLBinding;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;

import java.net.URI;
import java.time.Instant;
import java.util.Objects;

import javax.xml.datatype.DatatypeConfigurationException;

public class AuthnRequestTypeBuilder {
    /**
     * Passed to AuthUtil.generateRandomBase64String as its size argument when the default ID is
     * created.
     */
    private static final int ID_ENTROPY_COUNT = 32;
    private String id;
    private String version;
    private Boolean forceAuthn;
    private Boolean passive;
    private Instant issueInstant;
    private NameIDPolicyType nameIdPolicy;
    private URI destination;
    private SAMLBinding protocolBinding;
    private URI assertionConsumerServiceUrl;
    private NameIDType issuer;

    /**
     * Defaults are fixed here, not in build(): the ID is made once and the issue instant is taken
     * at construction, so two builds from one builder share the same ID and timestamp.
     */
    public AuthnRequestTypeBuilder() {
        id = AuthUtil.generateRandomBase64String(ID_ENTROPY_COUNT);
        version = "2.0";
        forceAuthn = false;
        passive = false;
        issueInstant = Instant.now();
    }

    public AuthnRequestTypeBuilder id(String id) {
        this.id = id;
        return this;
    }

    public AuthnRequestTypeBuilder version(String version) {
        this.version = version;
        return this;
    }

    public AuthnRequestTypeBuilder forceAuthn(Boolean forceAuthn) {
        this.forceAuthn = forceAuthn;
        return this;
    }

    public AuthnRequestTypeBuilder passive(Boolean passive) {
        this.passive = passive;
        return this;
    }

    public AuthnRequestTypeBuilder issueInstant(Instant issueInstant) {
        this.issueInstant = issueInstant;
        return this;
    }

    public AuthnRequestTypeBuilder nameIdPolicy(NameIDPolicyType nameIdPolicy) {
        this.nameIdPolicy = nameIdPolicy;
        return this;
    }

    public AuthnRequestTypeBuilder destination(URI destination) {
        this.destination = destination;
        return this;
    }

    public AuthnRequestTypeBuilder protocolBinding(SAMLBinding protocolBinding) {
        this.protocolBinding = protocolBinding;
        return this;
    }

    public AuthnRequestTypeBuilder assertionConsumerServiceUrl(URI assertionConsumerServiceUrl) {
        this.assertionConsumerServiceUrl = assertionConsumerServiceUrl;
        return this;
    }

    public AuthnRequestTypeBuilder issuer(NameIDType issuer) {
        this.issuer = issuer;
        return this;
    }

    /**
     * Rejects empty or whitespace-only strings; callers null-check first because isBlank() on null
     * would throw without the message.
     */
    private static String requireNonBlank(String str, String message) {
        if (str.isBlank()) {
            throw new IllegalArgumentException(message);
        }
        return str;
    }

    /**
     * Creates a fresh AuthnRequestType on each call, and throws NullPointerException or
     * IllegalArgumentException for the first invalid field, in the order checked below.
     */
    public AuthnRequestType build() throws DatatypeConfigurationException {
        AuthnRequestType authnRequestType = new AuthnRequestType();
        // The prefix is added only here, so id("abc") is emitted as "A-abc", and the default
        // random ID gets the same prefix.
        authnRequestType.setID(
            String.format("A-%s", requireNonBlank(Objects.requireNonNull(id, "id cannot be null"), "id cannot be blank"))
        );
        authnRequestType.setVersion(
            requireNonBlank(Objects.requireNonNull(version, "version cannot be null"), "version cannot be blank")
        );
        authnRequestType.setForceAuthn(Objects.requireNonNull(forceAuthn, "forceAuthn cannot be null"));
        authnRequestType.setIsPassive(Objects.requireNonNull(passive, "passive cannot be null"));
        authnRequestType.setNameIDPolicy(Objects.requireNonNull(nameIdPolicy, "nameIdPolicy cannot be null"));
        // Stored as the URI's string form, since the target property is a String.
        authnRequestType.setDestination(Objects.requireNonNull(destination, "destination cannot be null").toString());
        // The binding is reduced to its identifier string via getId().
        authnRequestType.setProtocolBinding(
            Objects.requireNonNull(protocolBinding, "protocolBinding cannot be null").getId()
        );
        authnRequestType.setAssertionConsumerServiceURL(Objects.requireNonNull(
            assertionConsumerServiceUrl,
            "assertionConsumerServiceUrl cannot be null"
        ).toString());
        authnRequestType.setIssuer(Objects.requireNonNull(issuer, "issuer cannot be null"));
        // SAMLUtil converts the Instant to a UTC XMLGregorianCalendar; that conversion is where
        // DatatypeConfigurationException can come from.
        authnRequestType.setIssueInstant(
            SAMLUtil.toUtcXmlGregorianCalendarFromInstant(
                Objects.requireNonNull(issueInstant, "issueInstant cannot be null")
            )
        );
        return authnRequestType;
    }
}
