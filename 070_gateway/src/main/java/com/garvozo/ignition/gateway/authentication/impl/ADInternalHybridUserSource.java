/*
 * Authenticates users against an LDAP or Active Directory server and takes roles, contact info,
 * schedule adjustments and other properties from the internal user store, where an internal
 * record's non-null values replace what the directory supplies. Username/password logins bind to
 * LDAP with the user's own credentials. Badge logins find the user in the internal store and check
 * any password against LDAP. When listUsersFromAD is set, user lists and lookups come from
 * directory searches, and search handlers turn each SearchResult into a HybridUser that pairs the
 * built User with its internal record, if there is one. Whether a user id is the username or a
 * directory attribute is decided once and cached, and that choice steers every internal lookup.
 * Optionally, a user who logs in with no internal record is written to the internal store with a
 * random password; the remaining setters pass configuration to LDAPHelper and SsoHelper or set
 * fields.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.auth.util.AuthUtil;
import com.garvozo.ignition.gateway.authentication.resources.ExtraLdapAttribute;
import com.garvozo.ignition.gateway.authentication.resources.InternalUserResource;
import com.garvozo.ignition.gateway.authentication.resources.LdapAttribute;
import com.garvozo.ignition.gateway.secrets.SecretConfig;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapReferralException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Hybrid between an Internal and AD user source. User data can come from AD while roles and other properties come
 * from the internal store; where an internal record exists, its values take precedence.
 */
public class ADInternalHybridUserSource extends InternalUserSource implements SSOCompatibleADUserSource {

    /**
     * Sub tree of LDAP to search to find users
     */
    String userSearchBase;

    /**
     * Parsed form of UserSearchBase
     */
    String[] userBases;

    /**
     * Search filter to find a specific user by username
     */
    String userSearchFilter = "(&(objectClass=user)(sAMAccountName={0}))";

    /**
     * list filter to find all users in the base group
     */
    String userListFilter = "(&(objectClass=user)(!(objectClass=computer)))";

    /**
     * Attribute name that contains the username (i.e. sAMAccountName in AD or
     * uid in OpenLDAP)
     */
    String userNameAttribute = "sAMAccountName";

    /**
     * Attribute that will uniquely identify a user
     */
    LdapAttribute userIdAttribute = new LdapAttribute("objectGUID", true);

    /**
     * The Full Name attribute.
     */
    String fullNameAttribute = "name";

    /**
     * The email address attribute.
     */
    String emailAttribute = "mail";

    /**
     * The office phone number attribute.
     */
    String phoneAttribute = "telephoneNumber";

    /**
     * The mobile phone number attribute.
     */
    String smsAttribute = "mobile";

    /**
     * Contains logic and attributes for connection to AD/LDAP
     */
    LDAPHelper ldap;

    /**
     * Helper for SSO methods and attributes.
     */
    SsoHelper authHelper;

    /**
     * If true, users will be listed from AD but roles will be pulled from Internal tables.
     */
    boolean listUsersFromAD = false;

    /**
     * Feature flag for on-demand Ldap user population
     */
    boolean populateUsersOnDemand = false;

    /**
     * Built in the constructor with the profile name as the "userSource" MDC value, and shared
     * with LDAPHelper, ExtraLdapAttributes and InternalUserStore.
     */
    LoggerEx log;

    /**
     * Extra directory attributes that are added to every search's returned attributes and copied
     * onto each built user by loadProperties.
     */
    private final ExtraLdapAttributes extraLdapAttributes;

    /**
     * Read directly by authenticateBadge, which scans every internal user for a matching badge.
     */
    private final InternalUserStore userStore;

    /**
     * Cache for isUserIdUserName. It stays null until the first call, and after that it keeps its
     * value for the life of this object.
     */
    private Boolean userIdIsUserName;

    /**
     * Given to LDAPHelper through each search handler's legacyNamingEnabled().
     */
    private boolean legacyNamingEnabled;

