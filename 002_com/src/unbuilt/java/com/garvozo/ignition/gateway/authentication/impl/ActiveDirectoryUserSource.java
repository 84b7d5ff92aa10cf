/*
 * Implements a user source that reads users and roles from an Active Directory server over LDAP,
 * delegating connections, paging and searches to an LDAPHelper. Setters store attribute names and
 * filters here and pass connection settings to the helper. The two search-base setters also parse
 * their bases into arrays, and listing or authenticating throws until the relevant array is set.
 * Searches hand each LDAP result to an inner handler that turns it into a User or a role name.
 * Users get groups, contact info and first/last names from configurable attributes.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.AbstractUserSourceProfile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.translate.CharSequenceTranslator;
import org.apache.commons.lang3.text.translate.LookupTranslator;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;

public class ActiveDirectoryUserSource extends AbstractUserSourceProfile {

    /**
     * The {0} placeholder is filled with the login name during authenticate; for a login of op1
     * the filter becomes (&(objectClass=user)(sAMAccountName=op1)).
     */
    public static final String DEFAULT_USER_SEARCH_FILTER = "(&(objectClass=user)(sAMAccountName={0}))";
    public static final String DEFAULT_USER_LIST_FILTER = "(&(objectClass=user)(!(objectClass=computer)))";
    public static final String DEFAULT_ROLE_LIST_FILTER = "(objectClass=group)";

    // Escapes characters in a distinguished name before it is looked up
    private static final CharSequenceTranslator LDAP_ESCAPE = new LookupTranslator(
        new String[][]{
            {"/", "\\/"},
            {"\\", "\\\\"},
            {"#", "\\#"},
            {"+", "\\+"},
            {"<", "\\<"},
            {">", "\\>"},
            {";", "\\;"},
            {"\"", "\\\""}
        }
    );

    /**
     * Kept as the raw setting text; searches use the parsed userBases array instead.
     */
    String userSearchBase;
    String userSearchFilter = DEFAULT_USER_SEARCH_FILTER;
    String userListFilter = DEFAULT_USER_LIST_FILTER;

    String roleSearchBase;
    String roleSearchFilter = DEFAULT_ROLE_LIST_FILTER;

    /**
     * Values of this attribute are read as group distinguished names, and each is resolved to a
     * role name through getGroupCN.
     */
    String userRoleAttribute = "memberOf";
    String roleNameAttribute = "cn";
    String fullNameAttribute = "name";
    String emailAttribute = "mail";
    String phoneAttribute = "telephoneNumber";
    String smsAttribute = "mobile";
    String userNameAttribute = "sAMAccountName";

    /**
     * Owns the connection settings; the setters below forward to it, so it must exist before any
     * of them is called, which the constructor ensures.
     */
    LDAPHelper ldap;

    /**
     * Stay null until setUserSearchBase or setRoleSearchBase runs, and the public lookups use that
     * null to reject an unconfigured profile.
     */
    private String[] userBases;
    private String[] roleBases;

    LoggerEx log;

    public ActiveDirectoryUserSource(GatewayContext context, final long profileId, final String name, final long cacheExpire) {
        super(context, profileId, name, cacheExpire);
        log = LogUtil.getLogger("UserSource.ActiveDirectory");
        // The anonymous object's profileName field tags this profile's log lines with its name.
        log.setIdentObject(new Object() {
            public String profileName = name;
        });
        ldap = new LDAPHelper(log);
    }

    /**
     * Get all the possible users within this application security model.
     */
    public Collection<User> getUsers() throws Exception {
        // A null array here means the user search base was never set.
        if (userBases == null) {
            throw new Exception("Invalid configuration for user retrieval.");
        }
        // The null argument means the list filter is used without placeholder values.
        return ldap.search(userBases, userListFilter, null, new UserSearchHandler());
    }

    /**
     * Authenticate the user and return the user object.
     */
    public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {

        // Checked before the challenge so a misconfigured profile fails with an exception rather
        // than returning null.
        if (userBases == null) {
            throw new Exception("Invalid settings for LDAP authentication.");
        }

        // Could support other forms of authentication (token, etc) here
        if (!challenge.containsUsernameAndPassword()) {
            throw new Exception("Authentication using username and password is required.");
        }

        String uname = challenge.get(User.Username);
        String pwd = challenge.get(User.Password);

        LdapContext ctx = null;

        try {
            // Opens a context with the caller's own credentials, so the following read and search
            // run as that user.
            ctx = ldap.openContext(uname, pwd);

            log.trace("Binding to LDAP...");

            // Reads the root entry's attributes; a rejected login surfaces here as an exception
            // and ends in one of the catch blocks, which lead to a null result.
            ctx.getAttributes("", null);

            SearchControls controls = new SearchControls();
            controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // Only the first match is used, and the search runs on the user's own context, so it
            // finds only what that account may read.
            List<User> retList = ldap.search(ctx, userBases, userSearchFilter, new String[]{uname}, controls, new UserSearchHandler());

            if (retList.size() > 0) {
                return new BasicAuthenticatedUser(retList.get(0), new Date());
            } else {
                log.debugf("Unable to find user \"%s\"'s groups but authentication succeeded. Returning with zero roles.", uname);
                // The user proved their password but could not be found by the filter, so a user
                // with no roles is built from the login name alone.
                return new BasicAuthenticatedUser(profileName, uname, uname, new ArrayList<String>(0));
            }
        }
        catch (AuthenticationException aex) {
            // Only naming failures are turned into a null result; any other exception leaves this
            // method after the finally block has run.
            log.debugf("Authentication as user \"%s\" failed with AuthenticationException.", uname, aex);
        }
        catch (NamingException e) {
            log.debugf("Authentication as user \"%s\" failed with NamingException.", uname, e);
        }
        finally {
            // Runs on every path, including when openContext threw and ctx is still null.
            ldap.closeQuietly(ctx);
        }
        return null;
    }

    public Collection<String> getRoles() throws Exception {
        if (roleBases == null) {
            throw new Exception("Invalid configuration for role retrieval.");
        }
        // Each result becomes one role name through RoleSearchHandler.
        return ldap.search(roleBases, roleSearchFilter, null, new RoleSearchHandler());
    }

    private void traceAttributes(Attributes attr) throws NamingException {
        NamingEnumeration<? extends Attribute> ne = attr.getAll();
        while (ne.hasMore()) {
            Attribute a = ne.next();
            // A single value is logged on its own; several values are gathered into a list so all
            // appear on one line.
            if (a.size() == 1)
                log.tracef("\t%s=%s", a.getID(), a.get());
            else {
                List<Object> all = new ArrayList<Object>(a.size());
                for (int i = 0; i < a.size(); i++) {
                    all.add(a.get(i));
                }
                log.tracef("\t%s=%s", a.getID(), all);
            }
        }
    }

    private class UserSearchHandler implements LDAPHelper.SearchHandler<User> {
        public User create(DirContext ctx, SearchResult result) throws NamingException {
            User user = createUser(ctx, result);
            log.debugf("Successfully loaded user: \"%s\"", user);
            return user;
        }

        public String getNoun() {
            return "user";
        }


        /**
         * The username attribute must be present in each result, since its first value is read
         * without a null check.
         */
        private User createUser(DirContext ctx, SearchResult result) throws NamingException {

            Attributes attr = result.getAttributes();

            if (log.isTraceEnabled()) {
                log.trace("Creating user from LDAP attribute set:");
                traceAttributes(attr);
            }

            String username = attr.get(userNameAttribute).get().toString();

            Attribute memberOf = attr.get(userRoleAttribute);

            List<String> groups = new ArrayList<String>();

            // A user with no group attribute gets an empty role list, not an error.
            if (memberOf != null) {
                for (int i = 0; i < memberOf.size(); i++) {
                    groups.add(getGroupCN(ctx, (String) memberOf.get(i)));
                }
            }

            List<ContactInfo> contactInfo = new ArrayList<ContactInfo>();

            addContactInfo(contactInfo, attr, emailAttribute, ContactType.EMAIL);
            addContactInfo(contactInfo, attr, phoneAttribute, ContactType.PHONE);
            addContactInfo(contactInfo, attr, smsAttribute, ContactType.SMS);

            // The three standard types were read above, so they are removed here; every remaining
            // registered type is read from an attribute named after its display name.
            Set<ContactType> contactTypes = context.getUserSourceManager().getRegisteredContactTypes();
            contactTypes.remove(ContactType.EMAIL);
            contactTypes.remove(ContactType.PHONE);
            contactTypes.remove(ContactType.SMS);

            for (ContactType contactType : contactTypes) {
                addContactInfo(contactInfo, attr, contactType.getDisplayName().toString(), contactType);
            }
            
            User user = new BasicUser(profileName, username, groups).setContactInfo(contactInfo);
            user.set(User.Username, username);

            Attribute name = attr.get(fullNameAttribute);

            if (name != null) {
            	String nameStr = name.get().toString();
            	// Splits at the last space, so a full name of A B C gives first name A B and last
            	// name C; a name with no space becomes the first name only.
            	int space = nameStr.lastIndexOf(" ");
            	if(space < 0) {
            		user.set(User.FirstName, nameStr);
            	} else {
                    user.set(User.FirstName, nameStr.substring(0, space));
                    user.set(User.LastName, nameStr.substring(space+1, nameStr.length()));
            	}
            }
            
            return user;
        }

        private String getGroupCN(DirContext ctx, String dn) throws NamingException {

            // A blank role name attribute skips the lookup and uses the distinguished name itself
            // as the role.
            if (roleNameAttribute == null || roleNameAttribute.trim().length() == 0) return dn;

            try {
                String sanitizedDN = LDAP_ESCAPE.translate(dn);
                String[] attrs = {roleNameAttribute};
                // Reads only the one configured attribute from the group entry, after escaping the
                // DN with LDAP_ESCAPE.
                Attributes result = ctx.getAttributes(sanitizedDN, attrs);
                return (String) result.get(roleNameAttribute).get();
            } catch (Exception ex) {
                log.warnf("Unable to read group attribute \"%s\" from group \"%s\", using distinguished name instead.", roleNameAttribute, dn, ex);
                return dn;
            }
        }

    }

    /**
     * Adds one entry per non-null value, so a multi-valued attribute yields several contacts of
     * the same type; a blank attribute name or an absent attribute adds nothing.
     */
    static void addContactInfo(List<ContactInfo> contactInfo, Attributes user, String attribute, ContactType contactType) throws NamingException {
        if (StringUtils.isNotBlank(attribute)) {
            Attribute attrValue = user.get(attribute);
            if ((attrValue != null)  && (attrValue.size() > 0)) {
                for (int i=0; i < attrValue.size(); i++) {
                    Object value = attrValue.get(i);
                    if (value != null) {
                        contactInfo.add(new ContactInfo(contactType.getContactType(), value.toString()));
                    }
                }
            }
        }
    }

    private class RoleSearchHandler implements LDAPHelper.SearchHandler<String> {

        /**
         * Used when no role name attribute is configured, so roles are listed by their
         * distinguished names.
         */
        String attribute = "distinguishedName";

        public RoleSearchHandler() {
            // The setting is read once, when the handler is built; getRoles builds a new handler
            // on each call, so later changes still take effect.
            if(ActiveDirectoryUserSource.this.roleNameAttribute != null &&
                    ActiveDirectoryUserSource.this.roleNameAttribute.trim().length() > 0)
                attribute = ActiveDirectoryUserSource.this.roleNameAttribute.trim();
        }

        public String create(DirContext ctx, SearchResult result) throws NamingException {
            Attributes attr = result.getAttributes();

            if (log.isTraceEnabled()) {
                log.trace("Creating group from LDAP attribute set:");
                traceAttributes(attr);
            }

            // Each group returned by the role filter must carry this attribute, since its value is
            // read without a null check.
            Attribute cn = attr.get(attribute);
            return (String) cn.get();
        }

        public String getNoun() {
            return "roles";
        }
    }

    /**
     * Runs a role listing against a live server with fixed settings and a null gateway context;
     * getRoles works without the context, whereas the user handler reads it.
     */
    public static void main(String[] args) {
        BasicConfigurator.configure();
        ActiveDirectoryUserSource auth = new ActiveDirectoryUserSource(null, 0, "main", 60000);
        // Raises this logger to TRACE so traceAttributes prints every attribute of each group
        // found.
        auth.log.getLogger().setLevel(Level.TRACE);
        auth.setProfileUsername("jane.doe");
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
            // Only a role search is run; the user settings above are not used by it.
            System.out.println(auth.getRoles());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    //==================================== Setters ===================================
    public void setLdapHost(String ldapHost) {
        ldap.setLdapHost(ldapHost);
    }

    public void setLdapPort(String ldapPort) {
        ldap.setLdapPort(ldapPort);
    }

    public void setProfilePassword(String profilePassword) {
        ldap.setProfilePassword(profilePassword);
    }

    public void setProfileUsername(String profileUsername) {
        ldap.setProfileUsername(profileUsername);
    }

    public void setRoleSearchBase(String roleSearchBase) {
        this.roleSearchBase = roleSearchBase;
        // Parsing here keeps roleBases in step with the text, so getRoles sees the new bases on
        // its next call.
        roleBases = LDAPHelper.parseBasePatternString(roleSearchBase);
    }

    public void setRoleSearchFilter(String roleSearchFilter) {
        this.roleSearchFilter = roleSearchFilter;
    }

    public void setSecondaryLdapHost(String secondaryLdapHost) {
        ldap.setSecondaryLdapHost(secondaryLdapHost);
    }

    public void setSecondaryLdapPort(String secondaryLdapPort) {
        ldap.setSecondaryLdapPort(secondaryLdapPort);
    }

    public void setUserNameAttribute(String usernameAttribute) {
        this.userNameAttribute = usernameAttribute;
    }

    public void setUsernamePrefix(String usernamePrefix) {
        ldap.setUsernamePrefix(usernamePrefix);
    }

    public void setUsernameSuffix(String usernameSuffix) {
        ldap.setUsernameSuffix(usernameSuffix);
    }

    public void setUseSSL(boolean useSSL) {
        ldap.setUseSSL(useSSL);
    }

    public void setAllowAnon(boolean anon) {
        ldap.setAllowAnon(anon);
    }

    public void setSecurityAuthentication(LDAPHelper.AuthType securityAuthentication) {
        ldap.setSecurityAuthentication(securityAuthentication);
    }

    public void setSecurityProtocol(LDAPHelper.ProtocolType securityProtocol) {
        ldap.setSecurityProtocol(securityProtocol);
    }

    public void setReadTimeout(Long readTimeout) {
        ldap.setReadTimeout(readTimeout);
    }

    public void setUserSearchBase(String userSearchBase) {
        this.userSearchBase = userSearchBase;
        // Both getUsers and authenticate depend on the array built here.
        userBases = LDAPHelper.parseBasePatternString(userSearchBase);
    }

    /**
     * The filter should contain {0}, which authenticate fills with the login name.
     */
    public void setUserSearchFilter(String userSearchFilter) {
        this.userSearchFilter = userSearchFilter;
    }

    public void setUserListFilter(String userListFilter) {
        this.userListFilter = userListFilter;
    }

    /**
     * A blank value makes both role lookups fall back to distinguished names.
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

    /**
     * Passed to the helper, which applies it to its own searches.
     */
    public void setPageSize(int size) {
        ldap.setPageSize(size);
    }

}
