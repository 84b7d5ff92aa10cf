/*
 * Implements a user source that keeps users and roles, scoped by a profile id, as records in the
 * gateway's local persistence store, together with each user's role mappings, contact details,
 * schedule adjustments and extra property values. Authentication finds a user record by username
 * or badge within the profile, checks lockout and the stored password hash, and then builds the
 * authenticated user from the child records read in the same session. Edits open a session,
 * create, update or delete the related records, and commit once at the end. Added and updated
 * users are also written to the gateway audit profile, and removing users or roles requires this
 * gateway to be the cluster master. Length, character-class, reuse and maximum-age password rules
 * come from the four constructor values.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BadgeAuthChallenge;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.authentication.records.InternalContactInfoRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalRoleRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalScheduleAdjustmentRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalUserExtraPropsRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalUserRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalUserRoleMapping;
import com.garvozo.ignition.gateway.cluster.ClusterNotMasterException;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.AbstractUserSourceProfile;
import com.garvozo.ignition.gateway.user.AuthenticatorFailoverMode;
import com.garvozo.ignition.gateway.user.PasswordExpiredException;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernel;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.ignition.gateway.web.util.ErrorMessageException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Level;
import org.jetbrains.annotations.NotNull;
import org.joda.time.DateTime;
import org.joda.time.Days;

import fenmevik.dataset.SFieldReference;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;
import fenmevik.dataset.SRecordInstance;
import fenmevik.utils.SException;

/**
 * <p>
 * The User Source Profile that stores users and roles in the internal database.
 * </p>
 *
 */
public class InternalUserSource extends AbstractUserSourceProfile {

    /**
     * How many earlier password hashes isReused compares against; zero or less turns the reuse
     * check off. It is also passed to setPasswordSha256 whenever a password is stored for an
     * existing or added user.
     */
    private final int pwdHistory;
    /**
     * Minimum password length checked first in validatePassword; a null password always fails this
     * check.
     */
    private final int pwdMinLength;
    /**
     * Number of character classes (lowercase, uppercase, digit, other) a password must contain,
     * from 0 to 4 in practice; zero or less disables the complexity check.
     */
    private final int pwdComplexity;
    /**
     * Maximum password age in whole calendar days, checked at login; zero or less disables expiry.
     */
    private final int pwdMaxAge;
    /**
     * Logger tagged with this profile's name, so messages from several internal sources can be
     * told apart.
     */
    private final LoggerEx log;

    public InternalUserSource(UserSourceProfileKernel delegate) {
        // Defaults keep no reuse history, require at least one character and at least one
        // character class, and never expire passwords.
        this(delegate, 0, 1, 1, 0);
    }

    public InternalUserSource(UserSourceProfileKernel kernel, int pwdHistory, int pwdMinLength, int pwdComplexity, int pwdMaxAge) {
        super(kernel);
        this.pwdHistory = pwdHistory;
        this.pwdMinLength = pwdMinLength;
        this.pwdComplexity = pwdComplexity;
        this.pwdMaxAge = pwdMaxAge;
        // The name is read once and captured, so the logger's context and identifying object both
        // carry the profile name.
        String name = getName();
        this.log = LoggerEx.newBuilder().mdcContext("profile", name).identObject(
            new Object() {
                public String profileName = name;
            }
        ).build("UserSource.Internal");
    }


    /**
     * Creates the "default" internal user source profile with a default user and role.
     *
     * @param context a context
     * @throws Exception a DB error
     */
    public static long createDefaultUserSource(GatewayContext context,
                                               String userSourceProfileName,
                                               String userSourceProfileDescription) throws Exception {
        // The literal defaults are used only when the resource bundle does not define the matching
        // key.
        String username = "admin";
        String password = "password";

        if (BundleUtil.get().isKeyPresent("AuthenticationManager.DefaultUsername")) {
            username = BundleUtil.get().getString("AuthenticationManager.DefaultUsername");
        }
        if (BundleUtil.get().isKeyPresent("AuthenticationManager.DefaultPassword")) {
            password = BundleUtil.get().getString("AuthenticationManager.DefaultPassword");
        }

        // The password is passed as plain text, so createFirstUser hashes it before storing it.
        return createFirstUser(context, userSourceProfileName, userSourceProfileDescription, username, password, false);
    }


    /**
     * Creates the records in dependency order (profile, then user, role and mapping), because the
     * user and role carry the profile id and the mapping needs both the user and role ids. Each id
     * comes from its own database sequence, and the new profile id is returned.
     */
    public static long createFirstUser(GatewayContext context,
                                       String userSourceProfileName,
                                       String userSourceProfileDescription,
                                       String username,
                                       String password,
                                       boolean preHashed) throws Exception {
        // Names are collected into a case-insensitive set, so a requested name that differs from
        // an existing one only in letter case still counts as taken.
        Set<String> existingNames = context.getLocalPersistenceInterface()
            .query(new SQuery<>(UserSourceProfileRecord.META))
            .stream()
            .map(UserSourceProfileRecord::getName)
            .collect(Collectors.toCollection(() -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)));

        int count = 0;
        // The suffix is appended to the already-suffixed name each time. With existing names
        // Default and Default_0, a request for default becomes default_0, which is taken, and then
        // default_0_1, which is free.
        while (existingNames.contains(userSourceProfileName) && count < Integer.MAX_VALUE) {
            userSourceProfileName = String.format("%s_%d", userSourceProfileName, count++);
        }

        UserSourceProfileRecord defaultProfile = context.getLocalPersistenceInterface()
            .createNew(UserSourceProfileRecord.META);

