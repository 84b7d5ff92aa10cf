/*
 * Authenticates users against Active Directory over LDAP while keeping roles, contact info,
 * schedules and other properties in local internal-user records matched case-insensitively by
 * username within this profile. authenticate hands every challenge to SsoHelper, and
 * authenticateAD handles username/password or badge challenges: lockout is checked, the password
 * is bound against LDAP, then any local record supplies the user's roles and properties. A
 * directory user with no local record still authenticates, but with no roles or local properties.
 * The user list comes from an LDAP search or from the local records, depending on listUsersFromAD,
 * and that flag also narrows the offered edit capabilities. Connection settings are forwarded to
 * LDAPHelper, and userBases stays null until setUserSearchBase is called.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BadgeAuthChallenge;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.authentication.records.InternalUserRecord;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.log4j.Level;

import fenmevik.dataset.SQuery;
import fenmevik.utils.SException;

import static com.garvozo.ignition.common.user.UserSourceEditCapability.ADD_ROLE;
import static com.garvozo.ignition.common.user.UserSourceEditCapability.ADD_USER;
import static com.garvozo.ignition.common.user.UserSourceEditCapability.DELETE_ROLE;
import static com.garvozo.ignition.common.user.UserSourceEditCapability.DELETE_USER;
import static com.garvozo.ignition.common.user.UserSourceEditCapability.EDIT_USERNAME;
import static com.garvozo.ignition.common.user.UserSourceEditCapability.EDIT_USER_META;
import static com.garvozo.ignition.common.user.UserSourceEditCapability.RENAME_ROLE;

/**
 * Authenticates and finds users through Active Directory over LDAP,
 * but maintains a local, writable, internal user source for role assignment,
 * contact info and other user properties.
 */
public class ADInternalHybridUserSource extends InternalUserSource implements SSOCompatibleADUserSource {
    /**
     * Holds the local record's key on users built from LDAP search results that have a local
     * record, so findUserInternalId can return it without a database query.
     */
    private static final Property<Long> INTERNAL_ID = new BasicProperty<>("internal-db-id", Long.class);

    /**
     * Raw base string as configured; searches use the parsed userBases instead.
     */
    String userSearchBase;
    String[] userBases;
    /**
     * The {0} slot is for the single username argument that findSSOUser passes to the search.
     */
    String userSearchFilter = "(&(objectClass=user)(sAMAccountName={0}))";
    /**
     * Used with no search arguments by getUsers when listing comes from the directory.
     */
    String userListFilter = "(&(objectClass=user)(!(objectClass=computer)))";
    /**
     * Attribute read as the username of each search result; its value is also the key for the
     * local-record lookup.
     */
    String userNameAttribute = "sAMAccountName";
    LDAPHelper ldap;
    SsoHelper authHelper;
    /**
     * Switches both getUsers and getEditFlags between directory-backed and local-backed behavior.
     */
    boolean listUsersFromAD = false;

    LoggerEx log;

    public ADInternalHybridUserSource(UserSourceProfileKernel kernel) {
        super(kernel);
        String name = getName();
        log = LogUtil.getLogger("UserSource.AD_Internal_Hybrid");
        // The anonymous object exposes the profile name captured above as a public field, so it
        // can serve as this logger's ident object.
        log.setIdentObject(new Object() {
            public String profileName = name;
        });
        ldap = new LDAPHelper(log);
        // SsoHelper receives this source, so it can reach this source when authenticate hands it a
        // challenge.
        authHelper = new SsoHelper(this);
    }

    @Override
    public void startup(UserSourceManager manager) {
        super.startup(manager);
        // Port checks run only after the superclass startup has finished.
        ldap.checkPorts();
    }

    @Override
    protected Long findUserInternalId(PersistenceSession session, User user) {
        if (user.contains(INTERNAL_ID)) {
            return user.get(INTERNAL_ID);
        } else if (user.getId() instanceof Long) {
            return (Long)user.getId();
        } else {
            boolean closeSession = false;
            // A caller-supplied session is left open for the caller; only a session opened here is
            // rolled back and closed in the finally block.
            if (session == null) {
                session = getContext().getPersistenceInterface().getSession();
                closeSession = true;
            }

            try {
                String username = (String) user.getId();
                InternalUserRecord record = findInternalUser(session, username);
                return record == null ? null : record.getUserId();
            } finally {
                if (closeSession) {
                    // The lookup only reads, so rolling back before closing discards the session's
                    // transaction state without committing anything.
                    session.rollback();
                    session.close();
                }
            }
        }
    }

    @Override
    public void alterUser(User user, UICallback ui) throws Exception {
        // Works as an upsert: a user with no local record yet, such as one listed from the
        // directory, gets one created by addUser; otherwise the existing record is altered.
        Long id = findUserInternalId(null, user);
        if (id == null) {
            super.addUser(user, ui);
        } else {
            super.alterUser(user, ui);
        }
    }

