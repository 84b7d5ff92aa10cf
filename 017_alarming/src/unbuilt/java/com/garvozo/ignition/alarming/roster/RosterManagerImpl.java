/*
 * Manages alarm notification rosters kept in the gateway's local persistence: named ROSTER
 * records, each owning ordered ROSTER_ENTRY rows that point to a user by id string, id class name
 * and user source. setup must run first, since it stores the GatewayContext every other method
 * reads; it also rewrites entry roster ids after the schema update. Writes open a
 * PersistenceSession, look the roster up by its unique name, stage changes, then commit or roll
 * back and close the session. getRoster turns entries back into User objects through the user
 * source manager. Most per-roster operations tag log output with the roster name through the log4j
 * MDC and remove the tag when done.
 */
package com.garvozo.ignition.alarming.roster;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gui.UICallback;
import com.garvozo.ignition.common.user.BasicUser;
import com.garvozo.ignition.common.user.User;
import com.garvozo.ignition.common.util.AggregationSet;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.OperationAggregator;
import com.garvozo.ignition.gateway.audit.AuditAction;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditManager;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.MDC;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;

public class RosterManagerImpl implements RosterManager
{
    private GatewayContext context;
    LoggerEx log = LoggerEx.newBuilder().build("alarm.Notification.RosterManager");

    public void setup(GatewayContext context) {
        this.context = context;
        PersistenceInterface pi = context.getPersistenceInterface();
        PersistenceSession session = null;
        // Stays null when the raw query fails, for example when the table does not exist yet; the
        // conversion below is then skipped entirely.
        List<List<Object>> outdatedRosters = null;
        // The old id pairs are read with plain SQL before the schema update, because after the
        // update they are only reachable through the rewritten record fields.
        String findOutdatedQuery = "SELECT ROSTER_ENTRY_ID, ROSTERID from ROSTER_ENTRY";
        try {
            session = pi.getSession();
            outdatedRosters = session.getDBInterface().runQuery(findOutdatedQuery);
        }
        catch (SQLException e) {}
        finally {
            if (session != null) {
                session.close();
            }
        }
        try {
            context.getSchemaUpdater().updatePersistentRecords(new RecordMeta[] { RosterRecord.META, RosterEntryRecord.META });
        }
        catch (Exception e2) {
            this.log.error("Unable to initialize roster manager.", e2);
        }
        // Second pass: writes each entry's previously stored roster id back through the RosterId
        // field after the schema has been updated.
        if (outdatedRosters != null) {
            HashMap<Long, Long> outdatedMap = new HashMap<Long, Long>();
            for (List<Object> fields : outdatedRosters) {
                // The casts assume both raw columns come back as Integer; any other type throws
                // ClassCastException here, outside the try below.
                Integer id = (Integer)fields.get(0);
                Integer rosterId = (Integer)fields.get(1);
                // Keys and values are widened to Long so that get(recordId) with the boxed long
                // from getLong matches; Integer keys would never equal a Long. For example id 7
                // maps to 7L, and a negative int such as -1 becomes 4294967295.
                outdatedMap.put(Integer.toUnsignedLong(id), Integer.toUnsignedLong(rosterId));
            }
            try {
                List<RosterEntryRecord> records = context.getPersistenceInterface().query(new SQuery(RosterEntryRecord.META));
                for (RosterEntryRecord record : records) {
                    long recordId = record.getLong(RosterEntryRecord.ID);
                    // An entry whose id was not in the raw result makes get return null, so
                    // unboxing throws; the catch below then logs the error and the remaining
                    // entries are left unconverted.
                    long oldRosterId = outdatedMap.get(recordId).longValue();
                    record.setLong(RosterEntryRecord.RosterId, oldRosterId);
                    pi.save(record);
                }
            }
            catch (Exception e3) {
                this.log.error("Could not convert RosterEntryRecords", e3);
            }
        }
    }

    public void startup() {
    }

    public void shutdown() {
    }

    @Override
    public List<String> getRosters() {
        // Names come back in ascending Name order; an empty table yields an empty list.
        List<RosterRecord> rosters = this.context.getPersistenceInterface().query(new SQuery(RosterRecord.META).ascending(RosterRecord.Name));
        // The capacity is at least 1 because ArrayList accepts 0, but 1 keeps an allocation for an
        // empty result.
        List<String> names = new ArrayList<String>(Math.max(rosters.size(), 1));
        for (RosterRecord r : rosters) {
            names.add(r.getName());
        }
        return names;
    }

