/*
 * Opens JNDI LDAP connections from a mutable set of settings, checks a user's credentials by
 * binding, and runs paged subtree searches whose entries a caller-supplied SearchHandler turns
 * into objects. Fill in the settings through setters before use. openContext reads them to build a
 * JNDI environment and tries the primary host. On a failure that is not an authentication error,
 * it tries once more against a distinct secondary host. isUserValid and both search overloads
 * close the context they open, while direct callers of openContext own the returned context.
 * parseBasePatternString splits a parenthesised list of search bases into an array.
 */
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
import javax.security.sasl.Sasl;

import org.apache.commons.lang3.StringUtils;

public class LDAPHelper {

    /**
     * Chooses the JNDI authentication mechanism that openContext writes into the environment.
     */
    public enum AuthType {
        AUTO,
        NONE,
        SIMPLE,
        STRONG,
        SASL
    }

    public enum ProtocolType {
        AUTO,
        SSL
    }

    /**
     * openContext passes the lowercased constant name (follow, ignore or throw) as the JNDI
     * referral mode. A null referral field leaves the provider default.
     */
    public enum ReferralType {
        FOLLOW,
        IGNORE,
        THROW
    }

    LoggerEx log;

    String ldapHost;

    /**
     * Returns null for null input, and a one-element array holding the whole string when it has no
     * '(' at all. Otherwise it returns the text inside each group. For example,
     * "(ou=A,dc=x)(ou=B,dc=x)" yields ["ou=A,dc=x", "ou=B,dc=x"]. An opening parenthesis followed
     * by '|' is skipped, so "(|(a)(b))" unwraps to ["a", "b"]. Parentheses preceded by a backslash
     * neither open nor close a group.
     */
    public static String[] parseBasePatternString(String basePatternString) {
        if (basePatternString != null) {
            ArrayList<String> pathList = new ArrayList<>();
            int startParenLoc = basePatternString.indexOf('(');
            if (startParenLoc == -1) {
                return new String[]{basePatternString};
            }

            do {

                // Skip opening parentheses that begin an OR group or are escaped
                while (basePatternString.charAt(startParenLoc + 1) == '|'
                        || startParenLoc != 0 && basePatternString.charAt(startParenLoc - 1) == '\\') {
                    startParenLoc = basePatternString.indexOf("(", startParenLoc + 1);
                }

                // need to be careful here and keep searching until we have found an unescaped closing parentheses
                int endParenLoc = basePatternString.indexOf(")", startParenLoc + 1);
                while (basePatternString.charAt(endParenLoc - 1) == '\\') {
                    endParenLoc = basePatternString.indexOf(")", endParenLoc + 1);
                }
                String nextPathPart = basePatternString.substring(startParenLoc + 1, endParenLoc);

                pathList.add(nextPathPart);

                // store the endParenLoc as the marking point to start the next search
                startParenLoc = endParenLoc + 1;
                startParenLoc = basePatternString.indexOf("(", startParenLoc);

            } while (startParenLoc > -1);

            return pathList.toArray(new String[0]);
        }

        return null;
    }

    /**
     * Ports are kept as strings and concatenated into the URL. checkPorts compares them with the
     * exact text "389" and "636".
     */
    String ldapPort = "389";
    String secondaryLdapHost;
    String secondaryLdapPort = "389";

    /**
     * Never null, because the setters ignore null. Prefix "p_" and suffix "_s" turn the login
     * "jdoe" into the bind name "p_jdoe_s".
     */
    String usernameSuffix = "";
    String usernamePrefix = "";

    /**
     * Bind credentials used only by the four-argument search, which requires both to be non-null.
     */
    String profileUsername;
    String profilePassword;

    /**
     * openContext sends this as a string under the provider's read-timeout property by calling
     * toString on it, so it must be set before connecting.
     */
    Long readTimeout;

    /**
     * Page size for every PagedResultsControl that search sends. It is passed unchecked, and the
     * default is 0.
     */
    int pageSize;

