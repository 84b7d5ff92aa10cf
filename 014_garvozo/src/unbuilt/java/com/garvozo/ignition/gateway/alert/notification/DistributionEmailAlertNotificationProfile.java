/*
 * Sends alert emails to addresses held in three database tables: groups that carry an alert
 * expression, contacts that carry an email address, and a join table linking the two. It also
 * offers methods to create, change and delete groups and contacts. On first use, init() checks the
 * datasource, verifies the table schemas and builds the query cache. refreshObjects() then loads
 * groups, contacts and mappings into memory under distroLock. When recipients are needed,
 * getAddresses evaluates each group's expression against the alert and unions the emails mapped to
 * the groups that match. Every editing method runs init() first, writes to the database and then
 * reloads the in-memory state; a failed load drops the profile back to uninitialized.
 */
package com.garvozo.ignition.gateway.alert.notification;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alert.AlertMessage;
import com.garvozo.ignition.common.db.schema.ColumnProperty;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.util.annotations.GuardedBy;
import com.garvozo.ignition.gateway.alert.notification.distrogroups.AlertExpressionContext;
import com.garvozo.ignition.gateway.alert.notification.distrogroups.DistroContact;
import com.garvozo.ignition.gateway.alert.notification.distrogroups.DistroGroup;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.db.schema.DBTableSchema;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.util.DBUtilities;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * An alert notification profile that sends email to contacts in a database based on whether or not alarms match
 * Alert Expressions.
 */
public class DistributionEmailAlertNotificationProfile extends AbstractEmailAlertNotificationProfile {

    /**
     * 60000 ms. It is the minimum gap between init attempts, and with pollGroups it is also the
     * age after which receiveAlert reloads the objects.
     */
    private static long OBJECT_CACHE_TIME = 1000 * 60;

    // this is the persistent state information
    private final long profileId;
    private final String profileName;
    private final long datasourceId;

    private final String contactsTableName;
    /**
     * The column names are not final because verifyTables replaces them with the casing the schema
     * reports, so every query built later uses the database's own spelling.
     */
    private String contactsKeyColumn;
    private String contactsNameColumn;
    private String contactsEmailColumn;

    private final String groupsTableName;
    private String groupsKeyColumn;
    private String groupsNameColumn;
    private String groupsExpressionColumn;

    private final String gcTableName;
    private String gcKeyColumn;
    private String gcGroupIdColumn;
    private String gcContactIdColumn;

    /**
     * When true, receiveAlert reloads groups and contacts once the last load is older than
     * OBJECT_CACHE_TIME. When false, the in-memory state changes only through the editing methods
     * or refreshNow.
     */
    private final boolean pollGroups;

    // this object arbitrarily locks around accessing all distribution stuff
    private final Object distroLock = new Object();

    // this is the in-memory state information
    Multimap<Integer, String> distroGroupEmails = null;
    /**
     * Null until the first successful refresh. After that, each refresh builds a new sorted list
     * and assigns it whole, so a list already returned by getGroups is not reordered by a later
     * refresh.
     */
    List<DistroGroup> distroGroups;
    List<DistroContact> distroContacts;
    /**
     * Set only when a refresh succeeds; receiveAlert compares it with the current time to decide
     * when to poll.
     */
    private long lastLoad = 0;
    /**
     * Start time of the last init attempt; init() compares it with the current time to rate-limit
     * retries.
     */
    private long lastInitAttempt = 0;

    // expression parsing context
    final AlertExpressionContext alertContext;

    // caches the generated queries, quoted for the datasource
    QueryCache qCache;

    // only true when profile is in "running" state; this is a boolean that altimately gets looked at a lot.
    boolean initialized = false;