    /**
     * The logger is built before the helpers because LDAPHelper, ExtraLdapAttributes and
     * InternalUserStore all receive it, and getName() supplies both the MDC value and the store
     * name.
     */
    public ADInternalHybridUserSource(final UserSourceProfileKernel kernel) {
        super(kernel);

        String name = getName();
        log = LoggerEx.newBuilder()
            .mdcContext("userSource", name)
            .build("UserSource.AD_Internal_Hybrid");

        ldap = new LDAPHelper(kernel.getContext(), log);
        authHelper = new SsoHelper(this);
        // Needs the LDAPHelper created just above, so these two lines must stay in this order.
        extraLdapAttributes = new ExtraLdapAttributes(this.ldap, log);
        userStore = new InternalUserStore(kernel.getContext(), name, log);
    }

    /**
     * Runs the superclass startup first, then the LDAP port check.
     */
    @Override
    public void startup(final UserSourceManager manager) {
        super.startup(manager);

        ldap.checkPorts();

        // A failure to detect the server type is logged and not rethrown, so startup still
        // completes.
        try {
            log.info("LDAP server type detected: " + ldap.getLdapServerType());
        } catch (final Exception e) {
            log.error("Error encountered detecting LDAP server type.", e);
        }
    }

    @Override
    protected String generateUuid() {
        // No id is generated by this source.
        return null;
    }

    /**
     * True when the username and id attributes have the same name ignoring case, or when users are
     * not listed from AD. With the defaults ("sAMAccountName" against "objectGUID",
     * listUsersFromAD false) the result is true. Turning listUsersFromAD on with the same
     * attributes makes it false, and ids then come from objectGUID. Because the result is cached,
     * those settings must be in place before the first call.
     */
    private boolean isUserIdUserName() {
        if (userIdIsUserName == null) {
            userIdIsUserName = StringUtils.equalsIgnoreCase(userNameAttribute, userIdAttribute.name())
                || !listUsersFromAD;
        }

        return userIdIsUserName;
    }
    /**
     * Gives the id for an internal record: the username itself, or else the directory id of the
     * LDAP entry with that username. It returns null when the search throws (logged at debug) or
     * finds no entry.
     */
    @Override
    protected String selectInternalUserId(final InternalUserResource internalUser) {
        String username = internalUser.username();

        if (isUserIdUserName()) {
            return username;
        } else {
            User user;
            try {
                // Uses the plain handler, which skips the internal-record merge, because only the
                // directory id is read from the result.
                user = this.getUserFromLdap(username, new UserSearchHandler()).orElse(null);
            } catch (final Exception e) {
                log.debugf("Unable to get user ID for user \"%s\" from LDAP", username, e);
                return null;
            }

            return user == null ? null : user.getId();
        }
    }

    /**
     * Lets a user who is listed from AD but has no internal record be edited; the first save
     * creates the record. Whether a record exists is judged by findUserInternalId, so the
     * username-or-directory-id rule applies here too.
     */
    @Override
    public void alterUser(final User user, final UICallback ui) throws Exception {
        // Adds the user internally if no internal record exists yet, otherwise alters the existing one.
        if (findUserInternalId(user) == null) {
            super.addUser(user, ui);
        } else {
            super.alterUser(user, ui);
        }
    }

    /**
     * Returns the user's own id when an internal record matches it and null otherwise. The match
     * is made by username or by stored id, depending on isUserIdUserName.
     */
    @Override
    protected String findUserInternalId(final User user) {
        String id = user.getId();

        Optional<InternalUserResource> optInternalUser;
        if (isUserIdUserName()) {
            optInternalUser = findInternalUser(id);
        } else {
            optInternalUser = findInternalUserById(id);
        }

        if (optInternalUser.isPresent()) {
            return id;
        } else {
            return null;
        }
    }

    /**
     * All SSO challenge handling goes to SsoHelper, which was constructed with this source.
     */
    @Override
    public AuthenticatedUser authenticate(final AuthChallenge challenge) throws Exception {
        return authHelper.authenticate(challenge);
    }