    @Override
    public List<User> getRoster(String name) {
        if (StringUtils.isBlank(name)) {
            this.log.warn("Attempt to retrieve roster for empty roster name");
            return Collections.emptyList();
        }
        // Tags every log line for this lookup with the roster name; both return paths below remove
        // the tag again.
        MDC.put("roster", name);
        this.log.tracef("Getting roster for %s", new Object[] { name });
        RosterRecord roster = (RosterRecord)this.context.getPersistenceInterface().queryOne(new SQuery(RosterRecord.META).eq(RosterRecord.Name, name));
        if (roster == null) {
            this.log.warnf("Lookup for roster %s, but no roster exists with that name.", new Object[] { name });
            MDC.remove("roster");
            return Collections.emptyList();
        }
        // Entries are filtered on the roster's identity and ordered by SortOrder, which gives the
        // roster its notification order.
        SQuery<RosterEntryRecord> loadEntries = new SQuery(RosterEntryRecord.META).eq(RosterEntryRecord.RosterId, roster.getId()).ascending(RosterEntryRecord.SortOrder);
        List<RosterEntryRecord> entries = this.context.getPersistenceInterface().query(loadEntries);
        OperationAggregator<RosterEntryRecord, Long, User> aggregator = new OperationAggregator<RosterEntryRecord, Long, User>();
        // Groups the entries by UserSourceId, so each user source profile is queried only once
        // however many entries use it; entries with no source fall into a null key.
        aggregator.put(entries, value -> value.getLongObj(RosterEntryRecord.UserSourceId));
        // Placeholder for entries that could not be resolved; stripped from the result below
        BasicUser user = new BasicUser("", "", null, null);
        for (AggregationSet<RosterEntryRecord, Long, User> set : aggregator) {
            Long userSourceId = set.getKey();
            // Entries without a user source cannot be resolved, so the whole group gets the
            // placeholder and is dropped at the end.
            if (userSourceId == null) {
                set.setErrorResult(user);
            }
            else {
                try {
                    // Loads every user of the profile once and indexes them by id, so each entry
                    // in this group is then a map lookup.
                    Collection<User> users = this.context.getUserSourceManager().getProfile(userSourceId).getUsers();
                    Map<Object, User> userMap = new HashMap<Object, User>();
                    for (User user2 : users) {
                        userMap.put(user2.getId(), user2);
                    }
                    List<User> userList = new ArrayList<User>(entries.size());
                    for (RosterEntryRecord entry : set.getValues()) {
                        Object o = user;
                        String idStr = entry.getString(RosterEntryRecord.UserId);
                        try {
                            // IdType holds the class name written by addUsers, for example
                            // java.lang.Integer. Coercing the stored string "42" to Integer 42
                            // makes it equal the map key, which the raw string "42" would not be.
                            Class type = Class.forName(entry.getString(RosterEntryRecord.IdType));
                            Object id = TypeUtilities.coerceLocaleSafe(idStr, type);
                            o = userMap.get(id);
                            // An id that no longer exists in the source becomes the placeholder
                            // rather than null, so the list keeps one element per entry.
                            if (o == null) {
                                o = user;
                            }
                        }
                        catch (Exception ex) {
                            this.log.warnf("Unable to read roster entry \"%s\" for roster \"%s\"", new Object[] { idStr, name, ex });
                        }
                        userList.add((User)o);
                    }
                    set.setResults(userList);
                }
                catch (Exception e) {
                    this.log.warnf("Unable to look up source users for roster %s, user source %s", new Object[] { name, userSourceId, e });
                    set.setErrorResult(user);
                }
            }
        }
        List<User> users = aggregator.getResults();
        // List.remove(Object) removes only the first match, so the loop repeats until every
        // placeholder is gone; a roster of three entries with one unknown user returns two users.
        while (users.contains(user)) {
            users.remove(user);
        }
        MDC.remove("roster");
        return users;
    }

