package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.commons.lang3.StringUtils;

/**
 * Helper class for interacting with LDAP and AD directories.
 */
public class LDAPHelper {

    /**
     * Splits a pattern such as "(A)(B)" into { "A", "B" }, and input with no "(" comes back as a
     * one-element array holding the whole string. Null input gives null. Content is taken between
     * an opening parenthesis and the next unescaped ")", so nested groups are not tracked.
     */
    public static String[] parseBasePatternString(String basePatternString) {
        if (basePatternString != null) {
            ArrayList<String> pathList = new ArrayList<>();
            int startParenLoc = basePatternString.indexOf('(');
            if (startParenLoc == -1) {
                return new String[] { basePatternString };
            } else {
                int endParenLoc;
                int startingPoint = 0;
                while (startParenLoc > -1) {
                    // Skip escaped parentheses and parentheses that open an OR group
                    while (basePatternString.charAt(startParenLoc + 1) == '|'
                            || ((startParenLoc != 0) && (basePatternString.charAt(startParenLoc - 1) == '\\'))) {
                        // An opening parenthesis followed by "|" or preceded by a backslash is
                        // skipped. If no later "(" exists, indexOf returns -1 and the next charAt
                        // call throws StringIndexOutOfBoundsException.
                        startParenLoc = basePatternString.indexOf("(", startParenLoc + 1);
                    }
                    // Input with a "(" but no matching ")" gives -1 here, and the substring call
                    // below then throws.
                    endParenLoc = basePatternString.indexOf(")", startParenLoc + 1);
                    // A ")" preceded by a backslash is treated as literal text inside the current
                    // part, so scanning moves on to the next ")".
                    while (basePatternString.charAt(endParenLoc - 1) == '\\') {
                        endParenLoc = basePatternString.indexOf(")", endParenLoc + 1);
                    }
                    String nextPathPart = basePatternString.substring(startParenLoc + 1, endParenLoc);
                    pathList.add(nextPathPart);
                    // Scanning resumes after the closing parenthesis, so text between groups is
                    // ignored. For example, "(A)x(B)" yields { "A", "B" }.
                    startingPoint = endParenLoc + 1;
                    startParenLoc = basePatternString.indexOf('(', startingPoint);
                }
                return pathList.toArray(new String[0]);
            }
        } else {
            return null;
        }
    }

    String ldapHost;
    /**
     * Ports are kept as strings because they are only concatenated into the provider URL.
     */
    String ldapPort = "389";
    String secondaryLdapHost;
    String secondaryLdapPort = "389";
    /**
     * Prefix and suffix default to empty and their setters ignore null, so building the user name
     * never inserts the text "null".
     */
    String usernameSuffix = "";
    String usernamePrefix = "";
    String profileUsername;
    String profilePassword;
    /**
     * No default value is set. openContext calls toString on this field, so it must be set before
     * connecting or a NullPointerException is thrown.
     */
    Long readTimeout;
    /**
     * Passed unchanged to PagedResultsControl. Defaults to 0 until setPageSize is called.
     */
    int pageSize;

    public enum AuthType {
        AUTO,
        NONE,
        SIMPLE,
        STRONG
    }

    public enum ProtocolType {
        AUTO,
        SSL
    }

    AuthType securityAuthentication = AuthType.AUTO;
    ProtocolType securityProtocol = ProtocolType.AUTO;
    boolean useSSL = false;
    boolean allowAnon = false;

    LoggerEx log;

    /**
     * @param log target for LDAP logging
     */
    public LDAPHelper(LoggerEx log) {
        this.log = log;
    }

