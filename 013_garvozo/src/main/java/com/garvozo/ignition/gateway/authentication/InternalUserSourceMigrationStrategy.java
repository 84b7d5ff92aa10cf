/*
 * Turns the internal user source's database rows into one users.json resource and decides which of
 * its data tables can be reported as migrated. encodeResource first lets the superclass encode the
 * profile settings, then loads each user of the profile with its properties, contact info, role
 * mappings and schedule adjustments, builds user resources through getUserResource, builds role
 * resources, and serializes both with the internal user store's Gson. migrate runs the superclass
 * config migration only while some config table is not yet recorded as migrated. It then walks a
 * directed, acyclic graph of record types from each data table toward the profile record to decide
 * which data tables are complete. Role UUIDs are created on demand by generateUuid and written
 * into the role record's MigratedUuid field.
 */
package com.garvozo.ignition.gateway.authentication;

import com.google.common.collect.MoreCollectors;
import com.google.common.graph.Graphs;
import com.google.common.graph.ImmutableNetwork;
import com.google.common.graph.NetworkBuilder;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.gateway.authentication.impl.InternalUserStore;
import com.garvozo.ignition.gateway.authentication.records.InternalContactInfoRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalRoleRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalScheduleAdjustmentRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalUserExtraPropsRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalUserRecord;
import com.garvozo.ignition.gateway.authentication.records.InternalUserRoleMapping;
import com.garvozo.ignition.gateway.authentication.resources.InternalContactInfoResource;
import com.garvozo.ignition.gateway.authentication.resources.InternalRoleResource;
import com.garvozo.ignition.gateway.authentication.resources.InternalScheduleAdjustmentResource;
import com.garvozo.ignition.gateway.authentication.resources.InternalUserExtraPropsResource;
import com.garvozo.ignition.gateway.authentication.resources.InternalUserResource;
import com.garvozo.ignition.gateway.authentication.resources.UsersJsonResource;
import com.garvozo.ignition.gateway.authentication.resources.UsersJsonResourceException;
import com.garvozo.ignition.gateway.config.migration.IdbMigrationStrategy;
import com.garvozo.ignition.gateway.config.migration.MigratedTableRecord;
import com.garvozo.ignition.gateway.config.migration.MigrationContext;
import com.garvozo.ignition.gateway.config.migration.MigrationException;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.user.UserSourceProfileRecord;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;
import fenmevik.dataset.SSelectMode;

/**
 * {@link IdbMigrationStrategy} implementation for generating a {@code users.json} resource from
 * internal auth data records.
 *
 * @param <T> record type
 */
public class InternalUserSourceMigrationStrategy<T extends PersistentRecord> extends UserSourceMigrationStrategy<T> {

    // @formatter:off
    static final List<RecordMeta<?>> DATA_RECORD_METAS = List.of(
            InternalUserRecord.META,
            InternalRoleRecord.META,
            InternalUserExtraPropsRecord.META,
            InternalUserRoleMapping.META,
            InternalContactInfoRecord.META,
            InternalScheduleAdjustmentRecord.META
    );
    // @formatter:on

    /**
     * Creates a new instance of this {@link IdbMigrationStrategy}.
     *
     * @param typeId          type ID
     * @param resourceEncoder resource encoder implementation
     */
    public InternalUserSourceMigrationStrategy(String typeId, UserSourceResourceEncodingDelegate<T> resourceEncoder) {
        // Only passes the type ID and encoder to the superclass; the data tables handled here come
        // from the static DATA_RECORD_METAS list, not from constructor arguments.
        super(typeId, resourceEncoder);
    }

    /**
     * Returns the role's stored MigratedUuid when it is not blank (null, empty or whitespace only
     * counts as blank). Otherwise it makes a random UUID and writes it into that field, so a
     * second call on the same record returns the first value instead of a new one.
     */
    static String generateUuid(InternalRoleRecord roleRecord) {
        String uuid = roleRecord.getString(InternalRoleRecord.MigratedUuid);
        if (StringUtils.isBlank(uuid)) {
            uuid = UUID.randomUUID().toString();
            roleRecord.setString(InternalRoleRecord.MigratedUuid, uuid);
        }
        return uuid;
    }

