/*
 * Server kinds LdapTypeDetector can report; UNKNOWN means no check matched.
 */
package com.garvozo.ignition.gateway.authentication.impl;

enum LdapServerType {
    APACHEDS,
    MICROSOFT_ACTIVE_DIRECTORY,
    OPENLDAP,
    RED_HAT_389,
    FORGEROCK_OPEN_DJ,
    UNKNOWN
}
