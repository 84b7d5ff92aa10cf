package com.garvozo.ignition.gateway.auth.saml.serialization;

import javax.annotation.Nonnull;

import org.w3c.dom.Document;

/**
 * Interface for a SAMLDeserializer object.
 *
 * @param <T> The type of the object to be deserialized
 */
@FunctionalInterface
public interface SAMLDeserializer<T> {

    /**
     * Deserialize a SAML document in string form to a given object.
     *
     * @param xml The SAML document as an XML string
     *
     * @return The deserialized SAMLObject wrapped in the DeserializedObjectWrapper
     */
    @Nonnull
    DeserializedObjectWrapper<T> deserialize(
            @Nonnull
                    String xml
    ) throws SAMLDeserializerException;

    /**
     * Wrapper interface to wrap the deserialized SAMLObject in its original Document
     *
     * @param <T> The type of the SAMLObject passed in
     */
    interface DeserializedObjectWrapper<T> {

        /**
         * Getter for the original Document object
         *
         * @return The original Document object parsed from the `deserialize` method
         */
        @Nonnull
        Document getDocument();

        /**
         * Getter for the Deserialized SAML Object
         *
         * @return The SAML Object deserialized from the original Document object
         */
        @Nonnull
        T getDeserializedObject();

    }
}