    /**
     * The Optional is never empty here; a user with UserId 42 gets the UUID "42". getUserResource
     * maps an empty Optional to a null UUID, which only matters if an override returns one.
     */
    protected Optional<String> getUuid(InternalUserRecord userRecord) {
        // use the DB id as UUID
        String uuid = String.valueOf(userRecord.getLong(InternalUserRecord.UserId));
        return Optional.of(uuid);
    }

    /**
     * Builds one user resource from a user row and the child rows already loaded for that user;
     * only role lookups reach back into the persistence session. The password history column is a
     * comma-separated string: null becomes "", which splits to an empty list, and
     * StringUtils.split merges adjacent separators, so "a,,b" gives ["a", "b"]. PasswordDate is
     * read as epoch milliseconds. Created and last-modified dates both take the caller's now, so
     * every resource from one encode shares one timestamp.
     */
    InternalUserResource getUserResource(MigrationContext context, InternalUserRecord userRecord, List<InternalUserExtraPropsRecord> extraPropsRecords, List<InternalContactInfoRecord> contactInfoRecords, List<InternalUserRoleMapping> roleMappingRecords, List<InternalScheduleAdjustmentRecord> scheduleAdjustmentRecords, Date now) {
        String uuid = getUuid(userRecord).orElse(null);

        // @formatter:off
        InternalUserResource userResource = new InternalUserResource.InternalUserBuilder()
                .setUuid(uuid)
                .setUsername(userRecord.getString(InternalUserRecord.Username))
                .setFirstName(userRecord.getString(InternalUserRecord.FirstName))
                .setLastName(userRecord.getString(InternalUserRecord.LastName))
                .setSchedule(userRecord.getString(InternalUserRecord.Schedule))
                .setLanguage(userRecord.getString(InternalUserRecord.Language))
                .setDescription(userRecord.getString(InternalUserRecord.Description))
                .setPassword(
                        userRecord.getString(InternalUserRecord.Password),
                        new Date(userRecord.getLong(InternalUserRecord.PasswordDate)),
                        new LinkedList<>(Arrays.asList(StringUtils.split(StringUtils.defaultString(userRecord.getString(InternalUserRecord.PasswordHistory), ""), ',')))
                )
                .setBadge(userRecord.getString(InternalUserRecord.Badge))
                .setRoles(roleMappingRecords.stream()
                        .map(roleMappingRecord -> {
                            // Each mapping row names a role by its numeric ID; the role row is
                            // looked up by primary key to get its UUID.
                            Long roleId = roleMappingRecord.getLong(InternalUserRoleMapping.RoleId);
                            InternalRoleRecord roleRecord = context.getPersistenceSession().find(InternalRoleRecord.META, roleId);
                            // A mapping that points at a missing role stops the whole encode
                            // instead of quietly dropping that role from the user.
                            if(roleRecord == null) {
                                // Map.Entry.toString renders key=value, so the bracketed context
                                // reads like "user-name=x, user-id=5, role-id=9".
                                String mdc = Stream.of(
                                        Map.entry("user-name", userRecord.getString(InternalUserRecord.Username)),
                                        Map.entry("user-id", userRecord.getLong(InternalUserRecord.UserId)),
                                        Map.entry("role-id", roleId)
                                )
                                        .map(Objects::toString)
                                        .collect(Collectors.joining(", "));
                                throw new IllegalStateException(String.format(
                                            "User is assigned a role which does not exist. " +
                                                    "Remove invalid user role assignments in a restored 8.1 Gateway " +
                                                    "and upgrade again or contact Support. [%s]",
                                            mdc));
                            }
                            // Users reference roles by UUID. The role loop in encodeResource also
                            // calls generateUuid, and both depend on the MigratedUuid field for
                            // the user's role list to match the role entries.
                            return generateUuid(roleRecord);
                        })
                        .toList())
                .setExtraProps(extraPropsRecords.stream()
                        .map(extraPropsRecord -> new InternalUserExtraPropsResource(
                                extraPropsRecord.getString(InternalUserExtraPropsRecord.PropertyKey),
                                extraPropsRecord.getString(InternalUserExtraPropsRecord.PropertyValue)
                        ))
                        .toList())
                .setScheduleAdjustments(scheduleAdjustmentRecords.stream()
                        .map(scheduleAdjustmentRecord -> new InternalScheduleAdjustmentResource(
                                scheduleAdjustmentRecord.getTimestamp(InternalScheduleAdjustmentRecord.StartDate),
                                scheduleAdjustmentRecord.getTimestamp(InternalScheduleAdjustmentRecord.EndDate),
                                scheduleAdjustmentRecord.getBoolean(InternalScheduleAdjustmentRecord.Available),
                                scheduleAdjustmentRecord.getString(InternalScheduleAdjustmentRecord.Note)
                        ))
                        .toList())
                .setContactInfos(contactInfoRecords.stream()
                        .map(contactInfoRecord -> new InternalContactInfoResource(
                                contactInfoRecord.getString(InternalContactInfoRecord.ContactType),
                                contactInfoRecord.getString(InternalContactInfoRecord.Value),
                                contactInfoRecord.getInt(InternalContactInfoRecord.Order)
                        ))
                        .toList())
                .setCreatedDate(now)
                .setLastModifiedDate(now)
                .build();
        // @formatter:on

        return userResource;
    }

