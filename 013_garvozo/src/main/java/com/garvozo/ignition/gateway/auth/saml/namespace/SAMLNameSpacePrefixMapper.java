/*
 * Tells the JAXB marshaller to write each known SAML namespace with its primary prefix, e.g. the
 * assertion namespace as saml, and keeps the marshaller's suggestion for any other namespace.
 */
package com.garvozo.ignition.gateway.auth.saml.namespace;

import org.glassfish.jaxb.runtime.marshaller.NamespacePrefixMapper;

public class SAMLNameSpacePrefixMapper extends NamespacePrefixMapper {

    @Override
    public String getPreferredPrefix(
        String namespaceUri,
        String suggestion,
        boolean requirePrefix
    ) {
        try {
            return SAMLNameSpace.parseByNameSpace(namespaceUri).getPrefix();
        } catch (IllegalArgumentException ignored) {
            return suggestion;
        }
    }

}