    /**
     * Creates a connection to the LDAP server if possible
     *
     * @param uname user or login name. prefix and suffix are added if set
     * @param pwd   password for login
     * @return LDAP connection
     * @throws Exception for login failure or connection error
     */
    public LdapContext openContext(String uname, String pwd) throws Exception {
        // ldapPort has a default value, so in practice this check fails when ldapHost was never
        // set or a setter passed null.
        if (ldapHost == null || ldapPort == null) {
            throw new Exception("LDAP host/port not set.");
        }

        // A blank user or password is rejected unless anonymous binds are enabled. When they are
        // enabled, blank values are sent as empty strings.
        if (!allowAnon && (StringUtils.isBlank(uname) || StringUtils.isBlank(pwd))) {
            throw new AuthenticationException("Anonymous login not allowed.");
        }

        String protocol = useSSL ? "ldaps://" : "ldap://";
        String primaryUrl = protocol + ldapHost + ":" + ldapPort;
        // This URL is built even when no secondary host is set, and it then contains "null". It is
        // only used after the checks in the fallback branch pass.
        String secondaryUrl = protocol + secondaryLdapHost + ":" + secondaryLdapPort;

        // Build full username
        uname = usernamePrefix + StringUtils.defaultString(uname) + usernameSuffix;

        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");

        env.put(Context.PROVIDER_URL, primaryUrl);
        env.put(Context.REFERRAL, "follow");
        env.put(Context.SECURITY_PRINCIPAL, uname);
        env.put(Context.SECURITY_CREDENTIALS, StringUtils.defaultString(pwd));
        // This is a JNDI LDAP provider property given in milliseconds. Because it is passed as a
        // string, readTimeout must not be null.
        env.put("com.sun.jndi.ldap.read.timeout", readTimeout.toString());

        switch (securityAuthentication) {
            case NONE:
                env.put(Context.SECURITY_AUTHENTICATION, "none");
                break;
            case STRONG:
                env.put(Context.SECURITY_AUTHENTICATION, "strong");
                break;
            case SIMPLE:
                env.put(Context.SECURITY_AUTHENTICATION, "simple");
                break;
            case AUTO:
                // leave as default
                break;
        }

        switch (securityProtocol) {
            case SSL:
                env.put(Context.SECURITY_PROTOCOL, "ssl");
                break;
            case AUTO:
                // leave as default
                break;
        }

        LdapContext ctx = null;
        try {
            log.debugf("Connecting to \"%s\" as \"%s\"...", primaryUrl, uname);
            ctx = new InitialLdapContext(env, null);            // If we made it here, we are logged in
        } catch (NamingException ex) {
            // Only a rejected login is passed on unchanged, so callers such as isUserValid can
            // tell bad credentials apart from connection failures.
            if (ex instanceof AuthenticationException) {
                // Rejected credentials are not retried against the secondary host
                log.debug("Authentication rejected.");
                throw ex;
            } else {
                // fallback to secondary
                if (!TypeUtilities.equals(ldapHost, secondaryLdapHost)
                        && StringUtils.isNotBlank(secondaryLdapHost)
                        && StringUtils.isNotBlank(secondaryLdapPort)) {

                    env.put(Context.PROVIDER_URL, secondaryUrl);
                    try {
                        log.warnf("Primary LDAP connection failed: connecting to secondary \"%s\" as \"%s\"...",
                                secondaryUrl, uname);
                        ctx = new InitialLdapContext(env, null);            // If we made it here, we are logged in
                    } catch (NamingException ex2) {
                        // No go from either server - throw first error
                        log.debugf("Secondary LDAP host failed. ", ex2);
                    }
                }

                // If both hosts fail, the wrapped exception is the primary failure, and the
                // secondary failure is only logged.
                if (ctx == null) {
                    // A plain Exception is thrown rather than an AuthenticationException, so
                    // isUserValid lets it escape instead of returning false.
                    throw new Exception("Failed connecting to LDAP server.", ex);
                }
            }
        }

        return ctx;
    }

