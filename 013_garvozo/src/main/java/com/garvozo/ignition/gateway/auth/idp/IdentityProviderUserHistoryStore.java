/*
 * Declares a search and an insert, both keyed by IdP name, user attribute and attribute value;
 * search returns an ImmutableCollection of strings.
 */
package com.garvozo.ignition.gateway.auth.idp;

import com.google.common.collect.ImmutableCollection;
import com.garvozo.ignition.gateway.auth.user.UserAttribute;

public interface IdentityProviderUserHistoryStore {

    ImmutableCollection<String> search(
        String idpName,
        UserAttribute attributeName,
        String attributeValue);

    void insert(
        String idpName,
        UserAttribute attributeName,
        String attributeValue);
}
