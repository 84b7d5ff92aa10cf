/*
 * Resolves XPath prefixes and namespaces through SAMLNameSpace, so any listed prefix works in an
 * expression; unknown prefixes or namespaces throw IllegalArgumentException rather than returning
 * null.
 */
package com.garvozo.ignition.gateway.auth.saml.namespace;

import com.google.common.collect.ImmutableSet;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

public class SAMLNamespaceContext implements NamespaceContext {

    @Override
    public String getNamespaceURI(String prefix) {
        return SAMLNameSpace.parseByPrefix(prefix).getNameSpace();
    }

    @Override
    public String getPrefix(String namespaceURI) {
        return SAMLNameSpace.parseByNameSpace(namespaceURI).getPrefix();
    }

    @Override
    public Iterator<String> getPrefixes(String namespaceURI) {
        final SAMLNameSpace samlNameSpace = SAMLNameSpace.parseByNameSpace(namespaceURI);
        // The primary prefix comes first; the set keeps insertion order and drops repeats.
        return ImmutableSet.<String>builder()
            .add(samlNameSpace.getPrefix())
            .addAll(samlNameSpace.getAdditionalPrefixes())
            .build().iterator();
    }

}
