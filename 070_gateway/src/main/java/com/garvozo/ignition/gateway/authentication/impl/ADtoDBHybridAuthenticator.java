/*
 * Authenticates users by checking the password with an LDAP directory, then building the user from
 * database queries for roles, extra properties, contact info and schedule adjustments. Failed
 * logins go through the inherited lockout tracking, and a failed check yields null rather than an
 * exception. Users are listed and looked up either from LDAP or through the inherited database
 * queries, chosen by listUsersFromAD. The SSO path and findSSOUser always search LDAP. Most
 * setters only forward settings to the shared LDAPHelper, SsoHelper or ExtraLdapAttributes.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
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
import com.garvozo.ignition.gateway.authentication.resources.ExtraLdapAttribute;
import com.garvozo.ignition.gateway.authentication.resources.LdapAttribute;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Role, property, contact and schedule lookups and the lockout checks come from
 * DatabaseExpertUserSource. The SSO contract is met through SsoHelper and findSSOUser.
 */
public class ADtoDBHybridAuthenticator extends DatabaseExpertUserSource implements SSOCompatibleADUserSource {

    private static final String ERROR_LOADING_ROLES = "Error while loading roles from database.";

    /* LDAP Parameters */
    String userSearchBase;
    /**
     * Parsed from userSearchBase by setUserSearchBase. Every LDAP search here uses these bases.
     */
    String[] userBases;
    /**
     * {0} is filled from the argument array passed to ldap.search, which holds the username.
     */
    String userSearchFilter = "(&(objectClass=user)(sAMAccountName={0}))";
    String userListFilter = "(&(objectClass=user)(!(objectClass=computer)))";
    String userNameAttribute = "sAMAccountName";
    /**
     * Marked binary by its second argument; setUserIdAttribute registers binary attributes with
     * the LDAP helper.
     */
    LdapAttribute userIdAttribute = new LdapAttribute("objectGUID", true);
    String userPropsQuery = "";
    boolean listUsersFromAD = false;
    LDAPHelper ldap;
    SsoHelper authHelper;
    private final ExtraLdapAttributes extraLdapAttributes;
    /**
     * Null until shouldFetchUserId first runs, then cached.
     */
    private Boolean fetchUserId = null;
    private boolean legacyNamingEnabled;

    public ADtoDBHybridAuthenticator(UserSourceProfileKernel kernel) {
        super(kernel);

        String name = getName();

        // Replaces the inherited logger with one carrying the source name as MDC context. It must
        // come before the helpers below, which receive this log.
        log = LoggerEx.newBuilder()
            .mdcContext(
                "userSource", name
            )
            .build("UserSource.AD_DB_Hybrid");
        ldap = new LDAPHelper(kernel.getContext(), log);
        authHelper = new SsoHelper(this);
        extraLdapAttributes = new ExtraLdapAttributes(ldap, log);
    }

    @Override
    public void startup(UserSourceManager manager) {
        super.startup(manager);
        // Port checks run first. A failure to detect the server type is only logged, so startup
        // still completes.
        ldap.checkPorts();
        try {
            // try to immediately detect the LDAP vendor then log it out
            log.info("LDAP server type detected: " + ldap.getLdapServerType());
        } catch (Exception e) {
            log.error("Error encountered detecting LDAP server type.", e);
        }
    }

