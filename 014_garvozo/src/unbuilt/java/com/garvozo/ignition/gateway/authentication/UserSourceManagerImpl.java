/*
 * Manages user source (authentication) profiles for the gateway: it creates the profile tables and
 * a first profile, then loads, caches and discards profile instances on demand. A small lifecycle
 * state machine orders the calls: setup stores the gateway context and fills in system properties,
 * startup registers profile types, runs schema updates and attaches a record listener, and
 * shutdown stops every cached profile. Lookups by name resolve through nameMap to an id, and
 * getProfile builds each id's profile once, wrapping it in a UserSourceWrapper kept in authCache
 * until a record change, a newly registered type or shutdown evicts it. Profiles whose type is
 * unknown or whose construction fails are replaced by placeholder profiles that reject every
 * authentication attempt.
 */
package com.garvozo.ignition.gateway.authentication;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.ConfigurationProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.user.AuthChallenge;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.common.user.ContactType;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.authentication.impl.InternalUserSource;
import com.garvozo.ignition.gateway.authentication.records.ADAuthProperties;
import com.garvozo.ignition.gateway.authentication.records.ADHybridProperties;
import com.garvozo.ignition.gateway.authentication.records.ADtoDBHybridAuthProperties;
import com.garvozo.ignition.gateway.authentication.records.DBAuthMode;
import com.garvozo.ignition.gateway.authentication.records.DBAuthProperties;
import com.garvozo.ignition.gateway.authentication.records.InternalAuthenticationType;
import com.garvozo.ignition.gateway.authentication.records.InternalContactInfoRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalRoleRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalScheduleAdjustmentRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalUserExtraPropsRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalUserRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalUserRoleMapping;
import com.garvozo.ignition.gateway.commissioning.CommissioningContext;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.InternalDBFlavor;
import com.garvozo.ignition.gateway.localdb.SchemaFeature;
import com.garvozo.ignition.gateway.localdb.persistence.EncodedStringField;
import com.garvozo.ignition.gateway.localdb.persistence.IRecordListener;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.ExtensionPointTypeComparator;
import com.garvozo.ignition.gateway.model.SystemPropertiesRecord;
import com.garvozo.ignition.gateway.user.AbstractUserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceManager;
import com.garvozo.ignition.gateway.user.UserSourceProfile;
import com.garvozo.ignition.gateway.user.UserSourceProfileKernelImpl;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
import com.garvozo.ignition.gateway.user.UserSourceProfileType;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.ignition.gateway.web.util.LocalizedMessageException;

import java.io.Serializable;
import java.net.InetAddress;
import java.sql.SQLException;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import fenmevik.dataset.SQuery;

/**
 * Serves as both the user source manager and the extension point manager, so the registered
 * profile types double as extension points looked up by type id.
 */
public class UserSourceManagerImpl implements UserSourceManager, ExtensionPointManager {

    static final String LOG_BASE = "UserSourceManager";

    /**
     * Lifecycle states. The normal path is NEW, SETTING_UP, SETUP, STARTING_UP, RUNNING,
     * SHUTTING_DOWN, SHUTDOWN. An exception during setup, startup or shutdown leaves FAULTED. No
     * method here moves out of SHUTDOWN or FAULTED, so an instance cannot be set up or started a
     * second time.
     */
    private enum State {
        NEW, SETTING_UP, SETUP, STARTING_UP, RUNNING, SHUTTING_DOWN, SHUTDOWN, FAULTED
    }

    /**
     * checkState reads this on every lookup, and tryStateTransition changes it by compare-and-set,
     * so concurrent callers see one consistent lifecycle state without locking.
     */
    private final AtomicReference<State> state = new AtomicReference<>(State.NEW);

    /**
     * Gateway context, set first thing in doSetup. Startup, profile creation and schema work all
     * read it, so they need setup to have run.
     */
    private final AtomicReference<IgnitionGateway> contextRef = new AtomicReference<>();

