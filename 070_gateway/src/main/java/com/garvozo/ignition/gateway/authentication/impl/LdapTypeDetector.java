/*
 * Classifies an LDAP server by reading its root DSE with one base-object search and testing that
 * entry's attributes. The public detectServerType runs the search and hands the attributes to a
 * private overload, which tries the vendor-string checks and then the marker-attribute checks in a
 * fixed order, returning the first result that is not UNKNOWN. Every member is static and keeps no
 * state.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

final class LdapTypeDetector {

    private LdapTypeDetector() {
    }

    /**
     * Returns an empty array for a missing or empty attribute, so callers test length instead of
     * null; each value is cast to String, so a non-string value throws ClassCastException.
     */
    private static String[] getStringValues(Attribute attr) throws NamingException {
        String[] values;
        if (attr == null || attr.size() == 0) {
            values = new String[0];
        } else {
            values = new String[attr.size()];
            for (int idx = 0; idx < attr.size(); idx++) {
                values[idx] = (String) attr.get(idx);
            }
        }
        return values;
    }


    /**
     * The empty name with OBJECT_SCOPE addresses the root DSE itself; "*" requests user attributes
     * and "+" operational ones, which root DSE fields such as vendorName normally are.
     */
    public static LdapServerType detectServerType(DirContext ctx) throws NamingException {
        SearchControls searchControls = new SearchControls();
        searchControls.setSearchScope(SearchControls.OBJECT_SCOPE);
        searchControls.setReturningAttributes(new String[]{"*", "+"});
        NamingEnumeration<SearchResult> answer = ctx.search("", "(objectClass=*)", searchControls);
        // Only the first entry is examined; with no entry at all the server is reported as
        // UNKNOWN.
        if (answer.hasMore()) {
            return detectServerType(answer.next().getAttributes());
        } else {
            return LdapServerType.UNKNOWN;
        }
    }

    private static LdapServerType detectServerType(Attributes rootDSE) throws NamingException {
        String[] vnAttribute = getStringValues(rootDSE.get("vendorName"));
        String[] vvAttribute = getStringValues(rootDSE.get("vendorVersion"));
        // The vendor checks need both vendorName and vendorVersion and use only the first value of
        // each; if either is absent, control falls through to the attribute-presence checks.
        if (vnAttribute.length > 0 && vvAttribute.length > 0) {
            String vendorName = vnAttribute[0];
            String vendorVersion = vvAttribute[0];
            // Order decides ties: with vendorName "X" and vendorVersion "389-Directory/1",
            // detectApacheDS gives UNKNOWN, then detectRedHat389 matches on the version and
            // returns RED_HAT_389 before detectOpenDJ runs.
            LdapServerType serverType = detectApacheDS(vendorName);
            if (!LdapServerType.UNKNOWN.equals(serverType)) {
                return serverType;
            }
            serverType = detectRedHat389(vendorName, vendorVersion);
            if (!LdapServerType.UNKNOWN.equals(serverType)) {
                return serverType;
            }
            serverType = detectOpenDJ(vendorName, vendorVersion);
            if (!LdapServerType.UNKNOWN.equals(serverType)) {
                return serverType;
            }
        }
        // Reached when vendor strings are missing or matched nothing.
        LdapServerType serverType = detectMicrosoft(rootDSE);
        if (!LdapServerType.UNKNOWN.equals(serverType)) {
            return serverType;
        }
        serverType = detectOpenLdap(rootDSE);
        if (!LdapServerType.UNKNOWN.equals(serverType)) {
            return serverType;
        }
        return LdapServerType.UNKNOWN;
    }

    private static LdapServerType detectApacheDS(String vendorName) {
        if (vendorName.contains("Apache Software Foundation")) {
            return LdapServerType.APACHEDS;
        }
        return LdapServerType.UNKNOWN;
    }

    private static LdapServerType detectMicrosoft(Attributes rootDSE) {
        // Only the attribute's presence is tested; its value is never read.
        if (rootDSE.get("rootDomainNamingContext") != null) {
            return LdapServerType.MICROSOFT_ACTIVE_DIRECTORY;
        }
        return LdapServerType.UNKNOWN;
    }

    /**
     * Detects from the given root DSE attributes whether the server is an OpenLDAP server or not.
     *
     * @param rootDSE the attributes of the root DSE.
     * @return {@link LdapServerType#OPENLDAP}, if the root dse contains an object class declaration of value
     * <code>OpenLDAProotDSE</code>, otherwise {@link LdapServerType#UNKNOWN}.
     * @throws NamingException if the object class values cannot be read.
     */
    private static LdapServerType detectOpenLdap(Attributes rootDSE) throws NamingException {
        Attribute ocAttribute = rootDSE.get("objectClass");
        if (ocAttribute != null) {
            String[] ocValues = getStringValues(ocAttribute);
            for (String ocValue : ocValues) {
                // Exact, case-sensitive comparison against each objectClass value.
                if ("OpenLDAProotDSE".equals(ocValue)) {
                    return LdapServerType.OPENLDAP;
                }
            }
        }
        return LdapServerType.UNKNOWN;
    }

    private static LdapServerType detectOpenDJ(String vendorName, String vendorVersion) {
        // Either substring alone is enough; String.contains is case-sensitive.
        if (vendorName.contains("ForgeRock") || vendorVersion.contains("OpenDJ")) {
            return LdapServerType.FORGEROCK_OPEN_DJ;
        }
        return LdapServerType.UNKNOWN;
    }

    private static LdapServerType detectRedHat389(String vendorName, String vendorVersion) {
        if (vendorName.contains("389 Project") || vendorVersion.contains("389-Directory")) {
            return LdapServerType.RED_HAT_389;
        }
        return LdapServerType.UNKNOWN;
    }

}
