/*
 * Connects a user source profile to an Active Directory server over LDAP: it lists users and
 * roles, looks up single users, and checks username/password logins by binding with the supplied
 * credentials. Connection settings such as hosts, ports, bind account, SSL, paging, SASL and
 * referrals are forwarded to an LDAPHelper. Search bases, filters and attribute names are kept
 * here and read by the search handlers as results arrive. UserSearchHandler builds a BasicUser per
 * result and, when a batch ends, swaps each role distinguished name for a readable name through a
 * per-batch cache. Listing users or roles needs the matching search base setter to have run first.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.user.AbstractUserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernelImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.translate.CharSequenceTranslator;
import org.apache.commons.lang3.text.translate.LookupTranslator;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;

/**
 * A profile for talking to an Active Directory server.
 */
public class ActiveDirectoryUserSource extends AbstractUserSourceProfile implements SSOCompatibleADUserSource {

    /**
     * The {0} placeholder is filled from the argument array passed by authenticateAD and
     * findSSOUser. The list filter excludes computers because Active Directory computer objects
     * also carry objectClass user.
     */
    public static final String DEFAULT_USER_SEARCH_FILTER = "(&(objectClass=user)(sAMAccountName={0}))";
    public static final String DEFAULT_USER_LIST_FILTER = "(&(objectClass=user)(!(objectClass=computer)))";
    public static final String DEFAULT_ROLE_LIST_FILTER = "(objectClass=group)";
    // Escapes characters that are special in LDAP distinguished names
    private static final CharSequenceTranslator LDAP_ESCAPE = new LookupTranslator(
            new String[][]{
                    {"/", "\\/"},
                    {"\\\\", "\\\\\\\\"},
                    {"#", "\\#"},
                    {"+", "\\+"},
                    {"<", "\\<"},
                    {">", "\\>"},
                    {";", "\\;"},
                    {"\"", "\\\""}
            }
    );

    /**
     * Raw setting kept beside the parsed userBases; setUserSearchBase updates both together.
     */
    String userSearchBase;
    String userSearchFilter = DEFAULT_USER_SEARCH_FILTER;
    String userListFilter = DEFAULT_USER_LIST_FILTER;

    /**
     * Raw setting kept beside the parsed roleBases; setRoleSearchBase updates both together.
     */
    String roleSearchBase;
    String roleSearchFilter = DEFAULT_ROLE_LIST_FILTER;

    /**
     * Attribute names are read when each result is processed, so a setter change applies to the
     * next search. userRoleAttribute is expected to hold group distinguished names.
     */
    String userRoleAttribute = "memberOf";
    String roleNameAttribute = "cn";
    String fullNameAttribute = "name";
    String emailAttribute = "mail";
    String phoneAttribute = "telephoneNumber";
    String smsAttribute = "mobile";
    String userNameAttribute = "sAMAccountName";

    /**
     * Holds the connection settings and runs the searches; most setters below only forward to it.
     */
    private final LDAPHelper ldap;
    private final SsoHelper authHelper;
    /**
     * Null until the matching search base setter runs; getUsers and getRoles throw while their
     * array is still null.
     */
    private String[] userBases;
    private String[] roleBases;

    LoggerEx log = LogUtil.getLogger("UserSource.ActiveDirectory");

    /**
     * getName() is copied into a final local so the anonymous ident object can capture it as a
     * field. The helper is given this same logger, so its messages carry the profile name too.
     */
    public ActiveDirectoryUserSource(UserSourceProfileKernel kernel) {
        super(kernel);
        final String name = this.getName();
        log.setIdentObject(new Object() {
            public String profileName = name;
        });
        this.ldap = new LDAPHelper(this.log);
        this.authHelper = new SsoHelper(this);
    }

    /**
     * The superclass startup runs before the port check, so the profile is fully started when the
     * helper first touches the network.
     */
    @Override
    public void startup(UserSourceManager manager) {
        super.startup(manager);
        ldap.checkPorts();
    }

    /**
     * Passes null search arguments because the list filter has no {0} placeholder to fill.
     */
    @NotNull
    @Override
    public Collection<User> getUsers() throws Exception {
        if (userBases != null) {
            return ldap.search(userBases, this.userListFilter, null, new UserSearchHandler());
        } else {
           throw new Exception("Invalid configuration for user retrieval.");
        }
    }