    public void addUsers(@Nonnull String rosterName, @Nonnull List<User> users, @Nullable UICallback ui) {
        // An empty list returns before any session is opened, so nothing has to be closed.
        if (users.isEmpty()) {
            if (ui != null) {
                ui.info(BundleUtil.i18n(ui.getLocale(), "alarm.Roster.Manage.NoUsers", new Object[] { rosterName }), new Object[0]);
            }
            return;
        }
        PersistenceSession session = this.context.getPersistenceInterface().getSession();
        RosterRecord roster = (RosterRecord)session.queryOne(new SQuery(RosterRecord.META).eq(RosterRecord.Name, rosterName));
        if (roster == null) {
            if (ui != null) {
                ui.error("Roster \"%s\" not found.", new Object[] { rosterName });
            }
            // This early return sits outside the try, so the session is closed here rather than in
            // the finally block.
            session.close();
            return;
        }
        MDC.put("roster", rosterName);
        try {
            // Only a single entry is read, and its SortOrder seeds the counter. Because sort++
            // uses the value before incrementing, a stored value of 4 gives the new users 4, 5, 6
            // in list order; with no entries at all they start at 0.
            RosterEntryRecord entryRecord = (RosterEntryRecord)session.queryOne(new SQuery(RosterEntryRecord.META).rawOrderBy(RosterEntryRecord.SortOrder, false).setLimit(1L));
            List<String> usernames = new ArrayList<String>();
            int sort = 0;
            if (entryRecord != null) {
                sort = entryRecord.getInt(RosterEntryRecord.SortOrder);
            }
            // Cache for this call only, mapping a profile name to its UserSourceProfileRecord id
            // through the same session; users from one profile cost one query. An unknown name
            // throws from load, the exception surfaces from get, and the catch below rolls back
            // the whole batch.
            LoadingCache<String, Long> userSourceIdLookup = CacheBuilder.newBuilder().build(new CacheLoader<String, Long>() {
                public Long load(String key) throws Exception {
                    UserSourceProfileRecord record = (UserSourceProfileRecord)(Object)session.queryOne(new SQuery(UserSourceProfileRecord.META).eq(UserSourceProfileRecord.Name, key));
                    if (record != null) {
                        return record.getId();
                    }
                    throw new IllegalArgumentException("No user profile: " + key);
                }
            });
            for (User user : users) {
                Serializable uid = user.getId();
                String userId = TypeUtilities.toString(uid);
                // Stores the runtime class name of the id so that getRoster can coerce the string
                // back to an equal object.
                String userIdType = uid.getClass().getName();
                // New records are created in the session's data set, so the single commit below
                // saves every user together or none of them.
                RosterEntryRecord newRec = (RosterEntryRecord)this.context.getPersistenceInterface().createNew(RosterEntryRecord.META, session.getDataSet());
                newRec.setReference(RosterEntryRecord.Roster, roster);
                newRec.setString(RosterEntryRecord.UserId, userId);
                newRec.setString(RosterEntryRecord.IdType, userIdType);
                newRec.setInt(RosterEntryRecord.SortOrder, sort++);
                // Unboxes the cached Long; a failure here aborts the loop before the commit.
                long userSourceId = (Long)userSourceIdLookup.get(user.getProfileName());
                newRec.setLong(RosterEntryRecord.UserSourceId, userSourceId);
                // Usernames are collected only for the audit entry written after the commit.
                usernames.add((String)user.get(User.Username));
            }
            // The commit comes before auditing and the UI message, so both happen only when the
            // rows were saved.
            session.commitAndDetachDataSet();
            this.auditUpdate(roster, usernames);
            if (ui != null) {
                ui.info(BundleUtil.i18n(ui.getLocale(), "alarm.Roster.Manage.Updated", new Object[] { roster.getName() }), new Object[0]);
            }
        }
        catch (Exception ex) {
            session.rollback();
            this.log.warnf("Error adding user to roster %s", new Object[] { rosterName, ex });
        }
        finally {
            session.close();
            MDC.remove("roster");
        }
    }

    /**
     * Records a GatewayConfigUpdated audit event naming the roster and the added users, for
     * example Users="alice, bob". When no gateway audit profile is configured nothing is written;
     * a missing audit context falls back to AuditContext.UNKNOWN.
     */
    private void auditUpdate(RosterRecord roster, List<String> users) {
        AuditManager auditManager = this.context.getAuditManager();
        AuditProfile gatewayAuditProfile = auditManager.getGatewayAuditProfile();
        if (gatewayAuditProfile != null) {
            AuditContext auditContext = (AuditContext)auditManager.getAuditContext().orElseGet(AuditContext.UNKNOWN);
            gatewayAuditProfile.audit(auditContext.toRecordBuilder().setAction(AuditAction.GatewayConfigUpdated.toString()).setActionTarget(String.format("%s (%s) - %s", RosterRecord.class.getSimpleName(), RosterRecord.META.getTableName(), roster.getName())).setActionValue("Users=\"" + String.join(", ", users) + "\"").build());
        }
    }

