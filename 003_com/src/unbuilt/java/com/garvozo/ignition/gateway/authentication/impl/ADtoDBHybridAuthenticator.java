/*
 * Checks user passwords or badges against an LDAP directory, then builds the user's roles, extra
 * properties, contact info and schedule adjustments from the database queries inherited from
 * DatabaseExpertUserSource. Every authenticate call is handed to an SsoHelper, and authenticateAD
 * splits challenges into username/password and badge paths. Both paths check lockout before the
 * LDAP password check and then use one database connection to assemble the user. Users are listed
 * either from AD, through UserSearchHandler, or from the database superclass, depending on
 * listUsersFromAD. The constructor creates the shared LDAPHelper and SsoHelper, and most setters
 * just forward settings to them.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BadgeAuthChallenge;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;

/**
 * User source for authenticating against a local AD domain but getting roles, profiles, etc. from a database.
 */
public class ADtoDBHybridAuthenticator extends DatabaseExpertUserSource implements SSOCompatibleADUserSource {

    String userSearchBase;
    /**
     * Parsed form of userSearchBase; setUserSearchBase is its only writer, so it stays null until
     * that setter runs, and it is the base list every LDAP search here uses.
     */
    String[] userBases;
    /**
     * The {0} placeholder is filled from the argument array passed to ldap.search, which
     * findSSOUser sets to the single username.
     */
    String userSearchFilter = "(&(objectClass=user)(sAMAccountName={0}))";
    /**
     * Used only when listing users; it takes no arguments and leaves out entries that are also
     * computer objects.
     */
    String userListFilter = "(&(objectClass=user)(!(objectClass=computer)))";
    /**
     * Read from every listed directory entry as the user's username, which then keys all the
     * database lookups for that entry.
     */
    String userNameAttribute = "sAMAccountName";

    /**
     * A blank value makes loadUserProps return without querying.
     */
    String userPropsQuery = "";

    /**
     * Chooses the source getUsers lists from: false means the database superclass, true means the
     * AD search.
     */
    boolean listUsersFromAD = false;

    LDAPHelper ldap;
    SsoHelper authHelper;

    public ADtoDBHybridAuthenticator(UserSourceProfileKernel kernel) {
        super(kernel);

        final String name = getName();

        // The ident object captures the profile name as it stands at construction, so log lines
        // from this source carry it.
        log.setIdentObject(new Object() {
            public String profileName = name;
        });

        // Both helpers must exist before any property setter runs, because those setters write
        // straight through to them.
        ldap = new LDAPHelper(log);
        authHelper = new SsoHelper(this);
    }

    @Override
    public void startup(UserSourceManager manager) {
        super.startup(manager);
        // Port checking runs only after the superclass startup has completed.
        ldap.checkPorts();
    }

    @Override
    protected LoggerEx newLogger() {
        return LogUtil.getLogger("UserSource.AD_DB_Hybrid");
    }

