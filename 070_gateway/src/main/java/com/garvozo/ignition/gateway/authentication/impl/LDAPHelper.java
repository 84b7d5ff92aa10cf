package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.authentication.resources.LdapAttribute;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.secrets.Plaintext;
import com.garvozo.ignition.gateway.secrets.Secret;
import com.garvozo.ignition.gateway.secrets.SecretConfig;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.naming.AuthenticationException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.PartialResultException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.LdapReferralException;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * Holds connection settings for a primary and optional secondary LDAP server, opens contexts
 * against them and runs paged searches. Fields are set through setters before use; the server type
 * is detected once and cached.
 */
public class LDAPHelper {

    private static final LoggerEx LOG = LoggerEx.newBuilder().build(LDAPHelper.class);

    public static enum AuthType {
        AUTO,
        NONE,
        SIMPLE,
        STRONG,
        SASL
    }

    public static enum ProtocolType {
        AUTO,
        SSL
    }

    public enum ReferralType {
        FOLLOW,
        IGNORE,
        THROW
    }

    /**
     * Splits a base pattern such as "(ou=a)(ou=b)" into {"ou=a", "ou=b"}. A string with no '(' is
     * returned whole as a single base, and null input returns null.
     */
    public static String[] parseBasePatternString(String basePatternString) {
        if (basePatternString != null) {
            ArrayList<String> pathList = new ArrayList<>();
            int startingPoint = 0;
            int startParenLoc = basePatternString.indexOf('(');

            // non-regex base string
            if (startParenLoc == -1) {
                return new String[] { basePatternString };
            }

            while (startParenLoc > -1) {
                // If the "(" is followed by "|" that indicates an "OR" statement, so we shouldn't treat
                // it like a separate path.  Search for another opening paren before we grab the text
                while (basePatternString.charAt(startParenLoc + 1) == '|' ||
                    (startParenLoc != 0 && basePatternString.charAt(startParenLoc - 1) == '\\')) {
                    startParenLoc = basePatternString.indexOf('(', startParenLoc + 1);
                }

                // Don't include the actual parentheses in the path
                int endParenLoc = basePatternString.indexOf(')', startParenLoc + 1);
                // An escaped "\)" belongs to the value, so the search moves on to the next
                // unescaped ')'.
                while (basePatternString.charAt(endParenLoc - 1) == '\\') {
                    endParenLoc = basePatternString.indexOf(')', endParenLoc + 1);
                }

                String nextPathPart = basePatternString.substring(startParenLoc + 1, endParenLoc);

                pathList.add(nextPathPart);
                // Resumes after the closing paren, so text between groups is ignored and the loop
                // ends when no '(' remains.
                startingPoint = endParenLoc + 1;
                startParenLoc = basePatternString.indexOf('(', startingPoint);
            }
            // Return itself in a String[] to convert the list to a String Array
            return pathList.toArray(new String[0]);
        }
        return null;
    }

    String ldapHost;
    String ldapPort = "389";
    String secondaryLdapHost;
    String secondaryLdapPort = "389";
    String usernameSuffix = "";
    String usernamePrefix = "";
    String profileUsername;
    SecretConfig profilePassword;
    boolean usePrefixAndSuffixForGatewayUser = true;
    Long readTimeout;
    Long connectTimeout;
    int pageSize;
    AuthType securityAuthentication = AuthType.AUTO;
    ProtocolType securityProtocol = ProtocolType.AUTO;
    SASLConfig saslConfig;
    boolean useSSL = false;
    boolean allowAnon = false;
    /**
     * Left null unless set; openContext then omits Context.REFERRAL and the JNDI provider default
     * applies.
     */
    private ReferralType referral; // no default value, means that the property will not be set

    private final Set<String> binaryAttributes = new HashSet<>();

    private final LoggerEx log;
    private final GatewayContext gatewayContext;

    private LdapServerType serverType = null;

    public LDAPHelper(GatewayContext gatewayContext, LoggerEx log) {
        this.gatewayContext = gatewayContext;
        this.log = log;
    }