    AuthType securityAuthentication = AuthType.AUTO;
    ProtocolType securityProtocol = ProtocolType.AUTO;
    /**
     * Read only when securityAuthentication is SASL, in which case applySaslSettings dereferences
     * it.
     */
    SASLConfig saslConfig;

    boolean useSSL = false;

    /**
     * When false, openContext rejects a blank username or password with AuthenticationException
     * before it makes any connection.
     */
    boolean allowAnon = false;

    private ReferralType referral;

    public LDAPHelper(LoggerEx log) {
        this.log = log;
    }

    /**
     * Copies each non-blank SASL setting into the JNDI environment. Unset or blank values leave
     * their keys out, so provider defaults apply. Sasl.SERVER_AUTH is written only for an exact
     * TRUE, so both null and false omit it.
     */
    private void applySaslSettings(Hashtable<String, String> env) {
        // Apply the SASL mechanism, this will typically be either GSS-API or DIGEST-MD5. SASL PLAIN is NOT
        // supported.
        saslConfig.getMechanism()
                .filter(StringUtils::isNotBlank)
                .ifPresent(mechanism -> env.put(Context.SECURITY_AUTHENTICATION, mechanism));

        // If the LDAP server requires a Realm... be sure to configure it here. Typically, this is only needed
        // when DIGEST-MD5 is the SASL mechanism.
        saslConfig.getRealm()
                .filter(StringUtils::isNotBlank)
                .ifPresent(realm -> env.put("java.naming.security.sasl.realm", realm));

        // There are 3 (three) possible SASL Quality of Protection (QoP) values:
        // "auth": Authentication Only
        // "auth-int": Authentication plus integrity protection
        // "auth-conf": Authentication plus integrity and confidentiality protection (via encryption)
        saslConfig.getQualityOfProtection()
                .filter(StringUtils::isNotBlank)
                .ifPresent(qop -> env.put(Sasl.QOP, qop));

        // There are 3 (three) possible SASL Security Strength values:
        // "low": Anything is OK
        // "medium": Prefers stronger methods, but anything goes otherwise
        // "high": Really strong methods
        saslConfig.getProtectionStrength()
                .filter(StringUtils::isNotBlank)
                .ifPresent(strength -> env.put(Sasl.STRENGTH, strength));

        // Require Mutual Server Authentication...
        // Note: added as a server option, as the setting is only meaningful for the server.
        saslConfig.getMutualAuthentication()
                .filter(Boolean.TRUE::equals)
                .ifPresent(mutualAuth -> env.put(Sasl.SERVER_AUTH, "true"));
    }

    /**
     * Only logs warnings and never throws or changes settings. It flags port 389 with SSL on, or
     * port 636 with SSL off, for the primary and, when isSecondaryConnectionConfigured holds, for
     * the secondary.
     */
    void checkPorts() {
        if (useSSL || ProtocolType.SSL.equals(securityProtocol)) {
            if ("389".equals(ldapPort)) {
                log.warn("Primary LDAP connection is configured with port 389 with SSL / TLS enabled");
            }
            if (isSecondaryConnectionConfigured() && "389".equals(secondaryLdapPort)) {
                log.warn("Secondary LDAP connection is configured with port 389 with SSL / TLS enabled");
            }
        }
        else {
            if ("636".equals(ldapPort)) {
                log.warn("Primary LDAP connection is configured with port 636 with SSL / TLS disabled");
            }
            if (isSecondaryConnectionConfigured() && "636".equals(secondaryLdapPort)) {
                log.warn("Secondary LDAP connection is configured with port 636 with SSL / TLS disabled");
            }
        }
    }

    /**
     * True only when the secondary host is non-blank, is not equal to the primary host by
     * TypeUtilities.equals, and has a non-blank port. A secondary that names the primary host
     * therefore never triggers the fallback.
     */
    private boolean isSecondaryConnectionConfigured() {
        return !TypeUtilities.equals(ldapHost, secondaryLdapHost)
                && StringUtils.isNotBlank(secondaryLdapHost)
                && StringUtils.isNotBlank(secondaryLdapPort);
    }

