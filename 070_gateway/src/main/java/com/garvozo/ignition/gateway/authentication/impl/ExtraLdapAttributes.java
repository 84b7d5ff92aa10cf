package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.authentication.resources.ExtraLdapAttribute;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapReferralException;

/**
 * Class representing the Extra Properties from Attributes configuration on a LDAP
 * User Profile/Source. Encapsulates validation as well as keeping a list of binary
 * attributes in the LDAP helper.
 */
class ExtraLdapAttributes {

    /**
     * Names must start with a letter and hold only letters, digits and hyphens; names are
     * lowercased before this check, so the upper-case range never decides a match.
     */
    private static final Pattern LDAP_ATTR_NAME_PATTERN = Pattern.compile("^[a-zA-Z][a-zA-Z0-9-]*$");
    private static final String BAD_XTRA_LDAP_ATTR_CONFIG = "The extra LDAP attribute configuration";


    // We track which attributes to store onto which user properties permanently,
    // since we don't want to recreate this every single time.
    // One attribute can map to several properties.
    private final Map<String, Set<String>> attributesMap = new HashMap<>();
    /**
     * Property names (lowercased) whose value is set as the full list of attribute values rather
     * than only the first value.
     */
    private final Set<String> multiValuedProperties = new HashSet<>();

    private final LoggerEx log;
    private final LDAPHelper ldap;


    ExtraLdapAttributes(LDAPHelper ldap, LoggerEx log) {
        this.log = log;
        this.ldap = ldap;
    }

    /**
     * Return the attributes that we care about so that we can ask the server to return them during
     * the search.
     */
    Set<String> getAttributes() {
        return attributesMap.keySet();
    }

    /**
     * Set up the attribute mappings, and update the LDAP helper's list of binary attributes.
     */
    void setAttributes(List<ExtraLdapAttribute> attributes) {
        // A null or empty list clears the mappings; binary attributes already added to the
        // helper are left as they are.
        if (attributes == null || attributes.isEmpty()) {
            attributesMap.clear();
            multiValuedProperties.clear();
            return;
        }

        // collect the binary attributes into a local object so that we can use it locally
        // without exposing the list until we're confident the data is valid.
        Set<String> localBinaryAttributes = new HashSet<>();
        Set<String> localMultiValuedProperties = new HashSet<>();
        Map<String, Set<String>> localAttributesMap = new HashMap<>();

        for (ExtraLdapAttribute attribute : attributes) {
            // Invalid entries are logged and skipped inside addAttribute, so one bad entry never
            // aborts the rest of the list.
            addAttribute(attribute, localAttributesMap, localBinaryAttributes, localMultiValuedProperties);
        }

        // we were successful, then aggregate the lists.
        attributesMap.clear();
        multiValuedProperties.clear();
        attributesMap.putAll(localAttributesMap);
        multiValuedProperties.addAll(localMultiValuedProperties);
        // Binary attributes are only added to the helper here; names dropped from the
        // configuration are not removed from it.
        ldap.addBinaryAttributes(localBinaryAttributes);
    }

    /**
     * Return the user properties that one attribute should map onto.
     */
    Set<String> getProperties(String attrName) {
        // Returns null for an attribute that has no mapping; callers iterating the result must
        // pass a key from getAttributes.
        return attributesMap.get(attrName);
    }

    /**
     * Read the attributes values from the found LDAP Attributes and map them onto user properties.
     */
    void loadProperties(User user, Attributes attr) throws NamingException {
        for (String extraAttrName : getAttributes()) {
            try {
                // attempt to map the attributes into the properties
                Attribute extraAttr = attr.get(extraAttrName);
                // The entry may lack an attribute that was requested; its mapped properties are
                // then left unchanged on the user.
                if (extraAttr == null)
                    continue;

                NamingEnumeration<?> all = extraAttr.getAll();
                List<Object> values = new ArrayList<>();
                while (all.hasMoreElements()) {
                    values.add(all.nextElement());
                }

                for (String propName : getProperties(extraAttrName)) {
                    if (multiValuedProperties.contains(propName)) {
                        user.set(new BasicProperty<>(propName, List.class), values);
                    } else {
                        // A single-valued property takes only the first value; an attribute
                        // present with no values would make this index throw.
                        user.set(new BasicProperty<>(propName, Object.class), values.get(0));
                    }
                }

            } catch (LdapReferralException e) {
                ldap.maybeLogReferralException(e);
                // The referral is rethrown after logging, so one referral stops loading the
                // remaining attributes.
                throw e;
            }
        }
    }

    private void addAttribute(ExtraLdapAttribute attribute,
                              Map<String, Set<String>> localAttributesMap,
                              Set<String> localBinaryAttributes,
                              Set<String> localMultiValuedProps) {

        // Validate and normalize the data
        String propName = attribute.property().toLowerCase();
        // Both names are lowercased so later lookups and duplicate checks are case-insensitive.
        String attrName = attribute.attribute().toLowerCase();

        if (!LDAP_ATTR_NAME_PATTERN.matcher(attrName).matches()) {
            log.warn(BAD_XTRA_LDAP_ATTR_CONFIG + " contains an invalid LDAP attribute name '" + attrName + "'.");
            return;
        } else if (User.Username.getName().equalsIgnoreCase(propName)) {
            log.warn(BAD_XTRA_LDAP_ATTR_CONFIG + " contains the 'username' property, which may not be overridden.");
            return;
        } else if (attribute.multiValued() &&
                (User.FirstName.getName().equalsIgnoreCase(propName) ||
                        User.LastName.getName().equalsIgnoreCase(propName) ||
                        User.Schedule.getName().equalsIgnoreCase(propName) ||
                        User.Language.getName().equalsIgnoreCase(propName) ||
                        User.Notes.getName().equalsIgnoreCase(propName) ||
                        User.Badge.getName().equalsIgnoreCase(propName)
                )) {
            log.warn(BAD_XTRA_LDAP_ATTR_CONFIG + " contains the multi-value modifier on the property '" + propName + "', which is prohibited. ");
            return;
        }

        if (attribute.binary()) {
            localBinaryAttributes.add(attrName);
        } else {
            // With duplicates, the last entry for an attribute name decides whether it is binary.
            localBinaryAttributes.remove(attrName);
        }

        if (attribute.multiValued()) {
            localMultiValuedProps.add(propName);
        } else {
            // Likewise the last entry for a property decides whether it holds a list, even when
            // mapped from different attributes.
            localMultiValuedProps.remove(propName);
        }

        // finally, add our attribute to property mapping
        localAttributesMap.computeIfAbsent(attrName, k -> new HashSet<>()).add(propName);
        log.debug("Added an attribute to property mapping. Attribute Name=" + attrName + ", Property Name=" + propName + ", Binary Attribute? " + attribute.binary() + ", Multi-Valued Property? " + attribute.multiValued());
    }

}