    /**
     * Each SASL property is copied only when it is present and not blank. Mutual authentication is
     * added only when it is TRUE, so FALSE and absent behave the same. saslConfig must be set when
     * the auth type is SASL.
     */
    private void applySaslSettings(Hashtable<String, String> env) {
        saslConfig.getMechanism()
                  .filter(StringUtils::isNotBlank)
                  .ifPresent(mechanism -> env.put("java.naming.security.authentication", mechanism));
        saslConfig.getRealm()
                  .filter(StringUtils::isNotBlank)
                  .ifPresent(realm -> env.put("java.naming.security.sasl.realm", realm));
        saslConfig.getQualityOfProtection()
                  .filter(StringUtils::isNotBlank)
                  .ifPresent(qop -> env.put("javax.security.sasl.qop", qop));
        saslConfig.getProtectionStrength()
                  .filter(StringUtils::isNotBlank)
                  .ifPresent(strength -> env.put("javax.security.sasl.strength", strength));
        saslConfig.getMutualAuthentication()
                  .filter(Boolean.TRUE::equals)
                  .ifPresent(mutualAuth -> env.put("javax.security.sasl.server.authentication",
                          mutualAuth.toString()));
    }

    /**
     * Only logs warnings for the usual mismatch of 389 with SSL or 636 without it; nothing is
     * changed or rejected. Either useSSL or an SSL protocol setting counts as SSL enabled.
     */
    void checkPorts() {
        if (useSSL || ProtocolType.SSL.equals(securityProtocol)) {
            if ("389".equals(ldapPort)) {
                log.warn("Primary LDAP connection is configured with port 389 with SSL / TLS enabled");
            }

            if (isSecondaryConnectionConfigured() && "389".equals(secondaryLdapPort)) {
                log.warn("Secondary LDAP connection is configured with port 389 with SSL / TLS enabled");
            }
        } else {
            if ("636".equals(ldapPort)) {
                log.warn("Primary LDAP connection is configured with port 636 with SSL / TLS disabled");
            }

            if (isSecondaryConnectionConfigured() && "636".equals(secondaryLdapPort)) {
                log.warn("Secondary LDAP connection is configured with port 636 with SSL / TLS disabled");
            }
        }
    }

    /**
     * Detection opens a context with the profile credentials on first call and caches the result;
     * synchronized so concurrent callers detect only once. A failure leaves serverType null, so
     * the next call retries.
     */
    synchronized LdapServerType getLdapServerType() throws Exception {
        if (serverType == null) {
            LdapContext ctx = openContext(profileUsername, profilePassword, usePrefixAndSuffixForGatewayUser);
            serverType = LdapTypeDetector.detectServerType(ctx);
        }

        return serverType;
    }

    /**
     * A secondary that repeats the primary host is not treated as a separate server, which avoids
     * a second attempt against the same host.
     */
    private boolean isSecondaryConnectionConfigured() {
        return !TypeUtilities.equals(ldapHost, secondaryLdapHost) &&
                StringUtils.isNotBlank(secondaryLdapHost) &&
                StringUtils.isNotBlank(secondaryLdapPort);
    }

    public LdapContext openContext(String uname, String pwd) throws Exception {
        return openContext(uname, pwd, true);
    }

    /**
     * The secret's plaintext is used only inside the try-with-resources block and closed once the
     * context is open. A null secret means no password.
     */
    private LdapContext openContext(String uname, SecretConfig secretConfig, boolean usePrefixAndSuffix) throws Exception {
        if (secretConfig == null) {
            return openContext(uname, (String) null, usePrefixAndSuffix);
        }
        try (Plaintext plaintext = Secret.create(gatewayContext, secretConfig).getPlaintext()) {
            return openContext(uname, plaintext.getAsString(StandardCharsets.UTF_8), usePrefixAndSuffix);
        }
    }

    private LdapContext openContext(String uname, String pwd, boolean usePrefixAndSuffix) throws Exception {
        if (StringUtils.isAnyBlank(ldapHost, ldapPort)) {
            throw new Exception("LDAP host/port not set.");
        }

        // Checked before building the URL, so a blank name or password fails fast with an
        // AuthenticationException unless anonymous login is allowed.
        if (!allowAnon && StringUtils.isAnyBlank(uname, pwd)) {
            throw new AuthenticationException("Anonymous login not allowed.");
        }

        // The same scheme is used for both URLs, so the secondary always shares the primary's SSL
        // setting.
        String protocol = useSSL ? "ldaps://" : "ldap://";
        String primaryUrl = protocol + ldapHost + ":" + ldapPort;
        String secondaryUrl = protocol + secondaryLdapHost + ":" + secondaryLdapPort;

        // Null becomes "" before the prefix and suffix are added, so a null name never becomes the
        // text "null".
        uname = StringUtils.defaultString(uname);

        if (usePrefixAndSuffix) {
            uname = usernamePrefix + uname + usernameSuffix;
        }

        Hashtable<String, String> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, primaryUrl);
        if (referral != null) {
            // The enum names lowercased give "follow", "ignore" or "throw", the values JNDI
            // expects for this property.
            env.put(Context.REFERRAL, StringUtils.lowerCase(referral.toString()));
        }
        env.put(Context.SECURITY_PRINCIPAL, uname);
        env.put(Context.SECURITY_CREDENTIALS, StringUtils.defaultString(pwd));
        if (readTimeout != null) {
            env.put("com.sun.jndi.ldap.read.timeout", readTimeout.toString());
        }
        if (connectTimeout != null) {
            env.put("com.sun.jndi.ldap.connect.timeout", connectTimeout.toString());
        }