    /**
     * Runs after the superclass has encoded the profile settings into the same builder, then adds
     * users.json as one more data entry.
     */
    @Override
    protected void encodeResource(MigrationContext context, UserSourceProfileRecord profileRecord, T settingsRecord, ResourceBuilder resourceBuilder) {
        super.encodeResource(context, profileRecord, settingsRecord, resourceBuilder);

        // Taken once so that every user and role resource gets the same created and modified date.
        Date now = new Date();
        // Only users of this profile are loaded; the profile is matched by its Id column.
        List<InternalUserRecord> userRecords = context.getPersistenceSession().query(new SQuery<>(InternalUserRecord.META, SSelectMode.SALL)
                .eq(InternalUserRecord.ProfileId, profileRecord.getLong(UserSourceProfileRecord.Id)));
        List<InternalUserResource> userResources = new ArrayList<>(userRecords.size());

        // Do we need to resolve user and roles separately or can we do it in one shot while doing resources?
        for (InternalUserRecord userRecord : userRecords) {
            // Each user costs four extra queries, one per child table, all keyed by this user ID.
            long userId = userRecord.getLong(InternalUserRecord.UserId);
            List<InternalUserExtraPropsRecord> extraPropsRecords = context.getPersistenceSession().query(new SQuery<>(InternalUserExtraPropsRecord.META, SSelectMode.SALL)
                    .eq(InternalUserExtraPropsRecord.UserId, userId));
            List<InternalContactInfoRecord> contactInfoRecords = context.getPersistenceSession().query(new SQuery<>(InternalContactInfoRecord.META, SSelectMode.SALL)
                    .eq(InternalContactInfoRecord.UserId, userId));
            List<InternalUserRoleMapping> roleMappingRecords = context.getPersistenceSession().query(new SQuery<>(InternalUserRoleMapping.META, SSelectMode.SALL)
                    .eq(InternalUserRoleMapping.UserId, userId));
            List<InternalScheduleAdjustmentRecord> scheduleAdjustmentRecords = context.getPersistenceSession().query(new SQuery<>(InternalScheduleAdjustmentRecord.META, SSelectMode.SALL)
                    .eq(InternalScheduleAdjustmentRecord.UserId, userId));

            // Role mappings are resolved inside getUserResource, so a dangling role reference
            // fails here, before any role resources exist.
            userResources.add(getUserResource(context, userRecord, extraPropsRecords, contactInfoRecords, roleMappingRecords, scheduleAdjustmentRecords, now));
        }

        // All roles of the profile are emitted, including roles that no user is mapped to.
        List<InternalRoleRecord> roleRecords = context.getPersistenceSession().query(new SQuery<>(InternalRoleRecord.META, SSelectMode.SALL)
                .eq(InternalRoleRecord.ProfileId, profileRecord.getLong(UserSourceProfileRecord.Id)));
        List<InternalRoleResource> roleResources = new ArrayList<>();

        // generateUuid may already have set this role's UUID while users were processed; it is
        // then reused rather than replaced.
        for (InternalRoleRecord roleRecord : roleRecords) {
            roleResources.add(new InternalRoleResource(
                    generateUuid(roleRecord),
                    roleRecord.getString(InternalRoleRecord.Rolename),
                    roleRecord.getString(InternalRoleRecord.Description),
                    now, now
            ));
        }

        // The UsersJsonResource constructor can reject its input with UsersJsonResourceException;
        // the guidance text points to duplicate users or roles.
        UsersJsonResource usersJsonResource;
        try {
            usersJsonResource = new UsersJsonResource(userResources, roleResources);
        } catch (UsersJsonResourceException e) {
            // Rewrapped unchecked, keeping the original message and cause and appending the
            // guidance.
            throw new IllegalStateException(e.getMessage() + " - " + "Remove duplicate users and roles in a restored 8.1 Gateway and upgrade again or contact Support.", e);
        }
        // The users and roles end up as a single JSON document stored under the name users.json.
        resourceBuilder.putData("users.json", InternalUserStore.GSON.toJson(usersJsonResource));
    }

