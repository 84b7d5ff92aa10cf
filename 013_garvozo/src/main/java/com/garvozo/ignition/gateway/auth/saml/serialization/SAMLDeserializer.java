/*
 * Turns an XML string into a T, returning it together with its parsed DOM Document.
 */
package com.garvozo.ignition.gateway.auth.saml.serialization;

import org.w3c.dom.Document;

@FunctionalInterface
public interface SAMLDeserializer<T> {
    DeserializedObjectWrapper<T> deserialize(String xml) throws SAMLDeserializerException;

    interface DeserializedObjectWrapper<T> {
        Document document();
        T deserializedObject();
    }
}
