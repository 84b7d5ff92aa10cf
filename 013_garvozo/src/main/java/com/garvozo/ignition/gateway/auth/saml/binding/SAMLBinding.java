package com.garvozo.ignition.gateway.auth.saml.binding;

import com.google.common.base.Functions;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Objects;

/**
 * The protocol bindings of SAML 2.0 (saml-bindings-2.0-os), identified by their URNs as they appear
 * in metadata Binding attributes and in an AuthnRequest's ProtocolBinding. Only HTTP-Redirect and
 * HTTP-POST are used to send requests and receive responses; the others are known so that metadata
 * listing them can be read.
 */
public enum SAMLBinding {
    SOAP("urn:oasis:names:tc:SAML:2.0:bindings:SOAP"),
    PAOS("urn:oasis:names:tc:SAML:2.0:bindings:PAOS"),
    HTTP_REDIRECT("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect"),
    HTTP_POST("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"),
    HTTP_ARTIFACT("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Artifact"),
    URI("urn:oasis:names:tc:SAML:2.0:bindings:URI");

    /**
     * Built once when the enum loads. The collector fails on a duplicate key, so two constants
     * with the same URN would stop the class from initializing.
     */
    private static final ImmutableMap<String, SAMLBinding> ID_MAP = Arrays.stream(
        SAMLBinding.values()
    ).collect(ImmutableMap.toImmutableMap(SAMLBinding::getId, Functions.identity()));

    private final String id;

    SAMLBinding(String id) {
        this.id = Objects.requireNonNull(id, "id cannot be null");
    }

    public String getId() {
        return id;
    }

    /**
     * Exact, case-sensitive match on the binding URN; null is rejected and an unknown URN throws
     * IllegalArgumentException.
     */
    public static SAMLBinding fromId(String id) {
        Objects.requireNonNull(id, "id cannot be null");

        // The match is exact, so a URN that differs only in case or by surrounding whitespace is
        // unknown and throws below.
        SAMLBinding binding = ID_MAP.get(id);

        if (binding == null) {
            throw new IllegalArgumentException(String.format("No SAML binding exists for id %s", id));
        }

        return binding;
    }
}
