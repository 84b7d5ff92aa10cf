/*
 * Answers NamespaceContext lookups from SAMLNameSpace; an unknown prefix or URI throws
 * IllegalArgumentException.
 */
package com.garvozo.ignition.gateway.auth.saml.namespace;

import com.google.common.collect.ImmutableSet;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;

public class SAMLNamespaceContext implements NamespaceContext {

    @Override
    public String getNamespaceURI(String prefix) {
        // Any of a constant's prefixes resolves, so "saml2" returns the assertion URI.
        return SAMLNameSpace
            .parseByPrefix(prefix)
            .getNameSpace();
    }

    @Override
    public String getPrefix(String namespaceURI) {
        return SAMLNameSpace
            .parseByNameSpace(namespaceURI)
            .getPrefix();
    }

    @Override
    public Iterator getPrefixes(String namespaceURI) {
        final SAMLNameSpace samlNameSpace = SAMLNameSpace.parseByNameSpace(namespaceURI);
        // Returns the primary prefix first, then the additional ones, with no duplicates; for
        // example, XML_SIG's URI yields ds, then dsig.
        return ImmutableSet
            .builder()
            .add(samlNameSpace.getPrefix())
            .addAll(samlNameSpace.getAdditionalPrefixes())
            .build()
            .iterator();
    }
}
