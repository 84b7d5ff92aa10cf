/*
 * Implements a user source that keeps users and roles in a JSON-backed store, authenticates logins
 * by username and password or by badge, and edits users and roles. Every lookup calls
 * userStore.read() and turns InternalUserResource records into User and Role objects, mapping each
 * user's stored role UUIDs to role names. Each edit takes the store's write lock, reads the
 * current users and roles, builds new lists holding the changed record, and persists both lists
 * together. Password rules set in the constructor drive both validatePassword and the expiry check
 * at login, and user additions and edits are written to the gateway audit profile when one exists.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.role.BasicRole;
import com.garvozo.ignition.common.role.Role;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BadgeAuthChallenge;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.SimpleAuthChallenge;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.authentication.resources.InternalContactInfoResource;
import com.garvozo.ignition.gateway.authentication.resources.InternalRoleResource;
import com.garvozo.ignition.gateway.authentication.resources.InternalScheduleAdjustmentResource;
import com.garvozo.ignition.gateway.authentication.resources.InternalUserExtraPropsResource;
import com.garvozo.ignition.gateway.authentication.resources.InternalUserResource;
import com.garvozo.ignition.gateway.authentication.resources.UsersJsonResource;
import com.garvozo.ignition.gateway.cluster.ClusterNotMasterException;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.AbstractUserSourceProfile;
import com.garvozo.ignition.gateway.user.PasswordExpiredException;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;
import com.garvozo.ignition.gateway.web.util.ErrorMessageException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Password policy values are final and set once in the constructor, so changing a rule needs a new
 * instance; the store, logger and repeat pattern are also built once and shared by all methods.
 */
public class InternalUserSource extends AbstractUserSourceProfile {

    /**
     * How many stored password hashes isReused compares against; zero or less turns the reuse
     * check off.
     */
    private final int pwdHistory;
    /**
     * Minimum length in chars; validatePassword reports any shorter or null password as TooShort
     * before checking any other rule.
     */
    private final int pwdMinLength;
    /**
     * How many of the four character classes (lower, upper, digit, other) a password must use;
     * zero or less disables isComplex.
     */
    private final int pwdComplexity;
    /**
     * Maximum password age in milliseconds, where zero disables the expiry check at login; e.g. 90
     * days gives 7,776,000,000 ms.
     */
    private final long pwdMaxAgeInMs;
    private final boolean pwdContainsPassword;
    private final boolean pwdContainsUserName;
    /**
     * Longest allowed run of one identical character: repeatPattern rejects a run of this many
     * plus one, and values below 1 disable the check.
     */
    private final int pwdMaxRepeatedChars;

    private final LoggerEx log;
    /**
     * Compiled once from pwdMaxRepeatedChars: for 3 the regex is (.)\1{3}, which finds any char
     * followed by three copies of itself, so "aaa" passes and "aaaa" fails.
     */
    private final Pattern repeatPattern;
    /**
     * All reads and writes of users and roles go through this store; the editing methods hold its
     * write lock from the read until persist returns, so no other writer using the same lock can
     * persist in between.
     */
    private final InternalUserStore userStore;

    public InternalUserSource(UserSourceProfileKernel delegate) {
        // Default policy: no reuse history, at least 8 chars, 3 of 4 character classes, no expiry,
        // both word checks on, and runs of at most 3 identical chars.
        this(delegate, 0, 8, 3, 0, true, true, 3);
    }

    public InternalUserSource(
        UserSourceProfileKernel kernel,
        int pwdHistory,
        int pwdMinLength,
        int pwdComplexity,
        int pwdMaxAge,
        boolean pwdContainsPassword,
        boolean pwdContainsUserName,
        int pwdMaxRepeatedChars) {
        super(kernel);

        this.pwdHistory = pwdHistory;
        this.pwdMinLength = pwdMinLength;
        this.pwdComplexity = pwdComplexity;
        // Days are stored as milliseconds so isPasswordInvalid can compare them directly with
        // differences of System.currentTimeMillis.
        this.pwdMaxAgeInMs = TimeUnit.DAYS.toMillis(pwdMaxAge);
        this.pwdContainsPassword = pwdContainsPassword;
        this.pwdContainsUserName = pwdContainsUserName;
        this.pwdMaxRepeatedChars = pwdMaxRepeatedChars;

        // getName is called only after super(kernel) has run, and its value tags every log line
        // with the userSource context.
        var name = getName();
        log = LoggerEx.newBuilder().mdcContext("userSource", name).build("UserSource.Internal");
        repeatPattern = Pattern.compile("(.)\\1{" + pwdMaxRepeatedChars + "}");
        userStore = new InternalUserStore(getContext(), getProfileName(), log);
    }

    /**
     * Throws unless this gateway is the redundancy master; only removeUser and removeRole call it,
     * both before taking the write lock, so a non-master fails without touching the store.
     */
    private static void checkClusterStatus(GatewayContext context) throws ClusterNotMasterException {
        if (!context.getRedundancyManager().isMaster()) {
            throw new ClusterNotMasterException(BundleUtil.i18n("NonMasterEdit"));
        }
    }