        // AUTO sets no authentication property and leaves the choice to the JNDI provider. SASL
        // puts the mechanism name into the same property instead.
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
            case SASL:
                applySaslSettings(env);
                break;
            default:
                // do nothing
        }

        switch (securityProtocol) {
            case SSL:
                env.put(Context.SECURITY_PROTOCOL, "ssl");
                break;
            default:
                // do nothing
        }

        if (!binaryAttributes.isEmpty()) {
            // Space-separated, as the JNDI property expects, so these attributes come back as
            // byte[] rather than String.
            env.put("java.naming.ldap.attributes.binary", String.join(" ", binaryAttributes));
        }

        LdapContext ctx = null;
        try {
            log.debugf("Connecting to \"%s\" as \"%s\"...", primaryUrl, uname);
            ctx = new InitialLdapContext(env, null);
        } catch (AuthenticationException ex) {
            log.debug("Authentication rejected.");
            throw ex;
        } catch (NamingException ex) {
            if (ex instanceof LdapReferralException) {
                LdapReferralException ex2 = (LdapReferralException) ex;
                maybeLogReferralException(ex2);
            }
            // Any other naming failure, referrals included, falls back to the secondary. The same
            // env is reused with only the URL changed.
            if (isSecondaryConnectionConfigured()) {
                env.put(Context.PROVIDER_URL, secondaryUrl);
                try {
                    log.warnf("Primary LDAP connection failed: connecting to secondary \"%s\" as \"%s\"...", secondaryUrl, uname);
                    ctx = new InitialLdapContext(env, null);
                } catch (AuthenticationException ex2) {
                    // Credentials rejected by the secondary surface as an authentication failure,
                    // not a connection failure.
                    throw ex2;
                } catch (NamingException ex2) {
                    // We'll report it back as a failure to connect
                    log.debugf("Secondary LDAP host failed. ", ex2);
                }
            }
            if (ctx == null) {
                // Keeps the primary's exception as the cause even when the secondary also failed.
                throw new Exception("Failed connecting to LDAP server.", ex);
            }
        }
        return ctx;
    }

    /**
     * Closing errors are swallowed so cleanup in finally blocks cannot hide the original
     * exception.
     */
    public void closeQuietly(DirContext ctx) {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (NamingException ignore) {
            }
        }
    }

    /**
     * Determine if a pair of user-provided credentials are valid against <em>either</em> the primary or secondary LDAP
     * server, depending on availability.
     *
     * @param uname the user name to test as.
     * @param pwd   the password to test with.
     * @return {@code true} if successful, otherwise {@code false} if authentication was rejected.
     * @throws Exception if an unexpected error occurs.
     */
    public boolean isUserValid(String uname, String pwd) throws Exception {
        DirContext ctx = null;
        try {
            try {
                ctx = openContext(uname, pwd);
                // Reading the root entry makes the server do real work with the bound identity, so
                // an accepted but unusable connection still fails here.
                ctx.getAttributes("", null);
                return true;
            } catch (AuthenticationException ignore) {
            } catch (LdapReferralException ex) {
                maybeLogReferralException(ex);
                throw ex;
            }
        } finally {
            closeQuietly(ctx);
        }
        return false;
    }

    /**
     * A search handler that allows us to control what objects get extracted from LDAP. Paged results are handled
     * by the search methods.
     *
     * @param <T> the type to translate LDAP attribs into.
     */
    public interface SearchHandler<T> {
        /**
         * Translate directory attributes into a matching entity.
         *
         * @param ctx    the context the search is running in.
         * @param result the search result to handle.
         * @return an object to add to the result set, or {@code null} to decline to add a value for this {@code result}.
         * @throws Exception if an unexpected error occurs.
         */
        T create(LdapContext ctx, SearchResult result) throws Exception;

        /**
         * Specifies which attributes should be returned by the search, in addition to those requested by the
         * search controls.
         * <p>
         * {@code null} adds no attributes. Otherwise a list of attributes to return.
         */
        List<String> getReturnedAttributes();

        default void beginBatch(LdapContext ctx) {}

        default void endBatch(LdapContext ctx, List<T> list) {}

        String getNoun();

        /**
         * Specifies if the search should parse the {@code base} parameter as a composite name and use only its
         * first component as the LDAP name.
         *
         * @return {@code true} if the search handler will process {@code base} with legacy naming.
         */
        default boolean legacyNamingEnabled() {
            return false;
        }
    }

    static boolean isDnUnderBaseEntry(String dn, String baseEntry) {
        return isDnUnderBaseEntry(dn, baseEntry, false);
    }

    /**
     * Tells if one dn (a fully qualified ldap dn) is a "descendant" of another dn.  For example,
     * "cn=blah,ou=b,ou=a" is a descendant of "ou=b,ou=a".  LdapName should help us with this.
     *
     * @param dn              a dn.
     * @param baseEntry       a possible ancestor of the dn.
     * @param legacyNamingEnabled a boolean to indicate whether baseEntry should be parsed with legacy naming
     *                            (see {@link #parseName(String, boolean)}).
     * @return true if dn names an entry under the entry named by baseEntry, true if they're the same, false otherwise
     */
    static boolean isDnUnderBaseEntry(String dn, String baseEntry, boolean legacyNamingEnabled) {
        LdapName dnName;
        try {
            dnName = new LdapName(dn);
        } catch (Exception e) {
            LOG.debugf("Unable to parse dn: %s", dn, e);
            return false;
        }

        LdapName baseName;
        try {
            baseName = parseName(baseEntry, legacyNamingEnabled);
        } catch (Exception e) {
            LOG.debugf("Unable to parse base entry: %s", baseEntry, e);
            return false;
        }

        return dnName.startsWith(baseName);
    }

    /**
     * Parse the given name of type {@link String} and return an {@link LdapName} for use by LDAP contexts.
     * If {@code legacyNamingEnabled} is {@code true}, the name is parsed as a composite name and only its first
     * component is used.
     *
     * @param name                the name to parse into an {@link LdapName}.
     * @param legacyNamingEnabled a boolean to indicate whether the name should be processed with legacy naming.
     * @return an {@link LdapName}.
     * @throws InvalidNameException If an invalid name is specified.
     */
    public static LdapName parseName(String name, boolean legacyNamingEnabled) throws InvalidNameException {
        if (name == null) {
            throw new NullPointerException("name cannot be null");
        }
        String ldapName;
        if (legacyNamingEnabled) {
            CompositeName compositeName = new CompositeName(name);
            ldapName = compositeName.isEmpty() ? "" : compositeName.get(0);
        } else {
            ldapName = name;
        }
        return new LdapName(ldapName);
    }

    /**
     * Run a search against the {@code primary} LDAP host only or, if an error occurs trying to do so, against the
     * {@code secondary} LDAP host.
     *
     * @param bases    the base DN(s) to perform the search against.
     * @param filter   the LDAP filter to apply to this search.
     * @param handler  the search handler that will convert the results into some sort of object with correct visibility.
     * @param <T>      the type of object that the {@code handler} will convert to.
     * @return the non-null result of the LDAP query.
     * @throws Exception if the search couldn't be performed.
     */
    public <T> List<T> search(String[] bases, String filter, Object[] filterArgs, SearchHandler<T> handler) throws Exception {
        // Directory searches always run as the configured profile user, never anonymously.
        if (profileUsername == null || profilePassword == null) {
            throw new Exception("Invalid configuration for directory search: no username/password for search.");
        }

        LdapContext ctx = openContext(profileUsername, profilePassword, usePrefixAndSuffixForGatewayUser);
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        return search(ctx, bases, filter, filterArgs, controls, handler);
    }

    public <T> List<T> search(LdapContext ctx, String[] bases, String filter, Object[] filterArgs, SearchControls controls,
                              SearchHandler<T> handler) throws Exception {
        return search(ctx, bases, filter, filterArgs, controls, handler, true);
    }

    /**
     * Execute a search operation against a specific LDAP host. Iterates over any and all pages of results as configured
     * by the helper/service.
     *
     * @param ctx        the context to run the search operation in. Must not be {@code null}.
     * @param bases      list of base DNs to search against.
     * @param filter     the LDAP filter to apply to the search.
     * @param handler    handler that is responsible for finding LDAP results.
     * @param <T>        the type of result object that the handler will produce.
     * @param closeCtx   true to close the passed-in context, false to leave the context open.
     * @return the objects produced by the handler.
     * @throws Exception if the search couldn't be performed.
     */
    <T> List<T> search(LdapContext ctx, String[] bases, String filter, Object[] filterArgs, SearchControls controls,
                              SearchHandler<T> handler, boolean closeCtx) throws Exception {
        List<T> list = new ArrayList<>();
        try {
            // Paging is marked critical, so a server that does not support it fails the search
            // instead of returning one unpaged page.
            ctx.setRequestControls(new Control[] {new PagedResultsControl(pageSize, true)});

            long start = System.currentTimeMillis();
            log.debugf("Searching for %s in %s with filter \"%s\"...", handler.getNoun(), Arrays.toString(bases), filter);
            // Copies the caller's controls so that merging in the handler's attributes never
            // changes the caller's object.
            SearchControls controlsClone = new SearchControls(controls.getSearchScope(),
                                                              controls.getCountLimit(),
                                                              controls.getTimeLimit(),
                                                              controls.getReturningAttributes(), // this is the only field that will be modified
                                                              controls.getReturningObjFlag(),
                                                              controls.getDerefLinkFlag());
            Set<String> attrs = new HashSet<>();
            if (controlsClone.getReturningAttributes() != null) {
                attrs.addAll(Arrays.asList(controlsClone.getReturningAttributes()));
            }
            if (handler.getReturnedAttributes() != null) {
                attrs.addAll(handler.getReturnedAttributes());
            }
            // An empty set here keeps the caller's setting, so null still asks the server for all
            // attributes.
            if (!attrs.isEmpty()) {
                controlsClone.setReturningAttributes(attrs.stream().toArray(String[]::new));
            }
            handler.beginBatch(ctx);
            // Results from every base collect into one list, and beginBatch and endBatch run once
            // for the whole run, not once per base.
            for (String base : bases) {
                LdapName baseName = parseName(base, handler.legacyNamingEnabled());
                byte[] cookie;
                do {

                    NamingEnumeration<SearchResult> results;
                    if (filterArgs != null) {
                        results = ctx.search(baseName, filter, filterArgs, controlsClone);
                    } else {
                        results = ctx.search(baseName, filter, controlsClone);
                    }
                    try {
                        while (results != null && results.hasMore()) {

                            SearchResult result = results.next();

                            T obj = handler.create(ctx, result);

                            if (obj != null) {
                                list.add(obj);
                            } else {
                                log.trace("Ignoring null value returned from search handler");
                            }
                        }
                    } catch (PartialResultException pr) {
                        log.debugf("Found partial result set size: %d", list.size());
                    }

                    cookie = getCookie(ctx);
                    // The next request carries the server's cookie. A null cookie ends paging for
                    // this base, and the next base starts again without one.
                    ctx.setRequestControls(new Control[] {new PagedResultsControl(pageSize, cookie, true)});
                } while (cookie != null);
            }

            // Clears paging controls so later operations on a reused, still-open context are not
            // paged.
            ctx.setRequestControls(new Control[0]);
            handler.endBatch(ctx, list);

            log.debugf("Found %d %s in %s", list.size(), handler.getNoun(), FormatUtil.formatDurationSince(start));
        } catch (LdapReferralException ex) {
            maybeLogReferralException(ex);
            throw ex;
        } finally {
            if (closeCtx) {
                closeQuietly(ctx);
            }
        }

        return list;
    }

    /**
     * Returns null when the server sent no paged-results response, which the search loop treats as
     * the last page.
     */
    private static byte[] getCookie(LdapContext ctx) throws Exception {
        byte[] cookie = null;
        // Examine the paged results control response
        Control[] ctrls = ctx.getResponseControls();
        if (ctrls != null) {
            for (Control ctrl : ctrls) {
                if (ctrl instanceof PagedResultsResponseControl) {
                    PagedResultsResponseControl prrc = (PagedResultsResponseControl)ctrl;
                    cookie = prrc.getCookie();
                    break;
                }
            }
        }
        return cookie;
    }

    public void setLdapHost(String ldapHost) {
        this.ldapHost = ldapHost;
    }

    public void setLdapPort(String ldapPort) {
        this.ldapPort = ldapPort;
    }

    public void setSecondaryLdapHost(String secondaryLdapHost) {
        this.secondaryLdapHost = secondaryLdapHost;
    }

    public void setSecondaryLdapPort(String secondaryLdapPort) {
        this.secondaryLdapPort = secondaryLdapPort;
    }

    /**
     * Null is ignored, so the existing value, "" by default, stays and the username is never
     * concatenated with null.
     */
    public void setUsernameSuffix(String usernameSuffix) {
        if (usernameSuffix != null) {
            this.usernameSuffix = usernameSuffix;
        }
    }

    public void setUsernamePrefix(String usernamePrefix) {
        if (usernamePrefix != null) {
            this.usernamePrefix = usernamePrefix;
        }
    }

    public void setProfileUsername(String profileUsername) {
        this.profileUsername = profileUsername;
    }

    public void setProfilePassword(SecretConfig profilePassword) {
        this.profilePassword = profilePassword;
    }

    public void setUsePrefixAndSuffixForGatewayUser(boolean usePrefixAndSuffixForGatewayUser) {
        this.usePrefixAndSuffixForGatewayUser = usePrefixAndSuffixForGatewayUser;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }

    public void setAllowAnon(boolean allowAnon) {
        this.allowAnon = allowAnon;
    }

    public void setSecurityAuthentication(AuthType securityAuthentication) {
        this.securityAuthentication = securityAuthentication;
    }

    public void setSecurityProtocol(ProtocolType securityProtocol) {
        this.securityProtocol = securityProtocol;
    }

    public void setConnectTimeout(Long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setReadTimeout(Long readTimeout) {
        this.readTimeout = readTimeout;
    }

    public void setPageSize(int size) {
        pageSize = size;
    }

    public void setSaslConfig(SASLConfig saslConfig) {
        this.saslConfig = saslConfig;
    }

    public void setReferral(ReferralType referral) {
        this.referral = referral;
    }

    /**
     * Logs only when referrals are set to throw, at most once a minute at WARN and otherwise at
     * DEBUG.
     */
    public void maybeLogReferralException(LdapReferralException ex) {
        if (referral == ReferralType.THROW) {
            LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG, "Unable to complete the desired LDAP query as the " +
                "response returned a referral and the referral setting is configured to 'throw'. " +
                "Update the setting to 'ignore' if you would like to ignore referrals or 'follow' if you would " +
                "like to follow referrals.", ex);
        }
    }

    public void addBinaryAttributes(Collection<String> binaryAttributes) {
        this.binaryAttributes.addAll(binaryAttributes);
    }

    /**
     * Common method to extract an ID from LDAP for a User or Group record.
     * Uses a best guess approach to translate the raw ID into a string value.
     * @param attr raw search result attributes
     * @param idAttribute the raw attribute to treat as the ID.
     * @return a string ID.
     * @throws Exception if the ID could not be determined from the attribute value.
     */
    String getIdFromAttribute(Attributes attr, LdapAttribute idAttribute) throws Exception {
        // Only the first value of the attribute is used. A missing attribute makes attr.get return
        // null and this line throw.
        Object userIdValue = attr.get(idAttribute.name()).get();
        if (userIdValue instanceof byte[]) {
            byte[] byteArray = (byte[]) userIdValue;
            // objectGUID from Active Directory is turned into its dashed GUID form. Detection may
            // open a connection the first time this runs.
            if (getLdapServerType() == LdapServerType.MICROSOFT_ACTIVE_DIRECTORY &&
                    StringUtils.equalsIgnoreCase(idAttribute.name(), "objectGUID")) {
                return GuidHelper.toDashedString(byteArray);
            } else {
                // We have no idea what the underlying data in the attribute represents, so derive a name-based
                // UUID from the raw bytes.
                return UUID.nameUUIDFromBytes(byteArray).toString();
            }
        } else if (userIdValue instanceof String) {
            return (String) userIdValue;
        } else {
            throw new Exception("Unable to determine ID from attribute: " + idAttribute);
        }
    }

}
