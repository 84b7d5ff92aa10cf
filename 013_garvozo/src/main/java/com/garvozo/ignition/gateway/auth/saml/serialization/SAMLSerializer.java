/*
 * Converts an object to its XML string form, or fails with SAMLSerializerException.
 */
package com.garvozo.ignition.gateway.auth.saml.serialization;

@FunctionalInterface
public interface SAMLSerializer {
    String serialize(Object object) throws SAMLSerializerException;
}