    @Override
    public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
        return authHelper.authenticate(challenge);
    }

    @Nullable
    private InternalUserRecord findInternalUser(PersistenceSession session, String uname) {
        long profileId = getProfileId();
        SQuery<InternalUserRecord> findUser = new SQuery<>(InternalUserRecord.META)
            .eq(InternalUserRecord.ProfileId, profileId)
                .rawPredicate("lower(" + InternalUserRecord.Username.getFieldName() + ") = ?", uname.toLowerCase());
        List<InternalUserRecord> users = session.query(findUser);

        return CollectionUtils.isNotEmpty(users) ? users.get(0) : null;
    }

    @Nonnull
    @Override
    public Collection<User> getUsers() throws Exception {
        if (listUsersFromAD) {
            return ldap.search(userBases, userListFilter, null, new UserSearchHandler());
        } else {
            return super.getUsers();
        }
    }

    /**
     * The lockout check comes first, so a locked-out user never reaches LDAP. A rejected password
     * counts as a failed attempt. Returns null when the user is locked out or the password is
     * rejected; otherwise the user is built from the local record, if there is one.
     */
    private AuthenticatedUser authenticateUsernamePassword(String uname, String pwd) throws Exception {
        log.debugf("Attempting to authenticating user \"%s\"...", uname);

        if (isLockedOut(uname)) {
            LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, String.format("User '%s' is locked out", uname));
            return null;
        }

        PersistenceSession session = null;
        try {
            if (isPasswordInvalid(uname, pwd)) {
                if (notifyFailedAttempt(uname)) {
                    LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, String.format("User '%s' is now locked out", uname));
                }
                return null;
            }

            // The session is opened only after LDAP has accepted the password, so rejected logins
            // never touch the local database.
            session = getContext().getPersistenceInterface().getSession();

            InternalUserRecord userRec = findInternalUser(session, uname);

            // If we found an InternalUserRecord for the user, then they're a known user and we should get their
            // roles and other properties from the internal source. Otherwise, they have no roles and no
            // internal properties.
            return createInternalUser(session, userRec, uname);
        } catch (SException ex) {
            // The SException catch must stay above the general one; every other exception, LDAP
            // failures included, is wrapped in the LDAP message below.
            throw new Exception("Unexpected local database exception during authentication.", ex);
        } catch (Exception ex) {
            throw new Exception("Error while authenticating through LDAP.", ex);
        } finally {
            if (session != null) session.close();
        }
    }

    /**
     * Returns true for a rejection, so callers count it as a failed attempt. An empty password is
     * refused before any bind, because an LDAP simple bind with an empty password can be treated
     * as an anonymous bind.
     */
    private boolean isPasswordInvalid(String uname, String pwd) throws Exception {
        if (pwd == null || pwd.length() == 0) {
            log.warnf("Rejecting login for \"%s\": blank password not permissible.", uname);
            return true;
        }

        // Try to authenticate against LDAP
        if (!ldap.isUserValid(uname, pwd)) {
            log.debugf("LDAP rejected user \"%s\"", uname);
            return true;
        }

        log.debugf("LDAP accepted password for user \"%s\"", uname);
        return false;
    }

    /**
     * Badges exist only in the local records, so the badge is looked up there, scoped to this
     * profile and compared case-insensitively. The matched record's username then goes through the
     * lockout check and, when passwordRequired is true, the same LDAP password check as a username
     * login. With passwordRequired false, LDAP is never contacted.
     */
    private AuthenticatedUser authenticateBadge(String badge, @Nullable String pwd, boolean passwordRequired) throws Exception {
        log.debugf("Attempting to authenticating user with badge \"%s\"...", badge);
        PersistenceSession session = null;
        try {
            session = getContext().getPersistenceInterface().getSession();
            long profileId = getProfileId();
            SQuery<InternalUserRecord> query = new SQuery<>(InternalUserRecord.META)
                .eq(InternalUserRecord.ProfileId, profileId)
                .rawPredicate("lower(" + InternalUserRecord.Badge.getFieldName() + ") = ?",
                    badge == null ? null : badge.toLowerCase());
            List<InternalUserRecord> users = session.query(query);
            if (users.isEmpty()) {
                log.tracef("User with badge %s authentication query returned zero rows: authentication failed.", badge);
                return null;
            } else if (users.size() > 1) {
                // Two or more records sharing a badge reject the login. The joined names come out
                // as, for example, 'alice, bob', with the quotes only around the whole list.
                LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG, String.format("User with badge '%s' is ambiguous - " +
                    "could be one of: %s", badge, users.stream()
                        .map(InternalUserRecord::getUsername)
                        .collect(Collectors.joining(", ", "'", "'"))));
                return null;
            }

            InternalUserRecord userRec = users.get(0);
            if (userRec == null) {
                log.tracef("User with badge %s authentication query returned zero rows: authentication failed.", badge);
                return null;
            }

            String uname = userRec.getUsername();
            if (isLockedOut(uname)) {
                LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, String.format("User '%s' is locked out", uname));
                return null;
            }

            // passwordRequired - certain use cases do not require a password
            // notifyFailedAttempt - counts a failed attempt, and returns true if lockout has been reached
            if (passwordRequired && isPasswordInvalid(uname, pwd)) {
                if (notifyFailedAttempt(uname)) {
                    LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, String.format("User '%s' is now locked out", uname));
                }
                return null;
            }

            return createInternalUser(session, userRec, uname);
        } catch (SException ex) {
            throw new Exception("Unexpected local database exception during authentication.", ex);
        } catch (Exception ex) {
            throw new Exception("Error while authenticating through LDAP.", ex);
        } finally {
            if (session != null) session.close();
        }
    }

    @Override
    public AuthenticatedUser authenticateAD(AuthChallenge challenge) throws Exception {
        // Handle username and password, with failed login attempts counted
        if (challenge.containsUsernameAndPassword()) {
            String uname = (String) challenge.get(User.Username);
            String pwd = (String) challenge.get(User.Password);

            return authenticateUsernamePassword(uname, pwd);
        // Handle going against just the badge/PIN, as in a card reading
        } else if (BadgeAuthChallenge.containsBadge(challenge)) {
            String badge = (String) challenge.get(User.Badge);
            // Only the presence of the Password key is tested, so a badge challenge carrying an
            // empty password still goes through the password check and fails.
            if (challenge.contains(User.Password)) {
                String pwd = (String) challenge.get(User.Password);
                return authenticateBadge(badge, pwd, true);
            } else {
                return authenticateBadge(badge, null, false);
            }
        }

        throw new Exception("Authentication using username and password or badge is required.");
    }

    /**
     * With a null record, the user gets empty roles, contact info and schedule adjustments and no
     * properties, so an LDAP-only login carries no local data. uname is passed as both the id and
     * the username. Properties are loaded only after the user object exists, because the loaders
     * write onto it.
     */
    private BasicAuthenticatedUser createInternalUser(PersistenceSession session, InternalUserRecord userRec, String uname) {
        boolean loadProperties;
        List<String> roles;
        List<ContactInfo> contactInfo;
        List<ScheduleAdjustment> scheduleAdjustments;
        if (userRec != null) {
            roles = getRolesForUser(session, userRec);
            contactInfo = getContactInfoForUser(session, userRec);
            scheduleAdjustments = getScheduleAdjustmentsForUser(session, userRec);
            loadProperties = true;
        } else {
            roles = Collections.emptyList();
            contactInfo = Collections.emptyList();
            scheduleAdjustments = Collections.emptyList();
            loadProperties = false;
        }

        String profileName = getName();
        BasicAuthenticatedUser user = new BasicAuthenticatedUser(profileName, uname, uname, roles)
            .setContactInfo(contactInfo)
            .setScheduleAdjustments(scheduleAdjustments);

        if (loadProperties) {
            loadUserProperties(userRec, user);
            loadExtendedUserProperties(session, userRec, user);
        }

        return user;
    }

    @Override
    public User findSSOUser(String uname) throws Exception {
        List<User> users = ldap.search(userBases, userSearchFilter, new String[]{uname}, new UserSearchHandler());
        if (CollectionUtils.isNotEmpty(users)) {
            return users.get(0);
        }

        return null;
    }

    /**
     * Converts each LDAP search result into a User, preferring the local record's data when one
     * exists and otherwise reading names and contact info from the directory attributes. Each
     * result opens and closes its own session.
     */
    private class UserSearchHandler implements LDAPHelper.SearchHandler<User> {
        @Override public User create(DirContext ctx, SearchResult result) throws NamingException {
            Attributes attr = result.getAttributes();
            // The username attribute must be present on every result; a missing one leaves
            // attr.get returning null and the call below fails.
            String username = attr.get(userNameAttribute).get().toString();
            List<String> roles = Collections.emptyList();
            List<ScheduleAdjustment> scheduleAdjustments = Collections.emptyList();

            // These defaults survive for directory-only users, so such a user gets schedule
            // "Always" and null notes, language and badge.
            String firstName = null, lastName = null, notes = null, schedule = "Always", language = null, badge = null;

            Attribute name = attr.get("name");
            if (name != null) {
                String nameStr = name.get().toString();
                // Splits at the last space: "Mary Ann Smith" gives first name "Mary Ann" and last
                // name "Smith"; with no space, the whole value becomes the first name and the last
                // name stays null.
                int space = nameStr.lastIndexOf(' ');
                if (space < 0) {
                    firstName = nameStr;
                } else {
                    firstName = nameStr.substring(0, space);
                    lastName = nameStr.substring(space + 1, nameStr.length());
                }
            }

            User user;
            PersistenceSession session = null;
            try {
                GatewayContext context = getContext();
                String profileName = getName();
                session = context.getPersistenceInterface().getSession();
                InternalUserRecord userRec = findInternalUser(session, username);

                // If we've personalized this user in the local properties database, then use the info from that.
                // Otherwise, use the best info we can come up with from AD, with the best defaults we can pick.
                if (userRec != null) {
                    roles = getRolesForUser(session, userRec);
                    List<ContactInfo> contactInfo = getContactInfoForUser(session, userRec);
                    scheduleAdjustments = getScheduleAdjustmentsForUser(session, userRec);
                    firstName = userRec.getString(InternalUserRecord.FirstName);
                    lastName = userRec.getString(InternalUserRecord.LastName);
                    notes = userRec.getString(InternalUserRecord.Description);
                    schedule = userRec.getString(InternalUserRecord.Schedule);
                    language = userRec.getString(InternalUserRecord.Language);
                    badge = userRec.getString(InternalUserRecord.Badge);

                    user = new BasicUser(profileName, username, roles)
                        .setContactInfo(contactInfo)
                        .setScheduleAdjustments(scheduleAdjustments);

                    loadExtendedUserProperties(session, userRec, user);
                    // Attaching the local key lets a later alterUser on this user skip the
                    // database lookup in findUserInternalId.
                    user.set(INTERNAL_ID, userRec.getUserId());
                } else {
                    List<ContactInfo> contactInfo = new ArrayList<>(3);
                    ActiveDirectoryUserSource.addContactInfo(contactInfo, attr, "mail", ContactType.EMAIL);
                    ActiveDirectoryUserSource.addContactInfo(contactInfo, attr, "telephoneNumber", ContactType.PHONE);
                    ActiveDirectoryUserSource.addContactInfo(contactInfo, attr, "mobile", ContactType.SMS);

                    // Look for any contact types registered to the Gateway, other than the 3 built in ones we already handled.
                    // We do this by trying to find the corresponding attribute by looking for one with the same name
                    Set<ContactType> contactTypes = context.getUserSourceManager().getRegisteredContactTypes();
                    // The three built-in types are removed because they were already read from
                    // mail, telephoneNumber and mobile. Each remaining type is looked up by an
                    // attribute of the same name as its display name.
                    contactTypes.remove(ContactType.EMAIL);
                    contactTypes.remove(ContactType.PHONE);
                    contactTypes.remove(ContactType.SMS);
                    for (ContactType contactType : contactTypes) {
                        ActiveDirectoryUserSource.addContactInfo(contactInfo, attr, contactType.getDisplayName().toString(), contactType);
                    }

                    // Directory-only users keep empty roles and get no schedule adjustments.
                    user = new BasicUser(profileName, username, roles)
                        .setContactInfo(contactInfo);
                }
            } finally {
                if (session != null) session.close();
            }

            // These common fields are set after either branch, so the locally loaded or
            // directory-derived values both end up on the user under the same keys.
            user.set(User.Username, username);
            user.set(User.FirstName, firstName);
            user.set(User.LastName, lastName);
            user.set(User.Notes, notes);
            user.set(User.Schedule, schedule);
            user.set(User.Language, language);
            user.set(User.Badge, badge);

            return user;
        }

        @Override
        public String getNoun() {
            // Used as the plural noun for the objects this handler creates.
            return "users";
        }
    }

    @Override
    public String toString() {
        return "AD/Internal Hybrid User Source";
    }

    // Whether to generate our set of users from active directory or from our internal users.
    public void setListUsersFromAD(boolean listUsersFromAD) {
        // Also changes which edit capabilities getEditFlags reports.
        this.listUsersFromAD = listUsersFromAD;
    }

    // Setters below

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

    public void setReadTimeout(Long readTimeOut) {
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
	    // The raw string is kept, and its parsed form becomes the list of bases that every search
	    // uses.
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

    public void setPageSize(int size) {
        ldap.setPageSize(size);
    }

    public void setSSOEnabled(boolean enabled) {
        // Toggles SSO handling in the helper that authenticate delegates to.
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
    public Set<UserSourceEditCapability> getEditFlags() {
        // When users are listed from the directory, adding, renaming or deleting users is not
        // offered; only role changes and user metadata edits remain. Local listing adds those
        // three user capabilities.
        if (listUsersFromAD) {
            return EnumSet.of(ADD_ROLE, RENAME_ROLE, DELETE_ROLE, EDIT_USER_META);
        } else {
            return EnumSet.of(ADD_ROLE, RENAME_ROLE, DELETE_ROLE, EDIT_USER_META,
                ADD_USER, EDIT_USERNAME, DELETE_USER);
        }
    }
}
