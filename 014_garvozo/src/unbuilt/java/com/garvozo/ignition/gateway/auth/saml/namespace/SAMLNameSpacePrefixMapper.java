/*
 * Tells the JAXB reference marshaller to use SAMLNameSpace's primary prefix for the namespaces it
 * knows.
 */
package com.garvozo.ignition.gateway.auth.saml.namespace;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

public class SAMLNameSpacePrefixMapper extends NamespacePrefixMapper {

    @Override
    public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {

        final SAMLNameSpace samlNameSpace;
        try {
            samlNameSpace = SAMLNameSpace.parseByNameSpace(namespaceUri);
        } catch (IllegalArgumentException ignored) {
            // Unknown URIs keep the marshaller's suggested prefix instead of failing.
            return suggestion;
        }
        return samlNameSpace.getPrefix();
    }
}