    /**
     * Only stores settings and builds the expression context. No database work happens here, so a
     * missing datasource or bad tables surface later, in init().
     */
    public DistributionEmailAlertNotificationProfile(GatewayContext context, long profileId, String profileName,
                                                     boolean isEnabled, String mailServer, int port,
                                                     String fromAddres, boolean useAuth, String username,
                                                     String password, boolean useSsl, boolean sendClear,
                                                     boolean sendInitial, long datasourceId, String contactsTableName,
                                                     String contactsKeyColumn, String contactsNameColumn,
                                                     String contactsEmailColumn, String groupsTableName,
                                                     String groupsKeyColumn, String groupsNameColumn,
                                                     String groupsExpressionColumn, String gcTableName,
                                                     String gcKeyColumn, String gcGroupIdColumn,
                                                     String gcContactIdColumn, boolean pollGroups) {
        super(context, isEnabled, mailServer, port, fromAddres, useAuth,
                username, password, useSsl, sendClear, sendInitial);

        this.profileId = profileId;
        this.profileName = profileName;

        this.datasourceId = datasourceId;

        this.contactsTableName = contactsTableName;
        this.contactsKeyColumn = contactsKeyColumn;
        this.contactsNameColumn = contactsNameColumn;
        this.contactsEmailColumn = contactsEmailColumn;

        this.groupsTableName = groupsTableName;
        this.groupsKeyColumn = groupsKeyColumn;
        this.groupsNameColumn = groupsNameColumn;
        this.groupsExpressionColumn = groupsExpressionColumn;

        this.gcTableName = gcTableName;
        this.gcKeyColumn = gcKeyColumn;
        this.gcGroupIdColumn = gcGroupIdColumn;
        this.gcContactIdColumn = gcContactIdColumn;

        this.pollGroups = pollGroups;

        // If no datasource has this id, the expression context is named "_unknown_". The context
        // is final and is not rebuilt, even if the datasource appears later.
        Datasource ds = context.getDatasourceManager().getDatasource(datasourceId);

        String dsName = "_unknown_";
        if (ds != null) {
            dsName = ds.getName();
        }

        alertContext = new AlertExpressionContext(getGatewayContext(), dsName);
    }

    public long getProfileId() {
        return profileId;
    }

    /**
     * Does nothing once initialized; otherwise a real attempt runs at most once per
     * OBJECT_CACHE_TIME. Example: after a failed attempt at t=0, calls at t=30s are skipped and
     * the next real try comes after t=60s. initialized is set true before refreshObjects because
     * refreshObjects returns at once while it is false; a refresh failure sets it back to false.
     */
    protected void init() {
        //rate-limit initialization attempts.
        if (!initialized && System.currentTimeMillis() - lastInitAttempt > OBJECT_CACHE_TIME) {
            // The time is stamped before trying, so a failing attempt also counts toward the rate
            // limit.
            lastInitAttempt = System.currentTimeMillis();

            try {
                Datasource ds = context.getDatasourceManager().getDatasource(datasourceId);

                // The exception is caught below and only logged. Callers see nothing except that
                // initialized stays false.
                if (ds == null) {
                    throw new Exception("Datasource " + datasourceId + " does not exist.");
                }

                verifyTables();

                // Cached queries embed the column names and the quote character. verifyTables must
                // therefore run first, so the names are in their final casing before any query is
                // built.
                qCache = new QueryCache(ds.getTranslator().getColumnQuoteChar());
                initialized = true;
                getLogger().info("Initialized distribution group alert notification profile.");
                refreshObjects();
            } catch (Exception e) {
                getLogger().error("Error initializing distribution group alert profile \"" + profileName + "\"", e);
            }
        }
    }

    protected QueryCache getQueryCache() {
        return qCache;
    }

    @Override
    public String getName() {
        return profileName;
    }

    /**
     * Each call opens a new connection. Every caller here closes it with DBUtilities.close in a
     * finally block.
     */
    protected SRConnection getConnection() throws SQLException {
        return context.getDatasourceManager().getConnection(datasourceId);
    }