    @Override
    public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
        return authHelper.authenticate(challenge);
    }

    /**
     * Returns true for a bad password. Null or empty passwords are rejected without contacting
     * LDAP. LDAP errors are rethrown instead of being reported as invalid, so they propagate and
     * never reach notifyFailedAttempt.
     */
    private boolean isPasswordInvalid(String uname, String pwd) throws Exception {
        // Blank passwords are never accepted
        if (pwd == null || pwd.length() == 0) {
            log.warnf("Rejecting login for \"%s\": blank password not permissible.", uname);
            return true;
        }

        try {
            return !ldap.isUserValid(uname, pwd);
        } catch (Exception ex) {
            throw new Exception("Error while authenticating through LDAP.", ex);
        }
    }

    /**
     * Returns null for a locked-out user or a bad password. The lockout check comes first so that
     * locked users never reach LDAP. A true result from notifyFailedAttempt is logged as the user
     * now being locked out.
     */
    private AuthenticatedUser authenticateUsernamePassword(String uname, String pwd) throws Exception {
        log.debugf("Attempting to authenticating user \"%s\"...", uname);

        if (isLockedOut(uname)) {
            LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, String.format("User '%s' is locked out", uname));
            return null;
        }

        if (isPasswordInvalid(uname, pwd)) {
            if (notifyFailedAttempt(uname)) {
                LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, String.format("User '%s' is now locked out", uname));
            }
            return null;
        }

        SRConnection con = null;
        try {
            // The connection is opened only after LDAP has accepted the password, and the finally
            // block closes it on both success and failure.
            con = getConnection();
            return createInternalUser(con, uname);
        }
        catch (Exception ex) {
            throw new Exception("Error while loading roles from database.", ex);
        }
        finally {
            DBUtilities.close(con);
        }
    }

    private static String getUsername(Dataset authDataset) {
        // Reads the "username" column of the first row; the caller only uses it when the query
        // returned exactly one row.
        return TypeUtilities.toString(authDataset.getValueAt(0,"username"));
    }

    /**
     * The badge query has to map the badge to exactly one row. With passwordRequired false the
     * LDAP check is skipped entirely, so the badge alone authenticates any user who is not locked
     * out.
     */
    private AuthenticatedUser authenticateBadge(final String badge, @Nullable final String pwd, final boolean passwordRequired) throws Exception {
        if (StringUtils.isBlank(authenticateBadgeQuery)) {
            log.warn("Badge authentication query not specified.");
            return null;
        }

        SRConnection con = null;
        try {
            con = getConnection();
            // The badge is bound as the query's only parameter.
            final Dataset authDataset = con.runPrepQuery(authenticateBadgeQuery, badge);
            final int count = authDataset.getRowCount();
            if (count == 1) {
                final String uname = getUsername(authDataset);
                if (isLockedOut(uname)) {
                    LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, String.format("User '%s' is locked out", uname));
                    return null;
                }

                if (passwordRequired && isPasswordInvalid(uname, pwd)) {
                    if (notifyFailedAttempt(uname)) {
                        LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, String.format("User '%s' is now locked out", uname));
                    }
                    return null;
                }
                return createInternalUser(con, uname);
            } else if (count > 1) {
                LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG,
                    String.format("User with badge '%s' is ambiguous - could be one of: %s", badge,
                        IntStream.range(0, count)
                            .mapToObj(i -> authDataset.getValueAt(i, "username"))
                            .map(TypeUtilities::toString)
                            .collect(Collectors.joining(", ", "'", "'"))));
            } else {
                log.tracef("User with badge %s authentication query returned zero rows: authentication failed.", badge);
            }
            // Ambiguous and zero-row results both end here as a failed login with no failed
            // attempt recorded.
            return null;
        } catch (Exception e) {
            // Exceptions raised inside the try, including those rethrown by isPasswordInvalid,
            // leave this method wrapped with this message.
            throw new Exception("Error while loading roles from database.", e);
        } finally {
            DBUtilities.close(con);
        }
    }

    @Override
    public AuthenticatedUser authenticateAD(AuthChallenge challenge) throws Exception {
        // When a challenge holds both a username/password and a badge, the username/password path
        // wins.
        if (challenge.containsUsernameAndPassword()) {
            final String uname = (String) challenge.get(User.Username);
            final String pwd = (String) challenge.get(User.Password);
            return authenticateUsernamePassword(uname, pwd);
        } else if (BadgeAuthChallenge.containsBadge(challenge)) {
            final String badge = (String) challenge.get(User.Badge);
            // Whether the challenge carries a password decides whether the badge user must also
            // pass the LDAP check.
            if (challenge.contains(User.Password)) {
                final String pwd = (String) challenge.get(User.Password);
                return authenticateBadge(badge, pwd, true);
            } else {
                return authenticateBadge(badge, null, false);
            }
        } else {
            throw new Exception("Authentication using username and password or badge is required.");
        }
    }

    /**
     * Runs every per-user query on the caller's connection without closing it; the caller owns
     * that connection. The username is passed twice to the user constructor.
     */
    private BasicAuthenticatedUser createInternalUser(SRConnection con, String uname) throws Exception {
        log.tracef("User %s authenticated, fetching roles...", uname);
        List<String> roles = findRoles(con, uname);
        log.trace("Found roles for " + uname + ": " + roles);
        log.trace("Fetching extended properties...");
        PropertySet extendedProps = findExtraProps(con, uname);

        log.trace("Fetching contact info...");
        List<ContactInfo> contactInfo = findContactInfo(con, uname);

        log.trace("Fetching schedule adjustments");
        List<ScheduleAdjustment> scheduleAdjust = findScheduleAdjustment(con, uname);

        String profileName = getProfileName();

        BasicAuthenticatedUser user = new BasicAuthenticatedUser(profileName, uname, uname, roles)
            .setContactInfo(contactInfo)
            .setScheduleAdjustments(scheduleAdjust);
        // The props query runs after the user is built, and the extended properties are merged
        // last, after the props query.
        loadUserProps(con, user);
        user.merge(extendedProps);
        return user;
    }

    @Nonnull
    @Override
    public Collection<User> getUsers() throws Exception {
        if (listUsersFromAD) {
            // null arguments are enough here because the list filter has no placeholder.
            return ldap.search(userBases, userListFilter, null, new UserSearchHandler());
        } else {
            return super.getUsers();
        }
    }

    /**
     * Turns each LDAP search result into a User, opening and closing one database connection per
     * entry to fetch roles and the other per-user data.
     */
    private class UserSearchHandler implements LDAPHelper.SearchHandler<User> {
        @Override
        public User create(DirContext ctx, SearchResult result) throws NamingException {
            Attributes attr = result.getAttributes();

            String username = attr.get(userNameAttribute).get().toString();

            String firstName = null;
            String lastName = null;

            Attribute name = attr.get("name");
            if (name != null) {
                String nameStr = name.get().toString();

                // The split is at the last space: "Mary Ann Smith" gives first name "Mary Ann" and
                // last name "Smith". A name with no space becomes the first name alone, with the
                // last name left null.
                int space = nameStr.lastIndexOf(' ');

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

                String profileName = getName();

                User user = new BasicUser(profileName, username, roles).setContactInfo(ci).setScheduleAdjustments(sa);

                // The LDAP-derived names are set before loadUserProps, so that query's firstname
                // and lastname columns are applied afterwards.
                user.set(User.Username, username);
                user.set(User.FirstName, firstName);
                user.set(User.LastName, lastName);
                loadUserProps(con, user);
                user.merge(extraProps);
                return user;
            } catch (Exception ex) {
                // A database failure is logged and this entry produces null instead of throwing.
                log.error("Error while loading roles from database.", ex);
            } finally {
                DBUtilities.close(con);
            }
            return null;
        }

        @Override
        public String getNoun() {
            return "users";
        }
    }

    /**
     * Runs the optional props query with the username as its only parameter and copies the named
     * columns onto the user when any row comes back.
     */
    private void loadUserProps(SRConnection con, User user) throws SQLException {
        if (StringUtils.isBlank(userPropsQuery)) {
            log.debug("Skipping user props - no query specified");
            return;
        }

        // The username is read back from the user, so callers must have it set before calling;
        // UserSearchHandler sets it explicitly just before.
        String username = (String) user.get(User.Username);

        Dataset dataset = con.runPrepQuery(userPropsQuery, username);
        if (dataset.getRowCount() > 0) {
            set(user, User.FirstName, dataset, "firstname");
            set(user, User.LastName, dataset, "lastname");
            set(user, User.Schedule, dataset, "schedule");
            set(user, User.Language, dataset, "language");
            set(user, User.Notes, dataset, "notes");
            set(user, User.Badge, dataset, "badge");
        } else {
            log.debugf("User props query return no results for user \"%s\"", username);
        }
    }

    @Override
    public String toString() {
        return "AD/Database Hybrid User Source";
    }

    // Property setters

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

    public void setReadTimeOut(Long readTimeOut) {
        ldap.setReadTimeout(readTimeOut);
    }

    public void setProfilePassword(String profilePassword) {
        ldap.setProfilePassword(profilePassword);
    }

    public void setUseSSL(boolean useSsl) {
        ldap.setUseSSL(useSsl);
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

    public void setUserSearchBase(String userSearchBase) {
        this.userSearchBase = userSearchBase;
        // Stores the raw string and its parsed base list together, so userBases always matches
        // userSearchBase.
        this.userBases = LDAPHelper.parseBasePatternString(userSearchBase);
    }

    public void setUserSearchFilter(String userSearchFilter) {
        this.userSearchFilter = userSearchFilter;
    }

    public void setUserListFilter(String userListFilter) {
        this.userListFilter = userListFilter;
    }

    public void setUserNameAttribute(String userNameAttribute) {
        this.userNameAttribute = userNameAttribute;
    }

    public void setPageSize(int size) {
        ldap.setPageSize(size);
    }

    /**
     * The SSO settings go to the SsoHelper that authenticate delegates to.
     */
    public void setSSOEnabled(boolean enabled) {
        authHelper.setEnabled(enabled);
    }

    public void setSSODomain(String ssoDomain) {
        authHelper.setDomain(ssoDomain);
    }

    public void setSaslConfig(SASLConfig saslConfig) {
        ldap.setSaslConfig(saslConfig);
    }

    public void setReferral(LDAPHelper.ReferralType referral) {
        ldap.setReferral(referral);
    }

    @Override
    public User findSSOUser(String uname) throws Exception {
        // The username fills the search filter's placeholder. The first match is returned, or null
        // when the search finds nothing.
        List<User> users = ldap.search(userBases, userSearchFilter, new String[]{uname}, new UserSearchHandler());
        if (CollectionUtils.isNotEmpty(users)) {
            return users.get(0);
        }

        return null;
    }
}