    // Opens a new connection to the configured LDAP server. THIS MUST BE CLOSED!
    public LdapContext openContext(String uname, String pwd) throws Exception {
        if (ldapHost == null || ldapPort == null) {
            throw new Exception("LDAP host/port not set.");
        }

        // This check runs before the prefix and suffix are added, so a blank username is refused
        // even when a prefix would make the bind name non-blank. With allowAnon true, null values
        // become empty strings below.
        if (!allowAnon && (StringUtils.isBlank(uname) || StringUtils.isBlank(pwd))) {
            throw new AuthenticationException("Anonymous login not allowed.");
        }

        String protocol = useSSL ? "ldaps://" : "ldap://";
        String primaryUrl = protocol + ldapHost + ":" + ldapPort;
        String secondaryUrl = protocol + secondaryLdapHost + ":" + secondaryLdapPort;

        // The prefix and suffix are added to the caller's name, so the bind principal and the log
        // messages show the decorated name.
        uname = usernamePrefix + StringUtils.defaultString(uname) + usernameSuffix;

        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, primaryUrl);
        if (referral != null){
            env.put(Context.REFERRAL, StringUtils.lowerCase(referral.toString()));
        }

        env.put(Context.SECURITY_PRINCIPAL, uname);
        env.put(Context.SECURITY_CREDENTIALS, StringUtils.defaultString(pwd));
        env.put("com.sun.jndi.ldap.read.timeout", readTimeout.toString());
        // AUTO has no case, so SECURITY_AUTHENTICATION stays unset unless SASL supplies a
        // mechanism. NONE, SIMPLE and STRONG map to their lowercase JNDI strings.
        switch (securityAuthentication) {
            case NONE:
                env.put(Context.SECURITY_AUTHENTICATION, "none");
                break;
            case SIMPLE:
                env.put(Context.SECURITY_AUTHENTICATION, "simple");
                break;
            case STRONG:
                env.put(Context.SECURITY_AUTHENTICATION, "strong");
                break;
            case SASL:
                applySaslSettings(env);
                break;
        }
        // Only SSL has a case. AUTO leaves SECURITY_PROTOCOL unset.
        switch (securityProtocol) {
            case SSL:
                env.put(Context.SECURITY_PROTOCOL, "ssl");
                break;
        }

        LdapContext ctx = null;

        try {
            log.debugf("Connecting to \"%s\" as \"%s\"...", primaryUrl, uname);
            // Constructing InitialLdapContext both connects and binds, so network errors and
            // rejected credentials both surface here.
            ctx = new InitialLdapContext(env, null);
        } catch (NamingException ex) {
            // If authentication fails, return now.
            if (ex instanceof AuthenticationException) {
                // The server was reached and refused the credentials. The secondary is not tried,
                // and the exception is rethrown unchanged, which isUserValid turns into false.
                log.debug("Authentication rejected.");

                throw ex;
            }

            // Attempt to connect to the secondary LDAP host
            if (isSecondaryConnectionConfigured()) {
                // Reuses the same environment, including credentials and security settings, with
                // only the provider URL replaced.
                env.put(Context.PROVIDER_URL, secondaryUrl);

                try {
                    log.warnf("Primary LDAP connection failed: connecting to secondary \"%s\" as \"%s\"...",
                            secondaryUrl, uname);
                    // Any failure here, including an AuthenticationException, is only logged, so
                    // the caller sees the primary's exception as the cause.
                    ctx = new InitialLdapContext(env, null);
                } catch (NamingException ex2) {
                    // Log here instead of rethrow because we don't want to hide the original exception
                    log.debugf("Secondary LDAP host failed. ", ex2);
                }

            }
            // At this point we have failed
            if (ctx == null) {
                // Reached when the primary failed and the secondary was either absent or also
                // failed.
                throw new Exception("Failed connecting to LDAP server.", ex);
            }
        }

