/*
 * Collects the fields of a SAML authentication request through chained setters and turns them into
 * an AuthnRequestType in build(). The ID, version, forceAuthn, passive and issue instant start
 * with values. The name ID policy, destination, protocol binding, consumer service URL and issuer
 * start null and must be set before building. The setters store whatever they are given, including
 * null despite @Nonnull. build() checks every field first and throws IllegalArgumentException at
 * the first failing check, before any request object is created.
 */
package com.garvozo.ignition.gateway.auth.saml.protocol;

import com.google.common.base.Preconditions;
import com.garvozo.ignition.gateway.auth.saml.SAMLUtil;
import com.garvozo.ignition.gateway.auth.saml.assertion.NameIDType;
import com.garvozo.ignition.gateway.auth.saml.binding.SAMLBinding;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;

import java.net.URI;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.xml.datatype.DatatypeConfigurationException;

import org.apache.commons.lang3.StringUtils;

public class AuthnRequestTypeBuilder {

    private static final int ID_ENTROPY_COUNT = 32;

    /**
     * Generated when the builder is constructed, not when build() runs, so two build() calls on
     * one builder give requests with the same ID unless id() is called in between.
     */
    private String id = AuthUtil.generateRandomBase64String(ID_ENTROPY_COUNT);
    private String version = "2.0";
    /**
     * Boxed, so a null passed to forceAuthn() or passive() can be stored; build() then rejects it.
     */
    private Boolean forceAuthn = false;
    private Boolean passive = false;
    /**
     * Also fixed at construction, so a builder held for a while before build() carries the time it
     * was created, not the time the request was built.
     */
    private Instant issueInstant = Instant.now();
    private NameIDPolicyType nameIdPolicy;
    private URI destination;
    private SAMLBinding protocolBinding;
    private URI assertionConsumerServiceUrl;
    private NameIDType issuer;

    @Nonnull
    public AuthnRequestTypeBuilder id(
            @Nonnull
                    String built64Id) {
        this.id = built64Id;
        return this;
    }

    @Nonnull
    public AuthnRequestTypeBuilder version(
            @Nonnull
                    String version) {
        this.version = version;
        return this;
    }

    @Nonnull
    public AuthnRequestTypeBuilder forceAuthn(
            @Nonnull
                    Boolean forceAuthn) {
        this.forceAuthn = forceAuthn;
        return this;
    }

    @Nonnull
    public AuthnRequestTypeBuilder passive(
            @Nonnull
                    Boolean passive) {
        this.passive = passive;
        return this;
    }

    @Nonnull
    public AuthnRequestTypeBuilder issueInstant(
            @Nonnull
                    Instant issueInstant) {
        this.issueInstant = issueInstant;
        return this;
    }

    @Nonnull
    public AuthnRequestTypeBuilder nameIdPolicy(
            @Nonnull
                    NameIDPolicyType nameIdPolicy) {
        this.nameIdPolicy = nameIdPolicy;
        return this;
    }

    @Nonnull
    public AuthnRequestTypeBuilder destination(
            @Nonnull
                    URI destinationUrl) {
        this.destination = destinationUrl;
        return this;
    }

    @Nonnull
    public AuthnRequestTypeBuilder protocolBinding(
            @Nonnull
                    SAMLBinding protocolBinding) {
        this.protocolBinding = protocolBinding;
        return this;
    }

    @Nonnull
    public AuthnRequestTypeBuilder assertionConsumerServiceUrl(
            @Nonnull
                    URI assertionConsumerServiceUrl) {
        this.assertionConsumerServiceUrl = assertionConsumerServiceUrl;
        return this;
    }

    @Nonnull
    public AuthnRequestTypeBuilder issuer(
            @Nonnull
                    NameIDType issuer) {
        this.issuer = issuer;
        return this;
    }

    @Nonnull
    public AuthnRequestType build() throws DatatypeConfigurationException {

        // Blank means null, empty or whitespace only, as StringUtils.isNotBlank defines it; the
        // checks run in order, so the exception names only the first bad field.
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "ID cannot be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(version), "Version cannot be blank");
        Preconditions.checkArgument(forceAuthn != null, "forceAuthn cannot be null");
        Preconditions.checkArgument(passive != null, "passive cannot be null");
        Preconditions.checkArgument(issueInstant != null, "issueInstant cannot be null");
        Preconditions.checkArgument(nameIdPolicy != null, "Name ID Policy cannot be null");
        Preconditions.checkArgument(destination != null, "Destination cannot be null");
        Preconditions.checkArgument(protocolBinding != null, "Protocol Binding cannot be null");
        Preconditions.checkArgument(
                assertionConsumerServiceUrl != null,
                "Assertion Consumer Service URL cannot be null"
        );
        Preconditions.checkArgument(issuer != null, "Issuer cannot be null");

        AuthnRequestType authnRequestType = new AuthnRequestType();

        // The stored ID gets an "A-" prefix, so id("abc") yields "A-abc"; base64 text can begin
        // with a digit, and the prefix makes the value start with a letter, as an XML ID value
        // must.
        authnRequestType.setID(String.format("A-%s", id));
        authnRequestType.setVersion(version);
        authnRequestType.setForceAuthn(forceAuthn);
        authnRequestType.setIsPassive(passive);
        authnRequestType.setNameIDPolicy(nameIdPolicy);
        // Both URIs are stored as their string forms, and the binding as the string returned by
        // its getId().
        authnRequestType.setDestination(destination.toString());
        authnRequestType.setProtocolBinding(protocolBinding.getId());
        authnRequestType.setAssertionConsumerServiceURL(assertionConsumerServiceUrl.toString());
        authnRequestType.setIssuer(issuer);

        // Converted last, after every check has passed, using the project's UTC calendar helper.
        authnRequestType.setIssueInstant(SAMLUtil.toUtcXmlGregorianCalendarFromInstant(issueInstant));

        return authnRequestType;

    }

}