    @NonNull
    @Override
    public Collection<User> getUsers() throws Exception {
        // Searches every base in userBases with userListFilter and no filter arguments.
        // HybridUserSearchHandler merges each entry's internal record, and the loop then drops the
        // HybridUser wrapper.
        if (listUsersFromAD) {
            List<HybridUser> hybridUsers = ldap.search(userBases, userListFilter,
                null, new HybridUserSearchHandler());
            List<User> users = new ArrayList<>(hybridUsers.size());
            for (HybridUser hybridUser : hybridUsers) {
                users.add(hybridUser.user);
            }
            return users;
        }
        return super.getUsers();
    }

    @NonNull
    @Override
    public Optional<User> getUser(final String userName) throws Exception {
        // In AD-listing mode a single lookup goes to the directory too, with the internal record
        // merged if one exists. Otherwise only the internal store is asked.
        if (listUsersFromAD) {
            return getUserFromLdap(userName, new HybridUserSearchHandler());
        }
        return super.getUser(userName);
    }

    /**
     * The username is the single filter argument, filling {0} in userSearchFilter. Results are
     * then kept only where the built Username equals the requested name ignoring case, and the
     * first such result wins. For example, a request for "jsmith" keeps an entry whose username is
     * "JSmith". The result is empty when nothing matches.
     */
    private Optional<User> getUserFromLdap(String userName, UserSearchHandler handler) throws Exception {
        return ldap.search(userBases, this.userSearchFilter, new String[]{userName}, handler)
                   .stream()
                   .map(HybridUser::user)
                   .filter(user ->
                       StringUtils.equalsIgnoreCase(user.get(User.Username), userName))
                   .findFirst();
    }

    /**
     * Same lookup, but it runs over a context the caller has already opened with an explicit
     * subtree scope, and it returns the HybridUser so the caller can see whether an internal
     * record was found.
     */
    private Optional<HybridUser> getUserFromLdap(String userName, LdapContext ctx,
                                                 UserSearchHandler handler) throws Exception {
        SearchControls controls = new SearchControls();
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        return ldap.search(ctx, this.userBases, this.userSearchFilter, new String[]{userName},
                           controls, handler, false)
                   .stream()
                   .filter(hybridUser -> StringUtils.equalsIgnoreCase(
                       hybridUser.user.get(User.Username), userName))
                   .findFirst();
    }

