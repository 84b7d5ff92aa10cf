/*
 * Maps SAML status URNs to enum constants and back. Each constant keeps its URN, getUri gives it
 * for writing, and parse finds a constant from a URN through one immutable map. That map is built
 * from all constants when the class loads and is only read afterwards, so lookups share no mutable
 * state.
 */
package com.garvozo.ignition.gateway.auth.saml;

import com.google.common.base.Functions;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Objects;

/**
 * The status codes of SAML 2.0 (saml-core-2.0-os, 3.2.2.2): the four top-level codes and the
 * second-level codes that may be nested under them, identified by their URNs.
 */
public enum SAMLStatusCode {
    /**
     * Declaration order is the order of values(), which URI_MAP is built from. A URN listed twice
     * makes toImmutableMap throw IllegalArgumentException, so the enum would fail to initialize.
     */
    SUCCESS("urn:oasis:names:tc:SAML:2.0:status:Success"),
    REQUESTER("urn:oasis:names:tc:SAML:2.0:status:Requester"),
    RESPONDER("urn:oasis:names:tc:SAML:2.0:status:Responder"),
    VERSION_MISMATCH("urn:oasis:names:tc:SAML:2.0:status:VersionMismatch"),
    AUTHN_FAILED("urn:oasis:names:tc:SAML:2.0:status:AuthnFailed"),
    INVALID_ATTR_NAME_OR_VALUE("urn:oasis:names:tc:SAML:2.0:status:InvalidAttrNameOrValue"),
    INVALID_NAME_ID_POLICY("urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy"),
    NO_AUTHN_CONTEXT("urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext"),
    NO_AVAILABLE_IDP("urn:oasis:names:tc:SAML:2.0:status:NoAvailableIDP"),
    NO_PASSIVE("urn:oasis:names:tc:SAML:2.0:status:NoPassive"),
    NO_SUPPORTED_IDP("urn:oasis:names:tc:SAML:2.0:status:NoSupportedIDP"),
    PARTIAL_LOGOUT("urn:oasis:names:tc:SAML:2.0:status:PartialLogout"),
    PROXY_COUNT_EXCEEDED("urn:oasis:names:tc:SAML:2.0:status:ProxyCountExceeded"),
    REQUEST_DENIED("urn:oasis:names:tc:SAML:2.0:status:RequestDenied"),
    REQUEST_UNSUPPORTED("urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported"),
    REQUEST_VERSION_DEPRECATED("urn:oasis:names:tc:SAML:2.0:status:RequestVersionDeprecated"),
    REQUEST_VERSION_TOO_HIGH("urn:oasis:names:tc:SAML:2.0:status:RequestVersionTooHigh"),
    REQUEST_VERSION_TOO_LOW("urn:oasis:names:tc:SAML:2.0:status:RequestVersionTooLow"),
    RESOURCE_NOT_RECOGNIZED("urn:oasis:names:tc:SAML:2.0:status:ResourceNotRecognized"),
    TOO_MANY_RESPONSES("urn:oasis:names:tc:SAML:2.0:status:TooManyResponses"),
    UNKNOWN_ATTR_PROFILE("urn:oasis:names:tc:SAML:2.0:status:UnknownAttrProfile"),
    UNKNOWN_PRINCIPAL("urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal"),
    UNSUPPORTED_BINDING("urn:oasis:names:tc:SAML:2.0:status:UnsupportedBinding");

    /**
     * Enum static fields are initialized after every constant has been constructed, so values()
     * already holds all constants and each getUri is non-null here.
     */
    private static final ImmutableMap<String, SAMLStatusCode> URI_MAP = Arrays.stream(
        SAMLStatusCode.values()
    ).collect(ImmutableMap.toImmutableMap(SAMLStatusCode::getUri, Functions.identity()));

    private final String uri;

    SAMLStatusCode(String uri) {
        // A null URN fails when its constant is created, so getUri never returns null and URI_MAP
        // never gets a null key.
        this.uri = Objects.requireNonNull(uri, "uri cannot be null");
    }

    public String getUri() {
        return uri;
    }

    /**
     * Exact, case-sensitive match on the status code URI; null is rejected and an unknown URI
     * throws IllegalArgumentException.
     */
    public static SAMLStatusCode parse(String uri) {
        // A null argument fails here with a NullPointerException naming the argument, before any
        // lookup.
        Objects.requireNonNull(uri, "uri cannot be null");

        // For example, "urn:oasis:names:tc:SAML:2.0:status:Success" returns SUCCESS, but the same
        // text with a trailing space returns null.
        SAMLStatusCode statusCode = URI_MAP.get(uri);

        if (statusCode == null) {
            // The message repeats the URN exactly as it was passed in, which helps spot case or
            // whitespace differences.
            throw new IllegalArgumentException(String.format("No SAML status code exists for URI %s", uri));
        }

        return statusCode;
    }
}