    /// @param <T>          the record type
    /// @param recordMeta   the record meta
    /// @param mdc          mapping of MDC keys to record value function mappings
    record RecordMetaGraphNode<T extends PersistentRecord>(RecordMeta<T> recordMeta, Map<String, Function<T, String>> mdc) {
        /**
         * Map.copyOf rejects null keys and values and makes the map immutable. Its iteration order
         * is unspecified, so the builder's insertion order does not decide the order in which MDC
         * keys are set.
         */
        RecordMetaGraphNode {
            Objects.requireNonNull(recordMeta, "recordMeta cannot be null");
            // copy and validate mapping
            mdc = Map.copyOf(Objects.requireNonNull(mdc, "mdc cannot be null"));
        }

        /**
         * Takes a snapshot of the whole MDC before putting this node's values, e.g. user-id and
         * user-name for a user row. The caller must hand the snapshot to removeMdc, which the
         * graph code does in finally blocks.
         */
        Map<String, String> applyMdc(T record) {
            var oldMdcContextMap = MDC.getCopyOfContextMap();
            mdc.forEach((key, value) -> MDC.put(key, value.apply(record)));
            return oldMdcContextMap;
        }

        /**
         * Undoes only this node's keys and leaves other keys alone. Several nodes share keys such
         * as user-id and role-id, so when a nested node finishes, the outer node's value comes
         * back instead of being removed. Example: the mapping node sets role-id=9, the role node
         * sets it again, and on exit the mapping's 9 is put back.
         */
        void removeMdc(Map<String, String> oldMdcContextMap) {
            mdc.keySet().forEach(key -> {
                if (oldMdcContextMap.containsKey(key)) {
                    // restore previous value
                    var value = oldMdcContextMap.get(key);
                    MDC.put(key, value);
                } else {
                    // remove if not present before applying new values
                    MDC.remove(key);
                }
            });
        }

        /// Builder class for constructing instances of [RecordMetaGraphNode].
        ///
        /// @param <T>  the record type
        static class Builder<T extends PersistentRecord> {
            /**
             * The record type this node describes; build passes it on unchanged.
             */
            final RecordMeta<T> recordMeta;
            /**
             * Insertion-ordered and mutable while building; a second mdc call with the same key
             * replaces the first function.
             */
            final Map<String, Function<T, String>> mdc;