    /**
     * Profile name to record id, filled lazily by getId. Record updates and deletions clear it
     * entirely, because a rename leaves no way to find the stale key.
     */
    private final Map<String, Long> nameMap = new ConcurrentHashMap<>();
    /**
     * Profile id to its started UserSourceWrapper. Its own monitor guards the check-then-create in
     * getProfile and the iterations in shutdown, getAllRoles and addUserSourceProfileType, so each
     * cache entry is built at most once.
     */
    private final Map<Long, UserSourceProfile> authCache = Collections.synchronizedMap(new HashMap<>());
    /**
     * Ids whose cached entry wraps a NoTypeAuthProfile because their type was missing when they
     * were built. addUserSourceProfileType evicts these.
     */
    private final Set<Long> noTypeProfileIds = ConcurrentHashMap.newKeySet();

    /**
     * Registered profile types keyed by type id, matched against the record's type string in
     * createProfile.
     */
    private final Map<String, UserSourceProfileType> profileTypes = Collections.synchronizedMap(new HashMap<>());

    /**
     * Custom user properties keyed by property name. A later registration under the same name
     * replaces the earlier one.
     */
    private final Map<String, ConfigurationProperty<?>> customUserProperties =
            Collections.synchronizedMap(new HashMap<>());
    private final Map<String, ContactType> contactTypes = Collections.synchronizedMap(new HashMap<>());

    private final LoggerEx log = LogUtil.getSystemLogger(LOG_BASE);
    /**
     * Wall clock used for the password date backfill in createTable and handed to every wrapper.
     */
    private final Clock clock;
    /**
     * Long-valued time source passed through unchanged to each UserSourceWrapper; this class never
     * calls it itself.
     */
    private final LongSupplier ticker;

    public UserSourceManagerImpl(final Clock clock, final LongSupplier ticker) {
        this.clock = clock;
        this.ticker = ticker;
    }

    /**
     * Creates the first user source profile and returns its id. When the commissioning properties
     * hold any isCommissioned value, both authSetup.username and authSetup.password are required.
     * If either is missing, the gateway is marked as needing commissioning and the method throws.
     * Otherwise it creates the profile with that first user, marks it commissioned, strips both
     * credentials and writes the properties back. With no isCommissioned entry, it creates a
     * default user source without credentials.
     */
    public static long commissionDefaultUserSource(final IgnitionGateway context,
                                                   final String userSourceProfileName,
                                                   final String userSourceProfileDescription) throws Exception {

        final Properties commissionProperties = CommissioningContext.get().getCommissioningProperties();

        final long profileId;

        if (commissionProperties.getProperty("isCommissioned") != null) {
            final String username = Objects.toString(commissionProperties.get("authSetup.username"), null);
            final String password = Objects.toString(commissionProperties.get("authSetup.password"), null);

            if (username == null || password == null) {
                commissionProperties.setProperty("isCommissioned",
                        CommissioningContext.CommissioningState.NEEDS_COMMISSIONING.toString());
                throw new RuntimeException("Commissioning Failure, Restart the gateway to Recommission.");
            }

            profileId = InternalUserSource.createFirstUser(
                    context,
                    userSourceProfileName,
                    userSourceProfileDescription,
                    username,
                    password,
                    true);

            commissionProperties.setProperty("isCommissioned",
                    CommissioningContext.CommissioningState.COMMISSIONED.toString());
            // Removing the credentials before writeCommissioningProps keeps them out of what that
            // call persists.
            commissionProperties.remove("authSetup.username");
            commissionProperties.remove("authSetup.password");
            CommissioningContext.get().writeCommissioningProps();
        } else {
            profileId = InternalUserSource.createDefaultUserSource(context,
                    userSourceProfileName,
                    userSourceProfileDescription);
        }

        return profileId;
    }