        long profileId = context.getLocalDBInterface().getSeq(UserSourceProfileRecord.Id.getSeqName());

        defaultProfile.setLong(UserSourceProfileRecord.Id, profileId);
        defaultProfile.setString(UserSourceProfileRecord.Name, userSourceProfileName);
        defaultProfile.setString(UserSourceProfileRecord.Description, userSourceProfileDescription);
        // The profile type is stored as the string INTERNAL, and the failover mode is fixed at
        // HARD for the first profile.
        defaultProfile.setString(UserSourceProfileRecord.Type, "INTERNAL");
        defaultProfile.setEnum(UserSourceProfileRecord.FailoverMode, AuthenticatorFailoverMode.HARD);

        context.getSchemaUpdater().ensureRecordExists(defaultProfile);

        InternalUserRecord userRecord = context.getLocalPersistenceInterface().createNew(InternalUserRecord.META);
        long userId = context.getLocalDBInterface().getSeq(InternalUserRecord.UserId.getSeqName());

        userRecord.setLong(InternalUserRecord.UserId, userId);
        userRecord.setString(InternalUserRecord.Username, username);
        // A pre-hashed value is stored unchanged, so its password date must be set here by hand;
        // setPasswordSha256 hashes a plain password and is given -1 for its history argument.
        if (preHashed) {
            userRecord.setString(InternalUserRecord.Password, password);
            userRecord.setLong(InternalUserRecord.PasswordDate, System.currentTimeMillis());
        } else {
            userRecord.setPasswordSha256(password, -1);
        }

        userRecord.setLong(InternalUserRecord.ProfileId, profileId);
        context.getSchemaUpdater().ensureRecordExists(userRecord);

        // The first user gets a role named Administrator through the mapping record created below.
        InternalRoleRecord defaultRole = context.getLocalPersistenceInterface().createNew(InternalRoleRecord.META);
        long roleId = context.getLocalDBInterface().getSeq(InternalRoleRecord.RoleId.getSeqName());
        defaultRole.setLong(InternalRoleRecord.RoleId, roleId);
        defaultRole.setLong(InternalRoleRecord.ProfileId, profileId);
        defaultRole.setString(InternalRoleRecord.Rolename, "Administrator");
        context.getSchemaUpdater().ensureRecordExists(defaultRole);

        InternalUserRoleMapping defaultMapping = context.getLocalPersistenceInterface()
            .createNew(InternalUserRoleMapping.META);

        defaultMapping.setLong(InternalUserRoleMapping.RoleId, roleId);
        defaultMapping.setLong(InternalUserRoleMapping.UserId, userId);
        context.getSchemaUpdater().ensureRecordExists(defaultMapping);