    @Override
    public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
        return authHelper.authenticate(challenge);
    }

    /**
     * Wraps any LDAP failure in an exception, so callers tell an error apart from a wrong
     * password, which returns true.
     */
    private boolean isPasswordInvalid(String uname, String pwd) throws Exception {
        try {
            return !ldap.isUserValid(uname, pwd);
        } catch (Exception ex) {
            throw new Exception("Error while authenticating through LDAP.", ex);
        }
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public AuthenticatedUser authenticateUsernamePassword(String uname, String pwd) throws Exception {
        log.debugf("Attempting to authenticating user \"%s\"...", uname);

        // Checked before LDAP is contacted, so a locked-out user's password is never sent to the
        // directory.
        if (isLockedOut(uname)) {
            LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, String.format("User '%s' is locked out", uname));
            return null;
        }

        if (isPasswordInvalid(uname, pwd)) {
            // When this returns true the code logs that the user is now locked out. Either way the
            // login fails with null.
            if (notifyFailedAttempt(uname)) {
                LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, String.format("User '%s' is now locked out", uname));
            }
            return null;
        }

        // The connection is closed by try-with-resources. Any failure while building the user is
        // rethrown under ERROR_LOADING_ROLES.
        try (SRConnection con = getConnection()) {
            return createAuthenticatedUser(con, uname);
        } catch (Exception ex) {
            throw new Exception(ERROR_LOADING_ROLES, ex);
        }
    }

    private static String getUsername(Dataset authDataset) {
        // Reads only row 0 of the "username" column, so callers must check the row count first.
        return TypeUtilities.toString(authDataset.getValueAt(0, "username"));
    }

    @Override
    public AuthenticatedUser authenticateBadge(String badge, @Nullable String pwd, boolean passwordRequired) throws Exception {
        if (StringUtils.isBlank(authenticateBadgeQuery)) {
            log.warn("Badge authentication query not specified.");
            return null;
        }

        SRConnection con = null;
        try {
            con = getConnection();
            // The badge is bound as the single prepared-statement parameter.
            Dataset authDataset = con.runPrepQuery(authenticateBadgeQuery, badge);
            int count = authDataset.getRowCount();
            if (count == 1) {
                String uname = getUsername(authDataset);

                if (isLockedOut(uname)) {
                    LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, String.format("User '%s' is locked out", uname));
                    return null;
                }

                // When passwordRequired is false, the LDAP check is skipped and a single matching
                // badge row is enough to build the user.
                if (passwordRequired && isPasswordInvalid(uname, pwd)) {
                    if (notifyFailedAttempt(uname)) {
                        LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, String.format("User '%s' is now locked out", uname));
                    }
                    return null;
                } else {
                    return createAuthenticatedUser(con, uname);
                }

            } else if (count > 1) {
                LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG, String.format(
                    "User with badge '%s' is ambiguous - could be one of: %s",
                    badge,
                    IntStream.
                        range(0, count)
                        .mapToObj(i -> authDataset.getValueAt(i, "username"))
                        .map(TypeUtilities::toString)
                        .collect(Collectors.joining(", ", "'", "'"))
                ));
                return null;
            } else {
                log.tracef("User with badge %s authentication query returned zero rows: authentication failed.", badge);
                return null;
            }
        } catch (Exception ex) {
            // Everything in the try, including LDAP errors from isPasswordInvalid, is rethrown
            // under ERROR_LOADING_ROLES.
            throw new Exception(ERROR_LOADING_ROLES, ex);
        } finally {
            // Runs on every path, including the early null returns.
            DBUtilities.close(con);
        }
    }

    /**
     * Builds the user entirely from the database, using the username for two constructor
     * arguments.
     */
    private BasicAuthenticatedUser createAuthenticatedUserFromDb(SRConnection con, String uname) throws Exception {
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

        BasicAuthenticatedUser user =
            new BasicAuthenticatedUser(profileName, uname, uname, roles)
                .setContactInfo(contactInfo)
                .setScheduleAdjustments(scheduleAdjust);
        // Order matters: user props are applied after construction, and extendedProps is merged
        // last.
        loadUserProps(con, user);
        user.merge(extendedProps);
        return user;
    }

    /**
     * Example: listUsersFromAD true with name attribute "sAMAccountName" and id attribute
     * "objectGUID" differ, giving true. With listUsersFromAD false, the result is true only if
     * either database query contains "useruuid", matched case-sensitively. Later setter changes
     * are not reflected once the result is cached.
     */
    public boolean shouldFetchUserId() {
        if (fetchUserId == null) {
            fetchUserId = (
                listUsersFromAD &&
                    !StringUtils.equalsIgnoreCase(userNameAttribute, userIdAttribute.name())
            ) || (
                !listUsersFromAD &&
                    (
                        (findUserQuery != null && findUserQuery.contains("useruuid")) ||
                            (listUsersQuery != null && listUsersQuery.contains("useruuid"))
                    )
            );
        }
        return fetchUserId;
    }

    private BasicAuthenticatedUser createAuthenticatedUser(
        SRConnection con,
        String uname
    ) throws Exception {
        // Going through getUser gives the authenticated user an id from LDAP or the database. A
        // user who passed the password check but is not found there causes an exception.
        if (shouldFetchUserId()) {
            Optional<User> user = getUser(uname, con);
            if (user.isEmpty()) {
                throw new Exception(String.format("User '%s' not found.", uname));
            }

            return new BasicAuthenticatedUser(user.get(), new Date());
        } else {
            return createAuthenticatedUserFromDb(con, uname);
        }
    }

    @Override
    @NonNull
    protected Collection<User> getUsers(SRConnection con) throws Exception {
        // Each LDAP result becomes a User through UserSearchHandler, which also queries the
        // database over con.
        if (listUsersFromAD) {
            return ldap.search(userBases, userListFilter, null, new UserSearchHandler(con));
        } else {
            return super.getUsers(con);
        }
    }

    @Override
    @NonNull
    protected Optional<User> getUser(String userName, SRConnection con) throws Exception {
        // The search can return several entries. The first whose username equals userName,
        // ignoring case, is kept.
        if (listUsersFromAD) {
            return ldap.search(userBases, userSearchFilter, new String[] { userName }, new UserSearchHandler(con))
                .stream()
                .filter(user -> StringUtils.equalsIgnoreCase(user.get(User.Username), userName))
                .findFirst();
        } else {
            return super.getUser(userName, con);
        }
    }

    /**
     * Turns each LDAP search result into a User, reading the directory attributes and filling
     * roles, contact info, schedule and properties from the database.
     */
    private class UserSearchHandler implements LDAPHelper.SearchHandler<User> {
        private final SRConnection con;
        final List<String> returnedAttributes;

        UserSearchHandler(SRConnection con) {
            this.con = Objects.requireNonNull(con, "con cannot be null");
            // The username attribute is placed at index 0 and the id attribute at index 1, ahead
            // of the configured extra attributes.
            returnedAttributes =
                new ArrayList<>(extraLdapAttributes.getAttributes());
            returnedAttributes.add(0, userNameAttribute);
            returnedAttributes.add(1, userIdAttribute.name());
        }

        @Override
        public User create(LdapContext ctx, SearchResult result) throws Exception {
            Attributes attr = result.getAttributes();

            // Assumes the username attribute is present on every result.
            String username = attr.get(userNameAttribute).get().toString();

            String userId = ldap.getIdFromAttribute(attr, userIdAttribute);

            // roughly deduce first/last
            String firstName = null;
            String lastName = null;
            Attribute name = attr.get("name");
            if (name != null) {
                String nameStr = name.get().toString();
                // Splits at the last space, so "Mary Ann Smith" gives first name "Mary Ann" and
                // last name "Smith". A name with no space becomes the first name only.
                int space = nameStr.lastIndexOf(' ');
                if (space < 0) {
                    firstName = nameStr;
                } else {
                    firstName = nameStr.substring(0, space);
                    lastName = nameStr.substring(space + 1);
                }
            }

            try {
                BasicUser user = new BasicUser(getName(), userId, null);

                user.set(User.Username, username);
                user.set(User.FirstName, firstName);
                user.set(User.LastName, lastName);

                // Copies the configured extra LDAP attributes onto the user before the database
                // values are added.
                extraLdapAttributes.loadProperties(user, attr);

                List<String> roles = findRoles(con, username);
                PropertySet extraProps = findExtraProps(con, username);
                List<ContactInfo> ci = findContactInfo(con, username);
                List<ScheduleAdjustment> sa = findScheduleAdjustment(con, username);

                user
                    .setRoles(roles)
                    .setContactInfo(ci)
                    .setScheduleAdjustments(sa);
                // Database user props are applied after the LDAP name split, so they take
                // precedence for first and last name.
                loadUserProps(con, user);
                user.merge(extraProps);
                return user;
            } catch (Exception ex) {
                // A failure for one entry is logged, and null is returned in place of that user.
                log.error(ERROR_LOADING_ROLES, ex);
                return null;
            }
        }

        @Override
        public String getNoun() {
            return "users";
        }

        @Override
        public List<String> getReturnedAttributes() {
            return returnedAttributes;
        }

        @Override
        public boolean legacyNamingEnabled() {
            return legacyNamingEnabled;
        }
    }

    /**
     * Fills name, schedule, language, notes and badge from the columns of the same names, queried
     * with the username as parameter.
     */
    private void loadUserProps(SRConnection con, User user) throws SQLException {
        if (StringUtils.isBlank(userPropsQuery)) {
            log.debug("Skipping user props - no query specified");
            return;
        }

        String username = user.get(User.Username);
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

    public void setConnectTimeout(Long connectTimeOut) {
        ldap.setConnectTimeout(connectTimeOut);
    }

    public void setReadTimeOut(Long readTimeOut) {
        ldap.setReadTimeout(readTimeOut);
    }

    public void setProfilePassword(SecretConfig profilePassword) {
        ldap.setProfilePassword(profilePassword);
    }

    public void setUsePrefixAndSuffixForGatewayUser(boolean usePrefixAndSuffixForGatewayUser) {
        ldap.setUsePrefixAndSuffixForGatewayUser(usePrefixAndSuffixForGatewayUser);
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
        // Keeps the raw string and its parsed bases in step, and both must change together.
        userBases = LDAPHelper.parseBasePatternString(userSearchBase);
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

    public void setUserIdAttribute(LdapAttribute userIdAttribute) {
        this.userIdAttribute = userIdAttribute;
        // Only binary id attributes are registered with the LDAP helper, for example objectGUID by
        // default.
        if (userIdAttribute.binary()) {
            ldap.addBinaryAttributes(List.of(userIdAttribute.name()));
        }
    }

    public void setPageSize(int size) {
        ldap.setPageSize(size);
    }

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

    public void setExtraUserAttributes(java.util.List<ExtraLdapAttribute> extraUserAttributes) {
        extraLdapAttributes.setAttributes(extraUserAttributes);
    }

    public void setLegacyNamingEnabled(boolean legacyNamingEnabled) {
        this.legacyNamingEnabled = legacyNamingEnabled;
    }

    @Override
    public User findSSOUser(String uname) throws Exception {
        List<User> users;
        // The connection must stay open for the whole search, because UserSearchHandler queries
        // the database while processing each result.
        try (SRConnection con = getConnection()) {
            users = ldap.search(userBases, userSearchFilter, new String[]{uname}, new UserSearchHandler(con));
        }

        // The first match is returned as-is, unlike getUser, with no case-insensitive username
        // filter. No match gives null.
        if (CollectionUtils.isNotEmpty(users)) {
            return users.get(0);
        }

        return null;
    }
}