            Builder(RecordMeta<T> recordMeta) {
                this.recordMeta = Objects.requireNonNull(recordMeta, "recordMeta cannot be null");
                mdc = new LinkedHashMap<>();
            }

            /**
             * Returns the builder itself so calls can be chained.
             */
            Builder<T> mdc(String key, Function<T, String> valueFunction) {
                mdc.put(key, valueFunction);
                return this;
            }

            /**
             * The node copies the map, so later mdc calls on this builder do not change a node
             * that was already built.
             */
            RecordMetaGraphNode<T> build() {
                return new RecordMetaGraphNode<>(recordMeta, mdc);
            }
        }
    }

    /**
     * An edge runs from a child record type to the type it references. sourceField is the
     * foreign-key column read from the child row, and targetField is the identity column used to
     * find the parent row.
     */
    record RecordMetaGraphEdge(LongField sourceField, IdentityField targetField) {
        RecordMetaGraphEdge {
            Objects.requireNonNull(sourceField, "sourceField cannot be null");
            Objects.requireNonNull(targetField, "targetField cannot be null");
        }
    }

    /**
     * Non-static inner class, so it can call the enclosing strategy's isProfileRecordMigrated and
     * getRecordTypeName.
     */
    final class RecordMetaGraph {
        final ImmutableNetwork<RecordMetaGraphNode<?>, RecordMetaGraphEdge> graph;

        RecordMetaGraph(ImmutableNetwork<RecordMetaGraphNode<?>, RecordMetaGraphEdge> graph) {
            this.graph = Objects.requireNonNull(graph, "graph cannot be null");

            // Without cycles, every recursive isMigrated walk ends at nodes with no successors,
            // which limits the depth to the longest path.
            if (Graphs.hasCycle(graph)) {
                throw new IllegalArgumentException("graph cannot have cycles");
            }
        }

        <U extends PersistentRecord> boolean isMigrated(MigrationContext context, RecordMetaGraphNode<U> node, U record) {
            // Recursive check for one record. It follows every outgoing edge to the referenced
            // parent row, and the result is the AND of all of them. The MDC holds this record's
            // context for any logging further down and is restored in finally, even when an
            // exception is thrown.
            var oldMdcContextMap = node.applyMdc(record);

            try {
                var successors = graph.successors(node);

                // A node with no successors is the end of a chain. In this graph only the profile
                // node has none.
                if (successors.isEmpty()) {
                    // only the profile record type is expected to have no successors.

                    var recordMeta = record.getMeta();
                    var recordTypeName = UserSourceMigrationStrategy.getRecordTypeName(recordMeta);
                    // The profile decides the outcome for everything below it, through
                    // isProfileRecordMigrated.
                    if (UserSourceProfileRecord.META.equals(recordMeta) && record instanceof UserSourceProfileRecord profileRecord) {
                        return isProfileRecordMigrated(profileRecord);
                    } else {
                        // Any other record type with no successors is logged and then falls
                        // through to the empty stream below, which yields true.
                        context.getLog().strategyMessage(String.format("Expected record type of '%s' but got '%s'", getRecordTypeName(UserSourceProfileRecord.META), recordTypeName));
                    }
                }

                // reduce visits every element and does not short-circuit, so every parent chain is
                // checked and logs even after one returns false. A user-role mapping row is true
                // only if both its user and its role lead to a migrated profile.
                return successors.stream()
                        .flatMap(successor -> graph.edgeConnecting(node, successor).stream()
                                .map(edge -> isMigrated(context, successor, edge.targetField(), record.getLong(edge.sourceField())))
                        )
                        .reduce(Boolean::logicalAnd)
                        .orElse(true);
            } finally {
                node.removeMdc(oldMdcContextMap);
            }
        }