    public void removeUsers(@Nonnull String rosterName, @Nonnull List<User> users, @Nullable UICallback ui) {
        if (users.isEmpty()) {
            if (ui != null) {
                ui.info(BundleUtil.i18n(ui.getLocale(), "alarm.Roster.Manage.NoUsers", new Object[] { rosterName }), new Object[0]);
            }
            return;
        }
        // Keyed by the id as a string; users sharing an id string keep every profile name.
        Map<String, List<String>> userIdMap = users.stream().collect(Collectors.groupingBy(u -> TypeUtilities.toString(u.getId()), Collectors.mapping(User::getProfileName, Collectors.toList())));
        PersistenceSession session = this.context.getPersistenceInterface().getSession();
        RosterRecord roster = (RosterRecord)session.queryOne(new SQuery(RosterRecord.META).eq(RosterRecord.Name, rosterName));
        // As in addUsers, the not-found path closes the session itself because it lies outside the
        // try.
        if (roster == null) {
            if (ui != null) {
                ui.error("Roster \"%s\" not found.", new Object[] { rosterName });
            }
            session.close();
            return;
        }
        // Resolves profile names to user source ids through this session, querying each name once;
        // an unknown profile name throws from get and sends control to the catch.
        LoadingCache<String, Long> userSourceIdLookup = CacheBuilder.newBuilder().build(new CacheLoader<String, Long>() {
            public Long load(String key) throws Exception {
                UserSourceProfileRecord record = (UserSourceProfileRecord)(Object)session.queryOne(new SQuery(UserSourceProfileRecord.META).eq(UserSourceProfileRecord.Name, key));
                if (record != null) {
                    return record.getId();
                }
                throw new IllegalArgumentException("No user profile: " + key);
            }
        });
        MDC.put("roster", rosterName);
        try {
            // An entry matches when its UserId string is a key of userIdMap and one of that key's
            // profile names resolves to the entry's UserSourceId. For example user id "42" with
            // profiles [A, B] deletes the entries for 42 under source A or source B.
            List<RosterEntryRecord> rosterEntryRecords = session.query(new SQuery(RosterEntryRecord.META).eq(RosterEntryRecord.Roster, roster));
            for (RosterEntryRecord r : rosterEntryRecords) {
                List<String> userSources = userIdMap.get(r.getString(RosterEntryRecord.UserId));
                if (userSources != null) {
                    for (String userSource : userSources) {
                        long userSourceId = (Long)userSourceIdLookup.get(userSource);
                        // The stored Long is unboxed for the comparison, so an entry with a null
                        // UserSourceId throws and ends up in the catch.
                        if (userSourceId != r.getLongObj(RosterEntryRecord.UserSourceId)) {
                            continue;
                        }
                        r.deleteRecord();
                        // Once an entry is deleted, the remaining profile names are not checked
                        // for it.
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {
            session.rollback();
            this.log.warnf("Error removing user from roster %s", new Object[] { rosterName, ex });
        }
        finally {
            session.close();
            MDC.remove("roster");
        }
    }

    /**
     * Deletes every entry of the named roster but keeps the roster record itself; editRoster uses
     * it to clear the roster before refilling it.
     */
    private void removeAllUsers(@Nonnull String rosterName, @Nullable UICallback ui) {
        PersistenceSession session = this.context.getPersistenceInterface().getSession();
        RosterRecord roster = (RosterRecord)session.queryOne(new SQuery(RosterRecord.META).eq(RosterRecord.Name, rosterName));
        if (roster == null) {
            if (ui != null) {
                ui.error("Roster \"%s\" not found.", new Object[] { rosterName });
            }
            session.close();
            return;
        }
        MDC.put("roster", rosterName);
        try {
            List<RosterEntryRecord> toDelete = session.query(new SQuery(RosterEntryRecord.META).eq(RosterEntryRecord.Roster, roster));
            for (RosterEntryRecord r : toDelete) {
                r.deleteRecord();
            }
        }
        catch (Exception ex) {
            session.rollback();
            this.log.warnf("Error removing user from roster %s", new Object[] { rosterName, ex });
        }
        finally {
            session.close();
            MDC.remove("roster");
        }
    }

    @Override
    public void editRoster(String name, List<User> users, UICallback ui) {
        // Replaces the roster's members: clear, then add in the given order, so SortOrder follows
        // the new list. The two steps use separate sessions, and a missing roster is reported by
        // each step.
        this.removeAllUsers(name, ui);
        this.addUsers(name, users, ui);
    }

    public void createRoster(@Nonnull String name, @Nullable String description) {
        // With no callback, the outcome is written to the log instead of the UI.
        this.createRoster(name, description, null);
    }

    @Nullable
    public UICallback createRoster(@Nonnull String name, @Nullable String description, @Nullable UICallback ui) {
        MDC.put("roster", name);
        this.log.tracef("Creating roster %s", new Object[] { name });
        PersistenceSession session = this.context.getPersistenceInterface().getSession();
        RosterRecord roster = (RosterRecord)session.queryOne(new SQuery(RosterRecord.META).eq(RosterRecord.Name, name));
        // Roster names are unique, so an existing name is reported and the callback is returned
        // without creating anything.
        if (roster != null) {
            String msg = BundleUtil.i18n("alarm.Roster.Manage.Create.Exists", new Object[] { name });
            if (ui != null) {
                ui.error(msg, new Object[0]);
            }
            else {
                this.log.error(msg);
            }
            session.close();
            MDC.remove("roster");
            return ui;
        }
        try {
            RosterRecord newRec = (RosterRecord)this.context.getPersistenceInterface().createNew(RosterRecord.META, session.getDataSet());
            newRec.setString(RosterRecord.Name, name);
            // A null description leaves the field unset instead of writing a value.
            if (description != null) {
                newRec.setString(RosterRecord.Description, description);
            }
            session.commitAndDetachDataSet();
            // Listeners are notified only after the commit has succeeded.
            this.context.getPersistenceInterface().notifyRecordAdded(newRec);
            if (ui != null) {
                ui.info(BundleUtil.i18n("alarm.Roster.Manage.Create.Success", new Object[] { name }), new Object[0]);
            }
            else {
                this.log.info(BundleUtil.i18n("alarm.Roster.Manage.Create.Success", new Object[] { name }));
            }
        }
        catch (Exception ex) {
            session.rollback();
            // Failures are reported to the current web session through IgnitionSession.get(), not
            // to the callback.
            IgnitionSession.get().error(ex);
        }
        finally {
            session.close();
            MDC.remove("roster");
        }
        return ui;
    }

    public void deleteRosters(@Nullable List<String> names, @Nonnull UICallback ui) {
        if (CollectionUtils.isEmpty(names)) {
            ui.error(BundleUtil.i18n("alarm.Roster.Manage.Deleted.Empty", new Object[0]), new Object[0]);
            return;
        }
        PersistenceSession session = this.context.getPersistenceInterface().getSession();
        List<RosterRecord> rosters = new ArrayList<RosterRecord>(names.size());
        // Every name is resolved before anything is deleted, so one unknown name aborts the whole
        // request and leaves all rosters unchanged.
        for (String name : names) {
            RosterRecord roster = (RosterRecord)session.queryOne(new SQuery(RosterRecord.META).eq(RosterRecord.Name, name));
            if (roster == null) {
                ui.error(BundleUtil.i18n("alarm.Roster.Manage.Deleted.NotFound", new Object[] { name }), new Object[0]);
                session.close();
                return;
            }
            rosters.add(roster);
        }
        try {
            for (RosterRecord roster : rosters) {
                List<RosterEntryRecord> toDelete = session.query(new SQuery(RosterEntryRecord.META).eq(RosterEntryRecord.Roster, roster));
                // A roster's entries are deleted before the roster that owns them.
                toDelete.forEach(SRecordInstance::deleteRecord);
                // The delete notice is built from the roster while it is still present, before
                // deleteRecord runs on it.
                this.context.getPersistenceInterface().notifyRecordDeleted(roster.getMeta(), new KeyValue(roster));
                roster.deleteRecord();
            }
            // One commit covers every roster and its entries, so a failure rolls all of them back.
            session.commitAndDetachDataSet();
            // Chooses the message by count: ["A", "B"] uses the Multiple text with the whole list,
            // while ["A"] uses the Single text with "A".
            if (names.size() > 1) {
                ui.info(BundleUtil.i18n(ui.getLocale(), "alarm.Roster.Manage.Deleted.Multiple", new Object[] { names }), new Object[0]);
            }
            else {
                ui.info(BundleUtil.i18n(ui.getLocale(), "alarm.Roster.Manage.Deleted.Single", new Object[] { names.get(0) }), new Object[0]);
            }
        }
        catch (Exception ex) {
            session.rollback();
            IgnitionSession.get().error(ex);
        }
        finally {
            session.close();
        }
    }
}