    /**
     * Closes an {@link DirContext} and catches any exceptions
     *
     * @param ctx Dir context to close
     */
    public void closeQuietly(DirContext ctx) {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException ex) {
            }
        }
    }

    /**
     * Test whether this username and password are valid
     *
     * @param uname user or login name. prefix and suffix are added if set
     * @param pwd   password for login
     * @return true if good, false if authentication is rejected
     * @throws Exception for configuration or connection errors
     */
    public boolean isUserValid(String uname, String pwd) throws Exception {
        DirContext ctx = null;
        try {
            ctx = openContext(uname, pwd);
            // Some servers accept a bind lazily, so a real read is made to confirm the login. An
            // AuthenticationException raised here also returns false.
            ctx.getAttributes("", null);        // read the root attributes to verify the connection
            return true;
        } catch (AuthenticationException ex) {
            // Only rejected credentials map to false. Configuration and connection errors are
            // still thrown to the caller.
            return false;
        } finally {
            closeQuietly(ctx);
        }
    }

    /**
     * Uses the connection settings for this directory, but the profile credentials to search for one or more
     * objects. A dir context is opened and closed for every call.
     *
     * @param bases      One or more strings of distinguished name to search
     * @param filter     Filter used in search
     * @param filterArgs Formatting args for LDAP search, see {@link DirContext#search}
     * @param handler    Provides methods to create and type the objects created from the search
     * @param <T>        Type of object to return.
     * @return The created list of objects.
     * @throws Exception For misconfigured searching or for unrecoverable errors with objects
     * @see #search(LdapContext ctx, String[], String, Object[], SearchControls, SearchHandler) For more specific searches
     */
    public <T> List<T> search(String[] bases, String filter, Object[] filterArgs, SearchHandler<T> handler)
            throws Exception {
        // Searches always bind with the profile credentials, never with the user being checked. If
        // either credential is null, the search fails before any connection is made.
        if (profileUsername != null && profilePassword != null) {
            LdapContext ctx = openContext(profileUsername, profilePassword);
            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // The context opened here is closed by the inner search method, in its finally block.
            return search(ctx, bases, filter, filterArgs, controls, handler);
        } else {
            throw new Exception("Invalid configuration for directory search: no username/password for search.");
        }
    }

    /**
     * Does a paged search for a list of objects. The context is closed afterwards.
     *
     * @param ctx        the connection to perform the search with
     * @param bases      one or more distinguished name to search
     * @param filter     filter used in search
     * @param filterArgs arguments for LDAP formatting, see {@link DirContext#search}
     * @param handler    provides methods for creating objects
     * @param <T>        type of object
     * @return the list of found objects
     * @throws Exception
     */
    public <T> List<T> search(LdapContext ctx, String[] bases, String filter, Object[] filterArgs,
                              SearchControls controls, SearchHandler<T> handler) throws Exception {
        // Results from all bases are added to one list. An entry found under more than one base
        // appears once for each base.
        List<T> list = new ArrayList<>();

        try {
            // The paging control is marked critical, so a server that does not support paged
            // results must reject the search instead of ignoring the control.
            ctx.setRequestControls(new Control[]{new PagedResultsControl(pageSize, true)});
            long start = System.currentTimeMillis();

            log.debugf("Searching for %s in %s with filter \"%s\"...", handler.getNoun(), Arrays.toString(bases), filter);
            for (String base : bases) {
                // The cookie is reset for each base, so each base starts its paging from the first
                // page.
                byte[] cookie = null;

                do {
                    NamingEnumeration<SearchResult> results;
                    if (filterArgs != null) {
                        results = ctx.search(base, filter, filterArgs, controls);
                    } else {
                        results = ctx.search(base, filter, controls);
                    }

                    try {
                        while (results != null && results.hasMore()) {
                            SearchResult result = results.next();
                            T obj = handler.create(ctx, result);
                            list.add(obj);
                        }
                    } catch (PartialResultException pr) {
                        // Keep what was found so far; just log it and move along
                        log.debugf("Found partial result set size: %d", list.size());
                    }

                    // Get the cookie we'll use to retrieve the next page
                    cookie = getCookie(ctx);
                    // The controls must be set again with the new cookie before the next search
                    // call. Without this, every search would fetch the first page again.
                    ctx.setRequestControls(new Control[]{
                            new PagedResultsControl(pageSize, cookie, true)});
                } while (cookie != null); // If we got a cookie back, then there's another page
            }

            log.debugf("Found %d %s in %s", list.size(), handler.getNoun(), FormatUtil.formatDurationSince(start));
        } finally {
            closeQuietly(ctx);
        }

        return list;
    }

    /**
     * Reads the paging cookie from the response controls of the most recent search. Returns null
     * when the server sent no PagedResultsResponseControl.
     */
    private static byte[] getCookie(LdapContext ctx) throws Exception {
        byte[] cookie = null;
        Control[] ctrls = ctx.getResponseControls();

        if (ctrls != null) {
            for (int i = 0; i < ctrls.length; i++) {
                if (ctrls[i] instanceof PagedResultsResponseControl) {
                    PagedResultsResponseControl prrc =
                            (PagedResultsResponseControl) ctrls[i];
                    cookie = prrc.getCookie();
                    break;
                }
            }
        }
        return cookie;
    }

    /**
     * Returns the host on which this directory is located
     *
     * @return ldap host or null if not set
     */
    public String getLdapHost() {
        return ldapHost;
    }

    /**
     * Sets the primary {@code ldapHost}.
     *
     * @param ldapHost is the IP address or DNS name of the primary host.
     */
    public void setLdapHost(String ldapHost) {
        this.ldapHost = ldapHost;
    }

    /**
     * Returns the port number at which this directory is located
     * on the primary host {@code ldapHost}.
     *
     * @return the primary port number
     */
    public String getLdapPort() {
        return ldapPort;
    }

    /**
     * Sets the primary {@code ldapPort}.
     *
     * @param ldapPort is the TCP port number used by the primary ldap host
     */
    public void setLdapPort(String ldapPort) {
        this.ldapPort = ldapPort;
    }

    /**
     * Returns the secondary host on which this directory is located
     *
     * @return secondary ldap host or null if not set
     */
    public String getSecondaryLdapHost() {
        return secondaryLdapHost;
    }

    /**
     * Sets the secondary {@code secondaryLdapHost}.
     *
     * @param secondaryLdapHost is the IP address or DNS name of the secondary ldap host.
     */
    public void setSecondaryLdapHost(String secondaryLdapHost) {
        this.secondaryLdapHost = secondaryLdapHost;
    }

    /**
     * Returns the port number at which this directory is located
     * on the secondary host {@code secondaryLdapHost}.
     *
     * @return the secondary port number
     */
    public String getSecondaryLdapPort() {
        return secondaryLdapPort;
    }

    /**
     * Sets the secondary {@code secondaryLdapPort}.
     *
     * @param secondaryLdapPort is the TCP port number used by the secondary ldap host
     */
    public void setSecondaryLdapPort(String secondaryLdapPort) {
        this.secondaryLdapPort = secondaryLdapPort;
    }

    /**
     * a part of DN that comes after the user name
     *
     * @return The suffix string. Defaults to empty string.
     */
    public String getUsernameSuffix() {
        return usernameSuffix;
    }

    /**
     * Helps us cope with DN/other naming conventions
     *
     * @param usernameSuffix a part of DN that comes after the user name
     */
    public void setUsernameSuffix(String usernameSuffix) {
        // A null argument is ignored, so the previous value, which is empty by default, is kept.
        if (usernameSuffix != null) {
            this.usernameSuffix = usernameSuffix;
        }
    }

    /**
     * a part of the DN that comes before the user name
     *
     * @return username prefix. Defaults to empty string.
     */
    public String getUsernamePrefix() {
        return usernamePrefix;
    }

    /**
     * Helps us cope with DN/other naming conventions
     *
     * @param usernamePrefix a part of the DN that comes before the user name
     */
    public void setUsernamePrefix(String usernamePrefix) {
        // A null argument is ignored, so the previous value, which is empty by default, is kept.
        if (usernamePrefix != null) {
            this.usernamePrefix = usernamePrefix;
        }
    }

    /**
     * Username used when performing searches
     *
     * @return username to be used when searching.
     */
    public String getProfileUsername() {
        return profileUsername;
    }

    /**
     * Sets username to use when searching
     *
     * @param profileUsername Username
     */
    public void setProfileUsername(String profileUsername) {
        this.profileUsername = profileUsername;
    }

    /**
     * Password for searching
     *
     * @return Password for search
     */
    public String getProfilePassword() {
        return profilePassword;
    }

    /**
     * Sets a password for browsing the directory. This is
     * unique to a specific profile.
     *
     * @param profilePassword Password for search
     */
    public void setProfilePassword(String profilePassword) {
        this.profilePassword = profilePassword;
    }

    /**
     * Determines if connection to LDAP should be made with SSL/LDAPS.
     *
     * @param useSSL true to make a secure connection, false otherwise
     */
    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    /**
     * True if this is a secure connection, false otherwise.
     *
     * @return False by default
     */
    public boolean isUseSSL() {
        return useSSL;
    }

    /**
     * Allows or disallows the anonymous connection.
     *
     * @param allowAnon True to allow anonymous connection
     */
    public void setAllowAnon(boolean allowAnon) {
        this.allowAnon = allowAnon;
    }

    /**
     * @return True if anonymous connection is allowed.
     */
    public boolean isAllowAnon() {
        return allowAnon;
    }

    /**
     * Sets the security authentication type.
     *
     * @param securityAuthentication The authentication type to set
     */
    public void setSecurityAuthentication(AuthType securityAuthentication) {
        this.securityAuthentication = securityAuthentication;
    }

    /**
     * Gets the security authentication
     *
     * @return The security authentication
     */
    public AuthType getSecurityAuthentication() {
        return securityAuthentication;
    }

    /**
     * Sets the security protocol to use when connecting to the LDAP server.
     *
     * @param securityProtocol The security protocol for this connection
     */
    public void setSecurityProtocol(ProtocolType securityProtocol) {
        this.securityProtocol = securityProtocol;
    }

    /**
     * Gets the type of connection used.
     *
     * @return The protocol type
     */
    public ProtocolType getSecurityProtocol() {
        return securityProtocol;
    }

    /**
     * Returns the read timeout property for the LDAP connection
     *
     * @return Read timeout of LDAP connection
     */
    public Long getReadTimeout() {
        return readTimeout;
    }

    /**
     * Sets the read timeout property for the LDAP connection
     *
     * @param readTimeout Value to set for read timeout parameter
     */
    public void setReadTimeout(Long readTimeout) {
        this.readTimeout = readTimeout;
    }

    /**
     * Sets the page size used for paged search results
     *
     * @param size The number of results per page
     */
    public void setPageSize(int size) {
        pageSize = size;
    }

    /**
     * Returns the page size used for paged search results
     *
     * @return The number of results per page
     */
    public int getPageSize() {
        return pageSize;
    }

    /* A strategy class for creating objects from a search. */
    public interface SearchHandler<T> {
        public String getNoun();

        /**
         * Receives the same open context used for the search, which is closed once the whole
         * search finishes.
         */
        public T create(DirContext ctx, SearchResult result) throws NamingException;
    }
}