        /// Checks if the record of the type matching `node`'s record meta with a matching primary key (based on
        /// `primaryKeyField` and `primaryKey`) is migrated.
        ///
        /// @param context             the migration context
        /// @param node                the node (whose record's are checked)
        /// @param primaryKeyField     the ID field for the node's record, i.e. its primary key.
        /// @param primaryKey          the ID value for the record
        /// @param <U>                 the record type
        /// @return `true` if the node's record is migrated, else `false` (note: if the record cannot be found this
        ///     will return `false`).
        <U extends PersistentRecord> boolean isMigrated(MigrationContext context, RecordMetaGraphNode<U> node, SFieldMeta primaryKeyField, long primaryKey) {
            // Loads the parent row by its identity value before recursing into it.
            var recordMeta = node.recordMeta();
            var recordOpt = UserSourceMigrationStrategy.findSingletonRecord(context, recordMeta, primaryKeyField, primaryKey);
            // A foreign key with no matching row counts as not migrated, so a dangling reference
            // blocks the whole table.
            return recordOpt
                    .map(record -> isMigrated(context, node, record))
                    .orElse(false);
        }

        <U extends PersistentRecord> boolean isMigrated(MigrationContext context, RecordMetaGraphNode<U> node) {
            // Reads every row of the table, not only one profile's rows. An empty table, or a node
            // with no successors, gives an empty stream and therefore true.
            List<U> records = context.getPersistenceSession().query(new SQuery<>(node.recordMeta(), SSelectMode.SALL));

            var successors = graph.successors(node);
            return successors.stream()
                    .flatMap(successor -> graph.edgeConnecting(node, successor).stream()
                            .flatMap(edge -> records.stream()
                                    .map(record -> {
                                        // MDC context is applied per row and per edge and restored
                                        // in finally, so each row's checks log with that row's
                                        // values.
                                        var oldMdc = node.applyMdc(record);
                                        try {
                                            return isMigrated(context, successor, edge.targetField(), record.getLong(edge.sourceField()));
                                        } finally {
                                            node.removeMdc(oldMdc);
                                        }
                                    })
                            )
                    )
                    .reduce(Boolean::logicalAnd)
                    .orElse(true);
        }

        /**
         * Entry point for one table. MoreCollectors.onlyElement throws if no node, or more than
         * one node, has this record meta.
         */
        boolean isMigrated(MigrationContext context, RecordMeta<?> recordMeta) {
            // there should only be one.
            RecordMetaGraphNode<?> start = graph.nodes().stream()
                    .filter(node -> Objects.equals(node.recordMeta, recordMeta))
                    .collect(MoreCollectors.onlyElement());

            // table-name is removed afterward rather than restored, so a table-name value set
            // before this call would be lost.
            MDC.put("table-name", recordMeta.getTableName());
            try {
                return isMigrated(context, start);
            } finally {
                MDC.remove("table-name");
            }
        }
    }

