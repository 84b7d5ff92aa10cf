/*
 * Holds the optional signed attributes document shared by concrete sources; a null argument comes
 * back as an empty Optional.
 */
package com.garvozo.ignition.gateway.auth.web.attr;

import java.util.Optional;

public abstract class AbstractAttributeSource implements AttributeSource {

    private final String signedAttributesDocument;

    AbstractAttributeSource(String signedAttributesDocument) {
        this.signedAttributesDocument = signedAttributesDocument;
    }

    @Override
    public Optional<String> getSignedAttributesDocument() {
        return Optional.ofNullable(signedAttributesDocument);
    }

}
