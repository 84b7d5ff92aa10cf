/*
 * Holds short string identifiers for four status-page category groups: systems, connections,
 * diagnostics and other.
 */
package com.garvozo.ignition.gateway.web.pages.status;

public interface StatusCategories {
    public static final String SYSTEMS = "sys";
    public static final String CONNECTIONS = "con";
    public static final String DIAGNOSTICS = "diag";
    public static final String OTHER = "other";
}