    /**
     * Brings the profile and internal user source tables up to date. It then commissions a default
     * profile only when the database is new or the profile table is empty, returning that
     * profile's id; otherwise it returns empty. On every call it also stamps the current epoch
     * milliseconds from clock into PASSWORDDATE for any internal user row that has none.
     */
    public Optional<Long> createTable(final IgnitionGateway context,
                                      final String userSourceProfileName,
                                      final String userSourceProfileDescription) throws Exception {

        // Creates or updates the profile record table and each internal user source table before
        // anything below counts or updates them.
        context.getSchemaUpdater().updatePersistentRecords(
                UserSourceProfileRecord.META,
                InternalUserRecord.META,
                InternalRoleRecord.META,
                InternalUserExtraPropsRecord.META,
                InternalUserRoleMapping.META,
                InternalContactInfoRecord.META,
                InternalScheduleAdjustmentRecord.META
        );


        // Counts existing profiles. The count decides whether a first profile is needed even on an
        // existing database.
        Object count = context.getLocalDBInterface()
                .runScalarQuery("SELECT COUNT(*) FROM " + UserSourceProfileRecord.META.getTableName());

        // only commission a default user source on a new database or when no profiles exist yet
        Long profileId;
        if (context.getSchemaUpdater().isNewDatabase() || TypeUtilities.toInteger(count) == 0) {
            profileId = commissionDefaultUserSource(context,
                    userSourceProfileName,
                    userSourceProfileDescription);
        } else {
            profileId = null;
        }

        // Fix missing password date
        context.getLocalDBInterface().runUpdateQuery(
                "UPDATE " + InternalUserRecord.META.getTableName() + " SET PASSWORDDATE=" +
                        clock.instant().toEpochMilli() + " WHERE PASSWORDDATE IS NULL");

        // profileId is null on the no-commission path, so ofNullable turns it into an empty
        // Optional.
        return Optional.ofNullable(profileId);
    }

    /**
     * Atomically moves state from expectedCurrentState to desiredNewState. getAndUpdate returns
     * the value seen before the update, and the lambda leaves any other value untouched, so a
     * mismatch means nothing changed. For example, calling startup on a NEW manager sees NEW
     * instead of SETUP. The state stays NEW and an IllegalStateException names both states.
     */
    private void tryStateTransition(final State expectedCurrentState, final State desiredNewState) {
        final State actualCurrentState = state.getAndUpdate(currentState ->
                currentState == expectedCurrentState ? desiredNewState : currentState);

        if (expectedCurrentState != actualCurrentState) {
            throw new IllegalStateException(String.format(
                    "Unable to transition to state '%s': expected state = '%s', actual state = '%s'",
                    desiredNewState,
                    expectedCurrentState,
                    actualCurrentState));
        }
    }

    /**
     * Stores the context and registers the built-in EMAIL contact type. It makes sure the system
     * properties record with id 0 exists, giving it a fresh random SystemUID on a new database. It
     * then fills in a missing system name and completes any password reset requested by
     * commissioning. The system properties are saved only when the name was filled in.
     */
    private void doSetup(final IgnitionGateway context) throws Exception {
        contextRef.set(context);

        registerContactType(ContactType.EMAIL);

        SystemPropertiesRecord defaultSystemProps = context.getLocalPersistenceInterface()
                .find(SystemPropertiesRecord.META, 0L);
        if (context.getSchemaUpdater().isNewDatabase()) {
            defaultSystemProps.setString(SystemPropertiesRecord.SystemUID, UUID.randomUUID().toString());
        }

        context.getSchemaUpdater().ensureRecordExists(defaultSystemProps);

        // The record is fetched again from the context after ensureRecordExists. Only this second
        // object is edited and saved.
        defaultSystemProps = context.getSystemProperties();
        boolean altered = false;
        if (StringUtils.isEmpty(defaultSystemProps.getString(SystemPropertiesRecord.SystemName))) {
            String hostname;
            try {
                // A failed host lookup falls back to localhost, so the random-suffix branch below
                // runs only when getHostName returns null or an empty string.
                hostname = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                hostname = "localhost";
            }

            final String sysName;
            if (hostname != null && !hostname.isEmpty()) {
                // For a host named plant7, the name becomes the platform name, a dash, then
                // plant7.
                sysName = String.format("%s-%s", BundleUtil.get().getPlatformName(), hostname);
            } else {
                // Without a host name, the platform name gets a number from 0 to 999 appended with
                // no separator. For example, Math.random() of 0.4271 gives 427.1, which the cast
                // truncates to 427.
                sysName = String.format("%s%d", BundleUtil.get().getPlatformName(), (int) (Math.random() * 1000));
            }

            defaultSystemProps.setString(SystemPropertiesRecord.SystemName, sysName);
            altered = true;
        }

        final Properties commissioningProperties = CommissioningContext.get().getCommissioningProperties();
        // Only the COMMISSIONING state triggers a reset here. commissionDefaultUserSource reacts
        // to any isCommissioned value, but here a COMMISSIONED or absent value skips this block.
        if (CommissioningContext.CommissioningState.COMMISSIONING.toString()
                .equals(commissioningProperties.getProperty("isCommissioned"))) {
            final String username = Objects.toString(commissioningProperties.get("authSetup.username"), null);
            final String password = Objects.toString(commissioningProperties.get("authSetup.password"), null);
            if (username == null || password == null) {
                commissioningProperties.setProperty("isCommissioned",
                        CommissioningContext.CommissioningState.NEEDS_COMMISSIONING.toString());
                throw new RuntimeException("Commissioning Failure, Restart the gateway to Recommission.");
            }

            log.infof("Password reset initiated via the Commissioning process for user '%s'", username);
            // The reset runs before the state is set to COMMISSIONED and the credentials are
            // removed. If resetPassword throws, the properties are not rewritten and setup faults.
            context.resetPassword(username, password, true);
            commissioningProperties.setProperty("isCommissioned",
                    CommissioningContext.CommissioningState.COMMISSIONED.toString());
            commissioningProperties.remove("authSetup.username");
            commissioningProperties.remove("authSetup.password");
            CommissioningContext.get().writeCommissioningProps();
        }

        // Saving comes after the commissioning block, so a commissioning failure above leaves a
        // newly generated system name unsaved.
        if (altered) {
            context.getLocalPersistenceInterface().save(defaultSystemProps);
        }
    }

