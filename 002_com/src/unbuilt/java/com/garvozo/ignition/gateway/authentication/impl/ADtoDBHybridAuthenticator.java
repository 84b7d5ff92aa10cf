/*
 * Authenticates users by checking their username and password against an LDAP directory, then
 * builds the user's roles, extended properties, contact info and schedule adjustments from a
 * database through lookups inherited from the parent class. authenticate validates through the
 * shared LDAPHelper first and only then opens one database connection, runs the lookups, applies
 * the optional props query and merges the extended properties, closing the connection in every
 * case. getUsers either searches LDAP, with the inner handler repeating the same database lookups
 * for each entry, or falls back to the parent's listing. The setters either configure the shared
 * LDAPHelper or change the fields used for listing.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

import org.apache.commons.lang3.StringUtils;

public class ADtoDBHybridAuthenticator extends DatabaseExpertUserSource {
    String userSearchBase;
    /**
     * Parsed search bases for listing; only setUserSearchBase fills this, so it should be called
     * before getUsers searches LDAP.
     */
    String[] userBases;
    /**
     * Default listing filter matches user entries but drops those whose objectClass also includes
     * computer.
     */
    String userListFilter = "(&(objectClass=user)(!(objectClass=computer)))";
    /**
     * Attribute whose value becomes the username of each listed user.
     */
    String userNameAttribute = "sAMAccountName";
    /**
     * A blank value makes loadUserProps skip the props query entirely.
     */
    String userPropsQuery = "";
    /**
     * Chooses whether getUsers lists users from LDAP or from the parent's database listing.
     */
    boolean listUsersFromAD = false;
    LDAPHelper ldap;

    public ADtoDBHybridAuthenticator(GatewayContext context, long profileId, String name, long cacheTimeout) {
        super(context, profileId, name, cacheTimeout);
        // Gives the logger an anonymous object holding the profile name as its ident object; the
        // unused warning is suppressed because nothing in this class reads the field.
        log.setIdentObject(new Object() {
            @SuppressWarnings("unused")
            public String profileName = name;
        });

        // Built after the logger is set up so the helper shares the same identified logger; every
        // LDAP setter below forwards to this instance.
        ldap = new LDAPHelper(log);
    }

    @Override
    protected LoggerEx newLogger() {
        return LogUtil.getLogger("UserSource.AD_DB_Hybrid");
    }

    @Override
    public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
        // Only username and password challenges are handled; any other kind throws instead of
        // returning null.
        if (!challenge.containsUsernameAndPassword())
            throw new Exception("Authentication using username and password is required.");

        String uname = (String) challenge.get(User.Username);
        String pwd = (String) challenge.get(User.Password);

        log.debugf("Attempting to authenticating user \"%s\"...", uname);

        // An empty password is refused before reaching LDAP, since an LDAP simple bind with an
        // empty password is treated as an unauthenticated bind rather than a credential check.
        if (pwd == null || pwd.length() == 0) {
            log.warnf("Rejecting login for \"%s\": blank password not permissible.", uname);
            return null;
        }

        try {
            // A false result means bad credentials and yields null; only exceptions are wrapped,
            // so a directory failure stays distinguishable from a wrong password.
            if (!ldap.isUserValid(uname, pwd))
                return null;
        } catch (Exception ex) {
            throw new Exception("Error while authenticating through LDAP.", ex);
        }

        // Declared outside the try so the finally block can close whatever connection was
        // obtained.
        SRConnection con = null;
        try {
            con = getConnection();

            log.tracef("User %s authenticated, fetching roles...", uname);
            List<String> roles = findRoles(con, uname);
            log.trace("Found roles for " + uname + ": " + roles);

            log.trace("Fetching extended properties...");
            PropertySet extendedProps = findExtraProps(con, uname);

            log.trace("Fetching contact info...");
            List<ContactInfo> contactInfo = findContactInfo(con, uname);

            log.trace("Fetching schedule adjustments");
            List<ScheduleAdjustment> scheduleAdjust = findScheduleAdjustment(con, uname);

            // The username is passed for two constructor arguments; contact info and schedule
            // adjustments are attached through the chained setters.
            BasicAuthenticatedUser user = new BasicAuthenticatedUser(profileName, uname, uname, roles).setContactInfo(contactInfo).setScheduleAdjustments(scheduleAdjust);

            // Runs after construction and before the merge, so the extended properties are applied
            // last.
            loadUserProps(con, user);

            user.merge(extendedProps);

            return user;
        } catch (Exception ex) {
            // Any failure here, including in the props query, is rethrown under this roles message
            // with the cause attached.
            throw new Exception("Error while loading roles from database.", ex);
        } finally {
            DBUtilities.close(con);
        }
    }

    @Override
    public Collection<User> getUsers() throws Exception {
        if (listUsersFromAD) {
            try {
                return ldap.search(userBases, userListFilter, null, new UserSearchHandler());
            } catch (Exception e) {
                log.error("Error finding users.", e);
                return Collections.emptyList();
            }
        }
        else {
            return super.getUsers();
        }
    }

    /**
     * Builds one User per LDAP search result, opening and closing its own database connection for
     * each entry, so listing N users opens N connections.
     */
    private  class UserSearchHandler implements LDAPHelper.SearchHandler<User> {
        @Override
        public User create(DirContext ctx, SearchResult result) throws NamingException {
            Attributes attr = result.getAttributes();

            String username = attr.get(userNameAttribute).get().toString();

            String firstName = null, lastName = null;
            Attribute name = attr.get("name");

            if (name != null) {
                String nameStr = name.get().toString();
                // Splits on the last space, so "Mary Ann Smith" gives first name "Mary Ann" and
                // last name "Smith"; a name without a space becomes the first name and leaves the
                // last name null.
                int space = nameStr.lastIndexOf(" ");
                if (space < 0) {
                    firstName = nameStr;
                } else {
                    firstName = nameStr.substring(0, space);
                    lastName = nameStr.substring(space + 1, nameStr.length());
                }
            }

            SRConnection con = null;
            try {
                con = getConnection();
                List<String> roles = findRoles(con, username);

                PropertySet extraProps = findExtraProps(con, username);

                List<ContactInfo> ci = findContactInfo(con, username);
                List<ScheduleAdjustment> sa = findScheduleAdjustment(con, username);

                User user = new BasicUser(profileName, username, roles)
                        .setContactInfo(ci)
                        .setScheduleAdjustments(sa);

                // The LDAP-derived names are set before loadUserProps, which may later set the
                // same keys from the props query.
                user.set(User.Username, username);
                user.set(User.FirstName, firstName);
                user.set(User.LastName, lastName);

                loadUserProps(con, user);

                user.merge(extraProps);

                return user;
            } catch (Exception ex) {
                // A database failure for one entry is logged and gives null for that entry instead
                // of aborting the whole search.
                log.error("Error while loading roles from database.", ex);
                return null;
            } finally {
                DBUtilities.close(con);
            }
        }

        @Override
        public String getNoun() {
            return "users";
        }
    }

    /**
     * Runs the configured props query with the username as its only parameter and copies the
     * firstname, lastname, schedule, language and notes columns through the inherited set helper.
     */
    private void loadUserProps(SRConnection con, User user) throws SQLException {
        if (StringUtils.isBlank(userPropsQuery)) {
            log.debug("Skipping user props - no query specified");
            return;
        }
        String username = (String) user.get(User.Username);
        // load user props from the database, if we can
        Dataset dataset = con.runPrepQuery(userPropsQuery, username);

        // Zero rows leave the user exactly as it was before the query.
        if (dataset.getRowCount() > 0) {
            set(user, User.FirstName, dataset, "firstname");
            set(user, User.LastName, dataset, "lastname");
            set(user, User.Schedule, dataset, "schedule");
            set(user, User.Language, dataset, "language");
            set(user, User.Notes, dataset, "notes");
        } else {
            log.debugf("User props query return no results for user \"%s\"", username);
        }
    }

    @Override
    public String toString() {
        return "AD/Database Hybrid User Source";
    }


    public void setListUsersFromAD(boolean listUsersFromAD) {
        this.listUsersFromAD = listUsersFromAD;
    }

    public void setUserPropsQuery(String userPropsQuery) {
        this.userPropsQuery = userPropsQuery;
    }

    public void setLdapHost(String ldapHost) {
        ldap.setLdapHost(ldapHost);
    }

    public void setLdapPort(String ldapPort) {
        ldap.setLdapPort(ldapPort);
    }

    public void setSecondaryLdapHost(String secondaryLdapHost) {
        ldap.setSecondaryLdapHost(secondaryLdapHost);
    }

    public void setSecondaryLdapPort(String secondaryLdapPort) {
        ldap.setSecondaryLdapPort(secondaryLdapPort);
    }

    public void setUsernamePrefix(String usernamePrefix) {
        ldap.setUsernamePrefix(usernamePrefix);
    }

    public void setUsernameSuffix(String usernameSuffix) {
        ldap.setUsernameSuffix(usernameSuffix);
    }

    public void setProfileUsername(String profileUsername) {
        ldap.setProfileUsername(profileUsername);
    }

    /**
     * Forwards to the helper's setReadTimeout, which takes the same boxed Long.
     */
    public void setReadTimeOut(Long readTimeOut) {
        ldap.setReadTimeout(readTimeOut);
    }

    public void setProfilePassword(String profilePassword) {
        ldap.setProfilePassword(profilePassword);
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

    /**
     * Keeps the raw string and the parsed bases together; the parsing format is defined by
     * LDAPHelper.parseBasePatternString.
     */
    public void setUserSearchBase(String userSearchBase) {
        this.userSearchBase = userSearchBase;
        userBases = LDAPHelper.parseBasePatternString(userSearchBase);
    }

    /**
     * Replaces the default user/non-computer filter used when listing from LDAP.
     */
    public void setUserListFilter(String userListFilter) {
        this.userListFilter = userListFilter;
    }

    public void setUserNameAttribute(String userNameAttribute) {
        this.userNameAttribute = userNameAttribute;
    }

    /**
     * Forwards the page size to the helper used for LDAP searches.
     */
    public void setPageSize(int size) {
        ldap.setPageSize(size);
    }
}