        return profileId;
    }


    /**
     * Returns null for a locked-out user, an unknown username or a wrong password, and returns a
     * fully populated user otherwise. Lockout is checked before any database work, using only the
     * username from the challenge.
     */
    private AuthenticatedUser authenticateUsernamePassword(AuthChallenge challenge) throws Exception {
        if (!challenge.containsUsernameAndPassword()) {
            throw new Exception("Authentication using username and password is required.");
        }

        String uname = (String) challenge.get(User.Username);
        if (isLockedOut(uname)) {
            LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG,
                String.format("User '%s' is locked out", uname)
            );
            return null;
        }

        // The session is only read from; the finally block rolls it back and closes it whatever
        // the outcome.
        PersistenceSession session = getContext().getPersistenceInterface().getSession();

        try {
            long profileId = getProfileId();
            SQuery<InternalUserRecord> findUser = new SQuery<>(InternalUserRecord.META)
                .eq(InternalUserRecord.Username, uname)
                .eq(InternalUserRecord.ProfileId, profileId);

            List<InternalUserRecord> users = session.query(findUser);

            if (users.isEmpty()) {
                return null; // No User found
            }

            // If several records share the username within the profile, only the first one the
            // query returns is checked.
            InternalUserRecord userRec = users.get(0);

            // May throw PasswordExpiredException when the password matches but is too old.
            if (isPasswordInvalid(userRec, challenge)) {
                return null;
            }

            List<String> roles = getRolesForUser(session, userRec);
            List<ContactInfo> contactInfo = getContactInfoForUser(session, userRec);
            List<ScheduleAdjustment> scheduleAdjustments = getScheduleAdjustmentsForUser(session, userRec);

            long userId = userRec.getUserId();
            String profileName = getName();

            BasicAuthenticatedUser user = new BasicAuthenticatedUser(
                profileName,
                userId,
                uname,
                roles
            ).setContactInfo(contactInfo)
                .setScheduleAdjustments(scheduleAdjustments);
            // Badge and the basic properties come from the user row itself; extended properties
            // come from the separate extra-properties records.
            user.set(User.Badge, userRec.getString(InternalUserRecord.Badge));
            loadUserProperties(userRec, user);
            loadExtendedUserProperties(session, userRec, user);

            return user;
        } catch (PasswordExpiredException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new Exception("Unexpected exception during internal authenticator authentication.", ex);
        } finally {
            session.rollback();
            session.close();
        }
    }


    /**
     * Returns true only when the password does not match. A matching but expired password throws
     * instead of returning, so callers never treat an expired password as plain invalid.
     */
    private boolean isPasswordInvalid(InternalUserRecord userRec, AuthChallenge challenge) throws PasswordExpiredException {
        String uname = userRec.getUsername();
        String pwd = (String) challenge.get(User.Password);

        if (!userRec.checkPassword(pwd)) {
            // Each mismatch is reported for lockout counting; a true result is logged as the user
            // now being locked out.
            if (notifyFailedAttempt(uname)) {
                LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG,
                    String.format("User '%s' is now locked out", uname)
                );
            }
            // Password did not match
            return true;
        } else if (pwdMaxAge > 0 && !"true".equals(challenge.getOrDefault(PWD_EXPIRATION_BYPASS))) {
            long pwdTimestamp = userRec.getLong(InternalUserRecord.PasswordDate);
            // A stored date of zero or less means no password date is known, so the age check is
            // skipped.
            if (pwdTimestamp > 0) {
                DateTime passwordCreatedOn = new DateTime(pwdTimestamp);
                DateTime now = DateTime.now();

                // Days are counted between local calendar dates in the default time zone, ignoring
                // the time of day. With a maximum age of 90, a password set 90 days ago still
                // passes and one set 91 days ago throws.
                int days = Days.daysBetween(passwordCreatedOn.toLocalDate(), now.toLocalDate()).getDays();
                if (days > pwdMaxAge) {
                    throw new PasswordExpiredException();
                }
            }
        }

        return false;
    }

    /**
     * Unlike the username path, the user must be found first, because the username needed for the
     * lockout check is only known from the record the badge matches.
     */
    private AuthenticatedUser authenticateBadge(AuthChallenge challenge) throws Exception {

        if (!BadgeAuthChallenge.containsBadge(challenge)) {
            throw new Exception("Authentication using badge is required.");
        }

        String badge = (String) challenge.get(User.Badge);
        PersistenceSession session = getContext().getPersistenceInterface().getSession();

        try {
            long profileId = getProfileId();
            SQuery<InternalUserRecord> findUser = new SQuery<>(InternalUserRecord.META)
                .eq(InternalUserRecord.Badge, badge)
                .eq(InternalUserRecord.ProfileId, profileId);

            List<InternalUserRecord> users = session.query(findUser);

            if (users.isEmpty()) {
                // A badge that matches no user, or more than one user in the profile,
                // authenticates nobody.
                return null; // No User found
            } else if (users.size() != 1) {
                LogUtil.logOncePerMinute(log, Level.WARN, Level.DEBUG,
                    String.format(
                        "User with badge '%s' is ambiguous - could be one of: %s",
                        badge,
                        users.stream()
                            .map(InternalUserRecord::getUsername)
                            .collect(Collectors.joining(", ", "'", "'"))
                    )
                );
                return null; // Ambiguous badge
            }

            InternalUserRecord userRec = users.get(0);

            String uname = userRec.getUsername();
            if (isLockedOut(uname)) {
                LogUtil.logOncePerMinute(log, Level.INFO, Level.DEBUG,
                    String.format("User '%s' is locked out", uname)
                );
                return null;
            }

            // A password is checked only when the challenge includes one, so a badge on its own is
            // enough to log in.
            if (challenge.contains(User.Password) &&
                (isPasswordInvalid(userRec, challenge))) {
                return null;
            }

            List<String> roles = getRolesForUser(session, userRec);
            List<ContactInfo> contactInfo = getContactInfoForUser(session, userRec);
            List<ScheduleAdjustment> scheduleAdjustments = getScheduleAdjustmentsForUser(session, userRec);

            long userId = userRec.getUserId();
            String profileName = getProfileName();

            BasicAuthenticatedUser user = new BasicAuthenticatedUser(
                profileName,
                userId,
                uname,
                roles
            ).setContactInfo(contactInfo)
                .setScheduleAdjustments(scheduleAdjustments);
            // The badge is taken from the challenge, which equals the stored badge because the
            // query matched on it.
            user.set(User.Badge, badge);
            loadUserProperties(userRec, user);
            loadExtendedUserProperties(session, userRec, user);

            return user;
        } catch (Exception ex) {
            throw new Exception("Unexpected exception during internal authenticator authentication.", ex);
        } finally {
            session.rollback();
            session.close();
        }
    }

    @Override
    public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
        // When a challenge holds both a username with password and a badge, the username path is
        // used.
        if (challenge.containsUsernameAndPassword()) {
            return authenticateUsernamePassword(challenge);
        } else if (BadgeAuthChallenge.containsBadge(challenge)) {
            return authenticateBadge(challenge);
        } else {
            throw new Exception("Authentication using badge or username and password is required.");
        }

    }

    @Override
    @NotNull
    public Collection<User> getUsers() throws Exception {
        PersistenceSession session = getContext().getPersistenceInterface().getSession();

        try {
            long profileId = getProfileId();
            List<InternalUserRecord> userRecords = session.query(
                new SQuery<>(InternalUserRecord.META)
                    .eq(InternalUserRecord.ProfileId, profileId));

            List<User> users = new ArrayList<>(userRecords.size());

            for (InternalUserRecord userRec : userRecords) {
                List<String> groups = getRolesForUser(session, userRec);
                List<ContactInfo> contactInfo = getContactInfoForUser(session, userRec);
                List<ScheduleAdjustment> scheduleAdjustments = getScheduleAdjustmentsForUser(session, userRec);

                // The username is not passed to the constructor; loadUserProperties sets it
                // afterwards.
                String profileName = getName();

                User user = new BasicUser(
                    profileName,
                    userRec.getUserId(),
                    groups
                ).setContactInfo(contactInfo)
                    .setScheduleAdjustments(scheduleAdjustments);
                user.set(User.Badge, userRec.getString(InternalUserRecord.Badge));

                loadUserProperties(userRec, user);
                // The cast lets the shared loader set extra property values on a plain user.
                loadExtendedUserProperties(session, userRec, (PropertySet) user);

                users.add(user);
            }

            return users;
        } finally {
            session.rollback();
            session.close();
        }
    }

    /**
     * Copies the basic columns of the user row onto the user object; Description is exposed as
     * Notes.
     */
    void loadUserProperties(InternalUserRecord userRec, User user) {
        user.set(User.Username, userRec.getUsername());
        user.set(User.FirstName, userRec.getString(InternalUserRecord.FirstName));
        user.set(User.LastName, userRec.getString(InternalUserRecord.LastName));
        user.set(User.Schedule, userRec.getString(InternalUserRecord.Schedule));
        user.set(User.Language, userRec.getString(InternalUserRecord.Language));
        user.set(User.Notes, userRec.getString(InternalUserRecord.Description));
    }

    /**
     * The join loads each mapping's role record, so the role name is read from the referenced
     * record rather than through a separate query per mapping.
     */
    List<String> getRolesForUser(PersistenceSession session, InternalUserRecord user) {
        List<String> roles = new ArrayList<>();
        List<InternalUserRoleMapping> mappings = session.query(
            new SQuery<>(InternalUserRoleMapping.META)
                .eq(InternalUserRoleMapping.UserId, user.getUserId())
                .join(InternalUserRoleMapping.Role));

        for (InternalUserRoleMapping mapping : mappings) {
            roles.add(((InternalRoleRecord)mapping.findReference(InternalUserRoleMapping.Role,
                SQueryMode.SBASIC)).getRolename());
        }
        return roles;
    }

    /**
     * Sorting ascending by Order returns contact entries in the sequence insertContactInfo
     * numbered them, starting at 0.
     */
    List<ContactInfo> getContactInfoForUser(PersistenceSession session, InternalUserRecord user) {
        List<ContactInfo> infos = new ArrayList<>();
        List<InternalContactInfoRecord> infoRecords = session.query(
            new SQuery<>(InternalContactInfoRecord.META)
                .eq(InternalContactInfoRecord.UserId, user.getUserId())
                .ascending(InternalContactInfoRecord.Order)
        );

        for (InternalContactInfoRecord record : infoRecords) {
            ContactInfo info = new ContactInfo(
                record.getString(InternalContactInfoRecord.ContactType),
                record.getString(InternalContactInfoRecord.Value)
            );
            infos.add(info);
        }

        return infos;
    }

    /**
     * Adjustments are returned in whatever order the query yields, since no ordering is requested.
     */
    List<ScheduleAdjustment> getScheduleAdjustmentsForUser(PersistenceSession session, InternalUserRecord user) {
        List<ScheduleAdjustment> list = new ArrayList<>();

        List<InternalScheduleAdjustmentRecord> records = session.query(
            new SQuery<>(InternalScheduleAdjustmentRecord.META)
                .eq(InternalScheduleAdjustmentRecord.UserId, user.getUserId())
        );

        for (InternalScheduleAdjustmentRecord record : records) {
            ScheduleAdjustment adjustment = new ScheduleAdjustment(
                record.getTimestamp(InternalScheduleAdjustmentRecord.StartDate),
                record.getTimestamp(InternalScheduleAdjustmentRecord.EndDate),
                record.getBoolean(InternalScheduleAdjustmentRecord.Available),
                record.getString(InternalScheduleAdjustmentRecord.Note)
            );

            list.add(adjustment);
        }

        return list;
    }

    /**
     * Stored values are strings; each is coerced to the type of the registered property with the
     * same key. Keys the manager does not know, such as a property that is no longer registered,
     * are skipped silently.
     */
    void loadExtendedUserProperties(PersistenceSession session, InternalUserRecord userRec, PropertySet user) {
        SQuery<InternalUserExtraPropsRecord> extraPropsQuery = new SQuery<>(InternalUserExtraPropsRecord.META)
            .eq(InternalUserExtraPropsRecord.UserId, userRec.getUserId());
        List<InternalUserExtraPropsRecord> extraProps = session.query(extraPropsQuery);

        for (InternalUserExtraPropsRecord extraProp : extraProps) {
            String key = extraProp.getString(InternalUserExtraPropsRecord.PropertyKey);
            String value = extraProp.getString(InternalUserExtraPropsRecord.PropertyValue);
            UserSourceManager manager = getManager();
            Property<?> prop = manager.findUserProperty(key);

            if (prop != null) {
                user.set(new PropertyValue((Property<Object>) prop, TypeUtilities.coerce(value, prop.getType())));
            }
        }
    }

    @Override
    @NotNull
    public Collection<String> getRoles() throws Exception {
        try {
            long profileId = getProfileId();
            SQuery<InternalRoleRecord> findRoles = new SQuery<>(InternalRoleRecord.META)
                .eq(InternalRoleRecord.ProfileId, profileId);

            List<InternalRoleRecord> roles = getContext().getPersistenceInterface().query(findRoles);
            List<String> rolesList = new ArrayList<>(roles.size());

            for (InternalRoleRecord role : roles) {
                rolesList.add(role.getRolename());
            }

            return rolesList;
        } catch (SException ex) {
            throw new Exception("Unexpected exception during internal group listing.", ex);
        }
    }

    @Override
    public String toString() {
        return "Internal User Source";
    }

    @Override
    public Set<UserSourceEditCapability> getEditFlags() {
        // Every edit capability is reported, since this source can add, change and remove both
        // users and roles.
        return EnumSet.allOf(UserSourceEditCapability.class);
    }

    @Override
    public String validatePassword(@Nonnull User user, String password) {
        if (password == null || password.length() < pwdMinLength) {
            return "PasswordValidation.TooShort";
        } else if (!isComplex(password)) {
            return "PasswordValidation.TooSimple";
        } else if (isReused(user, password)) {
            return "PasswordValidation.TooRecent";
        }

        return null;
    }

    /**
     * Each character marks one of four classes, and the number of distinct classes is compared
     * with the configured requirement. For Abc1 the count is 3, since there is lowercase,
     * uppercase and a digit but no other character, so it passes when the requirement is 3 and
     * fails when it is 4. Spaces, punctuation and letters with no case all count as other.
     */
    boolean isComplex(@Nonnull String password) {
        if (pwdComplexity > 0) {
            int lower = 0;
            int upper = 0;
            int digit = 0;
            int special = 0;
            for (int i = 0; i < password.length(); i++) {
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
            return lower + upper + digit + special >= pwdComplexity;
        }

        // Always valid if the complexity check isn't in force
        return true;
    }

    /**
     * A user without an id, such as one not yet stored, or an id with no matching record, is never
     * treated as reusing a password.
     */
    private boolean isReused(@Nonnull User user, @Nonnull String password) {
        if (pwdHistory <= 0) {
            return false;
        }

        // The id must be a Long here; any other type fails the cast.
        Long userId = (Long) user.getId();
        if (null != userId) {
            InternalUserRecord record = getContext().getPersistenceInterface().queryOne(
                new SQuery<>(InternalUserRecord.META)
                    .eq(InternalUserRecord.UserId, userId)
            );

            if (null != record) {

                List<String> list = record.getPasswordHistory();
                // Only the first pwdHistory entries of the stored history are compared; a shorter
                // history is checked in full.
                if (list.size() > pwdHistory) {
                    list = list.subList(0, pwdHistory);
                }

                for (String hashedPass : list) {
                    if (InternalUserRecord.checkPassword(password, hashedPass)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public void addUser(User user, UICallback ui) throws Exception {
        GatewayContext context = getContext();
        PersistenceInterface pi = context.getPersistenceInterface();

        // A profile name mismatch only produces a warning; the user is still added to this source.
        if (!user.getProfileName().equals(getProfileName())) {
            ui.warn("User source does not match user. Unexpected results may occur.");
        }

        try (PersistenceSession session = pi.getSession()) {

            String username = user.get(User.Username);

            long profileId = getProfileId();
            SQuery<InternalUserRecord> findExistingName = new SQuery<>(InternalUserRecord.META)
                .eq(InternalUserRecord.ProfileId, profileId)
                .eq(InternalUserRecord.Username, username);

            List<InternalUserRecord> duplicates = session.query(findExistingName);
            // Usernames must be unique within this profile; the comparison is whatever equality
            // the query performs.
            if (duplicates != null && !duplicates.isEmpty()) {
                throw new ErrorMessageException("Config.Users.DuplicateUsernameError");
            }

            InternalUserRecord userRec = pi.createNew(InternalUserRecord.META, session.getDataSet());
            userRec.setLong(InternalUserRecord.ProfileId, profileId);

            userRec.setString(InternalUserRecord.Username, username);
            userRec.setString(InternalUserRecord.FirstName, user.get(User.FirstName));
            userRec.setString(InternalUserRecord.LastName, user.get(User.LastName));
            userRec.setString(InternalUserRecord.Description, user.get(User.Notes));
            userRec.setString(InternalUserRecord.Badge, user.get(User.Badge));
            // Schedule and language fall back to an empty string when the user has no value for
            // them.
            userRec.setString(InternalUserRecord.Schedule, StringUtils.defaultString(user.getOrDefault(User.Schedule)));
            userRec.setString(InternalUserRecord.Language, StringUtils.defaultString(user.getOrDefault(User.Language)));
            // The password is hashed with the configured history size.
            userRec.setPasswordSha256(user.get(User.Password), pwdHistory);

            for (String group : user.getRoles()) {
                SQuery<InternalRoleRecord> query = new SQuery<>(InternalRoleRecord.META)
                    .eq(InternalRoleRecord.ProfileId, profileId)
                    .eq(InternalRoleRecord.Rolename, group);
                InternalRoleRecord roleRec = session.queryOne(query);
                // A role name that does not exist in this profile is reported to the UI and
                // skipped, so the rest of the user is still saved.
                if (roleRec == null) {
                    ui.warn("Group '%s' not found.", group);
                    continue;
                }
                InternalUserRoleMapping map = pi.createNew(InternalUserRoleMapping.META, session.getDataSet());
                map.setObject(InternalUserRoleMapping.Role, roleRec);
                map.setObject(InternalUserRoleMapping.User, userRec);
            }

            // Process Extra Props
            List<Pair<String, String>> extraProps = new ArrayList<>();


            // A row is written for every registered property, whether or not the user object holds
            // a value for it.
            for (ConfigurationProperty<?> extraProp : context.getUserSourceManager().getRegisteredUserProperties()) {
                InternalUserExtraPropsRecord extraPropRec =
                    pi.createNew(InternalUserExtraPropsRecord.META, session.getDataSet());
                extraPropRec.setObject(InternalUserExtraPropsRecord.User, userRec);
                extraPropRec.setString(InternalUserExtraPropsRecord.PropertyKey, extraProp.getName());
                String propValue = TypeUtilities.toString(user.get(extraProp));
                extraPropRec.setString(InternalUserExtraPropsRecord.PropertyValue, propValue);
                extraProps.add(Pair.of(extraProp.getName(), propValue));
            }

            // The audit field list starts with the contact pairs, then the extra properties; the
            // record's own columns are put in front of both by auditUserAction.
            List<Pair<String, String>> extraFields = insertContactInfo(user, pi, session, userRec);
            extraFields.addAll(extraProps);
            insertScheduleAdjustments(user, pi, session, userRec);

            auditUserAction("added", userRec, extraFields);
            session.commit();
        }

    }

    /**
     * Numbers the entries 0, 1, 2 and so on in list order, so reading them back sorted by Order
     * keeps the caller's order. Returns a modifiable list of type and value pairs, which callers
     * extend for auditing.
     */
    private static List<Pair<String, String>> insertContactInfo(User user,
                                                                PersistenceInterface pi,
                                                                PersistenceSession session,
                                                                InternalUserRecord userRec) {
        int sortOrder = 0;
        List<Pair<String, String>> contactInfos = new ArrayList<>();
        for (ContactInfo ci : user.getContactInfo()) {
            InternalContactInfoRecord ciRec = pi.createNew(InternalContactInfoRecord.META, session.getDataSet());
            ciRec.setReference(InternalContactInfoRecord.User, userRec);
            ciRec.setString(InternalContactInfoRecord.ContactType, ci.getContactType());
            ciRec.setString(InternalContactInfoRecord.Value, ci.getValue());
            ciRec.setInt(InternalContactInfoRecord.Order, sortOrder++);
            contactInfos.add(Pair.of(ci.getContactType(), ci.getValue()));
        }

        return contactInfos;
    }

    /**
     * Writes one adjustment record per entry, linked to the user record through its reference.
     */
    private static void insertScheduleAdjustments(User user,
                                                  PersistenceInterface pi,
                                                  PersistenceSession session,
                                                  InternalUserRecord userRec) {
        for (ScheduleAdjustment adj : user.getScheduleAdjustments()) {
            InternalScheduleAdjustmentRecord rec =
                pi.createNew(InternalScheduleAdjustmentRecord.META, session.getDataSet());

            rec.setReference(InternalScheduleAdjustmentRecord.User, userRec);
            rec.setTimestamp(InternalScheduleAdjustmentRecord.StartDate, adj.getStart());
            rec.setTimestamp(InternalScheduleAdjustmentRecord.EndDate, adj.getEnd());
            rec.setBoolean(InternalScheduleAdjustmentRecord.Available, adj.isAvailable());
            rec.setString(InternalScheduleAdjustmentRecord.Note, adj.getNote());
        }
    }

    /**
     * Maps a user object to the stored user id. Here it is the user's own id, which must be a
     * Long; the method is protected, so subclasses can resolve it another way.
     */
    protected Long findUserInternalId(PersistenceSession session, User user) {
        return (Long) user.getId();
    }

    @Override
    public void alterPassword(User user, String oldPassword, String newPassword) {
        PersistenceInterface pi = getContext().getPersistenceInterface();

        try (PersistenceSession session = pi.getSession()) {
            Long userId = findUserInternalId(session, user);

            if (userId == null) {
                throw new IllegalArgumentException("Cannot alter password: user not found.");
            }

            InternalUserRecord userRec = session.queryOne(new SQuery<>(InternalUserRecord.META)
                .eq(InternalUserRecord.UserId, userId));

            if (!userRec.checkPassword(oldPassword)) {
                throw new IllegalArgumentException("Current password is incorrect.");
            }

            // The new hash is stored with the configured history size before the commit.
            userRec.setPasswordSha256(newPassword, pwdHistory);

            session.commit();
        }
    }

    @Override
    public void alterUser(User user, UICallback ui) throws Exception {
        GatewayContext context = getContext();
        PersistenceInterface pi = context.getPersistenceInterface();

        try (PersistenceSession session = pi.getSession()) {
            Long userId = findUserInternalId(session, user);

            if (userId == null) {
                throw new IllegalArgumentException("Cannot alter user: user not found.");
            }

            InternalUserRecord userRec = session.queryOne(new SQuery<>(InternalUserRecord.META)
                .eq(InternalUserRecord.UserId, userId));

            userRec.setString(InternalUserRecord.Username, user.get(User.Username));
            userRec.setString(InternalUserRecord.FirstName, user.get(User.FirstName));
            userRec.setString(InternalUserRecord.LastName, user.get(User.LastName));
            userRec.setString(InternalUserRecord.Schedule, user.get(User.Schedule));
            userRec.setString(InternalUserRecord.Language, user.get(User.Language));
            userRec.setString(InternalUserRecord.Description, user.get(User.Notes));
            userRec.setString(InternalUserRecord.Badge, user.get(User.Badge));

            // The stored password is left unchanged unless the user object carries a new one.
            if (user.contains(User.Password)) {
                userRec.setPasswordSha256(user.get(User.Password), pwdHistory);
            }

            Collection<String> groups = user.getRoles();
            Set<String> existing = new HashSet<>();

            SQuery<InternalUserRoleMapping> findExistingGroups = new SQuery<>(InternalUserRoleMapping.META)
                .eq(InternalUserRoleMapping.UserId, userId);
            List<InternalUserRoleMapping> existingGroups = session.query(findExistingGroups);

            // Role mappings are reconciled by name. With existing roles A and B and requested
            // roles B and C, the A mapping is deleted, B is kept, and a mapping to C is created
            // below.
            for (InternalUserRoleMapping map : existingGroups) {
                String groupName = ((InternalRoleRecord) map.findReference(InternalUserRoleMapping.Role)).getRolename();
                existing.add(groupName);
                if (!groups.contains(groupName)) {
                    map.deleteRecord();
                }
            }

            for (String group : groups) {
                if (!existing.contains(group)) {
                    long profileId = getProfileId();
                    SQuery<InternalRoleRecord> findGroup = new SQuery<>(InternalRoleRecord.META)
                        .eq(InternalRoleRecord.ProfileId, profileId)
                        .eq(InternalRoleRecord.Rolename, group);
                    InternalRoleRecord groupRec = session.queryOne(findGroup);
                    // As in addUser, an unknown role name is warned about and skipped, and the
                    // remaining changes still go ahead.
                    if (groupRec == null) {
                        ui.warn("Group '%s' not found.", group);
                        continue;
                    }
                    InternalUserRoleMapping map = pi.createNew(InternalUserRoleMapping.META, session.getDataSet());
                    map.setObject(InternalUserRoleMapping.Role, groupRec);
                    map.setObject(InternalUserRoleMapping.User, userRec);
                }
            }

            List<Pair<String, String>> extraProps = new ArrayList<>();

            for (ConfigurationProperty<?> extraProp : context.getUserSourceManager().getRegisteredUserProperties()) {
                SQuery<InternalUserExtraPropsRecord> findExisting = new SQuery<>(InternalUserExtraPropsRecord.META)
                    .eq(InternalUserExtraPropsRecord.UserId, userId)
                    .eq(InternalUserExtraPropsRecord.PropertyKey, extraProp.getName());
                InternalUserExtraPropsRecord existingRec = session.queryOne(findExisting);

                String propValue = TypeUtilities.toString(user.get(extraProp));
                extraProps.add(Pair.of(extraProp.getName(), propValue));

                // Insert-or-update keyed by user id and property name, so properties registered
                // after the user was created get a row on the first edit.
                if (existingRec == null) {
                    InternalUserExtraPropsRecord extraPropRec =
                        pi.createNew(InternalUserExtraPropsRecord.META, session.getDataSet());
                    extraPropRec.setObject(InternalUserExtraPropsRecord.User, userRec);
                    extraPropRec.setString(InternalUserExtraPropsRecord.PropertyKey, extraProp.getName());
                    extraPropRec.setString(InternalUserExtraPropsRecord.PropertyValue, propValue);
                } else {
                    existingRec.setString(InternalUserExtraPropsRecord.PropertyValue, propValue);
                }
            }

            // Contact info and schedule adjustments are deleted and rewritten rather than matched,
            // which also renumbers the contact Order values from 0.
            deleteContactInfo(session, userId);
            List<Pair<String, String>> extraFields = insertContactInfo(user, pi, session, userRec);
            deleteScheduleAdjustments(session, userId);
            insertScheduleAdjustments(user, pi, session, userRec);
            extraFields.addAll(extraProps);


            // The UI message is sent before the commit, so it also appears if the commit then
            // fails.
            ui.info(BundleUtil.i18n(ui.getLocale(), "Authentication.UserEdited", user.get(User.Username)));
            auditUserAction("updated", userRec, extraFields);
            session.commit();
        }

    }

    /**
     * Does nothing unless a gateway audit profile is configured. Otherwise it adds the record's
     * valid, non-reference columns, minus any whose name contains password in any letter case and
     * sorted by column name, to the front of the given list, which is modified in place. The list
     * is then written as a single name=value string separated by commas.
     */
    private void auditUserAction(String action, PersistentRecord record, List<Pair<String, String>> fields) {
        AuditManager auditManager = getContext().getAuditManager();
        AuditProfile gatewayAuditProfile = auditManager.getGatewayAuditProfile();
        if (gatewayAuditProfile != null) {
            // Without a current audit context, the UNKNOWN context is used, so the entry is still
            // written.
            AuditContext auditContext = auditManager.getAuditContext().orElseGet(AuditContext.UNKNOWN);
            RecordMeta<?> recordMeta = record.getMeta();

            List<Pair<String, String>> tableValues = recordMeta.getFieldMetas()
                .stream()
                .filter(record::isValid)
                .filter(meta -> !(meta instanceof SFieldReference))
                .filter(field -> !field.getFieldName().toLowerCase().contains("password"))
                .map(meta -> Pair.of(meta.getFieldName(), TypeUtilities.toString(record.getObject(meta))))
                .sorted(Map.Entry.comparingByKey())
                .collect(Collectors.toList());

            fields.addAll(0, tableValues);

            gatewayAuditProfile.audit(
                auditContext.toRecordBuilder()
                    .setAction("gateway config " + action)
                    .setActionTarget("User (InternalUserRecord) - " + getName())
                    .setActionValue(fields.stream()
                        .map(pair -> pair.toString("%1$s=%2$s"))
                        .collect(Collectors.joining(", ")))
                    .build()
            );
        }
    }

    /**
     * Deletes every contact record for the user id; it is used both when replacing and when
     * removing a user.
     */
    private static void deleteContactInfo(PersistenceSession session, long userId) {
        SQuery<InternalContactInfoRecord> query = new SQuery<>(InternalContactInfoRecord.META)
            .eq(InternalContactInfoRecord.UserId, userId);

        List<InternalContactInfoRecord> existingCI = session.query(query);
        existingCI.forEach(SRecordInstance::deleteRecord);
    }

    /**
     * Deletes every schedule adjustment for the user id, in the same way as deleteContactInfo.
     */
    private static void deleteScheduleAdjustments(PersistenceSession session, long userId) {
        SQuery<InternalScheduleAdjustmentRecord> query = new SQuery<>(InternalScheduleAdjustmentRecord.META)
            .eq(InternalScheduleAdjustmentRecord.UserId, userId);

        List<InternalScheduleAdjustmentRecord> existing = session.query(query);
        existing.forEach(SRecordInstance::deleteRecord);
    }

    @Override
    public void removeUser(User user, UICallback ui) throws Exception {
        GatewayContext context = getContext();
        checkClusterStatus(context);
        PersistenceInterface pi = context.getPersistenceInterface();

        try (PersistenceSession session = pi.getSession()) {
            Long userId = findUserInternalId(session, user);

            // An unresolvable id and a missing record are reported with different messages, so
            // callers can tell which lookup failed.
            if (userId == null) {
                throw new IllegalArgumentException("Cannot remove user: user id not found.");
            }

            InternalUserRecord userRec = session.queryOne(new SQuery<>(InternalUserRecord.META)
                .eq(InternalUserRecord.UserId, userId));

            if (userRec == null) {
                throw new IllegalArgumentException("Cannot remove user: user not found.");
            }

            SQuery<InternalUserRoleMapping> findExistingGroups = new SQuery<>(InternalUserRoleMapping.META)
                .eq(InternalUserRoleMapping.UserId, userId);
            List<InternalUserRoleMapping> existingGroups = session.query(findExistingGroups);
            existingGroups.forEach(SRecordInstance::deleteRecord);

            SQuery<InternalUserExtraPropsRecord> findExisting = new SQuery<>(InternalUserExtraPropsRecord.META)
                .eq(InternalUserExtraPropsRecord.UserId, userId);
            List<InternalUserExtraPropsRecord> existingProps = session.query(findExisting);
            existingProps.forEach(SRecordInstance::deleteRecord);

            deleteContactInfo(session, userId);
            deleteScheduleAdjustments(session, userId);

            // The deletion notice is built from the record's key values while the record still
            // exists, then the row is deleted.
            pi.notifyRecordDeleted(userRec.getMeta(), new KeyValue(userRec));
            userRec.deleteRecord();

            session.commit();
            // The confirmation is sent only after the commit succeeds.
            ui.info(BundleUtil.get().getString(ui.getLocale(), "Config.Users.DeleteInfo", user.get(User.Username)));
        }
    }

    @Override
    public void addRole(String newName, UICallback ui) {
        PersistenceInterface pi = getContext().getPersistenceInterface();

        try (PersistenceSession session = pi.getSession()) {
            long profileId = getProfileId();
            InternalRoleRecord roleRec = pi.createNew(InternalRoleRecord.META, session.getDataSet());
            roleRec.setLong(InternalRoleRecord.ProfileId, profileId);
            roleRec.setString(InternalRoleRecord.Rolename, newName);
            pi.notifyRecordAdded(roleRec);

            session.commit();
        } catch (Exception e) {
            ui.error("Error adding role %s to %s", newName, getProfileName());
            log.errorf("Error adding role %s to %s", newName, getProfileName(), e);
        }
    }

    @Override
    public void renameRole(String oldName, String newName, UICallback ui) {
        PersistenceInterface pi = getContext().getPersistenceInterface();

        try (PersistenceSession session = pi.getSession()) {
            long profileId = getProfileId();
            SQuery<InternalRoleRecord> findRoleQuery = new SQuery<>(InternalRoleRecord.META)
                .eq(InternalRoleRecord.ProfileId, profileId)
                .eq(InternalRoleRecord.Rolename, oldName);

            InternalRoleRecord roleRec = session.queryOne(findRoleQuery);

            if (roleRec != null) {
                roleRec.setString(InternalRoleRecord.Rolename, newName);
                pi.notifyRecordUpdated(roleRec);
            } else {
                ui.error("Role not found.");
            }

            session.commit();
        } catch (Exception e) {
            ui.error(
                "Error renaming role %s to %s in %s",
                oldName,
                newName,
                getProfileName()
            );
            log.errorf("Error renaming role %s to %s in %s", oldName, newName, getProfileName(), e);
        }
    }

    @Override
    public void removeRole(String group, UICallback ui) throws Exception {
        GatewayContext context = getContext();
        checkClusterStatus(context);

        PersistenceInterface pi = context.getPersistenceInterface();

        try (PersistenceSession session = pi.getSession()) {
            long profileId = getProfileId();
            SQuery<InternalRoleRecord> findRoleQuery = new SQuery<>(InternalRoleRecord.META)
                .eq(InternalRoleRecord.ProfileId, profileId)
                .eq(InternalRoleRecord.Rolename, group);

            InternalRoleRecord roleRec = session.queryOne(findRoleQuery);

            if (roleRec != null) {
                SQuery<InternalUserRoleMapping> findMappingsQuery = new SQuery<>(InternalUserRoleMapping.META)
                    .eq(InternalUserRoleMapping.Role, roleRec);
                List<InternalUserRoleMapping> mappings = session.query(findMappingsQuery);
                mappings.forEach(SRecordInstance::deleteRecord);

                pi.notifyRecordDeleted(roleRec.getMeta(), new KeyValue(roleRec));
                roleRec.deleteRecord();
            }

            session.commit();
        }
    }

    /**
     * Throws a localized ClusterNotMasterException unless this gateway's redundancy manager
     * reports it is the master; removeUser and removeRole call it before opening a session.
     */
    private static void checkClusterStatus(GatewayContext context) throws ClusterNotMasterException {
        if (!context.getRedundancyManager().isMaster()) {
            throw new ClusterNotMasterException(BundleUtil.i18n("NonMasterEdit"));
        }
    }
}
