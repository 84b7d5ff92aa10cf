package com.garvozo.ignition.gateway.auth.web.attr;

import com.garvozo.ignition.common.gson.JsonObject;

import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Implemented by all attribute sources. Gathers and provides a means to access
 * user attributes.
 * <p/>
 * {@linkplain #get(String, Class) Individual attributes} for a user are
 * retrieved as determined by a {@linkplain WebAuthStrategy strategy-specific}
 * gathering operation that is performed in
 * {@link WebAuthStrategy#parseWebAuthResponse(WebAuthResponseContext)}.
 * Once stored, they can be read from storage in a type-safe way as though the
 * attribute returned is the native type as expected by the calling code.
 * <p/>
 * A {@linkplain #getSignedAttributesDocument() farm-ready document} may be
 * provided by a strategy implementation such that a user's attribute document
 * may be shared throughout a deployed farm.
 * <p/>
 * A single {@link AttributeSource} can represent attributes coming from
 * multiple identity provider session claims. If a claim key conflict does arise
 * from source attributes shared from multiple identity provider sessions, the
 * last session to define a shared attribute will take precedence.
 */
public interface AttributeSource {
    /**
     * Returns the attribute stored at the given path, if present.
     *
     * @param path representing a source attribute defined by its key and any
     *             necessary preceding key/index needed to locate a nested sub-
     *             attribute
     * @param type class to which an attribute should be coerced after it is
     *             located
     * @param <T>  target class for attribute coercion
     * @return the type-coerced target object, if present
     * @throws AttributeSourceException if an error occurs retrieving or
     *                                  converting the requested attribute
     */
    @Nonnull
    <T> Optional<T> get(
        @Nonnull String path,
        @Nonnull Class<T> type
    ) throws AttributeSourceException;

    /**
     * Returns the attribute stored at a given path, within a given sub-source, if present.
     * The implementation may choose to ignore the sub-source key if it is not relevant.
     *
     * @param subSourceKey optionally used to select the sub-source
     * @param path representing a source attribute defined by its key and any
     *             necessary preceding key/index needed to locate a nested sub-
     *             attribute
     * @param type class to which an attribute should be coerced after it is
     *             located
     * @param <T>  target class for attribute coercion
     * @return the type-coerced target object, if present
     * @throws AttributeSourceException if an error occurs retrieving or
     *                                  converting the requested attribute
     */
    @Nonnull
    default <T> Optional<T> get(
        @Nonnull String subSourceKey,
        @Nonnull String path,
        @Nonnull Class<T> type
    ) throws AttributeSourceException {
        // Falls back to the path-only lookup, so a sub-source key is ignored unless an
        // implementation overrides this method.
        return get(path, type);
    }

    /**
     * Called on the active attribute source as a new attribute source is added to a session.
     * <p/>
     * Implementations should suppress any access exceptions that result from writing
     * to the provided document.
     *
     * @param document accessible to mutation, used in an implementation-specific way
     *                 in writing an expected document pertaining to this source.
     */
    default void contributeAttributes(@Nonnull JsonObject document) {
    }

    /**
     * Optional if a provider is able to provide a signed attributes document
     * for the stored session. This document should be signed such that an
     * {@code AttributeSource} can be retrieved from the JWT it contains.
     * <p/>
     * A signed JWT may be present if an AttributeSource can write its set of
     * retrieved session attributes into a signed JWT or as a part of an existing
     * JWT, i.e. by overwriting or otherwise adding onto an existing payload.
     * <p/>
     * If an {@code AttributeSource} is composed of multiple other
     * {@link AttributeSource} instances, it could provide the underlying source
     * attributes documents. They will be processed by their respective attribute
     * source adapter.
     * <p/>
     * All signed JWT documents are assumed to be JSON Web Signatures of their
     * claims set. An AttributeSource is not responsible for creating the
     * signature--just providing the set of claims to an adapter such that
     * clients may sign said claims. Additionally, it is not the responsibility
     * of the implementation of the source to enforce expiration, etc., but
     * simply to make the attributes available as of the last activity on the
     * source which created them.
     * <p/>
     * Clients of this service are responsible for determining any appropriate
     * expiration time and invalidating cached sessions as needed.
     * <p/>
     * The expected result from this method should represent the most up to
     * date attributes provided by a source.
     *
     * @return a JWS used to create attribute sources on the far end of a farm,
     * if present
     */
    @Nonnull
    Optional<String> getSignedAttributesDocument();
}
