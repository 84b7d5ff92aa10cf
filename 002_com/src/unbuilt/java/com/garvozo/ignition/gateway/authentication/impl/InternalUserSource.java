/*
 * Keeps one profile's users, roles, user-to-role mappings, contact info, schedule adjustments and
 * extra user properties as records in the gateway's persistence layer, with user and role rows
 * scoped by the inherited profileId. Read paths open a session, query the user rows, and then
 * build each user from separate queries for roles, contact info, schedule adjustments and
 * registered extra properties. They roll the session back and close it. Write paths stage record
 * changes in one session's data set and commit once at the end. Passwords are stored and compared
 * as GatewayUtils.md5 hashes, so every write of the Password column and the authenticate lookup
 * must hash the same way.
 */
package com.garvozo.ignition.gateway.authentication.impl;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.CategorizedProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.BasicAuthenticatedUser;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.ContactInfo;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.user.UserSourceEditCapability;
import com.garvozo.ignition.common.user.schedule.ScheduleAdjustment;
import com.garvozo.ignition.gateway.authentication.records.InternalContactInfoRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalRoleRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalScheduleAdjustmentRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalUserExtraPropsRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalUserRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalUserRoleMapping;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.AbstractUserSourceProfile;
import com.garvozo.ignition.gateway.user.AuthenticatorFailoverMode;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
import com.garvozo.ignition.gateway.util.GatewayUtils;
import com.garvozo.ignition.gateway.web.util.ErrorMessageException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SQueryMode;
import fenmevik.utils.SException;

/**
 * Simple authentication source which stores user and group data in the local gateway database.
 */
public class InternalUserSource extends AbstractUserSourceProfile {
    /**
     * All four arguments go straight to the superclass; the inherited context, profileId and
     * profileName fields it sets are what every query and user object in this class is built from.
     */
    public InternalUserSource(GatewayContext context, long profileId, String profileName, long cacheTimeout) {
        super(context, profileId, profileName, cacheTimeout);
    }

    /**
     * Create a pre-configured default user source profile for this type.
     */
    public static long createDefaultUserSource(GatewayContext context) throws Exception {
        // Builds a profile record of type INTERNAL with HARD failover, then one user and one role
        // under it, and maps that user to that role. The profile id is drawn from the sequence
        // first, because the user and role records both store it as their ProfileId.
        UserSourceProfileRecord defaultProfile = context.getLocalPersistenceInterface().createNew(UserSourceProfileRecord.META);
        long profileId = context.getLocalDBInterface().getSeq(UserSourceProfileRecord.Id.getSeqName());

        defaultProfile.setLong(UserSourceProfileRecord.Id, profileId);
        defaultProfile.setString(UserSourceProfileRecord.Name, "default");
        defaultProfile.setString(UserSourceProfileRecord.Description, "This is the default and always present internal authentication profile.");
        defaultProfile.setString(UserSourceProfileRecord.Type, "INTERNAL");
        defaultProfile.setEnum(UserSourceProfileRecord.FailoverMode, AuthenticatorFailoverMode.HARD);

        // Each record goes to the schema updater's ensureRecordExists in dependency order:
        // profile, then the user and role that carry profileId, then the mapping that carries both
        // their ids.
        context.getSchemaUpdater().ensureRecordExists(defaultProfile);

        // We have to create a user/group also:
        String defaultUsername = "admin";
        String defaultPassword = "password";

        // The literal default credentials above are fallbacks only; each is replaced when the
        // resource bundle defines the matching AuthenticationManager key.
        BundleUtil bu = BundleUtil.get();
        if (bu.isKeyPresent("AuthenticationManager.DefaultUsername")) {
            defaultUsername = bu.getString("AuthenticationManager.DefaultUsername");
        }
        if (bu.isKeyPresent("AuthenticationManager.DefaultPassword")) {
            defaultPassword = bu.getString("AuthenticationManager.DefaultPassword");
        }

        InternalUserRecord defaultUser = context.getLocalPersistenceInterface().createNew(InternalUserRecord.META);
        long userId = context.getLocalDBInterface().getSeq(InternalUserRecord.UserId.getSeqName());
        defaultUser.setLong(InternalUserRecord.UserId, userId);
        defaultUser.setString(InternalUserRecord.Username, defaultUsername);
        // The password column holds the md5 hash, the same transform authenticate applies to the
        // challenge password before matching, so the default login works only while both sides
        // hash identically.
        defaultUser.setString(InternalUserRecord.Password, GatewayUtils.md5(defaultPassword));
        defaultUser.setLong(InternalUserRecord.ProfileId, profileId);

        context.getSchemaUpdater().ensureRecordExists(defaultUser);

        InternalRoleRecord defaultRole = context.getLocalPersistenceInterface().createNew(InternalRoleRecord.META);
        long roleId = context.getLocalDBInterface().getSeq(InternalRoleRecord.RoleId.getSeqName());
        defaultRole.setLong(InternalRoleRecord.RoleId, roleId);
        defaultRole.setLong(InternalRoleRecord.ProfileId, profileId);
        defaultRole.setString(InternalRoleRecord.Rolename, "Administrator");
        context.getSchemaUpdater().ensureRecordExists(defaultRole);

        // The mapping gets no sequence id of its own; it is identified purely by the roleId and
        // userId drawn above.
        InternalUserRoleMapping defaultMapping = context.getLocalPersistenceInterface().createNew(InternalUserRoleMapping.META);
        defaultMapping.setLong(InternalUserRoleMapping.RoleId, roleId);
        defaultMapping.setLong(InternalUserRoleMapping.UserId, userId);

        context.getSchemaUpdater().ensureRecordExists(defaultMapping);
        // The caller receives the new profile id, the value every user and role row created here
        // was tagged with.
        return profileId;
    }