    /**
     * Resolves a username and password challenge to an AuthenticatedUser, or to null when the user
     * is locked out, unknown or gives a wrong password. The lockout check comes first, so even a
     * correct password is refused while locked out, and the store is not read at all.
     * PasswordExpiredException passes through unchanged so callers can tell expiry apart from
     * other failures; any other exception is wrapped in a generic Exception that keeps the cause.
     */
    private AuthenticatedUser authenticateUsernamePassword(
            SimpleAuthChallenge challenge,
            boolean bypassExpiration)
            throws Exception {

        var uname = challenge.username();

        if (isLockedOut(uname)) {
            LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG, String.format("User '%s' is locked out", uname));
            return null;
        } else {

            // The username match ignores case, so 'Admin' and 'admin' find the same record.
            try {
                // get all users for internal users json file
                List<InternalUserResource> users = userStore.read().stream()
                        .flatMap(r -> r.users().stream())
                        .filter(u -> StringUtils.equalsIgnoreCase(u.username(), uname))
                        .toList();

                // return null if user is not found
                if (users.isEmpty()) {
                    return null;
                }

                //grab requested user
                // todo honestly, throwing away all the extra users. We just treat this list
                //  condition above as "not present" for the empty case.
                var userResource = users.get(0);

                // return null if the password is invalid
                if (isPasswordInvalid(userResource, challenge.password(), bypassExpiration)) {
                    return null;
                }

                // Role UUIDs on the record are turned into names here; getRolesForUser reads the
                // store again through getRoles.
                var roles = getRolesForUser(userResource);
                var contactInfo = getContactInfoForUser(userResource);
                var scheduleAdjustments = getScheduleAdjustmentsForUser(userResource);
                var username = userResource.username();

                var profileName = getName();
                // The id comes from selectInternalUserId, which returns the record's UUID unless a
                // subclass overrides it; every lookup by id in this class compares against that
                // same method.
                var user = new BasicAuthenticatedUser(profileName, selectInternalUserId(userResource), username, roles)
                        .setContactInfo(contactInfo).setScheduleAdjustments(scheduleAdjustments);
                user.set(User.Badge, userResource.badge());

                // Fixed properties are set first and extra properties after; an extra property
                // whose key is not a known user property is skipped.
                loadUserProperties(userResource, user);
                loadExtendedUserProperties(userResource, user);

                return user;
            } catch (PasswordExpiredException ex) {
                throw ex;
            } catch (Exception ex) {
                throw new Exception("Unexpected exception during internal authenticator authentication.", ex);
            }
        }
    }

    /**
     * @param userResource       The InternalUserResource object
     * @param pwd                The password to check
     * @param bypassExpiration   If true, don't check if password is expired.
     * @return True iif user's password is invalid.
     * @throws PasswordExpiredException if the password is older than the maximum age
     */
    private boolean isPasswordInvalid(
            InternalUserResource userResource,
            String pwd,
            boolean bypassExpiration)
            throws PasswordExpiredException {

        var uname = userResource.username();

        // Return true if password is not correct
        if (!userResource.checkPassword(pwd)) {
            // A wrong password counts toward lockout; when notifyFailedAttempt returns true, the
            // log records that the user is now locked out.
            var lockedOut = notifyFailedAttempt(uname);

            if (lockedOut) {
                LogUtil.logOncePerMinute(
                        log,
                        Level.INFO,
                        Level.DEBUG,
                        String.format("User '%s' is now locked out", uname));
            }
            // checkpassword returns false, so return true;
            return true;
        }

        // now check if the user's password is expired
        if (pwdMaxAgeInMs > 0L && !bypassExpiration) {

            // Throw password expiration exception if it is expired
            var pwdTimestamp = userResource.passwordDate().getTime();
            // A password date of zero or earlier skips expiry. Example: with a 90-day limit, a
            // password set 91 days ago gives an elapsed time above 7,776,000,000 ms, so
            // PasswordExpiredException is thrown even though the password matched.
            if (pwdTimestamp > 0 &&
                    (System.currentTimeMillis() - pwdTimestamp) >= pwdMaxAgeInMs) {
                throw new PasswordExpiredException(getName(), uname);
            }
        }

        // Reached only when the password matched and expiry is off, bypassed, or not yet due.
        return false;
    }

    /**
     * Resolves a badge challenge, with an optional secret, to an AuthenticatedUser or null. The
     * badge must match exactly, case included, and must belong to exactly one record; zero or
     * several matches give null. Lockout is checked only after the badge has named a user, because
     * isLockedOut takes a username.
     */
    private AuthenticatedUser authenticateBadge(BadgeAuthChallenge challenge, boolean bypassExpiration) throws Exception {
        var badge = challenge.badge();

        try {
            // Load internal users as objects from JSON
            var users = userStore.read().stream()
                    .flatMap(r -> r.users().stream())
                    .filter(u -> StringUtils.equals(badge, u.badge()))
                    .toList();

            // no user was found
            if (users.isEmpty()) return null;

            // One user was found
            else if (users.size() == 1) {
                //grab requested user
                var userResource = users.get(0);
                var uname = userResource.username();

                // A locked-out user is refused before any secret is checked, so a badge login with
                // a correct secret still fails.
                if (isLockedOut(uname)) {
                    LogUtil.logOncePerMinute(
                            log,
                            Level.INFO,
                            Level.DEBUG,
                            String.format("User '%s' is locked out", uname));
                    return null;
                }

                // If the optional secret was provided and it's not valid, return null
                if (challenge.hasSecret() &&
                        isPasswordInvalid(userResource, challenge.secret(), bypassExpiration)) {
                    // Without a secret the badge alone authenticates and isPasswordInvalid is
                    // never reached, so no failed attempt is counted and password expiry is not
                    // checked.
                    return null;
                }

                var roles = getRolesForUser(userResource);
                var contactInfo = getContactInfoForUser(userResource);
                var scheduleAdjustments = getScheduleAdjustmentsForUser(userResource);

                var profileName = getProfileName();
                var user = new BasicAuthenticatedUser(profileName, selectInternalUserId(userResource), uname, roles)
                        .setContactInfo(contactInfo).setScheduleAdjustments(scheduleAdjustments);
                // The challenge badge equals the stored one here, because the filter above used
                // exact equality.
                user.set(User.Badge, badge);

                loadUserProperties(userResource, user);
                loadExtendedUserProperties(userResource, user);

                return user;
            }
            // Multiple users were found - ambiguous situation, return null
            else {
                // Logs the clashing usernames; the joiner wraps the whole list in one pair of
                // quotes, e.g. users bob and ann give 'bob, ann'.
                LogUtil.logOncePerMinute(
                        log,
                        Level.WARN,
                        Level.DEBUG,
                        String.format(
                                "User with badge '%s' is ambiguous - could be one of: %s",
                                badge,
                                users.stream()
                                        .map(InternalUserResource::username)
                                        .collect(Collectors.joining(", ", "'", "'"))));
                return null;
            }

        } catch (PasswordExpiredException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new Exception("Unexpected exception during internal authenticator authentication.", ex);
        }
    }

    /**
     * Returns either an {@link AuthenticatedUser} (successful authentication) or null (user not
     * found/can't be authenticated). Throws an {@link Exception} if there was some unexpected error.
     */
    @Override
    public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
        // The public entry point never bypasses expiry; within this class, only a
        // PasswordExpirationBypass wrapper reaches the private overload with the flag set.
        return authenticate(challenge, false);
    }

    /**
     * The actual authentication method.
     *
     * @param bypassExpiration If true, password age will not be checked.
     * @throws Exception if authentication can not be completed.
     */
    private AuthenticatedUser authenticate(AuthChallenge challenge, boolean bypassExpiration) throws Exception {
        // Dispatches on challenge type. A PasswordExpirationBypass is unwrapped and retried with
        // bypassExpiration true, so a wrapper around another wrapper still ends in one of the
        // first two branches or the final throw.
        if (challenge instanceof SimpleAuthChallenge usernameAndPassword) {
            return authenticateUsernamePassword(usernameAndPassword, bypassExpiration);
        }
        else if (challenge instanceof BadgeAuthChallenge badgeChallenge) {
            return authenticateBadge(badgeChallenge, bypassExpiration);
        }
        else if (challenge instanceof PasswordExpirationBypass wrapped) {
            return authenticate(wrapped.actual(), true);
        }
        else {
            // Any other challenge type throws instead of returning null, so callers can tell
            // unsupported input apart from failed credentials.
            throw new Exception("Authentication using username and password or badge is required.");
        }
    }

    /**
     * Builds a BasicUser for every record in stored order, and an empty store gives an empty list.
     * Each getRolesForUser call re-reads roles through getRoles, so the store is read once for the
     * list and once more per user.
     */
    @Override
    public @NonNull Collection<User> getUsers() throws Exception {
        var users = new ArrayList<User>();

        // Load internal users as objects from JSON
        var internalUsers = userStore.read().stream()
                .flatMap(r -> r.users().stream())
                .toList();
        for (var iur : internalUsers) {
            var roles = getRolesForUser(iur);
            var contactInfo = getContactInfoForUser(iur);
            var scheduleAdjustments = getScheduleAdjustmentsForUser(iur);

            // create user object
            User user = new BasicUser(getProfileName(), selectInternalUserId(iur), roles)
                    .setContactInfo(contactInfo).setScheduleAdjustments(scheduleAdjustments);
            user.set(User.Badge, iur.badge());

            loadUserProperties(iur, user);
            // The user is typed as User, so the cast selects the PropertySet parameter; it throws
            // ClassCastException for a User that does not implement PropertySet.
            loadExtendedUserProperties(iur, (PropertySet) user);
            users.add(user);
        }

        return users;
    }

    /**
     * Exact match against the id from selectInternalUserId; returns the first match, or empty when
     * nothing matches or the store is empty.
     */
    public @NonNull Optional<InternalUserResource> findInternalUserById(String id) {
        return userStore.read().stream()
                .flatMap(r -> r.users().stream())
                .filter(u -> StringUtils.equals(selectInternalUserId(u), id))
                .findFirst();
    }

    /**
     * Case-insensitive username lookup that returns the first match, which is the same record that
     * password authentication picks for that name.
     */
    public @NonNull Optional<InternalUserResource> findInternalUser(String uname) {
        return userStore.read().stream()
                .flatMap(r -> r.users().stream())
                .filter(u -> StringUtils.equalsIgnoreCase(u.username(), uname))
                .findFirst();
    }

    @Override
    public @NonNull Optional<User> getUser(String userName) throws Exception {
        // Stays null, giving an empty Optional, when no record matches the name.
        User user = null;

        Optional<InternalUserResource> optInternalUser = findInternalUser(userName);

        if (optInternalUser.isPresent()) {
            var iur = optInternalUser.get();
            var roles = getRolesForUser(iur);
            var contactInfo = getContactInfoForUser(iur);
            var scheduleAdjustments = getScheduleAdjustmentsForUser(iur);

            // create user object
            var profileName = getName();
            user = new BasicUser(profileName, selectInternalUserId(iur), roles)
                    .setContactInfo(contactInfo).setScheduleAdjustments(scheduleAdjustments);
            user.set(User.Badge, iur.badge());

            loadUserProperties(iur, user);
            loadExtendedUserProperties(iur, (PropertySet) user);
        }
        return Optional.ofNullable(user);
    }

    /**
     * Copies the fixed fields from the record onto the user; the record's description becomes the
     * Notes property.
     */
    void loadUserProperties(InternalUserResource userResource, User user) {
        user.set(User.Username, userResource.username());
        user.set(User.FirstName, userResource.firstName());
        user.set(User.LastName, userResource.lastName());
        user.set(User.Schedule, userResource.schedule());
        user.set(User.Language, userResource.language());
        user.set(User.Notes, userResource.description());
    }

    /**
     * Maps each role UUID stored on the record to that role's name, keeping the record's order. A
     * UUID with no matching role, or whose role has a null name, is dropped; e.g. roles [u1, u9]
     * where only u1 exists, named 'Operator', give ['Operator'].
     */
    List<String> getRolesForUser(InternalUserResource userResource) throws Exception {
        var roles = getRoles();
        return userResource.roles().stream()
                .flatMap(roleUuid ->
                        roles.stream()
                                .filter(role ->
                                        StringUtils.equals(role.getId(), roleUuid) && role.getName() != null)
                                .map(Role::getName))
                .toList();
    }

    /**
     * Converts stored contact entries to ContactInfo in stored order; their sort order field is
     * not carried over.
     */
    List<ContactInfo> getContactInfoForUser(InternalUserResource user) {
        return user.contactInfos().stream()
                .map(ci -> new ContactInfo(ci.contactType(), ci.value()))
                .toList();
    }

    /**
     * Copies each stored adjustment's start, end, availability and note into a ScheduleAdjustment,
     * keeping the stored order.
     */
    List<ScheduleAdjustment> getScheduleAdjustmentsForUser(InternalUserResource userResource) {
        return userResource.scheduleAdjustments().stream()
                .map(sa -> new ScheduleAdjustment(
                        sa.startDate(),
                        sa.endDate(),
                        sa.available(),
                        sa.note()))
                .toList();
    }

    /**
     * Applies each stored extra property whose key the manager knows as a user property, coercing
     * the stored value to that property's type; unknown keys are skipped.
     */
    void loadExtendedUserProperties(InternalUserResource userResource, PropertySet user) {
        userResource.extraProps().forEach(ep -> {
            var key = ep.propertyKey();
            var value = ep.propertyValue();

            Property<?> prop = getManager().findUserProperty(key);
            if (prop != null) {
                user.set(new PropertyValue(prop, TypeUtilities.coerce(value, prop.getType())));
            }
        });
    }

    @Override
    public @NonNull Collection<Role> getRoles() throws Exception {
        try {
            var rolesList = new ArrayList<Role>();

            // Load roles from JSON
            userStore.read().ifPresent(usersJsonResource ->
                    usersJsonResource.roles().stream()
                            .map(r -> {
                                var role = new BasicRole(getProfileName(), r.uuid());
                                role.setName(r.rolename());
                                role.setNotes(r.description());

                                return (Role) role;
                            })
                            .forEach(rolesList::add));

            return rolesList;
        } catch (Exception ex) {
            throw new Exception("Unexpected exception during internal role listing.", ex);
        }
    }

    @Override
    public String toString() {
        return "Internal User Source";
    }

    /**
     * Reports every edit capability, so callers may offer all user and role edits for this source.
     */
    @Override
    public Set<UserSourceEditCapability> getEditFlags() {
        // All properties are manageable
        return EnumSet.allOf(UserSourceEditCapability.class);
    }

    /**
     * Returns null when the password passes, or else a bundle key for the first rule it breaks, in
     * this order: length, complexity, reuse, the word check, the username check, then repeated
     * characters. A null password counts as too short. The username check needs the user's
     * Username property and throws NullPointerException if that property is missing when the check
     * is reached.
     */
    @Override
    public String validatePassword(
        @NonNull User user,
        String password) {
        if (password != null && password.length() >= pwdMinLength) {
            if (!isComplex(password)) {
                return "PasswordValidation.TooSimple";
            } else if (isReused(user, password)) {
                return "PasswordValidation.TooRecent";
            } else if (containsPassword(password)) {
                return "PasswordValidation.ContainsPassword";
            } else if (containsUsername(Objects.requireNonNull(user.get(User.Username)), password)) {
                return "PasswordValidation.ContainsUserName";
            } else {
                return hasRepeatedChars(password) ? "PasswordValidation.RepeatedChars" : null;
            }
        } else {
            return "PasswordValidation.TooShort";
        }
    }

    /**
     * Each of the four classes counts at most once, because every hit sets its counter to 1, so
     * the sum lies between 0 and 4. Example: 'Abc1' scores 3 and passes the default of 3, while
     * 'abc!' scores 2 and fails. Any char that is not a cased letter or a digit, including spaces
     * and letters without case, counts as special.
     */
    boolean isComplex(@NonNull String password) {
        if (pwdComplexity > 0) {
            int lower = 0;
            int upper = 0;
            int digit = 0;
            int special = 0;

            for (int i = 0; i < password.length(); ++i) {
                char c = password.charAt(i);
                if (Character.isLowerCase(c)) {
                    lower = 1;
                } else if (Character.isUpperCase(c)) {
                    upper = 1;
                } else if (Character.isDigit(c)) {
                    digit = 1;
                } else {
                    special = 1;
                }
            }

            return (lower + upper + digit + special) >= pwdComplexity;
        } else {
            return true;
        }
    }

    /**
     * Compares the new password with the stored hashes of the record whose id matches the user's
     * id; a user with no record never counts as reusing a password.
     */
    private boolean isReused(@NonNull User user, @NonNull String password) {
        if (pwdHistory <= 0) {
            return false;
        } else {
            Optional<InternalUserResource> userResource = userStore.read().stream()
                    .flatMap(r -> r.users().stream())
                    .filter(u -> StringUtils.equals(selectInternalUserId(u), user.getId()))
                    .findFirst();

            if (userResource.isPresent()) {
                var list = userResource.get().passwordHistory();

                // Only the first pwdHistory entries of the stored list are checked; e.g. with five
                // stored hashes and pwdHistory 3, entries 0 to 2 are compared.
                if (list.size() > pwdHistory) {
                    list = list.subList(0, pwdHistory);
                }

                for (String hashedPass : list) {
                    if (InternalUserResource.checkPassword(password, hashedPass)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Case-insensitive check for three fixed substrings, so 'MyPWD123' and 'Sword9' are both
     * caught.
     */
    boolean containsPassword(@NonNull String password) {
        if (!pwdContainsPassword) {
            return false;
        } else {
            String passwordLower = password.toLowerCase();

            return passwordLower.contains("pass") ||
                    passwordLower.contains("word") ||
                    passwordLower.contains("pwd");
        }
    }

    /**
     * Case-insensitive substring check of the whole username; e.g. user 'oper' rejects
     * 'myOPER77x'.
     */
    boolean containsUsername(
            @NonNull String userName,
            @NonNull String password) {
        if (!pwdContainsUserName) {
            return false;
        } else {
            return password.toLowerCase().contains(userName.toLowerCase());
        }
    }

    /**
     * Uses find, so a run anywhere in the password fails, not only a password made entirely of one
     * char.
     */
    boolean hasRepeatedChars(@NonNull String password) {
        if (pwdMaxRepeatedChars < 1) {
            return false;
        } else {
            return repeatPattern.matcher(password).find();
        }
    }

    /**
     * Adds one new user while holding the write lock. It rejects a username that already exists
     * ignoring case, resolves role names to stored UUIDs, and collects registered extra properties
     * and contact info. It then builds the record with a fresh id and equal created and modified
     * dates, appends it to the stored users and persists. The audit also runs while the lock is
     * held.
     */
    protected void addUserInternal(
            User user,
            @Nullable UICallback ui) throws Exception {
        var username = user.get(User.Username);

        userStore.getWriteLock().lock();
        try {
            var users = new ArrayList<InternalUserResource>();
            var usersJsonResource = userStore.read().orElse(new UsersJsonResource(null, null));

            // The store is read a second time for the duplicate check, and the comparison ignores
            // case, so 'Bob' clashes with 'bob'.
            userStore.read().ifPresent(r ->
                    r.users().stream()
                            .filter(u -> StringUtils.equalsIgnoreCase(u.username(), username))
                            .forEach(users::add));

            if (!users.isEmpty()) {
                // Thrown before anything is persisted; the finally block still releases the lock.
                throw new ErrorMessageException("Config.Users.DuplicateUsernameError");
            }

            // Find roles in existing roles from JSON
            var roleIds = new ArrayList<String>();
            // roleNames starts as a copy of the requested names and loses every name that is not
            // found, so the audit lists only roles that were actually assigned.
            var roleNames = new ArrayList<>(user.getRoles());
            user.getRoles().forEach(roleName -> {
                // Role names match stored roles ignoring case, and the record keeps the stored
                // UUID rather than the name.
                var optRole = usersJsonResource.roles().stream()
                        .filter(roleResource -> StringUtils.equalsIgnoreCase(roleResource.rolename(), roleName)).findFirst();

                // Role not found, ignore
                if (optRole.isEmpty()) {
                    if (ui != null) {
                        ui.warn("Role '%s' not found.", roleName);
                    }
                    roleNames.remove(roleName);
                }
                else {
                    roleIds.add(optRole.get().uuid());
                }
            });

            List<InternalUserExtraPropsResource> extraProps = new ArrayList<>();
            List<Pair<String, String>> extraPropsPairs = new ArrayList<>();

            // Only properties registered with the user source manager are saved, and only when
            // their string form is non-null; the same pairs also go to the audit.
            getContext().getUserSourceManager().getRegisteredUserProperties().forEach(extraProp -> {
                String propValue = TypeUtilities.toString(user.get(extraProp));

                if (propValue != null) {
                    extraProps.add(new InternalUserExtraPropsResource(extraProp.getName(), propValue));
                    extraPropsPairs.add(Pair.of(extraProp.getName(), propValue));
                }
            });

            List<InternalContactInfoResource> contactInfos = new ArrayList<>();
            List<Pair<String, String>> extraFields = new ArrayList<>();
            // Contact entries get sort orders 0, 1, 2 and so on in the user's iteration order,
            // which records their order in storage.
            int sortOrder = 0;

            for (var ci : user.getContactInfo()) {
                contactInfos.add(new InternalContactInfoResource(
                        ci.getContactType(),
                        ci.getValue(),
                        sortOrder++));

                extraFields.add(Pair.of(ci.getContactType(), ci.getValue()));
            }

            // Audit fields list contact pairs first and extra property pairs after;
            // auditUserAction later puts the roles and the core fields in front of them.
            extraFields.addAll( extraPropsPairs );

            var scheduleAdjustments = user.getScheduleAdjustments().stream()
                    .map(s -> new InternalScheduleAdjustmentResource(s.getStart(), s.getEnd(), s.isAvailable(), s.getNote()))
                    .toList();

            // Create and persist the user
            var now = new Date();
            // Unlike alterUser, which passes the old record as the third copy argument, a new user
            // passes null; the setters then fix the new id, roles, extra properties, adjustments,
            // contact info and the shared timestamp.
            var userResource = new InternalUserResource.InternalUserBuilder()
                    .copy(user, pwdHistory, null)
                    .setUuid(generateUuid())
                    .setRoles(roleIds)
                    .setExtraProps(extraProps)
                    .setScheduleAdjustments(scheduleAdjustments)
                    .setContactInfos(contactInfos)
                    .setCreatedDate(now)
                    .setLastModifiedDate(now)
                    .build();
            // The new record is appended to a copy of the current users, and the roles are written
            // back unchanged.
            var newUsers = new ArrayList<>(usersJsonResource.users());

            newUsers.add(userResource);

            userStore.persist(newUsers, usersJsonResource.roles());

            auditUserAction("added", userResource, roleNames, extraFields);
        } finally {
            userStore.getWriteLock().unlock();
        }

    }

    /**
     * Source of ids for new user records; it is protected so a subclass can choose how ids are
     * made.
     */
    protected String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Every User built in this class gets its id from this method, and every lookup by id compares
     * against it, so an override changes both sides together.
     */
    protected String selectInternalUserId(InternalUserResource internalUser) { return internalUser.uuid(); }

    @Override
    public void addUser(
            @NonNull User user,
            UICallback ui) throws Exception {

        // A profile mismatch only warns, and only when a UI callback is given; the user is added
        // to this source either way.
        if (!user.getProfileName().equals(getProfileName()) && ui != null) {
            ui.warn("User source does not match user. Unexpected results may occur.");
        }

        addUserInternal(user, ui);
    }

    /**
     * Used only as the null guard before edits and removals; the lookups themselves compare
     * against user.getId().
     */
    protected String findUserInternalId(User user) { return user.getId(); }

    /**
     * Changes a password only when oldPassword matches the stored hash. The record is found by id
     * while holding the write lock, removed from the list, and re-added at the end, rebuilt
     * through setPassword with the new password, pwdHistory and the old history, and given a new
     * modified date. A missing id, an unknown user or a wrong old password throws
     * IllegalArgumentException before anything is persisted.
     */
    @Override
    public void alterPassword(
        User user,
        String oldPassword,
        String newPassword) throws Exception {

        if (findUserInternalId(user) == null) {
            throw new IllegalArgumentException("Cannot alter password: user ID not provided.");
        }

        userStore.getWriteLock().lock();
        try {
            // search for user resource in the JSON file
            var jsonResource = userStore.read();

            // The IllegalArgumentException from orElseThrow is raised outside the inner try, so it
            // reaches the caller unwrapped.
            var existingUser = jsonResource.stream()
                    .flatMap(r -> r.users().stream())
                    .filter(u -> StringUtils.equals(selectInternalUserId(u), user.getId()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Cannot alter password: user not found."));

            // Reject the change if the old password doesn't match
            if (!existingUser.checkPassword(oldPassword)) {
                throw new IllegalArgumentException("Current password is incorrect.");
            }

            try {
                // Drop the user with this ID; it is re-added below with the new password.
                var users = jsonResource.stream()
                        .flatMap(r -> r.users().stream())
                        .filter(u -> !StringUtils.equals(selectInternalUserId(u), user.getId()))
                        .collect(Collectors.toCollection(ArrayList::new));

                var roles = jsonResource.stream()
                        .flatMap(r -> r.roles().stream())
                        .toList();

                users.add(new InternalUserResource.InternalUserBuilder()
                        .copy(existingUser)
                        // Set a new password for this user
                        .setPassword(newPassword, false, pwdHistory, existingUser.passwordHistory())
                        .setLastModifiedDate(new Date())
                        .build());

                userStore.persist(users, roles);
            } catch (PushException e) {
                // Only PushException is wrapped here; other failures propagate unchanged, and the
                // lock is released either way.
                throw new Exception("Failed to update user password", e);
            }
        } finally {
            userStore.getWriteLock().unlock();
        }
    }

    /**
     * Replaces the record with the user's id by a rebuilt one that keeps the old UUID, then
     * persists, informs the UI and audits. It throws IllegalArgumentException before persisting if
     * the id is missing or unknown, or if another record has the same username ignoring case.
     * Changing only the case of a user's own name is allowed, because that user's own record is
     * excluded from the clash check.
     */
    @Override
    public void alterUser(
            User user,
            UICallback ui) throws Exception {

        if (findUserInternalId(user) == null) {
            throw new IllegalArgumentException("Cannot alter user: user ID not provided.");
        }

        userStore.getWriteLock().lock();
        try {
            // Check if another user exists with same username in the JSON file
            var jsonResource = userStore.read();

            var oldUser = jsonResource.stream()
                    .flatMap(r -> r.users().stream())
                    .filter(u -> StringUtils.equals(selectInternalUserId(u), user.getId()))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("Cannot alter user: user not found."));

            if (jsonResource.stream()
                    .flatMap(r -> r.users().stream())
                    .anyMatch(u -> !StringUtils.equals(selectInternalUserId(u), user.getId()) &&
                            StringUtils.equalsIgnoreCase(u.username(), user.get(User.Username)))) {
                throw new IllegalArgumentException("Cannot alter user: another user with username already exists.");
            }

            // Find roles by role name
            var roleUuids = new ArrayList<String>();
            var roleNames = new ArrayList<>(user.getRoles());
            // Uses the same case-insensitive name-to-UUID resolution as addUserInternal; names
            // with no match trigger a warning and are removed from the audit list.
            user.getRoles().forEach(roleName -> {
                var foundRole = jsonResource.stream()
                        .flatMap(j -> j.roles().stream())
                        .filter(roleResource -> StringUtils.equalsIgnoreCase(roleResource.rolename(), roleName))
                        .findFirst()
                        .orElse(null);

                // If user's role was not found, ignore
                if (foundRole != null) {
                    roleUuids.add(foundRole.uuid());
                } else {
                    if (ui != null) {
                        ui.warn("Role with ID '%s' not found.", roleName);
                    }
                    roleNames.remove(roleName);
                }
            });

            // Construct extra properties to add
            var extraProps = new ArrayList<InternalUserExtraPropsResource>();
            var extraPropsPairs = new ArrayList<Pair<String, String>>();
            var registeredProperties = getContext().getUserSourceManager().getRegisteredUserProperties();
            registeredProperties.forEach(extraProp -> {
                var propValue = TypeUtilities.toString(user.get(extraProp));
                if (propValue != null) {
                    extraProps.add(new InternalUserExtraPropsResource(extraProp.getName(), propValue));
                    extraPropsPairs.add(Pair.of(extraProp.getName(), propValue));
                }
            });

            // Carry over non-managed extra properties, i.e. user does not have these properties. Delete these properties if the values are null.
            oldUser.extraProps().stream()
                    .filter(extraProp -> registeredProperties.stream().noneMatch(registeredProp -> StringUtils.equals(extraProp.propertyKey(), registeredProp.getName())))
                    .forEach(extraProp -> {
                        // Registered properties come only from the user above, so a registered
                        // property the user no longer holds is removed, while unregistered ones
                        // carry over from the old record.
                        if (extraProp.propertyValue() != null) {
                            extraProps.add(extraProp);
                        }
                    });

            // Construct contact info to set
            var contactInfos = new ArrayList<InternalContactInfoResource>();
            var extraFields = new ArrayList<Pair<String, String>>();
            int sortOrder = 0;
            for (var ci : user.getContactInfo()) {
                contactInfos.add(new InternalContactInfoResource(
                        ci.getContactType(),
                        ci.getValue(),
                        sortOrder++));
                extraFields.add(Pair.of(ci.getContactType(), ci.getValue()));
            }

            extraFields.addAll( extraPropsPairs );

            // Construct schedule adjustments to set
            var scheduleAdjustments = user.getScheduleAdjustments().stream()
                    .map(s -> new InternalScheduleAdjustmentResource(s.getStart(), s.getEnd(), s.isAvailable(), s.getNote()))
                    .toList();

            // Drop the user with this ID; it is re-added below with the new values.
            var users = jsonResource.stream()
                    .flatMap(r -> r.users().stream())
                    .filter(u -> !StringUtils.equals(selectInternalUserId(u), user.getId()))
                    .collect(Collectors.toCollection(ArrayList::new));

            var roles = jsonResource.stream()
                    .flatMap(r -> r.roles().stream())
                    .toList();

            // The old UUID is kept so the rebuilt record answers the same id lookups; only the
            // modified date is set here, not the created date.
            var userResource = new InternalUserResource.InternalUserBuilder()
                    .copy(user, pwdHistory, oldUser)

                    // set these from our handling above
                    .setUuid(oldUser.uuid())
                    .setRoles(roleUuids)
                    .setExtraProps(extraProps)
                    .setScheduleAdjustments(scheduleAdjustments)
                    .setContactInfos(contactInfos)

                    // and update the last modified date
                    .setLastModifiedDate(new Date())
                    .build();

            // The edited user is appended, so it moves to the end of the stored list.
            users.add(userResource);

            userStore.persist(users, roles);

            if (ui != null) {
                ui.info(
                        BundleUtil.i18n(
                                ui.getLocale(),
                                "Authentication.UserEdited",
                                user.get(User.Username)));
            }

            auditUserAction("updated", userResource, roleNames, extraFields);

        } finally {
            userStore.getWriteLock().unlock();
        }
    }

    /**
     * Writes one audit record when the gateway has an audit profile, using the current audit
     * context or an unknown one. It changes the passed fields list, which both callers build for
     * this call alone. The final order is Roles, then username, first and last name, schedule,
     * language, description and badge, then contact pairs and extra properties, each written as
     * key=value and joined by commas, e.g. Roles=[Admin], username=oper.
     */
    private void auditUserAction(String action, InternalUserResource pRecord, List<String> roles, List<Pair<String, String>> fields) {
        var auditManager = getContext().getAuditManager();
        var gatewayAuditProfile = auditManager.getGatewayAuditProfile();

        if (gatewayAuditProfile != null) {
            var auditContext = auditManager.getAuditContext().orElseGet(AuditContext.unknown(0));

            var userFields = new ArrayList<Pair<String, String>>();
            userFields.add(Pair.of("username", pRecord.username()));
            userFields.add(Pair.of("firstName", pRecord.firstName()));
            userFields.add(Pair.of("lastName", pRecord.lastName()));
            userFields.add(Pair.of("schedule", pRecord.schedule()));
            userFields.add(Pair.of("language", pRecord.language()));
            userFields.add(Pair.of("description", pRecord.description()));
            userFields.add(Pair.of("badge", pRecord.badge()));

            // Inserting userFields at 0 and then Roles at 0 puts Roles first, followed directly by
            // the user fields.
            fields.addAll(0, userFields);
            fields.add(0, Pair.of("Roles", "[" + String.join(", ", roles) + "]"));

            gatewayAuditProfile.audit(auditContext.toRecordBuilder()
                    .setAction("gateway config " + action)
                    .setActionTarget("User (InternalUserRecord) - " + getName())
                    .setActionValue(fields.stream()
                            .map(pair -> pair.toString("%1$s=%2$s"))
                            .collect(Collectors.joining(", ")))
                    .build());
        }
    }

    /**
     * Removes the record with the user's id. The master check runs before the id check and before
     * locking, and the UI message is sent after the lock is released. A missing id or unknown user
     * throws IllegalArgumentException, and nothing is persisted.
     */
    @Override
    public void removeUser(
        User user,
        UICallback ui) throws Exception {

        var context = getContext();
        checkClusterStatus(context);

        if (findUserInternalId(user) == null) {
            throw new IllegalArgumentException("Cannot remove user: user ID not provided.");
        }

        userStore.getWriteLock().lock();
        try {
            var jsonResource = userStore.read();

            var existing = jsonResource.stream()
                    .flatMap(r -> r.users().stream())
                    .filter(u -> StringUtils.equals(selectInternalUserId(u), user.getId()))
                    .findFirst();

            if (existing.isEmpty()) {
                throw new IllegalArgumentException("Cannot remove user: user not found.");
            }

            // Keep every user except the one with this ID
            var users = jsonResource.stream()
                    .flatMap(r -> r.users().stream())
                    .filter(u -> !StringUtils.equals(selectInternalUserId(u), user.getId()))
                    .toList();

            // Roles are written back unchanged, because persist takes the full user and role lists
            // together.
            var roles = jsonResource.stream()
                    .flatMap(r -> r.roles().stream())
                    .toList();

            userStore.persist(users, roles);

        } finally {
            userStore.getWriteLock().unlock();
        }

        if (ui != null) {
            ui.info(BundleUtil.get()
                    .getString(
                            ui.getLocale(),
                            "Config.Users.DeleteInfo",
                            user.get(User.Username)));
        }
    }

    /**
     * Adds a role with a random UUID and equal created and modified dates. If another role has the
     * same name ignoring case, it reports to the UI and returns without persisting. Failures are
     * logged and reported but never thrown, and the finally block releases the lock on every path,
     * the early return included.
     */
    @Override
    public void addRole(
        Role role,
        UICallback ui) {

        var newName = role.getName();
        userStore.getWriteLock().lock();
        try {
            // see if we already have a role with that name
            var jsonResource = userStore.read();

            var roles = jsonResource.stream()
                    .flatMap(r -> r.roles().stream())
                    .collect(Collectors.toCollection(ArrayList::new));

            if (roles.stream()
                    .anyMatch(r -> StringUtils.equalsIgnoreCase(r.rolename(), newName))) {

                if (ui != null) {
                    ui.error("User source %s already contains role %s", getProfileName(), newName);
                }
                return;
            }

            // store the new role
            var now = new Date();
            roles.add(new InternalRoleResource(
                    UUID.randomUUID().toString(),
                    newName,
                    role.getNotes(),
                    now,
                    now));

            var users = jsonResource.stream()
                    .flatMap(r -> r.users().stream())
                    .toList();

            userStore.persist(users, roles);

        } catch (Exception e) {

            if (ui != null) {
                ui.error("Error adding role %s to %s", newName, getProfileName());
            }
            log.errorf("Error adding role %s to %s", newName, getProfileName(), e);
        } finally {
            userStore.getWriteLock().unlock();
        }
    }

    /**
     * Renames a role or changes its notes by id. It checks that the id exists and that no other
     * role has the new name ignoring case, and on either failure it reports and returns. Users are
     * written back unchanged because they store role UUIDs, not names, so getRolesForUser picks up
     * the new name. Errors are logged and reported, not thrown.
     */
    @Override
    public void alterRole(
        Role role,
        UICallback ui) {
        userStore.getWriteLock().lock();
        try {

            var jsonResource = userStore.read();

            var users = jsonResource.stream()
                    .flatMap(r -> r.users().stream())
                    .toList();

            if (jsonResource.stream()
                    .flatMap(r -> r.roles().stream())
                    .noneMatch(r -> StringUtils.equals(role.getId(), r.uuid()))) {
                if (ui != null) {
                    ui.error("Unable to alter role: role not found.");
                }
                log.error("Unable to alter role: role not found.");
                return;
            }

            if (jsonResource.stream()
                    .flatMap(r -> r.roles().stream())
                    .anyMatch(r -> !StringUtils.equals(r.uuid(), role.getId()) &&
                            StringUtils.equalsIgnoreCase(r.rolename(), role.getName()))) {
                if (ui != null) {
                    ui.error("Unable to alter role: another role with name %s exists.", role.getName());
                }
                log.errorf("Unable to alter role: another role with name %s exists.", role.getName());
                return;
            }

            // Role order is kept; only the matching role is rebuilt, keeping its UUID and created
            // date and getting a new modified date.
            var roles = jsonResource.stream()
                    .flatMap(r -> r.roles().stream())
                    .map(existingRole -> {
                        if (StringUtils.equals(role.getId(), existingRole.uuid())) {
                            // Add roles with updated names
                            var now = new Date();
                            return new InternalRoleResource(
                                    existingRole.uuid(),
                                    role.getName(),
                                    role.getNotes(),
                                    existingRole.createdDate(),
                                    now);
                        }
                        return existingRole;
                    })
                    .toList();

            userStore.persist(users, roles);
        } catch (Exception e) {
            if (ui != null) {
                ui.error("Error renaming role with ID %s to %s in %s", role.getId(), role.getName(), getProfileName());
            }
            log.errorf("Error renaming role %s to %s in %s", role.getId(), role.getName(), getProfileName(), e);
        } finally {
            userStore.getWriteLock().unlock();
        }
    }

    /**
     * Deletes a role by id and strips it from every user that holds it, persisting both lists in
     * one call. It requires the master node, and an unknown id throws IllegalArgumentException.
     * Unlike in addRole and alterRole, other failures propagate to the caller.
     */
    @Override
    public void removeRole(
        Role role,
        UICallback ui) throws Exception {

        var context = getContext();
        checkClusterStatus(context);

        userStore.getWriteLock().lock();
        try {

            var jsonResource = userStore.read();

            if (jsonResource.stream()
                    .flatMap(r -> r.roles().stream())
                    .noneMatch(r -> StringUtils.equals(r.uuid(), role.getId()))) {
                throw new IllegalArgumentException("Cannot remove role: role not found.");
            }

            // Update users that have this role
            var users = jsonResource.stream()
                    .flatMap(usersJsonResource -> usersJsonResource.users().stream())
                    .map(user -> {
                        // If user has role, remove role from user
                        if (user.hasRole(role)) {
                            // removeIf drops every copy of the UUID, so a record that lists it
                            // twice ends with none; only the changed users get a new modified
                            // date.
                            var newRoles = new ArrayList<>(user.roles());
                            newRoles.removeIf(r -> StringUtils.equals(r, role.getId()));
                            return new InternalUserResource.InternalUserBuilder()
                                    .copy(user)
                                    .setRoles(newRoles)
                                    .setLastModifiedDate(new Date())
                                    .build();
                        }
                        return user; // Otherwise return user as is, no changes needed
                    })
                    .toList();

            // Remove the role with this ID
            var roles = jsonResource.stream()
                    .flatMap(r -> r.roles().stream())
                    .filter(r -> !StringUtils.equals(r.uuid(), role.getId()))
                    .toList();

            // Users are rebuilt before the persist, so no persisted record still points at the
            // removed role's UUID.
            userStore.persist(users, roles);

        } finally {
            userStore.getWriteLock().unlock();
        }
    }
}
