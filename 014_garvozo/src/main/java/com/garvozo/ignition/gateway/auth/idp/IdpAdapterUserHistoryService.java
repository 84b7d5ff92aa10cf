package com.garvozo.ignition.gateway.auth.idp;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.gateway.auth.user.UserAttribute;

import javax.annotation.Nonnull;

/**
 * Stores a log of user attribute values seen by IdP adapters.
 */
public interface IdpAdapterUserHistoryService {

    /**
     * Searches for any user attributes that have been logged in the past.
     * @param name The name of the IdP adapter.
     * @param attributeName The name of the attribute.
     * @param attributeValue The value of the attribute.
     * @return A collection of values that match the search criteria.
     */
    @Nonnull
    ImmutableCollection<String> search(@Nonnull String name,
                                       @Nonnull UserAttribute attributeName,
                                       @Nonnull String attributeValue);

    /**
     * Inserts a user attribute and its value into the user history.
     * @param name The name of the IdP adapter.
     * @param attributeName The name of the attribute.
     * @param attributeValue The value of the attribute.
     */
    void insert(@Nonnull String name,
                @Nonnull UserAttribute attributeName,
                @Nonnull String attributeValue);

}
