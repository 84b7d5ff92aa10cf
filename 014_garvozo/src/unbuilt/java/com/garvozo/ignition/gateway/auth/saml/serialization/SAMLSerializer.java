/*
 * Turns a JAXB-bound object into an XML string, or fails with a checked SAMLSerializerException.
 */
package com.garvozo.ignition.gateway.auth.saml.serialization;

import javax.annotation.Nonnull;

@FunctionalInterface
public interface SAMLSerializer {

    @Nonnull
    String serialize(
            @Nonnull
                    Object obj
    ) throws SAMLSerializerException;

}