    /**
     * Runs doSetup once, and only from NEW. Success leaves SETUP, which startup requires; any
     * exception leaves FAULTED and is rethrown.
     */
    public void setup(IgnitionGateway context) throws Exception {
        tryStateTransition(State.NEW, State.SETTING_UP);
        try {
            doSetup(context);
            state.set(State.SETUP);
        } catch (Exception e) {
            state.set(State.FAULTED);
            throw e;
        }
    }

    /**
     * Registers the profile types, converts database-backed profile settings to expert mode and
     * applies schema features. Last, it attaches the listener that evicts cached profiles when
     * profile records change.
     */
    private void doStartup() throws Exception {
        log.info("Starting up...");

        // On the edge edition the two database-backed types are never registered, and the matching
        // updaters are also left out of the edge list below.
        if (!PlatformEdition.isEdge()) {
            addUserSourceProfileType(new DBAuthProperties.AuthType());
            addUserSourceProfileType(new ADtoDBHybridAuthProperties.AuthType());
        }
        addUserSourceProfileType(new ADAuthProperties.AuthType());
        addUserSourceProfileType(new ADHybridProperties.AuthType());
        addUserSourceProfileType(new InternalAuthenticationType());


        updateDBAuthenticators();

        final List<SchemaFeature> updaters;
        if (PlatformEdition.isEdge()) {
            updaters = Arrays.asList(
                    new PlaceholderToPrepStmtUpdater(),
                    new EncodedStringField.ConvertStringToEncodedSchemaFeature(
                            "ADAuthProperties.EncodedPassword",
                            ADAuthProperties.META,
                            ADAuthProperties.ConnectionPassword,
                            ADAuthProperties.ConnectionPasswordE),
                    new EncodedStringField.ConvertStringToEncodedSchemaFeature(
                            "ADHybridProperties.EncodedPassword",
                            ADHybridProperties.META,
                            ADHybridProperties.ConnectionPassword,
                            ADHybridProperties.ConnectionPasswordE)
            );
        } else {
            updaters = Arrays.asList(
                    new DBAuthUpdater(),
                    new PlaceholderToPrepStmtUpdater(),
                    new EncodedStringField.ConvertStringToEncodedSchemaFeature(
                            "ADAuthProperties.EncodedPassword",
                            ADAuthProperties.META,
                            ADAuthProperties.ConnectionPassword,
                            ADAuthProperties.ConnectionPasswordE),
                    new EncodedStringField.ConvertStringToEncodedSchemaFeature(
                            "ADHybridProperties.EncodedPassword",
                            ADHybridProperties.META,
                            ADHybridProperties.ConnectionPassword,
                            ADHybridProperties.ConnectionPasswordE),
                    new EncodedStringField.ConvertStringToEncodedSchemaFeature(
                            "ADtoDBHybridAuthProperties.EncodedPassword",
                            ADtoDBHybridAuthProperties.META,
                            ADtoDBHybridAuthProperties.ConnectionPassword,
                            ADtoDBHybridAuthProperties.ConnectionPasswordE)
            );
        }

        // Runs the selected SchemaFeature objects through the schema updater; each feature is
        // identified by its feature key.
        contextRef.get().getSchemaUpdater().updateSchema("", updaters);

        // The listener is attached only after the rest of startup. Until then, record changes do
        // not touch authCache or nameMap.
        UserSourceProfileRecord.META.addRecordListener(new RecordChangeHandler());
    }