    /**
     * Builds the dependency graph: users and roles point to the profile; properties, contact info
     * and schedule adjustments point to the user; role mappings point to both user and role. Each
     * node object is shared by all of its edges, so paths meet at the same node. Parallel edges
     * are allowed, self-loops are not, and RecordMetaGraph rejects cycles.
     */
    RecordMetaGraph createRecordMetaGraph() {
        // @formatter:off
        var profileRecordMetaGraphNode = new RecordMetaGraphNode.Builder<>(UserSourceProfileRecord.META)
                .mdc("profile-id", profileRecord -> Long.toString(profileRecord.getLong(UserSourceProfileRecord.Id)))
                .mdc("profile-name", profileRecord -> profileRecord.getString(UserSourceProfileRecord.Name))
                .mdc("profile-type", profileRecord -> profileRecord.getString(UserSourceProfileRecord.Type))
                .build();

        // The user node's MDC keys include the owning profile ID. The user-id key is also set by
        // the child nodes below, and removeMdc restores the outer value.
        var userRecordMetaGraphNode = new RecordMetaGraphNode.Builder<>(InternalUserRecord.META)
                .mdc("user-id", userRecord -> Long.toString(userRecord.getLong(InternalUserRecord.UserId)))
                .mdc("user-name", userRecord -> userRecord.getString(InternalUserRecord.Username))
                .mdc("user-profile-id", userRecord -> Long.toString(userRecord.getLong(InternalUserRecord.ProfileId)))
                .build();

        // Role rows log their role ID, name and owning profile ID. The lambda parameter is a role
        // record despite its name.
        var roleRecordMetaGraphNode = new RecordMetaGraphNode.Builder<>(InternalRoleRecord.META)
                .mdc("role-id", userRecord -> Long.toString(userRecord.getLong(InternalRoleRecord.RoleId)))
                .mdc("role-name", userRecord -> userRecord.getString(InternalRoleRecord.Rolename))
                .mdc("role-profile-id", userRecord -> Long.toString(userRecord.getLong(InternalRoleRecord.ProfileId)))
                .build();

        var extraPropsRecordMetaGraphNode = new RecordMetaGraphNode.Builder<>(InternalUserExtraPropsRecord.META)
                .mdc("property-key", extraPropsRecord -> extraPropsRecord.getString(InternalUserExtraPropsRecord.PropertyKey))
                .mdc("user-id", extraPropsRecord -> Long.toString(extraPropsRecord.getLong(InternalUserExtraPropsRecord.UserId)))
                .build();

        // The only node with two outgoing edges; its rows are checked against both the user table
        // and the role table.
        var userRoleMappingMetaGraphNode = new RecordMetaGraphNode.Builder<>(InternalUserRoleMapping.META)
                .mdc("role-id", userRoleMapping -> Long.toString(userRoleMapping.getLong(InternalUserRoleMapping.RoleId)))
                .mdc("user-id", userRoleMapping -> Long.toString(userRoleMapping.getLong(InternalUserRoleMapping.UserId)))
                .build();

        var contactInfoRecordMetaGraphNode = new RecordMetaGraphNode.Builder<>(InternalContactInfoRecord.META)
                .mdc("contact-info-id", contactInfoRecord -> Long.toString(contactInfoRecord.getLong(InternalContactInfoRecord.ContactInfoId)))
                .mdc("contact-info-type", contactInfoRecord -> contactInfoRecord.getString(InternalContactInfoRecord.ContactType))
                .mdc("user-id", contactInfoRecord -> Long.toString(contactInfoRecord.getLong(InternalContactInfoRecord.UserId)))
                .build();

        var scheduleAdjustmentRecordMetaGraphNode = new RecordMetaGraphNode.Builder<>(InternalScheduleAdjustmentRecord.META)
                .mdc("schedule-adjustment-id", scheduleAdjustmentRecord -> Long.toString(scheduleAdjustmentRecord.getLong(InternalScheduleAdjustmentRecord.ScheduleAdjustmentId)))
                .mdc("user-id", scheduleAdjustmentRecord -> Long.toString(scheduleAdjustmentRecord.getLong(InternalScheduleAdjustmentRecord.UserId)))
                .build();

        // Each edge lists its fields as child foreign key, then parent identity field; isMigrated
        // reads the first from the child row and searches by the second.
        ImmutableNetwork<RecordMetaGraphNode<?>, RecordMetaGraphEdge> graph = NetworkBuilder.directed()
                .allowsParallelEdges(true)
                .allowsSelfLoops(false)
                .<RecordMetaGraphNode<?>, RecordMetaGraphEdge>immutable()
                .addEdge(userRecordMetaGraphNode, profileRecordMetaGraphNode, new RecordMetaGraphEdge(InternalUserRecord.ProfileId, UserSourceProfileRecord.Id))
                .addEdge(roleRecordMetaGraphNode, profileRecordMetaGraphNode, new RecordMetaGraphEdge(InternalRoleRecord.ProfileId, UserSourceProfileRecord.Id))
                .addEdge(extraPropsRecordMetaGraphNode, userRecordMetaGraphNode, new RecordMetaGraphEdge(InternalUserExtraPropsRecord.UserId, InternalUserRecord.UserId))
                .addEdge(userRoleMappingMetaGraphNode, userRecordMetaGraphNode, new RecordMetaGraphEdge(InternalUserRoleMapping.UserId, InternalUserRecord.UserId))
                .addEdge(userRoleMappingMetaGraphNode, roleRecordMetaGraphNode, new RecordMetaGraphEdge(InternalUserRoleMapping.RoleId, InternalRoleRecord.RoleId))
                .addEdge(contactInfoRecordMetaGraphNode, userRecordMetaGraphNode, new RecordMetaGraphEdge(InternalContactInfoRecord.UserId, InternalUserRecord.UserId))
                .addEdge(scheduleAdjustmentRecordMetaGraphNode, userRecordMetaGraphNode, new RecordMetaGraphEdge(InternalScheduleAdjustmentRecord.UserId, InternalUserRecord.UserId))
                .build();
        // @formatter:on

        return new RecordMetaGraph(graph);
    }