        return ctx;
    }

    /**
     * Swallows close errors so a finally block cannot replace an exception already in flight. A
     * null context is ignored.
     */
    public void closeQuietly(DirContext ctx) {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException e) {
                // ignored
            }
        }
    }

    /**
     * Returns true when both the bind and the read of the empty name's attributes succeed, and
     * false on an AuthenticationException from either step. Other failures, such as an unreachable
     * server, propagate as exceptions. The context is closed in every case.
     */
    public boolean isUserValid(String uname, String pwd) throws Exception {
        DirContext ctx = null;
        try {
            ctx = openContext(uname, pwd);
            ctx.getAttributes("", null);

            return true;
        } catch (AuthenticationException ex) {
            return false;
        } finally {
            closeQuietly(ctx);
        }
    }

    /**
     * Callback for search: beginBatch runs once before any query, and create runs for every entry
     * of every base and page. A null return from create drops that entry. endBatch then runs once
     * with the full list before the context is closed. getNoun only feeds log messages.
     */
    public interface SearchHandler<T> {
        String getNoun();

        default void beginBatch(DirContext ctx) {
            // noop
        }

        T create(DirContext ctx, SearchResult r) throws NamingException;

        default void endBatch(DirContext ctx, List<T> objs) {
            // noop
        }
    }

    /**
     * Opens its own context with the profile credentials and searches the whole subtree under each
     * base. The overload it delegates to closes that context.
     */
    public <T> List<T> search(String[] bases, String filter, Object[] filterArgs, SearchHandler<T> handler)
            throws Exception {
        if (profileUsername == null || profilePassword == null) {
            throw new Exception("Invalid configuration for directory search: no username/password for search.");
        }

        LdapContext ctx = openContext(profileUsername, profilePassword);

        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        return search(ctx, bases, filter, filterArgs, controls, handler);
    }

    /**
     * Takes ownership of ctx and closes it even when an exception is thrown. Results from all
     * bases are appended in order to one list. Paging is requested as critical, so a server that
     * does not support paged results must reject the search instead of ignoring the control.
     */
    public <T> List<T> search(LdapContext ctx, String[] bases, String filter, Object[] filterArgs,
            SearchControls controls, SearchHandler<T> handler) throws Exception {
        List<T> list = new ArrayList<>();

        try {
            ctx.setRequestControls(new Control[]{
                new PagedResultsControl(pageSize, true)
            });

            long start = System.currentTimeMillis();

            log.debugf("Searching for %s in %s with filter \"%s\"...",
                    handler.getNoun(), Arrays.toString(bases), filter);
            handler.beginBatch(ctx);

            for (String base : bases) {
                byte[] cookie;
                // Each base is paged on its own. After a page is read, the returned cookie goes
                // back in a new control, and the loop ends when getCookie returns null. The
                // control then carries a null cookie, which makes the next base start from its
                // first page.
                do {
                    NamingEnumeration<SearchResult> results;
                    // A non-null filterArgs selects the JNDI overload that fills the {0}, {1}…
                    // placeholders in filter with encoded arguments.
                    if (filterArgs != null) {
                        results = ctx.search(base, filter, filterArgs, controls);

                    } else {
                        results = ctx.search(base, filter, controls);
                    }

                    try {
                        while (results != null && results.hasMore()) {
                            SearchResult result = results.next();
                            T obj = handler.create(ctx, result);
                            if (obj == null) {
                                log.trace("Ignoring null value returned from search handler");
                            } else {
                                list.add(obj);
                            }
                        }
                    } catch (PartialResultException pr) {
                        // Reading of this page stops, but the entries collected so far are kept,
                        // and the loop goes on to read the response cookie.
                        log.debugf("Found partial result set size: %d", list.size());
                    }

                    cookie = getCookie(ctx);

                    ctx.setRequestControls(new Control[]{
                            new PagedResultsControl(pageSize, cookie, true)
                    });
                } while (cookie != null);
            }

            // Clears the paging control so the context carries no leftover request controls when
            // endBatch runs.
            ctx.setRequestControls(new Control[]{});

            handler.endBatch(ctx, list);

            log.debugf("Found %d %s in %s",
                    list.size(), handler.getNoun(), FormatUtil.formatDurationSince(start));
        } finally {
            closeQuietly(ctx);
        }

        return list;
    }

    /**
     * Returns the cookie from the first PagedResultsResponseControl of the last response. It
     * returns null when the response has no controls or none of that type, and the search loop
     * takes that as the last page.
     */
    private static byte[] getCookie(LdapContext ctx) throws Exception {
        byte[] cookie = null;
        Control[] ctrls = ctx.getResponseControls();
        if (ctrls != null) {
            for (Control ctrl : ctrls) {
                if (ctrl instanceof PagedResultsResponseControl) {
                    PagedResultsResponseControl prrc = (PagedResultsResponseControl) ctrl;
                    cookie = prrc.getCookie();
                    break;
                }
            }
        }
        return cookie;
    }

    public String getLdapHost() {
        return ldapHost;
    }

    public void setLdapHost(String ldapHost) {
        this.ldapHost = ldapHost;
    }

    public String getLdapPort() {
        return ldapPort;
    }

    public void setLdapPort(String ldapPort) {
        this.ldapPort = ldapPort;
    }

    public String getSecondaryLdapHost() {
        return secondaryLdapHost;
    }

    public void setSecondaryLdapHost(String secondaryLdapHost) {
        this.secondaryLdapHost = secondaryLdapHost;
    }

    public String getSecondaryLdapPort() {
        return secondaryLdapPort;
    }

    public void setSecondaryLdapPort(String secondaryLdapPort) {
        this.secondaryLdapPort = secondaryLdapPort;
    }

    public String getUsernameSuffix() {
        return usernameSuffix;
    }

    public void setUsernameSuffix(String usernameSuffix) {
        // Null is ignored and the old value kept, since concatenating null in openContext would
        // insert the text "null". The prefix setter below does the same.
        if (usernameSuffix != null) {
            this.usernameSuffix = usernameSuffix;
        }
    }

    public String getUsernamePrefix() {
        return usernamePrefix;
    }

    public void setUsernamePrefix(String usernamePrefix) {
        if (usernamePrefix != null) {
            this.usernamePrefix = usernamePrefix;
        }
    }

    public String getProfileUsername() {
        return profileUsername;
    }

    public void setProfileUsername(String profileUsername) {
        this.profileUsername = profileUsername;
    }

    public String getProfilePassword() {
        return profilePassword;
    }

    public void setProfilePassword(String profilePassword) {
        this.profilePassword = profilePassword;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setAllowAnon(boolean allowAnon) {
        this.allowAnon = allowAnon;
    }

    public boolean isAllowAnon() {
        return allowAnon;
    }

    public void setSecurityAuthentication(AuthType securityAuthentication) {
        this.securityAuthentication = securityAuthentication;
    }

    public AuthType getSecurityAuthentication() {
        return securityAuthentication;
    }

    public void setSecurityProtocol(ProtocolType securityProtocol) {
        this.securityProtocol = securityProtocol;
    }

    public ProtocolType getSecurityProtocol() {
        return securityProtocol;
    }

    public Long getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(Long readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setPageSize(int size) {
        this.pageSize = size;
    }

    public int getPageSize() {
        return pageSize;
    }

    public SASLConfig getSaslConfig() {
        return saslConfig;
    }

    public void setSaslConfig(SASLConfig saslConfig) {
        this.saslConfig = saslConfig;
    }

    public ReferralType getReferral() {
        return referral;
    }

    public void setReferral(ReferralType referral) {
        this.referral = referral;
    }
}