    /**
     * Allowed only from SETUP. It ends in RUNNING, the only state in which getId and getProfile
     * work, or in FAULTED if doStartup throws.
     */
    public void startup() throws Exception {
        tryStateTransition(State.SETUP, State.STARTING_UP);
        try {
            doStartup();
            state.set(State.RUNNING);
        } catch (Exception e) {
            state.set(State.FAULTED);
            throw e;
        }
    }

    /**
     * Converts any {@link DBAuthProperties} and {@link ADtoDBHybridAuthProperties} records that are not yet in expert
     * mode into expert mode.
     */
    public void updateDBAuthenticators() {
        // On edge this does nothing. Elsewhere, all conversions happen in one session and are
        // committed together. The Expert = false filter skips records already in expert mode, so
        // repeated calls only touch records still in non-expert mode.
        if (!PlatformEdition.isEdge()) {
            try (PersistenceSession session = contextRef.get().getPersistenceInterface().getSession()) {
                List<DBAuthProperties> nonExpert = session.query(
                        new SQuery<>(DBAuthProperties.META).eq(DBAuthProperties.Expert, false));

                for (DBAuthProperties rec : nonExpert) {
                    rec.convertToExpert();
                }

                List<ADtoDBHybridAuthProperties> adHybrid = session.query(
                        new SQuery<>(ADtoDBHybridAuthProperties.META).eq(ADtoDBHybridAuthProperties.Expert, false));

                for (ADtoDBHybridAuthProperties rec : adHybrid) {
                    rec.convertToExpert();
                }

                session.commit();
            }
        }
    }

    /**
     * Schema feature that sets the mode column of every DBAuthProperties row to Manual. The UPDATE
     * has no WHERE clause, so all rows change whatever their current mode.
     */
    private static class DBAuthUpdater implements SchemaFeature {
        @Override
        public String getFeatureKey() {
            return "ignition-7.6-db-auth-update";
        }

        @Override
        public void apply(DBInterface db) throws SQLException {
            // set all database auth profiles to Manual mode
            String tableName = DBAuthProperties.META.getTableName();
            String modeColumn = DBAuthProperties.Mode.getColumnName();

            db.runPrepUpdate("UPDATE " + tableName + " SET " + modeColumn + "=?",
                    new Serializable[]{DBAuthMode.Manual.toString()});
        }
    }

    /**
     * Rewrites stored query text in the database and AD-to-database profile tables, replacing
     * quoted placeholder tokens with JDBC ? parameters. In SQL, '''$username$''' is the literal
     * '$username$' including its single quotes, so WHERE name='$username$' becomes WHERE name=?.
     * On edge it changes nothing.
     */
    private static class PlaceholderToPrepStmtUpdater implements SchemaFeature {
        @Override
        public String getFeatureKey() {
            return "ignition-7.6-prep-stmt-update";
        }

        @Override
        public void apply(DBInterface db) throws SQLException {
            if (!PlatformEdition.isEdge()) {
                String q1 = "UPDATE AUTHPROFILEPROPERTIES_DB SET AUTHQUERY = REPLACE(AUTHQUERY, '''$username$''', '?')";

                String q2 = "UPDATE AUTHPROFILEPROPERTIES_DB SET AUTHQUERY = REPLACE(AUTHQUERY, '''$password$''', '?')";

                String q3 = "UPDATE AUTHPROFILEPROPERTIES_DB SET USERROLEQUERY = REPLACE(USERROLEQUERY, " +
                        "'''$username$''', '?')";

                String q4 = "UPDATE AUTHPROFILEPROPERTIES_ADTODB SET USERROLEQUERY = REPLACE(USERROLEQUERY, " +
                        "'''$username$''', '?')";

                db.runUpdateQuery(q1);
                db.runUpdateQuery(q2);
                db.runUpdateQuery(q3);
                db.runUpdateQuery(q4);
            }
        }

        /**
         * Reports HSQL as the database flavor this feature applies to.
         */
        @Override
        public InternalDBFlavor dbFlavor() {
            return InternalDBFlavor.HSQL;
        }
    }