    /**
     * A match needs username, hashed password and profileId to agree in one query, so a wrong
     * password and an unknown user are indistinguishable and both yield null rather than an
     * exception. Challenges without both username and password are rejected outright.
     */
    @Override
    public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
        if (!challenge.containsUsernameAndPassword()) {
            throw new Exception("Authentication using username and password is required.");
        }

        String uname = challenge.get(User.Username);
        String pwd = challenge.get(User.Password);

        PersistenceSession session = context.getPersistenceInterface().getSession();
        try {
            SQuery<InternalUserRecord> findUser =
                    new SQuery<>(InternalUserRecord.META).eq(InternalUserRecord.Username, uname).eq(InternalUserRecord.Password, GatewayUtils.md5(pwd))
                            .eq(InternalUserRecord.ProfileId, profileId);

            // The query runs against a session, and the role, contact and property lookups below
            // reuse that same session.
            List<InternalUserRecord> users = session.query(findUser);

            // If more than one row matches, only the first is used; an empty result falls through
            // to the null return.
            if (users.size() > 0) {
                InternalUserRecord userRec = users.get(0);

                List<String> roles = getRolesForUser(session, userRec);
                List<ContactInfo> contactInfo = getContactInfoForUser(session, userRec);
                List<ScheduleAdjustment> scheduleAdjustments = getScheduleAdjustmentsForUser(session, userRec);

                long userId = userRec.getUserId();
                BasicAuthenticatedUser user = new BasicAuthenticatedUser(
                        profileName, userId, uname, roles)
                        .setContactInfo(contactInfo)
                        .setScheduleAdjustments(scheduleAdjustments);

                // Basic columns are loaded first and registered extra properties second, both onto
                // the same user object before it is returned.
                loadUserProperties(userRec, user);
                loadExtendedUserProperties(session, userRec, user);
                return user;
            } else {
                return null;
            }
        } catch (Exception ex) {
            throw new Exception("Unexpected exception during internal authenticator authentication.", ex);
        } finally {
            // The session is only read from here, so it is rolled back instead of committed, on
            // success and failure alike, before being closed.
            session.rollback();
            session.close();
        }
    }

    /**
     * Returns every user row with this profileId, each assembled with its roles, contact info,
     * schedule adjustments and properties. A profile with no users yields an empty list. Each user
     * costs three further queries plus one for extra properties.
     */
    @Override
    public Collection<User> getUsers() {
        PersistenceSession session = context.getPersistenceInterface().getSession();
        try {
            List<InternalUserRecord> userRecords = session.query(new SQuery<>(InternalUserRecord.META).eq(InternalUserRecord.ProfileId, profileId));
            List<User> users = new ArrayList<>(userRecords.size());
            for (InternalUserRecord userRec : userRecords) {
                List<String> groups = getRolesForUser(session, userRec);
                List<ContactInfo> contactInfo = getContactInfoForUser(session, userRec);
                List<ScheduleAdjustment> scheduleAdjustments = getScheduleAdjustmentsForUser(session, userRec);

                // Unlike authenticate, the BasicUser constructor gets no username; it is filled in
                // by loadUserProperties below.
                User user = new BasicUser(profileName, userRec.getUserId(), groups)
                        .setContactInfo(contactInfo)
                        .setScheduleAdjustments(scheduleAdjustments);

                loadUserProperties(userRec, user);
                loadExtendedUserProperties(session, userRec, user);
                users.add(user);
            }

            return users;
        } finally {
            // As in authenticate, nothing is written, so the session is rolled back and closed
            // rather than committed.
            session.rollback();
            session.close();
        }
    }

    /**
     * Copies the plain columns onto the user; the Description column becomes the Notes property,
     * and the password hash is not copied.
     */
    protected void loadUserProperties(InternalUserRecord userRec, User user) {
        user.set(User.Username, userRec.getUsername());
        user.set(User.FirstName, (userRec.getString(InternalUserRecord.FirstName)));
        user.set(User.LastName, (userRec.getString(InternalUserRecord.LastName)));
        user.set(User.Schedule, (userRec.getString(InternalUserRecord.Schedule)));
        user.set(User.Language, (userRec.getString(InternalUserRecord.Language)));
        user.set(User.Notes, (userRec.getString(InternalUserRecord.Description)));
    }

    /**
     * Looks up mappings by user id with the role record joined in, then reads each role's name
     * through findReference in SBASIC mode. A user with no mappings gets an empty list.
     */
    protected List<String> getRolesForUser(PersistenceSession session, InternalUserRecord user) {
        List<String> roles = new ArrayList<>();

        List<InternalUserRoleMapping> mappings = session.query(new SQuery<>(InternalUserRoleMapping.META)
                .eq(InternalUserRoleMapping.UserId, user.getUserId())
                .join(InternalUserRoleMapping.Role));

        for (InternalUserRoleMapping mapping : mappings) {
            roles.add(mapping.findReference(InternalUserRoleMapping.Role, SQueryMode.SBASIC).getRolename());
        }
        return roles;
    }

    /**
     * Sorted ascending on the Order column, which insertContactInfo fills with 0, 1, 2 and so on,
     * so entries come back in the order they were saved.
     */
    protected List<ContactInfo> getContactInfoForUser(PersistenceSession session, InternalUserRecord user) {
        List<ContactInfo> infos = new ArrayList<>();

        List<InternalContactInfoRecord> infoRecords = session.query(new SQuery<>(InternalContactInfoRecord.META)
                .eq(InternalContactInfoRecord.UserId, user.getUserId())
                .ascending(InternalContactInfoRecord.Order));
        for (InternalContactInfoRecord record : infoRecords) {
            ContactInfo info = new ContactInfo(
                    record.getString(InternalContactInfoRecord.ContactType),
                    record.getString(InternalContactInfoRecord.Value));
            infos.add(info);
        }

        return infos;
    }

    /**
     * One ScheduleAdjustment is built per stored row, from its start and end timestamps,
     * availability flag and note; no sort order is requested.
     */
    protected List<ScheduleAdjustment> getScheduleAdjustmentsForUser(PersistenceSession session, InternalUserRecord user) {
        List<ScheduleAdjustment> list = new ArrayList<>();
        List<InternalScheduleAdjustmentRecord> records = session.query(new SQuery<>(InternalScheduleAdjustmentRecord.META)
                .eq(InternalScheduleAdjustmentRecord.UserId, user.getUserId()));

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
     * Loads the stored values of registered extra user properties into the given property set.
     */
    protected void loadExtendedUserProperties(PersistenceSession session, InternalUserRecord userRec, PropertySet user) {
        // Each stored row is a key/value string pair for this user id.
        SQuery<InternalUserExtraPropsRecord> extraPropsQuery =
                new SQuery<>(InternalUserExtraPropsRecord.META).eq(InternalUserExtraPropsRecord.UserId, userRec.getUserId());
        List<InternalUserExtraPropsRecord> extraProps = session.query(extraPropsQuery);
        for (InternalUserExtraPropsRecord extraProp : extraProps) {
            String key = extraProp.getString(InternalUserExtraPropsRecord.PropertyKey);
            String value = extraProp.getString(InternalUserExtraPropsRecord.PropertyValue);
            // Keys are resolved against the inherited manager's registered properties; a row whose
            // key finds no property is skipped, so stale keys never reach the user.
            Property<?> prop = manager.findUserProperty(key);
            if (prop != null) {
                // The stored string is converted with TypeUtilities.coerce to the property's
                // declared type; the unchecked cast lets the coerced Object be paired with the
                // found property.
                user.set(new PropertyValue<Object>((Property<Object>) prop, TypeUtilities.coerce(value, prop.getType())));
            }
        }
    }


    /**
     * Lists the names of every role row tagged with this profileId, querying the persistence
     * interface directly instead of through a session. An SException is rethrown wrapped with its
     * cause.
     */
    @Override
    public Collection<String> getRoles() throws Exception {
        try {
            SQuery<InternalRoleRecord> findRoles = new SQuery<>(InternalRoleRecord.META)
                    .eq(InternalRoleRecord.ProfileId, profileId);

            List<InternalRoleRecord> roles = context.getPersistenceInterface().query(findRoles);
            List<String> rolesList = new ArrayList<>(roles.size());
            //noinspection ForLoopReplaceableByForEach
            for (int i = 0; i < roles.size(); i++) {
                rolesList.add(roles.get(i).getRolename());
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

    /**
     * Every UserSourceEditCapability is reported, matching the add, alter and remove methods for
     * users and roles that follow.
     */
    @Override
    public Set<UserSourceEditCapability> getEditFlags() {
        return EnumSet.allOf(UserSourceEditCapability.class);
    }

    /**
     * Adds the user and all dependent rows within one session, committed only after every record
     * has been staged. An exception before commit skips it, since the finally block only closes
     * the session.
     */
    @Override
    public void addUser(User user, UICallback ui) throws Exception {
        PersistenceInterface pi = context.getPersistenceInterface();
        PersistenceSession session = pi.getSession();
        try {
            String username = user.get(User.Username);

            // Check if the username is a duplicate within this user source.
            SQuery<InternalUserRecord> findExistingName = new SQuery<InternalUserRecord>(InternalUserRecord.META)
                    .eq(InternalUserRecord.ProfileId, profileId)
                    .eq(InternalUserRecord.Username, username);

            // A username already present in this profile aborts with an ErrorMessageException
            // carrying a bundle key; the same name in another profile does not count.
            List<InternalUserRecord> duplicates = session.query(findExistingName);
            if (duplicates != null && duplicates.size() > 0) {
                throw new ErrorMessageException("Config.Users.DuplicateUsernameError");
            }

            // Creating the record in the session's data set is what makes it part of the commit at
            // the end of this method.
            InternalUserRecord userRec = pi.createNew(InternalUserRecord.META, session.getDataSet());
            userRec.setLong(InternalUserRecord.ProfileId, profileId);
            userRec.setString(InternalUserRecord.Username, username);
            userRec.setString(InternalUserRecord.FirstName, (user.get(User.FirstName)));
            userRec.setString(InternalUserRecord.LastName, (user.get(User.LastName)));
            userRec.setString(InternalUserRecord.Description, (user.get(User.Notes)));
            // Schedule and Language use getOrDefault here, so an unset value is stored as the
            // property default rather than as whatever get returns.
            userRec.setString(InternalUserRecord.Schedule, (user.getOrDefault(User.Schedule)));
            userRec.setString(InternalUserRecord.Language, (user.getOrDefault(User.Language)));
            userRec.setString(InternalUserRecord.Password, GatewayUtils.md5(user.get(User.Password)));

            // Role names are looked up within this profile. A name with no role row produces a UI
            // warning and the user is still added without it; for example, roles [Admin, Missing]
            // map only Admin when just Admin exists.
            for (String group : user.getRoles()) {
                SQuery<InternalRoleRecord> query = new SQuery<InternalRoleRecord>(InternalRoleRecord.META)
                        .eq(InternalRoleRecord.ProfileId, profileId)
                        .eq(InternalRoleRecord.Rolename, group);

                InternalRoleRecord roleRec = session.queryOne(query);
                if (roleRec == null) {
                    ui.warn("Group '%s' not found.", group);
                } else {
                    // The mapping is linked to the role and user through their record objects
                    // rather than through explicit ids.
                    InternalUserRoleMapping map = pi.createNew(InternalUserRoleMapping.META, session.getDataSet());
                    map.setObject(InternalUserRoleMapping.Role, roleRec);
                    map.setObject(InternalUserRoleMapping.User, userRec);
                }
            }

            // A row is written for every registered extra property, whether or not the user holds
            // a value, with the value converted to a string via TypeUtilities.toString.
            for (CategorizedProperty<?> extraProp : context.getUserSourceManager().getRegisteredUserProperties()) {
                InternalUserExtraPropsRecord extraPropRec = pi.createNew(InternalUserExtraPropsRecord.META, session.getDataSet());
                extraPropRec.setObject(InternalUserExtraPropsRecord.User, userRec);
                extraPropRec.setString(InternalUserExtraPropsRecord.PropertyKey, extraProp.getName());
                extraPropRec.setString(InternalUserExtraPropsRecord.PropertyValue, TypeUtilities.toString(user.get(extraProp)));
            }

            insertContactInfo(user, pi, session, userRec);
            insertScheduleAdjustments(user, pi, session, userRec);
            session.commit();
        } finally {
            session.close();
        }
    }

    /**
     * Stages one contact record per entry, linked by reference to userRec. sortOrder starts at 0
     * and rises by one per entry, so three entries get 0, 1 and 2, the order getContactInfoForUser
     * sorts on.
     */
    void insertContactInfo(User user, PersistenceInterface pi, PersistenceSession session, InternalUserRecord userRec) {
        int sortOrder = 0;

        for (ContactInfo ci : user.getContactInfo()) {
            InternalContactInfoRecord ciRec = pi.createNew(InternalContactInfoRecord.META, session.getDataSet());
            ciRec.setReference(InternalContactInfoRecord.User, userRec);
            ciRec.setString(InternalContactInfoRecord.ContactType, ci.getContactType());
            ciRec.setString(InternalContactInfoRecord.Value, ci.getValue());
            ciRec.setInt(InternalContactInfoRecord.Order, sortOrder++);
        }
    }

    /**
     * Stages one schedule adjustment record per entry, copying start, end, availability and note;
     * nothing is committed here, the caller commits.
     */
    private void insertScheduleAdjustments(User user, PersistenceInterface pi, PersistenceSession session, InternalUserRecord userRec) {
        for (ScheduleAdjustment adj : user.getScheduleAdjustments()) {
            InternalScheduleAdjustmentRecord rec = pi.createNew(InternalScheduleAdjustmentRecord.META, session.getDataSet());
            rec.setReference(InternalScheduleAdjustmentRecord.User, userRec);
            rec.setTimestamp(InternalScheduleAdjustmentRecord.StartDate, adj.getStart());
            rec.setTimestamp(InternalScheduleAdjustmentRecord.EndDate, adj.getEnd());
            rec.setBoolean(InternalScheduleAdjustmentRecord.Available, adj.isAvailable());
            rec.setString(InternalScheduleAdjustmentRecord.Note, adj.getNote());
        }
    }

    /**
     * Find the persistence id for the user, taken from the user's id.
     */
    protected Long findUserInternalId(PersistenceSession session, User user) {
        return (Long) user.getId();
    }

    /**
     * Overwrites the user row and reconciles all dependent data in one session, posting a UI info
     * message and then committing.
     */
    @Override
    public void alterUser(User user, UICallback ui) throws Exception {
        PersistenceInterface pi = context.getPersistenceInterface();
        PersistenceSession session = pi.getSession();
        try {

            Long userId = findUserInternalId(session, user);
            if (userId == null) {
                throw new IllegalArgumentException("Cannot alter user: user not found.");
            }

            InternalUserRecord userRec =
                    session.queryOne(new SQuery<>(InternalUserRecord.META).eq(InternalUserRecord.UserId, userId));
            // Schedule and Language use plain get here, unlike the getOrDefault used when adding a
            // user.
            userRec.setString(InternalUserRecord.Username, user.get(User.Username));
            userRec.setString(InternalUserRecord.FirstName, user.get(User.FirstName));
            userRec.setString(InternalUserRecord.LastName, user.get(User.LastName));
            userRec.setString(InternalUserRecord.Schedule, user.get(User.Schedule));
            userRec.setString(InternalUserRecord.Language, user.get(User.Language));
            userRec.setString(InternalUserRecord.Description, user.get(User.Notes));

            // The stored hash changes only when the incoming user carries a Password value;
            // otherwise the current password stays.
            if (user.contains(User.Password)) {
                userRec.setString(InternalUserRecord.Password, GatewayUtils.md5(user.get(User.Password)));
            }

            // Rebuild the group mappings
            Collection<String> groups = user.getRoles();
            Set<String> existing = new HashSet<>();

            SQuery<InternalUserRoleMapping> findExistingGroups = new SQuery<>(InternalUserRoleMapping.META)
                    .eq(InternalUserRoleMapping.UserId, userId);
            List<InternalUserRoleMapping> existingGroups = session.query(findExistingGroups);
            for (InternalUserRoleMapping map : existingGroups) {
                String groupName = map.findReference(InternalUserRoleMapping.Role).getRolename();
                // Every stored name goes into existing, even ones being deleted, so the loop below
                // never recreates a mapping for a name it saw here.
                existing.add(groupName);
                if (!groups.contains(groupName)) {
                    // We have to remove this mapping since it's not in the new list:
                    map.deleteRecord();
                }
            }

            // Create mappings for all the groups that didn't exist:
            for (String group : groups) {
                // Only names absent from the stored mappings reach the lookup; a name with no role
                // row in this profile yields a warning instead of a mapping.
                if (!existing.contains(group)) {
                    SQuery<InternalRoleRecord> findGroup =
                            new SQuery<InternalRoleRecord>(InternalRoleRecord.META).eq(InternalRoleRecord.ProfileId, profileId)
                                    .eq(InternalRoleRecord.Rolename, group);
                    InternalRoleRecord groupRec = session.queryOne(findGroup);

                    if (groupRec == null) {
                        ui.warn("Group '%s' not found.", group);
                    } else {
                        InternalUserRoleMapping map = pi.createNew(InternalUserRoleMapping.META, session.getDataSet());
                        map.setObject(InternalUserRoleMapping.Role, groupRec);
                        map.setObject(InternalUserRoleMapping.User, userRec);
                    }
                }
            }

            // Registered extra properties are upserted one at a time: a missing row for the user
            // id and key is created, an existing one has only its value replaced.
            for (CategorizedProperty<?> extraProp : context.getUserSourceManager().getRegisteredUserProperties()) {
                SQuery<InternalUserExtraPropsRecord> findExisting = new SQuery<>(InternalUserExtraPropsRecord.META);
                findExisting.eq(InternalUserExtraPropsRecord.UserId, userId);
                findExisting.eq(InternalUserExtraPropsRecord.PropertyKey, extraProp.getName());
                InternalUserExtraPropsRecord existingRec = session.queryOne(findExisting);
                if (existingRec == null) {
                    InternalUserExtraPropsRecord extraPropRec = pi.createNew(InternalUserExtraPropsRecord.META, session.getDataSet());
                    extraPropRec.setObject(InternalUserExtraPropsRecord.User, userRec);
                    extraPropRec.setString(InternalUserExtraPropsRecord.PropertyKey, extraProp.getName());
                    extraPropRec.setString(InternalUserExtraPropsRecord.PropertyValue, TypeUtilities.toString(user.get(extraProp)));
                } else {
                    existingRec.setString(InternalUserExtraPropsRecord.PropertyValue, TypeUtilities.toString(user.get(extraProp)));
                }
            }

            // Contact info and schedule adjustments are replaced wholesale, deleted and then
            // reinserted, so contact order numbers restart at 0 on every edit.
            deleteContactInfo(session, userId);
            insertContactInfo(user, pi, session, userRec);

            deleteScheduleAdjustments(session, userId);
            insertScheduleAdjustments(user, pi, session, userRec);

            // Success!
            String message = BundleUtil.__(ui.getLocale(), "Authentication.UserEdited", user.get(User.Username));
            ui.info(message);
            session.commit();
        } finally {
            session.close();
        }
    }

    /**
     * Queries every contact record for the user id and calls deleteRecord on each, inside the
     * caller's session so the removal lands with the caller's commit.
     */
    private void deleteContactInfo(PersistenceSession session, long userId) {
        SQuery<InternalContactInfoRecord> query = new SQuery<>(InternalContactInfoRecord.META)
                .eq(InternalContactInfoRecord.UserId, userId);
        List<InternalContactInfoRecord> existingCI = session.query(query);
        for (InternalContactInfoRecord rec : existingCI) {
            rec.deleteRecord();
        }
    }

    /**
     * Mirrors deleteContactInfo for schedule adjustment records of the same user id.
     */
    private void deleteScheduleAdjustments(PersistenceSession session, long userId) {
        SQuery<InternalScheduleAdjustmentRecord> query = new SQuery<>(InternalScheduleAdjustmentRecord.META)
                .eq(InternalScheduleAdjustmentRecord.UserId, userId);

        List<InternalScheduleAdjustmentRecord> existing = session.query(query);
        for (InternalScheduleAdjustmentRecord rec : existing) {
            rec.deleteRecord();
        }
    }

    /**
     * Removes the user and every dependent row in one session. A null id and a missing user record
     * fail with different messages.
     */
    @Override
    public void removeUser(User user, UICallback ui) throws Exception {
        PersistenceInterface pi = context.getPersistenceInterface();
        PersistenceSession session = pi.getSession();
        try {
            // Locate the user record
            Long userId = findUserInternalId(session, user);
            if (userId == null) {
                throw new IllegalArgumentException("Cannot remove user: user id not found.");
            }

            InternalUserRecord userRec = session.queryOne(new SQuery<>(InternalUserRecord.META).eq(InternalUserRecord.UserId, userId));
            if (userRec == null) {
                throw new IllegalArgumentException("Cannot remove user: user not found.");
            }

            // Delete the group mappings
            SQuery<InternalUserRoleMapping> findExistingGroups = new SQuery<>(InternalUserRoleMapping.META)
                    .eq(InternalUserRoleMapping.UserId, userId);
            List<InternalUserRoleMapping> existingGroups = session.query(findExistingGroups);
            for (InternalUserRoleMapping map : existingGroups) {
                map.deleteRecord();
            }

            // Delete extended properties
            SQuery<InternalUserExtraPropsRecord> findExisting = new SQuery<InternalUserExtraPropsRecord>(InternalUserExtraPropsRecord.META);
            findExisting.eq(InternalUserExtraPropsRecord.UserId, userId);
            List<InternalUserExtraPropsRecord> existingProps = session.query(findExisting);
            for (InternalUserExtraPropsRecord record : existingProps) {
                record.deleteRecord();
            }

            deleteContactInfo(session, userId);
            deleteScheduleAdjustments(session, userId);

            userRec.deleteRecord();

            // The deletion message is built and shown only after the commit, so it is never posted
            // when the commit throws.
            session.commit();

            BundleUtil bu = BundleUtil.get();
            String message = bu.getString(ui.getLocale(), "Config.Users.DeleteInfo", user.get(User.Username));

            ui.info(message);
        } finally {
            session.close();
        }
    }

    /**
     * Stages a single role row for this profile with the given name and commits it.
     */
    @Override
    public void addRole(String newName, UICallback ui) throws Exception {
        PersistenceInterface pi = context.getPersistenceInterface();
        PersistenceSession session = pi.getSession();
        try {
            InternalRoleRecord roleRec = pi.createNew(InternalRoleRecord.META, session.getDataSet());
            roleRec.setLong(InternalRoleRecord.ProfileId, profileId);
            roleRec.setString(InternalRoleRecord.Rolename, newName);

            session.commit();
        } finally {
            session.close();
        }
    }

    /**
     * Renames the matching role in this profile. Mappings store the role id rather than its name,
     * so users keep the role across the rename. When no role matches, an error goes to the UI and
     * the commit that follows writes nothing.
     */
    @Override
    public void renameRole(String oldName, String newName, UICallback ui) throws Exception {
        PersistenceInterface pi = context.getPersistenceInterface();
        PersistenceSession session = pi.getSession();
        try {
            SQuery<InternalRoleRecord> findRoleQuery = new SQuery<>(InternalRoleRecord.META)
                    .eq(InternalRoleRecord.ProfileId, profileId)
                    .eq(InternalRoleRecord.Rolename, oldName);

            InternalRoleRecord roleRec = session.queryOne(findRoleQuery);
            if (roleRec != null) {
                roleRec.setString(InternalRoleRecord.Rolename, newName);
            } else {
                ui.error("Role not found.");
            }

            session.commit();
        } finally {
            session.close();
        }
    }

    /**
     * Deletes every mapping that references the role, found through the role record itself, and
     * then the role. A name with no matching role changes nothing and the empty session is
     * committed.
     */
    @Override
    public void removeRole(String group, UICallback ui) throws Exception {
        PersistenceInterface pi = context.getPersistenceInterface();
        PersistenceSession session = pi.getSession();
        try {
            SQuery<InternalRoleRecord> findRoleQuery = new SQuery<>(InternalRoleRecord.META)
                    .eq(InternalRoleRecord.ProfileId, profileId)
                    .eq(InternalRoleRecord.Rolename, group);

            InternalRoleRecord roleRec = session.queryOne(findRoleQuery);
            if (roleRec != null) {
                SQuery<InternalUserRoleMapping> findMappingsQuery = new SQuery<>(InternalUserRoleMapping.META)
                        .eq(InternalUserRoleMapping.Role, roleRec);

                List<InternalUserRoleMapping> mappings = session.query(findMappingsQuery);
                for (InternalUserRoleMapping map : mappings) {
                    map.deleteRecord();
                }

                roleRec.deleteRecord();
            }

            session.commit();
        } finally {
            session.close();
        }
    }
}