    /**
     * For each of the three tables, declares the required columns and their types, lets the schema
     * verify and update the table, then swaps the configured names for the schema's casing. Key
     * columns are Int4 auto-increment primary keys; the join table's group and contact columns are
     * plain Int4. Any failure propagates to init, which logs it and stays uninitialized.
     */
    protected void verifyTables() throws Exception {
        SRConnection conn = null;

        try {
            conn = getConnection();

            DBTableSchema schema = new DBTableSchema(groupsTableName, conn.getParentDatasource().getTranslator());
            schema.addRequiredColumn(groupsKeyColumn, DataType.Int4,
                    EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
            schema.addRequiredColumn(groupsNameColumn, DataType.String, null);
            schema.addRequiredColumn(groupsExpressionColumn, DataType.String, null);
            schema.verifyAndUpdate(conn);

            // update cased names in case of db case insensitivity
            groupsKeyColumn = schema.getCasedColumnName(groupsKeyColumn);
            groupsNameColumn = schema.getCasedColumnName(groupsNameColumn);
            groupsExpressionColumn = schema.getCasedColumnName(groupsExpressionColumn);

            schema = new DBTableSchema(contactsTableName, conn.getParentDatasource().getTranslator());
            schema.addRequiredColumn(contactsKeyColumn, DataType.Int4,
                    EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
            schema.addRequiredColumn(contactsNameColumn, DataType.String, null);
            schema.addRequiredColumn(contactsEmailColumn, DataType.String, null);
            schema.verifyAndUpdate(conn);

            // update cased names in case of db case insensitivity
            contactsKeyColumn = schema.getCasedColumnName(contactsKeyColumn);
            contactsNameColumn = schema.getCasedColumnName(contactsNameColumn);
            contactsEmailColumn = schema.getCasedColumnName(contactsEmailColumn);

            schema = new DBTableSchema(gcTableName, conn.getParentDatasource().getTranslator());
            schema.addRequiredColumn(gcKeyColumn, DataType.Int4,
                    EnumSet.of(ColumnProperty.AutoIncrement, ColumnProperty.PrimaryKey));
            schema.addRequiredColumn(gcGroupIdColumn, DataType.Int4, null);
            schema.addRequiredColumn(gcContactIdColumn, DataType.Int4, null);
            schema.verifyAndUpdate(conn);

            // update cased names in case of db case insensitivity
            gcKeyColumn = schema.getCasedColumnName(gcKeyColumn);
            gcGroupIdColumn = schema.getCasedColumnName(gcGroupIdColumn);
            gcContactIdColumn = schema.getCasedColumnName(gcContactIdColumn);
        } finally {
            DBUtilities.close(conn);
        }
    }

    /**
     * Resetting lastInitAttempt bypasses the one-minute rate limit, so a manual refresh always
     * tries init immediately. When already initialized it just reloads.
     */
    public void refreshNow() {
        if (!initialized) {
            // reset "last init attempt" so that init will run, initialize or retry if not yet initialized
            lastInitAttempt = 0;
            init();
        } else {
            refreshObjects();
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns the shared list itself, not a copy; it is null before the first successful refresh.
     */
    public List<DistroContact> getContacts() {
        return distroContacts;
    }

    public List<DistroGroup> getGroups() {
        return distroGroups;
    }



    /**
     * A contact with id -1 gets an empty list without any database access. Otherwise the group ids
     * are read from the join table and each is resolved against the in-memory group list. A group
     * added to the database since the last refresh is therefore logged and skipped rather than
     * returned.
     */
    public List<DistroGroup> getMemberGroups(DistroContact contact) throws Exception {
        if (contact.getId() == -1) return new ArrayList<DistroGroup>();
        init();

        if (initialized) {
            // The $...$ markers wrap column names that the cache quotes for the datasource. The
            // built string is stored under the given key, so each key's SQL is formatted once per
            // cache.
            String query = getQueryCache().getQuery("get_member_groups",
                    String.format("SELECT $%s$ FROM %s WHERE $%s$=?",
                            gcGroupIdColumn, gcTableName, gcContactIdColumn));

            SRConnection con = null;
            try {
                con = getConnection();
                 Dataset ds = con.runPrepQuery(query, contact.getId());
                 List<DistroGroup> ret = new ArrayList<DistroGroup>(ds.getRowCount());
                 for (int r = 0; r < ds.getRowCount(); r++) {
                     int groupId = TypeUtilities.toInteger(ds.getValueAt(r, 0));
                     DistroGroup group = findGroup(groupId);
                     if (group != null) {
                         ret.add(group);
                     } else {
                         // if it's NULL, that should be impossible.
                         getLogger().warn("Unable to find matching group for id " + groupId);
                     }
                 }
                 return ret;
            } finally {
                DBUtilities.close(con);
            }
        } else {
            throw new IllegalStateException("Profile not initialized.");
        }
    }

    /**
     * Linear scan over the in-memory groups. It is reached only while initialized, and by then a
     * successful refresh has filled distroGroups.
     */
    private DistroGroup findGroup(int groupId) {
        List<DistroGroup> groups = getGroups();
        for (DistroGroup g : groups) {
            if (g.getId() == groupId) return g;
        }

        return null;
    }

    /**
     * Inserts only the name and expression source, and the key comes from the auto-increment
     * column. newGroup's own id is not set here; the following reload picks up the row with its
     * key and starts the new group.
     */
    public void insertGroup(DistroGroup newGroup) throws Exception {
        init();
        if (initialized) {
            String query = getQueryCache().getQuery("insert_group",
                    String.format("INSERT INTO %s ($%s$,$%s$) VALUES (?,?) ",
                            groupsTableName, groupsNameColumn, groupsExpressionColumn));

            SRConnection con = null;
            try {
                con = getConnection();
                con.runPrepUpdate(query, newGroup.getName(), newGroup.getAlertExpressionSource());
            } finally {
                DBUtilities.close(con);
            }

            refreshObjects();
        } else {
            throw new IllegalStateException("Profile not initialized.");
        }
    }

    /**
     * Replaces the contact's memberships wholesale. It updates name and email, deletes every join
     * row for the contact id, then inserts one row per listed group. An empty list leaves the
     * contact in no groups. All three steps share one connection, and the clear must precede
     * addMappings or old rows would remain alongside the new ones.
     */
    public void alterContact(DistroContact contact, List<DistroGroup> groups) throws Exception {
        init();
        if (initialized) {
            String updateQuery = getQueryCache().getQuery("alter_contact",
                    String.format("UPDATE %s SET $%s$=?, $%s$=? WHERE $%s$=?",
                            contactsTableName, contactsNameColumn, contactsEmailColumn, contactsKeyColumn));
            String clearQuery = getQueryCache().getQuery("clear_contact_mappings",
                    String.format("DELETE FROM %s WHERE $%s$=?", gcTableName, gcContactIdColumn));

            SRConnection con = null;
            try {
                con = getConnection();
                con.runPrepUpdate(updateQuery, contact.getName(), contact.getEmail(), contact.getId());
                con.runPrepUpdate(clearQuery, contact.getId());
                addMappings(con, contact, groups);
            } finally {
                DBUtilities.close(con);
            }

            refreshObjects();
        } else {
            throw new IllegalStateException("Profile not initialized.");
        }
    }

    /**
     * One insert per group in the list. A group listed twice gets two rows, but loadMappings
     * stores emails in a HashMultimap, so the duplicate collapses in memory.
     */
    private void addMappings(SRConnection con, DistroContact contact, List<DistroGroup> groups) throws SQLException {
        String addMappingQuery = getQueryCache().getQuery("add_mapping",
                String.format("INSERT INTO %s ($%s$,$%s$) VALUES (?,?)",
                        gcTableName, gcContactIdColumn, gcGroupIdColumn));
        for (DistroGroup group : groups) {
            con.runPrepUpdate(addMappingQuery, contact.getId(), group.getId());
        }
    }

    /**
     * Updates name and expression by id. The following refresh compares expression sources
     * ignoring case, and only a changed expression shuts down the running group object and starts
     * the new one.
     */
    public void alterGroup(DistroGroup newGroup) throws Exception {
        init();
        if (initialized) {
            String query = getQueryCache().getQuery("alter_group",
                    String.format("UPDATE %s SET $%s$=?, $%s$=? WHERE $%s$=?",
                            groupsTableName, groupsNameColumn, groupsExpressionColumn, groupsKeyColumn));

            SRConnection con = null;
            try {
                con = getConnection();
                con.runPrepUpdate(query, newGroup.getName(), newGroup.getAlertExpressionSource(), newGroup.getId());
            } finally {
                DBUtilities.close(con);
            }

            refreshObjects();
        } else {
            throw new IllegalStateException("Profile not initialized.");
        }
    }

    /**
     * The generated key is returned as a long. Math.toIntExact throws ArithmeticException if it is
     * outside int range; the contact row is then already inserted, but no mappings are added. The
     * id is written back into newContact so addMappings can use it, so the caller's object is
     * changed.
     */
    public void insertContact(DistroContact newContact, List<DistroGroup> groups) throws Exception {
        init();
        if (initialized) {
            String query = getQueryCache().getQuery("insert_contact",
                    String.format("INSERT INTO %s ($%s$,$%s$) VALUES (?,?) ",
                            contactsTableName, contactsNameColumn, contactsEmailColumn));

            SRConnection con = null;
            try {
                con = getConnection();
                long key = con.runPrepInsertGetKey(query, contactsTableName, contactsKeyColumn,
                        newContact.getName(), newContact.getEmail());
                newContact.setId(Math.toIntExact(key));
                addMappings(con, newContact, groups);
            } finally {
                DBUtilities.close(con);
            }

            refreshObjects();
        } else {
            throw new IllegalStateException("Profile not initialized.");
        }
    }

    /**
     * Join rows are deleted before the contact row, so no mapping is left pointing at the removed
     * id.
     */
    public void deleteContact(DistroContact contact) throws Exception {
        init();
        if (initialized) {
            String clearQuery = getQueryCache().getQuery("clear_contact_mappings",
                    String.format("DELETE FROM %s WHERE $%s$=?", gcTableName, gcContactIdColumn));
            String query = getQueryCache().getQuery("delete_contact",
                    String.format("DELETE FROM %s WHERE $%s$=?", contactsTableName, contactsKeyColumn));

            SRConnection con = null;
            try {
                con = getConnection();
                con.runPrepUpdate(clearQuery, contact.getId());
                con.runPrepUpdate(query, contact.getId());
            } finally {
                DBUtilities.close(con);
            }

            refreshObjects();
        } else {
            throw new IllegalStateException("Profile not initialized.");
        }
    }

    /**
     * Same order as deleteContact: the group's join rows go first, then the group row.
     */
    public void deleteGroup(DistroGroup group) throws Exception {
        init();
        if (initialized) {
            String clearQuery = getQueryCache().getQuery("clear_group_mappings",
                    String.format("DELETE FROM %s WHERE $%s$=?", gcTableName, gcGroupIdColumn));
            String query = getQueryCache().getQuery("delete_group",
                    String.format("DELETE FROM %s WHERE $%s$=?", groupsTableName, groupsKeyColumn));

            SRConnection con = null;
            try {
                con = getConnection();
                con.runPrepUpdate(clearQuery, group.getId());
                con.runPrepUpdate(query, group.getId());
            } finally {
                DBUtilities.close(con);
            }

            refreshObjects();
        } else {
            throw new IllegalStateException("Profile not initialized.");
        }
    }

    /**
     * Loads groups, contacts and mappings fresh on one connection, then merges groups with the
     * current list so unchanged groups keep their running objects. Holding distroLock stops
     * getAddresses from reading a half-built state. On any failure the email map is cleared and
     * initialized goes false, so the next init after the cooldown redoes the whole setup.
     */
    protected void refreshObjects() {
        if (!initialized) return;

        synchronized (distroLock) {
            SRConnection conn = null;
            try {
                conn = getConnection();

                Map<Integer, DistroGroup> groups = loadGroups(conn);
                Map<Integer, DistroContact> contacts = loadContacts(conn);

                distroGroupEmails = loadMappings(conn, groups, contacts);

                // try to re-use DistroGroup objects when possible.

                // iterate over existing groups.
                // if group for given id exists, with same expression source, re-use the old group.
                // otherwise, use the new group.
                // update list.

                List<DistroGroup> newList = new ArrayList<DistroGroup>();

                // Example: old groups {1:"A", 2:"B"} and loaded groups {1:"a", 3:"C"}. Group 1
                // matches ignoring case, so the old object is kept. Group 2 is gone, so it is shut
                // down and dropped. Removing matched ids leaves only id 3 in the map, and the loop
                // below starts it and adds it.
                if (distroGroups != null) {
                    for (DistroGroup g : distroGroups) {
                        DistroGroup newVersion = groups.remove(g.getId());

                        if (newVersion == null || !TypeUtilities.equalsIgnoreCase(newVersion.getAlertExpressionSource(),
                                g.getAlertExpressionSource())) {
                            g.shutdown();
                            if (newVersion != null) {
                                newVersion.startup(getGatewayContext());
                                newList.add(newVersion);
                            }
                        } else {
                            newList.add(g);
                        }
                    }
                }

                for (DistroGroup g : groups.values()) {
                    g.startup(getGatewayContext());
                    newList.add(g);
                }

                distroGroups = newList;

                // Groups and contacts are both sorted by their natural order, so lists shown to
                // callers have a stable order.
                Collections.sort(distroGroups);

                distroContacts = new ArrayList<DistroContact>(contacts.values());
                Collections.sort(distroContacts);

                lastLoad = System.currentTimeMillis();
                getLogger().trace("Distribution group objects refreshed.");
            } catch (Exception e) {
                // distroGroups and distroContacts keep their old contents; only the email map is
                // cleared. getAddresses also skips all work while initialized is false.
                distroGroupEmails = null;
                initialized = false;
                getLogger().error("Error loading distribution groups and contacts for profile \""
                        + profileName + "\"", e);
            } finally {
               DBUtilities.close(conn);
            }
        }
    }

    /**
     * Builds one DistroGroup per row, keyed by id. A group whose expression fails to parse is
     * still kept, with the error message recorded. The catch covers any Throwable, so a failure
     * inside the parser cannot abort the whole load.
     */
    private Map<Integer, DistroGroup> loadGroups(SRConnection conn) throws SQLException {
        Map<Integer, DistroGroup> retVal = new HashMap<Integer, DistroGroup>();
        String query = getQueryCache().getQuery("load_groups",
                String.format("SELECT $%s$,$%s$,$%s$ FROM %s",
                        groupsKeyColumn, groupsNameColumn, groupsExpressionColumn, groupsTableName));

        // do the 'expression'-dependent parsing stuff in this step, as well as adding error results for expressions
        // that fail to parse. Don't do any mail address stuff- that happens in the alert-received step.
        Dataset grps = conn.runQuery(query);
        if (grps != null) {
            for (int i = 0; i < grps.getRowCount(); i++) {
                DistroGroup g = new DistroGroup(alertContext);
                g.setId(TypeUtilities.toInteger(grps.getValueAt(i, 0)));
                g.setName(TypeUtilities.toString(grps.getValueAt(i, 1)));
                g.setAlertExpressionSource(TypeUtilities.toString(grps.getValueAt(i, 2)));
                try {
                    g.setAlertExpression(alertContext.parseExpression(g.getAlertExpressionSource()));
                } catch (Throwable e) {
                    getLogger().error("Error parsing distribution group expression for group: \""
                            + g.getName() + "\"", e);

                    // Falls back to toString when the message is blank, so a non-blank text is
                    // recorded. For example, a NullPointerException without a message records its
                    // class name.
                    String msg = e.getMessage();
                    if (StringUtils.isBlank(msg)) {
                        msg = e.toString();
                    }

                    g.setExpressionParseExceptionMessage(msg);
                }

                retVal.put(g.getId(), g);
            }
        }

        return retVal;
    }

    /**
     * One DistroContact per row, keyed by id. The email is stored exactly as read.
     */
    private Map<Integer, DistroContact> loadContacts(SRConnection conn) throws SQLException {

        Map<Integer, DistroContact> retVal = new HashMap<Integer, DistroContact>();
        String query = getQueryCache().getQuery("load_contacts",
                    String.format("SELECT $%s$,$%s$,$%s$ FROM %s",
                    contactsKeyColumn, contactsNameColumn, contactsEmailColumn, contactsTableName));

        Dataset ctcs = conn.runQuery(query);

        if (ctcs != null) {
            for (int i = 0; i < ctcs.getRowCount(); i++) {
                DistroContact c = new DistroContact();
                c.setId(TypeUtilities.toInteger(ctcs.getValueAt(i, 0)));
                c.setName(TypeUtilities.toString(ctcs.getValueAt(i, 1)));
                c.setEmail(TypeUtilities.toString(ctcs.getValueAt(i, 2)));
                retVal.put(c.getId(), c);
            }
        }

        return retVal;
    }

    /**
     * Builds a map from group id to email addresses. A row whose group or contact was not loaded
     * is skipped and logged only when debug is enabled. HashMultimap keeps each address once per
     * group, so two contacts sharing an address yield one entry. A group with no rows has no key,
     * and get then returns an empty collection.
     */
    private Multimap<Integer, String> loadMappings(SRConnection conn, Map<Integer, DistroGroup> groups,
                                                   Map<Integer, DistroContact> contacts) throws SQLException {

        Multimap<Integer, String> retVal = HashMultimap.create();
        String query = getQueryCache().getQuery("load_mappings",
                String.format("SELECT $%s$,$%s$ FROM %s", gcGroupIdColumn, gcContactIdColumn, gcTableName));

        Dataset mappings = conn.runQuery(query);
        if (mappings != null) {
            for (int i = 0; i < mappings.getRowCount(); i++) {
                Integer gid = TypeUtilities.toInteger(mappings.getValueAt(i, 0));
                Integer cid = TypeUtilities.toInteger(mappings.getValueAt(i, 1));

                DistroGroup g = groups.get(gid);
                DistroContact c = contacts.get(cid);

                if (g == null || c == null) {
                    if (getLogger().isDebugEnabled()) {
                        getLogger().info(String.format("Mapping between group id [%d] and contact id [%d] could not be made- one or both elements missing, or missing information.", gid, cid));
                    }
                } else {
                    retVal.put(gid, c.getEmail());
                }
            }
        }

        return retVal;
    }

    /**
     * Receive an alert and pass the alert through to the send-email provider.
     */
    @Override
    public void receiveAlert(AlertMessage alert) throws Exception {
        // Null alerts are ignored. If uninitialized, it tries init, subject to the rate limit.
        // Otherwise, with polling on, it reloads when the data is stale. The superclass is called
        // either way; if init failed, getAddresses then returns an empty list.
        if (alert != null) {
            if (!initialized) {
                this.init();
            }
            else if (pollGroups && System.currentTimeMillis() - lastLoad > OBJECT_CACHE_TIME) {
                refreshObjects();
            }

            super.receiveAlert(alert);
        }
    }

    /**
     * Will be called by superclass when it needs to find the list of addresses to send the alert to.
     */
    @Override
    @GuardedBy("distroLock")
    protected List<String> getAddresses(AlertMessage alert) {
        // guarantee only unique email addresses via a set
        Set<String> retVal = new HashSet<String>();

        // The same lock as refreshObjects. setAlert stores the alert on the single context shared
        // by every group's expression, so evaluation must stay under the lock or two alerts could
        // interleave.
        synchronized (distroLock) {
            if (!initialized) {
                getLogger().debug("Alert received by distribution groups, but will not be processed because the system is not initialized.");
            } else if (distroGroupEmails != null) {

                alertContext.setAlert(alert);
                for (DistroGroup g : distroGroups) {
                    try {
                        // An exception from one group's expression is logged and that group is
                        // skipped; the remaining groups are still evaluated.
                        if (g.checkAlert()) {
                            Collection<String> grpAddr = distroGroupEmails.get(g.getId());
                            retVal.addAll(grpAddr);

                            if (getLogger().isTraceEnabled()) {
                                getLogger().trace(String.format("Received alert '%s', sending to group '%s' (email addresses: %s)", alert, g.getName(), grpAddr));
                            }
                        }
                    } catch (Exception e) {
                        getLogger().error(String.format("Error evaluating distribution group expression. Group: %s", g.getName()), e);
                    }
                }
            } else {
                getLogger().debug("Alert received by distribution groups, but no groups found.");
            }
        }

        // The set merges addresses across groups, so a contact in two matching groups gets one
        // email. The list order follows the HashSet and is unspecified.
        return new ArrayList<String>(retVal);
    }

}