    /**
     * Collects table names already recorded as migrated, then adds this run's config tables and
     * any data tables whose rows all trace back to a migrated profile.
     */
    @Override
    public IdbMigrationStrategy.MigrationResult migrate(MigrationContext context) throws MigrationException {
        // TreeSet with CASE_INSENSITIVE_ORDER, so table names match regardless of letter case.
        Set<String> alreadyMigratedTables = context.getPersistenceSession().query(new SQuery<>(MigratedTableRecord.META)).stream()
                .map(tableRecord -> tableRecord.getString(MigratedTableRecord.TableName))
                .collect(Collectors.toCollection(() -> new TreeSet<>(String.CASE_INSENSITIVE_ORDER)));

        // Uses super.getRecordMetas() because the override below also lists the data tables, which
        // would keep this check false until those are recorded too. If the superclass lists no
        // tables, allMatch returns true.
        boolean configTablesAlreadyMigrated = super.getRecordMetas().stream()
                .map(SRecordMeta::getTableName)
                .allMatch(alreadyMigratedTables::contains);

        List<ChangeOperation> changes;
        List<String> tableNames = new ArrayList<>();

        if (configTablesAlreadyMigrated) {
            // With every config table already recorded, the config is not encoded again and no
            // change operations are returned.
            changes = Collections.emptyList();
        } else {
            IdbMigrationStrategy.MigrationResult migrationResult = super.migrate(context);
            changes = migrationResult.changeOperations();
            tableNames.addAll(migrationResult.tableNames());
        }

        RecordMetaGraph graph = createRecordMetaGraph();
        // Data tables are checked in DATA_RECORD_METAS order. A table already recorded is skipped.
        // Any other table is added only when the graph walk finds all of its rows migrated;
        // otherwise it stays out of the result.
        DATA_RECORD_METAS.forEach(dataRecordMeta -> {
            String tableName = dataRecordMeta.getTableName();
            if (!alreadyMigratedTables.contains(tableName)) {
                if (graph.isMigrated(context, dataRecordMeta)) {
                    context.getLog().strategyMessage(String.format("All records of type '%s' have been migrated", tableName));
                    tableNames.add(tableName);
                }
            }
        });

        // The table list is returned read-only, next to the config changes, or an empty change
        // list when the config step was skipped.
        return new IdbMigrationStrategy.MigrationResult(changes, Collections.unmodifiableList(tableNames));
    }

    /**
     * Reports the superclass's config tables first, then the six data tables, as one read-only
     * list.
     */
    @Override
    public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
        var configRecordMetas = super.getRecordMetas();
        List<SRecordMeta<? extends SRecordInstance>> recordMetas = new ArrayList<>(configRecordMetas.size() + DATA_RECORD_METAS.size());
        recordMetas.addAll(configRecordMetas);
        recordMetas.addAll(DATA_RECORD_METAS);
        return Collections.unmodifiableList(recordMetas);
    }
}