    /**
     * The cast holds because every entry getProfile returns comes from createProfile, which always
     * builds a UserSourceWrapper. If the profile is not cached, getProfile builds and starts it
     * first. The call throws unless the manager is RUNNING.
     */
    @Override
    public Future<?> notifyUserAltered(long profileId) {
        UserSourceWrapper wrapper = (UserSourceWrapper) getProfile(profileId);
        return wrapper.clearCache();
    }

    /**
     * Stops and evicts every cached profile under the authCache lock, then empties the name cache
     * and all registrations.
     */
    private void doShutdown() {
        log.info("Shutting down...");
        synchronized (authCache) {
            for (Iterator<UserSourceProfile> it = authCache.values().iterator(); it.hasNext();) {
                UserSourceProfile profile = it.next();
                shutdownProfile(profile);
                // Remove immediately upon shutdown, in case of error shutting down.
                it.remove();
            }
        }
        nameMap.clear();

        customUserProperties.clear();
        contactTypes.clear();
        profileTypes.clear();
    }

    /**
     * Allowed only from RUNNING. shutdownProfile swallows profile errors, so only a
     * RuntimeException from elsewhere in doShutdown leads to FAULTED.
     */
    public void shutdown() {
        tryStateTransition(State.RUNNING, State.SHUTTING_DOWN);
        try {
            doShutdown();
            state.set(State.SHUTDOWN);
        } catch (RuntimeException e) {
            state.set(State.FAULTED);
            throw e;
        }
    }

    @Override
    public IgnitionGateway getGatewayContext() {
        return contextRef.get();
    }

    /**
     * Accepts null because callers pass the result of authCache.remove, which is null when nothing
     * was cached. Exceptions are logged, not thrown, so eviction and shutdown loops continue past
     * a failing profile.
     */
    private void shutdownProfile(UserSourceProfile removed) {
        if (removed != null) {
            try {
                removed.shutdown();
            } catch (Exception ex) {
                log.warn("Error shutting down user source profile", ex);
            }
        }
    }

    /**
     * Registers properties by name. A duplicate name logs a warning and then replaces the earlier
     * property, so the last registration wins. The lock keeps each containsKey check and its put
     * together.
     */
    public void registerUserProperties(final ConfigurationProperty<?>... properties) {
        synchronized (customUserProperties) {
            for (ConfigurationProperty<?> property : properties) {
                if (customUserProperties.containsKey(property.getName())) {
                    log.warnf("Custom user property \"%s\" is already registered.", property);
                }
                customUserProperties.put(property.getName(), property);
            }
        }
    }

    /**
     * Returns null for an unregistered name.
     */
    public Property<?> findUserProperty(String keyName) {
        return customUserProperties.get(keyName);
    }

    @Override
    public Set<ConfigurationProperty<?>> getRegisteredUserProperties() {
        synchronized (customUserProperties) {
            return new HashSet<>(customUserProperties.values());
        }
    }

    /**
     * Keyed by getContactType(). A duplicate key logs a warning and the new contact type replaces
     * the old one.
     */
    public void registerContactType(final ContactType contactType) {
        synchronized (contactTypes) {
            if (contactTypes.containsKey(contactType.getContactType())) {
                log.warnf("Contact type \"%s\" is already registered.", contactType.getContactType());
            }
            contactTypes.put(contactType.getContactType(), contactType);
        }
    }

    /**
     * Returns null for an unregistered key.
     */
    public ContactType findContactType(String contactTypeKey) {
        return contactTypes.get(contactTypeKey);
    }

    @Override
    public Set<ContactType> getRegisteredContactTypes() {
        synchronized (contactTypes) {
            return new HashSet<>(contactTypes.values());
        }
    }

    /**
     * Brings the type's settings record table up to date when the type has one, then registers or
     * replaces the type under its id. Every profile currently cached as a NoTypeAuthProfile is
     * then shut down and evicted, not only those of the new type. Those still lacking a type just
     * get a fresh placeholder on their next lookup.
     */
    public void addUserSourceProfileType(UserSourceProfileType type) throws Exception {
        if (type.getSettingsRecordType() != null) {
            contextRef.get().getSchemaUpdater().updatePersistentRecords(
                    type.getSettingsRecordType());
        }
        profileTypes.put(type.getTypeId(), type);

        synchronized (authCache) {
            // Profiles built before their type was registered were cached wrapping NoTypeAuthProfile
            // placeholders, tracked by id; dropping and shutting them down makes the next getProfile
            // rebuild them with the now-known type.
            for (Iterator<Long> it = noTypeProfileIds.iterator(); it.hasNext();) {
                shutdownProfile(authCache.remove(it.next()));
                it.remove();
            }
        }
    }