    /**
     * Hands the challenge to the SsoHelper, which was constructed with this profile.
     */
    @Override
    public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
        return this.authHelper.authenticate(challenge);
    }

    /**
     * Direct bind check. The lockout test comes before any network call, so a locked-out user gets
     * null without another counted attempt. Success yields the first matching directory record, or
     * a role-less user when no record is found; any bind or directory failure yields null.
     */
    @Override
    public AuthenticatedUser authenticateAD(AuthChallenge challenge) throws Exception {

        if (challenge.containsUsernameAndPassword()) {
            String uname = (String) challenge.get(User.Username);
            if (this.isLockedOut(uname)) {
                LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG,
                        String.format("User '%s' is locked out", uname) );
                return null;
            }

            // The password goes straight into the bind; empty or blank values are not filtered
            // here.
            String pwd = (String) challenge.get(User.Password);

            LdapContext ctx = null;
            try {
                // Attempt to open a connection using the given credentials; if this fails, an
                // exception will be thrown.
                ctx = ldap.openContext(uname, pwd);
                log.trace("Binding to LDAP...");
                // make a silly query, if this fails authentication failed and should throw an ne
                ctx.getAttributes("", (String[])null);
                // Subtree scope lets users in nested organizational units under each base match.
                // The search reuses the context bound as this user, so it sees only what that
                // account may read.
                SearchControls controls = new SearchControls();
                controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
                List<User> retList = ldap.search(
                        ctx, userBases, this.userSearchFilter,
                        new String[]{uname}, controls, new UserSearchHandler());

                // Only the first match is used, in whatever order the helper returns results
                // across the bases.
                if (!retList.isEmpty()) {
                    return new BasicAuthenticatedUser(retList.get(0),
                            new Date());
                } else {
                    log.debugf("Unable to find user \"%s\"'s groups but authentication succeeded. " +
                            "Returning with zero roles.", uname);

                    // When the bind succeeded but no record matched, the user still counts as
                    // authenticated. The username fills both name arguments, and the role list is
                    // empty.
                    final String profileName = getName();
                    return new BasicAuthenticatedUser(
                        profileName,
                        uname,
                        uname,
                        new ArrayList<String>(0)
                    );
                }
            } catch (AuthenticationException ex) {
                // Bad credentials land here. AuthenticationException is a subclass of
                // NamingException, so this catch must stay first. Only this branch counts toward
                // lockout; notifyFailedAttempt returns true when this attempt triggers the lock.
                log.debug(String.format(
                        "Authentication as user \"%s\" failed with AuthenticationException: %s",
                        uname, ex.getMessage()));

                if (notifyFailedAttempt(uname))
                    LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG,
                        String.format("User '%s' is now locked out", uname) );
                return null;
            } catch (NamingException ex) {
                // Other directory errors, such as an unreachable server, return null without
                // counting a failed attempt.
                log.debug(String.format(
                        "Authentication as user \"%s\" failed with NamingException: %s",
                        uname, ex.getMessage()));
                return null;
            } finally {
                // Runs on every path, including when openContext threw and ctx is still null.
                ldap.closeQuietly(ctx);
            }
        } else {
            // Challenges without a username and password raise an exception rather than returning
            // null.
            throw new Exception("Authentication using username and password is required.");
        }
    }

    /**
     * Needs no password: it runs the filter through the helper's own connection and returns the
     * first match, or null when nothing matches.
     */
    @Override
    public User findSSOUser(String uname) throws Exception {
        final List<User> users = ldap.search(userBases, this.userSearchFilter,
                 new String[]{uname}, new UserSearchHandler() );
        if (CollectionUtils.isNotEmpty(users)) {
            return users.get(0);
        }
        return null;
    }

    @NotNull
    @Override
    public Collection<String> getRoles() throws Exception {
        // Each call builds a new RoleSearchHandler, so a changed roleNameAttribute applies to the
        // next call.
        if (roleBases != null) {
            return this.ldap.<String>search(
                    roleBases, this.roleSearchFilter, null, new RoleSearchHandler());
        } else {
            throw new Exception("Invalid configuration for role retrieval.");
        }
    }

    // ---

    private class UserSearchHandler implements LDAPHelper.SearchHandler<User> {

        /**
         * Rebuilt at every endBatch, so cached names last for one batch only and the loader holds
         * that batch's context.
         */
        LoadingCache<String, String> roleNameCache;

        private class RoleLoader extends CacheLoader<String,String> {

            private final DirContext ctx;

            RoleLoader(DirContext ctx) {
                this.ctx = ctx;
            }

            /**
             * Returns the plain DN when no role name attribute is set, when the entry lacks the
             * attribute, or on any exception. Since load catches Exception, a lookup problem falls
             * back to the DN rather than failing the batch.
             */
            @Override
            public String load(String dn) {
                if (roleNameAttribute == null || roleNameAttribute.trim().length() == 0) {
                    // no lookups, just return the dn
                    return dn;
                }

                try {
                    // sanitize the DN string
                    String sanitizedDN = LDAP_ESCAPE.translate(dn);
                    // Requests only the name attribute, which keeps the per-group read small.
                    final String[] attrs = new String[]{roleNameAttribute};
                    final Attributes result = ctx.getAttributes(sanitizedDN, attrs);
                    final Attribute attribute = result.get(roleNameAttribute);

                    if (attribute == null) {
                        log.warnf("Attribute \"%s\" returned null for group \"%s\".", roleNameAttribute, dn);
                        return dn; // fallback to dn
                    } else {
                        // Takes only the first value of a multi-valued attribute.
                        return (String) attribute.get();
                    }
                } catch (Exception ex) {
                    log.warnf("Unable to read group attribute \"%s\" from group \"%s\", using distinguished name instead.", roleNameAttribute, dn, ex);
                    return dn;
                }
            }
        }

        @Override
        public void endBatch(DirContext ctx, List<User> users) {
            roleNameCache = CacheBuilder.newBuilder().build(
                    new RoleLoader(ctx)
            );

            for (User user : users) {
                List<String> roles = (List<String>) user.getRoles();
                ListIterator<String> iter = roles.listIterator();
                while (iter.hasNext()) {
                    final String roleDN = iter.next();
                    // Attempt to pick a friendlier name for the role
                    try {
                        iter.set(roleNameCache.get(roleDN));
                    } catch (ExecutionException e) {
                        log.warnf("Unable to look up role name for role: %s", roleDN);
                    }
                }
            }
        }

        /**
         * Called once per search result before endBatch, so roles here are still distinguished
         * names.
         */
        public User create(DirContext ctx, SearchResult result) throws NamingException {
            final User user = createUser(ctx, result);
            log.debugf("Successfully loaded user: \"%s\"", user);
            return user;
        }

        public String getNoun() {
            return "user";
        }

        private User createUser(DirContext ctx, SearchResult result) throws NamingException {
            Attributes attr = result.getAttributes();

            if (log.isTraceEnabled()) {
                log.trace("Creating user from LDAP attribute set:");
                traceAttributes(attr);
            }

            // Takes the first value of the configured username attribute as the login name.
            String username = (attr.get(userNameAttribute).get()).toString();

            Attribute memberOf = attr.get(userRoleAttribute);
            List<String> groups = new ArrayList<String>();

            if(memberOf != null) {
                // Copies every value of the membership attribute as a group DN string. These are
                // translated later in endBatch.
                for(int i = 0; i < memberOf.size(); i++)
                    groups.add((String)memberOf.get(i));
            }

            // Email, phone and SMS come from their configured attributes. Every other registered
            // contact type is then read from an attribute named after its display name.
            List<ContactInfo> contactInfo = new ArrayList<ContactInfo>();
            addContactInfo(contactInfo, attr, emailAttribute, ContactType.EMAIL);
            addContactInfo(contactInfo, attr, phoneAttribute, ContactType.PHONE);
            addContactInfo(contactInfo, attr, smsAttribute, ContactType.SMS);

            Set<ContactType> contactTypes = ActiveDirectoryUserSource.this.getContext().getUserSourceManager().getRegisteredContactTypes();
            // The three built-in types are dropped so they are not read a second time under their
            // display names.
            contactTypes.remove(ContactType.EMAIL);
            contactTypes.remove(ContactType.PHONE);
            contactTypes.remove(ContactType.SMS);

            for (ContactType contactType : contactTypes) {
                addContactInfo(contactInfo, attr, contactType.getDisplayName().toString(), contactType);
            }

            final String profileName = getName();

            User user = new BasicUser( profileName, username, groups).setContactInfo(contactInfo);
            user.set(User.Username, username);

            // Splits at the last space. "Alpha Beta Gamma" gives first name "Alpha Beta" and last
            // name "Gamma". A name with no space sets only the first name.
            Attribute name = attr.get(fullNameAttribute);
            if (name != null) {
                String nameStr = name.get().toString();
                final int space = nameStr.lastIndexOf(' ');
                if (space < 0)
                   user.set(User.FirstName, nameStr);
                else {
                    user.set(User.FirstName, nameStr.substring(0, space));
                    user.set(User.LastName, nameStr.substring(space + 1, nameStr.length()));
                }
            }

            return user;

        }
    }

    /**
     * A blank attribute name adds nothing. Each non-null value becomes its own entry, so two mail
     * values give two EMAIL entries in directory order.
     */
    static void addContactInfo(List<ContactInfo> contactInfo, Attributes user,
                               String attribute, ContactType contactType) throws NamingException {
        if (StringUtils.isNotBlank(attribute)) {
            Attribute attrValue = user.get(attribute);

            if (attrValue != null && attrValue.size() > 0) {
                for(int i = 0; i < attrValue.size(); i++) {
                    Object value = attrValue.get(i);
                    if (value != null) {
                        contactInfo.add(new ContactInfo(contactType.getContactType(), value.toString()));
                    }
                }
            }
        }
    }

    /**
     * Turns each group search result into one role string.
     */
    private class RoleSearchHandler implements LDAPHelper.SearchHandler<String> {

        /**
         * Fallback used when roleNameAttribute is null or blank. A set value is trimmed before
         * use.
         */
        String attribute = "distinguishedName";

        public RoleSearchHandler() {
            if( roleNameAttribute != null ) {
                if(roleNameAttribute.trim().length() > 0) {
                    attribute = roleNameAttribute.trim();
                }
            }
        }

        /**
         * Returns the first value of the chosen attribute for the group entry.
         */
        public String create(DirContext ctx, SearchResult result) throws NamingException {
            Attributes attr = result.getAttributes();

            if (log.isTraceEnabled()) {
                log.trace("Creating group from LDAP attribute set:");
                traceAttributes(attr);
            }

            Attribute cn = attr.get(attribute);
            return (String) cn.get();
        }

        public String getNoun() {
            return "roles";
        }
    }

    /**
     * Logs a single-valued attribute as id=value and a multi-valued one as id=[v1, v2, ...].
     */
    private void traceAttributes(Attributes attr) throws NamingException {
        NamingEnumeration<? extends Attribute> values = attr.getAll();
        while (values.hasMore()) {
            Attribute attribute = values.next();
            if (attribute.size() == 1) {
                log.tracef("\t%s=%s", attribute.getID(), attribute.get());
            } else {
                List<Object> all = new ArrayList<Object>(attribute.size());
                for (int i = 0; i < attribute.size(); i++) {
                    all.add(attribute.get(i));
                }
                log.tracef("\t%s=%s", attribute.getID(), all);
            }
        }
    }

    /**
     * Standalone manual check: it configures log4j console output, sets trace level, fills in
     * connection settings and prints the role list.
     */
    public static void main(String[] args) {
        BasicConfigurator.configure();

        ActiveDirectoryUserSource auth =
            new ActiveDirectoryUserSource(new UserSourceProfileKernelImpl(null, 0L, "main", 60000L));

        auth.log.getLogger().setLevel(Level.TRACE);
        auth.setProfileUsername("Jane.Doe");
        auth.setProfilePassword("*******");
        auth.setLdapHost("203.0.113.11");
        auth.setLdapPort("389");
        auth.setUserSearchBase("DC=corp,DC=example");
        auth.setUsernameSuffix("@corp.example");
        auth.setRoleSearchBase("DC=corp,DC=example");
        auth.setUserSearchFilter("(&(objectClass=user)(sAMAccountName={0}))");
        auth.setUserNameAttribute("sAMAccountName");
        auth.setUserListFilter("(&(objectClass=user)(!(objectClass=computer)))");
        try {
            System.out.println(auth.getRoles());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These setters only forward to the LDAP helper; nothing here validates the values.
     */
    public void setLdapHost(String ldapHost) {
        this.ldap.setLdapHost(ldapHost);
    }

    public void setLdapPort(String ldapPort) {
        this.ldap.setLdapPort(ldapPort);
    }

    public void setProfilePassword(String profilePassword) {
        this.ldap.setProfilePassword(profilePassword);
    }

    public void setProfileUsername(String profileUsername) {
        this.ldap.setProfileUsername(profileUsername);
    }

    /**
     * Also fills roleBases by parsing the string with LDAPHelper.parseBasePatternString; getRoles
     * depends on this.
     */
    public void setRoleSearchBase(String roleSearchBase) {
        this.roleSearchBase = roleSearchBase;
        this.roleBases = LDAPHelper.parseBasePatternString(roleSearchBase);
    }

    public void setRoleSearchFilter(String roleSearchFilter) {
        this.roleSearchFilter = roleSearchFilter;
    }

    public void setSecondaryLdapHost(String secondaryLdapHost) {
        this.ldap.setSecondaryLdapHost(secondaryLdapHost);
    }

    public void setSecondaryLdapPort(String secondaryLdapPort) {
        this.ldap.setSecondaryLdapPort(secondaryLdapPort);
    }

    public void setUserNameAttribute(String usernameAttribute) {
        this.userNameAttribute = usernameAttribute;
    }

    public void setUsernamePrefix(String usernamePrefix) {
        this.ldap.setUsernamePrefix(usernamePrefix);
    }
    
    public void setUsernameSuffix(String usernameSuffix) {
        this.ldap.setUsernameSuffix(usernameSuffix);
    }

    public void setUseSSL(boolean useSsl) {
        this.ldap.setUseSSL(useSsl);
    }

    public void setAllowAnon(boolean anon){
        this.ldap.setAllowAnon(anon);
    }

    public void setSecurityAuthentication(LDAPHelper.AuthType securityAuthentication) {
        ldap.setSecurityAuthentication(securityAuthentication);
    }

    public void setSecurityProtocol(LDAPHelper.ProtocolType securityProtocol) {
        this.ldap.setSecurityProtocol(securityProtocol);
    }

    public void setReadTimeout(Long readTimeout) {
        this.ldap.setReadTimeout(readTimeout);
    }

    /**
     * Also fills userBases by parsing the string; getUsers, authenticateAD and findSSOUser search
     * these parsed bases.
     */
    public void setUserSearchBase(String userSearchBase) {
        this.userSearchBase = userSearchBase;
        this.userBases = LDAPHelper.parseBasePatternString(userSearchBase);
    }

    public void setUserSearchFilter(String userSearchFilter) {
        this.userSearchFilter = userSearchFilter;
    }

    public void setUserListFilter(String userListFilter) {
        this.userListFilter = userListFilter;
    }

    /**
     * Read on every cache load in RoleLoader and when each RoleSearchHandler is constructed, so
     * blank values fall back to distinguished names in both places.
     */
    public void setRoleNameAttribute(String roleNameAttribute) {
        this.roleNameAttribute = roleNameAttribute;
    }

    public void setFullNameAttribute(String fullNameAttribute) {
        this.fullNameAttribute = fullNameAttribute;
    }

    public void setUserRoleAttribute(String userRoleAttribute) {
        this.userRoleAttribute = userRoleAttribute;
    }

    public void setEmailAttribute(String emailAttribute) {
        this.emailAttribute = emailAttribute;
    }

    public void setPhoneAttribute(String phoneAttribute) {
        this.phoneAttribute = phoneAttribute;
    }

    public void setSmsAttribute(String smsAttribute) {
        this.smsAttribute = smsAttribute;
    }

    public void setPageSize(int size) {
        this.ldap.setPageSize(size);
    }

    /**
     * The SSO switch and domain live on the SsoHelper that authenticate delegates to.
     */
    public void setSSOEnabled(boolean enabled) {
        this.authHelper.setEnabled(enabled);
    }

    public void setSSODomain(String ssoDomain) {
        this.authHelper.setDomain(ssoDomain);
    }

    public void setSaslConfig(SASLConfig sasl) {
        this.ldap.setSaslConfig(sasl);
    }

    public void setReferral(LDAPHelper.ReferralType referralType) {
        this.ldap.setReferral(referralType);
    }
}