    /**
     * Copies a directory user into the internal store with a random password, because the add path
     * takes the user together with a password. The password is removed in finally, so the returned
     * user never carries it, even when the add fails. A failure is logged (WARN at most once a
     * minute, else DEBUG) and swallowed, so the login still succeeds. After a successful add, the
     * profile's user cache is cleared so the new record is visible.
     */
    private void populateUserOnDemand(String uname, AuthenticatedUser user) {
        String randomPassword = AuthUtil.generateRandomBase64String(32);
        user.set(User.Password, randomPassword);
        try {
            addUserInternal(user, null);
            this.getContext().getUserSourceManager().clearProfileUserCache(getName());
        } catch (Exception e) {
            LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG,
                String.format("Unable to populate user '%s' on-demand from AD to DB", uname), e);
        } finally {
            user.remove(User.Password);
        }
    }

    /**
     * Used in username-id mode when a bound user has no internal record. It reads the directory
     * attributes over the user's own context with the plain handler, so no roles are attached. If
     * the entry is not found, it falls back to a bare user with zero roles. Either way the user is
     * then written to the internal store.
     */
    private AuthenticatedUser populateUserOnDemand(String uname, LdapContext ctx) throws Exception {
        Optional<HybridUser> optHybridUser = getUserFromLdap(uname, ctx,
                                new UserSearchHandler());
        AuthenticatedUser user;
        if (optHybridUser.isPresent()) {
            HybridUser hybridUser = optHybridUser.get();
            user = new BasicAuthenticatedUser(hybridUser.user(), new Date());
        } else {
            log.debugf("Unable to find user \"%s\"'s groups but authentication succeeded. "
                + "Returning with zero roles.", uname);
            user = createAuthenticatedUser(uname);
        }

        populateUserOnDemand(uname, user);
        return user;
    }

    /**
     * Bad credentials, lockout and an unknown directory-id user all yield null rather than an
     * exception. The lockout check runs before any LDAP contact, so a locked-out user never
     * reaches the server.
     */
    @Override
    public AuthenticatedUser authenticateUsernamePassword(final String uname, final String pwd) throws Exception {
        log.debugf("Attempting to authenticating user \"%s\"...", uname);

        if (isLockedOut(uname)) {
            LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG,
                String.format("User '%s' is locked out", uname));
            return null;
        }

        LdapContext ctx = null;
        try {
            ctx = ldap.openContext(uname, pwd);
            log.trace("Binding to LDAP...");
            // Reads the root entry through the new context, so a rejected bind surfaces here at
            // the latest as the AuthenticationException handled below.
            ctx.getAttributes("", null);

            // In username-id mode an existing internal record decides roles and properties.
            // Without one, the user is either populated on demand or returned with zero roles, and
            // either way the login succeeds.
            if (isUserIdUserName()) {
                Optional<InternalUserResource> optUserResource = findInternalUser(uname);
                if (optUserResource.isPresent()) {
                    InternalUserResource userResource = optUserResource.get();
                    return (createAuthenticatedUser(uname, userResource));
                }
                if (populateUsersOnDemand) {
                    return populateUserOnDemand(uname, ctx);
                }
                return createAuthenticatedUser(uname);
            }

            // In directory-id mode the user must also be found in LDAP through the user's own
            // bind. Otherwise the login fails even though the bind succeeded.
            Optional<HybridUser> optHybridUser = getUserFromLdap(uname, ctx,
                new HybridUserSearchHandler());
            if (optHybridUser.isEmpty()) {
                log.tracef("User with username %s was not found: authentication failed.", uname);
                return null;
            }
            HybridUser hybridUser = optHybridUser.get();
            InternalUserResource internalUserResource = hybridUser.internalUserResource;
            AuthenticatedUser user = new BasicAuthenticatedUser(hybridUser.user, new Date());
            // Only users with no internal record are copied, so existing records are never
            // overwritten here.
            if (internalUserResource == null && populateUsersOnDemand) {
                populateUserOnDemand(uname, user);
            }
            return user;
        } catch (final AuthenticationException ex) {
            log.debugf("Authentication as user \"%s\" failed with AuthenticationException: %s", uname, ex.getMessage());
            // Only a rejected bind counts toward lockout. A true result means the user is already
            // locked out or has just become so.
            if (notifyFailedAttempt(uname)) {
                // locked out already, or now locked out
                LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG,
                    String.format("User '%s' is now locked out", uname));
            }
            return null;
        } catch (final NamingException ex) {
            // Other naming errors, referrals included, return null without counting a failed
            // attempt.
            if (ex instanceof LdapReferralException referralEx) {
                ldap.maybeLogReferralException(referralEx);
            }
            log.debugf("Authentication as user \"%s\" failed with NamingException", uname, ex);
            return null;
        } catch (final Exception ex) {
            // Any other error is wrapped and rethrown, so callers get an exception here instead of
            // null.
            throw new Exception("Error while authenticating through LDAP.", ex);
        } finally {
            // Runs on every path, including the one where openContext threw and ctx is still null.
            ldap.closeQuietly(ctx);
        }
    }

    /**
     * Inverts LDAPHelper.isUserValid and logs whether LDAP accepted the password.
     */
    private boolean isPasswordInvalid(String uname, String pwd) throws Exception {
        if (!ldap.isUserValid(uname, pwd)) {
            log.debugf("LDAP rejected user \"%s\"", uname);
            return true;
        }
        log.debugf("LDAP accepted password for user \"%s\"", uname);
        return false;
    }
    /**
     * Builds the user for a badge login from the internal record that was already matched. In
     * username-id mode the record alone is enough. Otherwise the anonymous handler makes every
     * LDAP result merge with this given record instead of looking one up by username. The badge is
     * used only in the log message.
     */
    private AuthenticatedUser createAuthenticatedUser(String badge, String uname, final InternalUserResource userResource)
        throws Exception {
        if (isUserIdUserName()) {
            return createAuthenticatedUser(uname, userResource);
        }

        HybridUserSearchHandler userSearchHandler = new HybridUserSearchHandler() {
            @Override
            HybridUser create(Attributes attr, BasicUser user) throws Exception {
                return this.create(attr, user, userResource);
            }
        };

        final Optional<User> optUser = getUserFromLdap(uname, userSearchHandler);
        if (optUser.isEmpty()) {
            log.tracef("User with username '%s' and badge '%s' was not found: authentication failed.", uname, badge);
            return null;
        }

        User user = optUser.get();
        return new BasicAuthenticatedUser(user, new Date());
    }

    /**
     * The badge is matched only against internal records. Every record from userStore is flattened
     * and compared with the badge case-sensitively. Zero matches or more than one match both fail
     * with null, so a badge shared by two users can never log either of them in.
     */
    @Override
    public AuthenticatedUser authenticateBadge(String badge, @Nullable String pwd, boolean passwordRequired) throws Exception {
        log.debugf("Attempting to authenticating user with badge \"%s\"...", badge);

        try {
            List<InternalUserResource> users = userStore.read().stream()
                .flatMap((r) -> r.users().stream())
                .filter((u) -> StringUtils.equals(u.badge(), badge))
                .toList();

            if (users.isEmpty()) {
                log.tracef("User with badge %s authentication was not found: authentication failed.", badge);
                return null;
            } else if (users.size() > 1) {
                // Lists the candidate usernames quoted and joined by ", ". At most one WARN is
                // logged per minute; further ones go to DEBUG.
                LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG,
                    String.format("User with badge '%s' is ambiguous - could be one of: %s", badge,
                        users.stream()
                            .map(InternalUserResource::username)
                            .collect(Collectors.joining(", ", "'", "'"))
                    ));

                return null;
            }

            InternalUserResource userResource = users.get(0);
            if (userResource == null) {
                log.tracef("User with badge %s authentication was not found: authentication failed.", badge);
                return null;
            }

            String uname = userResource.username();

            // Lockout is tracked by the matched username, so badge and password logins share the
            // same counter.
            if (isLockedOut(uname)) {
                LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG,
                    String.format("User '%s' is locked out", uname));
                return null;
            }

            // The password is checked against LDAP only when it is required, so pwd may be null
            // otherwise. A rejected password counts as a failed attempt, as in
            // authenticateUsernamePassword.
            if (passwordRequired && isPasswordInvalid(uname, pwd)) {
                if (notifyFailedAttempt(uname)) {
                    // locked out already, or now locked out
                    LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG,
                        String.format("User '%s' is now locked out", uname));
                }

                return null;
            }

            return createAuthenticatedUser(badge, uname, userResource);
        } catch (final Exception ex) {
            // Wraps every failure, including errors reading the internal store, in the same LDAP
            // error message.
            throw new Exception("Error while authenticating through LDAP.", ex);
        }
    }

    /**
     * Fallback user for a successful bind with no internal data. uname goes in both name
     * arguments, and the roles, contact info and schedule adjustments are all empty.
     */
    private AuthenticatedUser createAuthenticatedUser(String uname) {
        BasicAuthenticatedUser user = new BasicAuthenticatedUser(getName(), uname, uname,
            Collections.emptyList());
        user.setContactInfo(Collections.emptyList());
        user.setScheduleAdjustments(Collections.emptyList());
        return user;
    }

    /**
     * Builds the user from internal data only: roles, contact info and schedule adjustments from
     * the internal tables, then the stored user properties and extended properties. A null record
     * is refused at once with a NullPointerException.
     */
    private AuthenticatedUser createAuthenticatedUser(String uname, InternalUserResource userResource)
        throws Exception {
        if (userResource == null) {
            throw new NullPointerException("userResource cannot be null");
        }

        List<String> roles = getRolesForUser(userResource);
        List<ContactInfo> contactInfo = getContactInfoForUser(userResource);
        List<ScheduleAdjustment> scheduleAdjustments = getScheduleAdjustmentsForUser(userResource);
        String profileName = getName();

        BasicAuthenticatedUser user =
            new BasicAuthenticatedUser(profileName, uname, uname, roles)
                .setContactInfo(contactInfo)
                .setScheduleAdjustments(scheduleAdjustments);

        loadUserProperties(userResource, user);
        loadExtendedUserProperties(userResource, user);

        return user;
    }

    /**
     * Unlike getUserFromLdap, this takes the first search result without rechecking the username,
     * and it returns null instead of an empty Optional when nothing is found.
     */
    @Override
    public User findSSOUser(final String uname) throws Exception {
        List<HybridUser> users = ldap.search(userBases, this.userSearchFilter,
            new String[]{uname}, new HybridUserSearchHandler());

        if (CollectionUtils.isNotEmpty(users)) {
            return users.get(0).user();
        } else {
            return null;
        }
    }

    /**
     * Abstraction to keep track of internal and ldap properties in single object.
     */
    private record HybridUser(
        InternalUserResource internalUserResource,
        User user
    ) {
        /**
         * user must be non-null. internalUserResource is null when the user exists only in the
         * directory, and callers test that to decide on on-demand population.
         */
        private HybridUser(InternalUserResource internalUserResource,
                           User user) {
            this.internalUserResource = internalUserResource;
            this.user = Objects.requireNonNull(user, "user cannot be null");
        }
    }

    /**
     * Builds users from directory attributes only, with no roles and no internal record. A new
     * instance is made for each search, so it picks up the current attribute settings.
     */
    private class UserSearchHandler implements LDAPHelper.SearchHandler<HybridUser> {

        private final List<String> returnedAttributes;

        private UserSearchHandler() {
            // The six configured attributes plus the extras make up what each search asks the
            // server to return.
            List<String> baseAttributes = Arrays.asList(
                ADInternalHybridUserSource.this.userNameAttribute,
                ADInternalHybridUserSource.this.fullNameAttribute,
                ADInternalHybridUserSource.this.emailAttribute,
                ADInternalHybridUserSource.this.phoneAttribute,
                ADInternalHybridUserSource.this.smsAttribute,
                ADInternalHybridUserSource.this.userIdAttribute.name()
            );

            returnedAttributes = new ArrayList<>(baseAttributes);
            returnedAttributes.addAll(ADInternalHybridUserSource.this.extraLdapAttributes.getAttributes());
        }

        /**
         * Builds contact info from the email, phone and SMS attributes, splits the full name,
         * fixes the schedule to "Always" and copies the extra attributes onto the user.
         */
        HybridUser create(Attributes attr, BasicUser user) throws Exception {
            List<ContactInfo> contactInfo = new ArrayList<>(3);
            ActiveDirectoryUserSource.addContactInfo(contactInfo, attr,
                ADInternalHybridUserSource.this.emailAttribute, ContactType.EMAIL);
            ActiveDirectoryUserSource.addContactInfo(contactInfo, attr,
                ADInternalHybridUserSource.this.phoneAttribute, ContactType.PHONE);
            ActiveDirectoryUserSource.addContactInfo(contactInfo, attr,
                ADInternalHybridUserSource.this.smsAttribute, ContactType.SMS);

            Set<ContactType> contactTypes =
                getContext().getUserSourceManager().getRegisteredContactTypes();
            // The three built-in types are removed so they are not added a second time. Every
            // other registered type is read from an attribute named after its display name.
            contactTypes.remove(ContactType.EMAIL);
            contactTypes.remove(ContactType.PHONE);
            contactTypes.remove(ContactType.SMS);
            for (ContactType contactType : contactTypes) {
                ActiveDirectoryUserSource.addContactInfo(contactInfo, attr,
                    contactType.getDisplayName().toString(),
                    contactType);
            }
            user.setContactInfo(contactInfo);
            Attribute name = attr.get(ADInternalHybridUserSource.this.fullNameAttribute);
            String firstName, lastName;
            if (name == null) {
                firstName = null;
                lastName = null;
            } else {
                String nameStr = name.get().toString();
                // Splits at the last space. For example, "Mary Ann Smith" gives first name "Mary
                // Ann" and last name "Smith". A name with no space becomes the first name only,
                // and a missing attribute leaves both names null.
                int space = nameStr.lastIndexOf(' ');
                if (space < 0) {
                    firstName = nameStr;
                    lastName = null;
                } else {
                    firstName = nameStr.substring(0, space);
                    lastName = nameStr.substring(space + 1);
                }
            }

            user.set(User.FirstName, firstName);
            user.set(User.LastName, lastName);
            user.set(User.Schedule, "Always");

            ADInternalHybridUserSource.this.extraLdapAttributes.loadProperties(user, attr);
            return new HybridUser(null, user);
        }

        @Override
        public HybridUser create(final LdapContext ctx, final SearchResult result) throws Exception {
            Attributes attr = result.getAttributes();

            String username = attr.get(ADInternalHybridUserSource.this.userNameAttribute).
                                  get().toString();

            // The id is the username in username-id mode; otherwise LDAPHelper reads it from the
            // configured id attribute.
            String userId = isUserIdUserName()
                ? username
                : ldap.getIdFromAttribute(attr, ADInternalHybridUserSource.this.userIdAttribute);

            BasicUser user = new BasicUser(ADInternalHybridUserSource.this.getName(), userId, null);
            user.set(User.Username, username);
            return create(attr, user);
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
            return ADInternalHybridUserSource.this.legacyNamingEnabled;
        }
    }

    /**
     * Adds the internal record to directory users whenever one exists for the username.
     */
    private class HybridUserSearchHandler extends UserSearchHandler {

        private HybridUserSearchHandler() {
            super();
        }

        /**
         * Does not call the superclass create, so the directory contact info, split name and
         * "Always" schedule are not applied here. Contact info, roles and schedule adjustments
         * come from the internal record instead. Extra directory attributes are loaded before the
         * internal extended properties.
         */
        HybridUser create(Attributes attr, BasicUser user, InternalUserResource userResource)
            throws Exception {
            ADInternalHybridUserSource.this.extraLdapAttributes.loadProperties(user, attr);

            List<String> roles = ADInternalHybridUserSource.this.getRolesForUser(userResource);
            List<ContactInfo> contactInfo =
                ADInternalHybridUserSource.this.getContactInfoForUser(userResource);
            List<ScheduleAdjustment> scheduleAdjustments =
                ADInternalHybridUserSource.this.getScheduleAdjustmentsForUser(userResource);
            String firstName = userResource.firstName();
            String lastName = userResource.lastName();
            String notes = userResource.description();
            String schedule = userResource.schedule();
            String language = userResource.language();
            String badge = userResource.badge();

            user.setRoles(roles)
                .setContactInfo(contactInfo)
                .setScheduleAdjustments(scheduleAdjustments);

            loadExtendedUserProperties(userResource, user);

            // Only non-null internal values are set. A null field leaves that property unset on
            // the user.
            if (firstName != null) {
                user.set(User.FirstName, firstName);
            }
            if (lastName != null) {
                user.set(User.LastName, lastName);
            }
            if (notes != null) {
                user.set(User.Notes, notes);
            }
            if (schedule != null) {
                user.set(User.Schedule, schedule);
            }
            if (language != null) {
                user.set(User.Language, language);
            }
            if (badge != null) {
                user.set(User.Badge, badge);
            }

            return new HybridUser(userResource, user);
        }

        /**
         * Looks up the internal record by the username read from the directory. Without a record,
         * it falls back to the directory-only build.
         */
        @Override
        HybridUser create(Attributes attr, BasicUser user) throws Exception {
            Optional<InternalUserResource> optUserRec =
                ADInternalHybridUserSource.this.findInternalUser(user.get(User.Username));
            if (optUserRec.isPresent()) {
                InternalUserResource userResource = optUserRec.get();
                return this.create(attr, user, userResource);
            }
            return super.create(attr, user);
        }
    }

    @Override
    public String toString() {
        return "AD/Internal Hybrid User Source";
    }
    /** ----- Properties -------------------------------------------------------------------- */
    public void setPopulateUsersOnDemand(boolean populateUsersOnDemand) {
        this.populateUsersOnDemand = populateUsersOnDemand;
    }

    /**
     * Also decides isUserIdUserName and getEditFlags. Because isUserIdUserName is cached, this
     * must be set before the first lookup.
     */
    public void setListUsersFromAD(boolean listUsersFromAD) {
        this.listUsersFromAD = listUsersFromAD;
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

    public void setReadTimeout(Long readTimeOut) {
        ldap.setReadTimeout(readTimeOut);
    }

    public void setConnectTimeout(Long connectTimeout) {
        ldap.setConnectTimeout(connectTimeout);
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

    /**
     * Only userBases, the parsed form, is used by the searches.
     */
    public void setUserSearchBase(String userSearchBase) {
        this.userSearchBase = userSearchBase;
        this.userBases = LDAPHelper.parseBasePatternString(userSearchBase);
    }

    /**
     * The username is passed as the single filter argument, so the filter refers to it as {0}, as
     * the default does.
     */
    public void setUserSearchFilter(String userSearchFilter) {
        this.userSearchFilter = userSearchFilter;
    }

    public void setUserListFilter(String userListFilter) {
        this.userListFilter = userListFilter;
    }

    /**
     * Compared with the id attribute in isUserIdUserName, which caches its result.
     */
    public void setUserNameAttribute(String userNameAttribute) {
        this.userNameAttribute = userNameAttribute;
    }

    /**
     * A binary id attribute is also registered with LDAPHelper as binary, so its value can be
     * turned into an id by getIdFromAttribute.
     */
    public void setUserIdAttribute(LdapAttribute userIdAttribute) {
        this.userIdAttribute = userIdAttribute;
        if (userIdAttribute.binary()) {
            ldap.addBinaryAttributes(List.of(userIdAttribute.name()));
        }
    }

    public void setFullNameAttribute(String fullNameAttribute) {
        this.fullNameAttribute = fullNameAttribute;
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

    public void setExtraUserAttributes(List<ExtraLdapAttribute> extraUserAttributes) {
        extraLdapAttributes.setAttributes(extraUserAttributes);
    }

    public void setLegacyNamingEnabled(boolean legacyNamingEnabled) {
        this.legacyNamingEnabled = legacyNamingEnabled;
    }

    /**
     * When users come from AD, only roles and user metadata can be edited. Adding, renaming and
     * deleting users are offered only when users come from the internal store.
     */
    @Override
    public Set<UserSourceEditCapability> getEditFlags() {
        if (listUsersFromAD) {
            return EnumSet.of(
                UserSourceEditCapability.ADD_ROLE,
                UserSourceEditCapability.EDIT_ROLENAME,
                UserSourceEditCapability.EDIT_ROLE_META,
                UserSourceEditCapability.DELETE_ROLE,
                UserSourceEditCapability.EDIT_USER_META
            );
        }
        return EnumSet.of(
            UserSourceEditCapability.ADD_ROLE,
            UserSourceEditCapability.EDIT_ROLENAME,
            UserSourceEditCapability.EDIT_ROLE_META,
            UserSourceEditCapability.DELETE_ROLE,
            UserSourceEditCapability.EDIT_USER_META,
            UserSourceEditCapability.ADD_USER,
            UserSourceEditCapability.EDIT_USERNAME,
            UserSourceEditCapability.DELETE_USER
        );
    }
}