    @Override
    public ExtensionPointType getExtensionPoint(String typeId) {
        // Returns null for an unregistered type id.
        return (ExtensionPointType) profileTypes.get(typeId);
    }

    /**
     * Returns all user source profile types that have been loaded, sorted.
     *
     * @return List of the UserSourceProfileType objects.
     */
    public List<UserSourceProfileType> getExtensionPoints() {
        // Copies the values under the map lock, then sorts outside it with
        // ExtensionPointTypeComparator, so sorting never blocks registration.
        List<UserSourceProfileType> types;
        synchronized (profileTypes) {
            types = new ArrayList<>(profileTypes.values());
        }
        types.sort(new ExtensionPointTypeComparator());
        return types;
    }

    /**
     * Resolves a profile name to its record id, first from nameMap and otherwise by querying
     * UserSourceProfileRecord by name and caching the hit. Null or unknown names throw
     * IllegalArgumentException with the localized not-found message. Misses are not cached, so
     * each lookup of an unknown name queries again. Requires RUNNING.
     */
    private long getId(String name) {
        checkState();

        if (name == null) {
            throw new IllegalArgumentException(
                    BundleUtil.get().getString("AuthenticationManager.ProfileNotFound", "null"));
        }

        Long id = nameMap.get(name);
        if (id == null) {
            UserSourceProfileRecord record = (UserSourceProfileRecord) contextRef.get().getPersistenceInterface()
                    .queryOne(new SQuery<>(UserSourceProfileRecord.META).eq(UserSourceProfileRecord.Name, name));

            if (record != null) {
                id = record.getId();
                nameMap.put(name, id);
            } else {
                throw new IllegalArgumentException(
                        BundleUtil.get().getString("AuthenticationManager.ProfileNotFound", name));
            }
        }

        return id;
    }

    @Override
    public UserSourceProfile getProfile(String name) {
        return getProfile(getId(name));
    }


    @Override
    public UserSourceProfile getProfile(long id) {
        return getProfile(id, null);
    }

    private void checkState() {
        if (state.get() != State.RUNNING) {
            throw new RuntimeException(BundleUtil.get().getString("AuthenticationManager.NotAvailable"));
        }
    }

    /**
     * Returns the cached wrapper for id, or builds, starts and caches one. Creation happens while
     * holding the authCache lock, so two threads asking for the same id cannot both build it. Java
     * monitors are reentrant, so a nested getProfile from the same thread does not deadlock. If
     * createProfile throws, nothing is cached.
     */
    UserSourceProfile getProfile(long id, List<Long> chain) {
        checkState();

        UserSourceProfile auth;

        synchronized (authCache) {
            auth = authCache.get(id);

            if (auth == null) {
                auth = createProfile(id, chain);
                authCache.put(id, auth);
            }
        }

        return auth;
    }

    /**
     * Loads the profile record; an unknown id throws. A registered type builds and starts the real
     * source, and if that throws, a FailureAuthProfile holding the exception is used instead, so
     * one broken profile does not make lookups throw. A missing type yields a NoTypeAuthProfile
     * and records the id. Either way the source is wrapped with the record's schedule restriction,
     * failover mode and failover profile id, plus clock and ticker.
     */
    private UserSourceProfile createProfile(long id, List<Long> chain) {
        final IgnitionGateway context = contextRef.get();
        final UserSourceProfileRecord profile = context.getPersistenceInterface()
                .find(UserSourceProfileRecord.META, id);

        if (profile == null) {
            throw new IllegalArgumentException(
                    BundleUtil.get().getString("AuthenticationManager.ProfileNotFound", id));
        }

        if (chain == null) {
            // A null chain starts a fresh empty list, which the wrapper receives.
            chain = new LinkedList<>();
        }

        UserSourceProfile userSource;

        final String typeStr = profile.getType();
        final UserSourceProfileType type = profileTypes.get(typeStr);

        if (type != null) {
            // Clearing the id keeps a profile that has now been built with its type from being
            // evicted by the next type registration.
            noTypeProfileIds.remove(id);
            try {
                userSource = type.createNewProfile(profile, context);
                userSource.startup(this);
            } catch (Exception e) {
                log.errorf("Error creating user source name=%s, type=%s",
                        new Object[]{profile.getName(), typeStr}, e);
                userSource = new FailureAuthProfile(profile.getName(), e);
            }
        } else {
            userSource = new NoTypeAuthProfile(profile.getName(), typeStr);
            noTypeProfileIds.add(id);
        }

        UserSourceWrapper wrapper = new UserSourceWrapper(
                this,
                userSource,
                id,
                profile.isScheduleRestricted(),
                profile.getFailoverMode(),
                profile.getFailoverProfileId(),
                chain,
                clock,
                ticker);

        wrapper.startup(this);
        return wrapper;
    }

    /**
     * Unions role names only across profiles already in authCache; profiles never looked up
     * contribute nothing. A profile whose getRoles(false) throws contributes an empty list while
     * the others still count. The set drops names repeated across profiles.
     */
    public Set<String> getAllRoles() {
        Set<String> ret = new HashSet<>();

        synchronized (authCache) {
            for (UserSourceProfile p : authCache.values()) {
                Collection<String> roles = Collections.emptyList();

                try {
                    roles = p.getRoles(false);
                } catch (Exception e) {
                    // ignore
                }

                ret.addAll(roles);
            }
        }

        return ret;
    }

    /**
     * Keeps the caches in step with profile record changes. Each event shuts down and evicts the
     * cached wrapper for that id, so the next getProfile rebuilds it from the new record.
     */
    private class RecordChangeHandler implements IRecordListener<UserSourceProfileRecord> {

        @Override
        public void recordAdded(UserSourceProfileRecord record) {
            UserSourceProfile removed = authCache.remove(record.getId());
            shutdownProfile(removed);
            // A new record's name is mapped to its id at once, so getId needs no query for it.
            nameMap.put(record.getName(), record.getId());
        }

        @Override
        public void recordDeleted(KeyValue key) {
            UserSourceProfile removed = authCache.remove(key.getAsLong());
            shutdownProfile(removed);
            // The deleted key gives only an id, not the name, so the whole name map is dropped.
            nameMap.clear();
        }

        @Override
        public void recordUpdated(UserSourceProfileRecord record) {
            UserSourceProfile removed = authCache.remove(record.getId());
            shutdownProfile(removed);
            // Need to clear, in case the record's name was changed.
            nameMap.clear();
        }
    }

    /**
     * Placeholder for a record whose type id is not registered. Its kernel carries the profile
     * name with -1 ids. authenticate always throws a localized message naming the missing type,
     * and roles and users are empty.
     */
    private static class NoTypeAuthProfile extends AbstractUserSourceProfile {

        String profileTypeName;

        public NoTypeAuthProfile(String profileName, String profileTypeName) {
            super(new UserSourceProfileKernelImpl(null, -1L, profileName, -1L));
            this.profileTypeName = profileTypeName;
        }

        public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
            throw new LocalizedMessageException("AuthenticationManager.NoProfileType", profileTypeName);
        }


        @NotNull
        public Collection<String> getRoles() {
            return Collections.emptyList();
        }

        @NotNull
        public Collection<User> getUsers() {
            return Collections.emptyList();
        }
    }

    /**
     * Placeholder for a profile that its type failed to create or start. authenticate always
     * throws a localized message carrying the original failure and the profile name, and it lists
     * no roles or users.
     */
    private static class FailureAuthProfile extends AbstractUserSourceProfile {

        Throwable failure;

        public FailureAuthProfile(String profileName, Throwable failure) {
            super(new UserSourceProfileKernelImpl(null, -1L, profileName, -1L));
            this.failure = failure;
        }

        public AuthenticatedUser authenticate(AuthChallenge challenge) throws Exception {
            throw new LocalizedMessageException("AuthenticationManager.FailToLoad", failure, getProfileName());
        }


        @NotNull
        public Collection<String> getRoles() {
            return Collections.emptyList();
        }

        @NotNull
        public Collection<User> getUsers() {
            return Collections.emptyList();
        }
    }
}
