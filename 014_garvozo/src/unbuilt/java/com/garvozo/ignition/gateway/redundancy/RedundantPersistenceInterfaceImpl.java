/*
 * Wraps the local persistence layer so that config changes made on the master gateway are audited
 * and replayed on the other cluster nodes. On the master, sessions are RedundantSession instances
 * that record raw SQL and a clone of the dirty records, commit locally, then ship both in a
 * RunTask that non-master nodes apply to their own database. Add, update and delete notifications
 * are audited, then sent as RECORD_UPDATE_PROTOCOL messages when the record type has listeners.
 * RecordUpdateListener receives those messages and calls the inherited notify methods. The gateway
 * audit profile is cached lazily and cleared by expireCachedProfile.
 */
package com.garvozo.ignition.gateway.redundancy;

import com.google.common.base.Utf8;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.messages.MessageReceiver;
import com.garvozo.ignition.gateway.ContextState;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.audit.AuditContext;
import com.garvozo.ignition.gateway.audit.AuditProfile;
import com.garvozo.ignition.gateway.cluster.ModuleObjectInputStream;
import com.garvozo.ignition.gateway.localdb.DBInterface;
import com.garvozo.ignition.gateway.localdb.LocalDBManagerImpl;
import com.garvozo.ignition.gateway.localdb.PersistenceInterfaceImpl;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.redundancy.types.NodeRole;
import com.garvozo.ignition.gateway.redundancy.types.RedundantTask;
import com.garvozo.ignition.gateway.redundancy.util.ClusterStatusHelper;
import com.garvozo.ignition.gateway.web.models.KeyValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import fenmevik.dataset.SDataSet;
import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldReference;

/**
 * Extends the normal PersistenceInterface to provide cluster-wide config updates
 */
public class RedundantPersistenceInterfaceImpl extends PersistenceInterfaceImpl {

    /**
     * The same name is used to register the receiver in the constructor and to address the
     * notification messages.
     */
    final private static String RECORD_UPDATE_PROTOCOL = "RECORD_UPDATE_PROTOCOL";
    /**
     * Field names are lowercased and matched by substring, so a field such as ApiToken or
     * UserPassword is left out of audit values. Any name containing id is dropped too.
     */
    private static final Set<String> SECRET_FIELD_IDENTIFIERS = Set.of("id", "password", "key", "license", "token");

    private final GatewayContext context;

    /**
     * Null until it is first read while the gateway is RUNNING, and set back to null by
     * expireCachedProfile.
     */
    private AuditProfile gatewayAuditProfile;

    public RedundantPersistenceInterfaceImpl(GatewayContext context, DataSource datasource, DBInterface dbi, LocalDBManagerImpl localDBManager) {
        super(datasource, dbi, localDBManager);
        this.context = context;

        // Registered here, so incoming record messages are handled as soon as this instance
        // exists. The listener is an inner class and reaches this instance's doNotify methods.
        context.getRedundancyManager().addMessageReceiver(RECORD_UPDATE_PROTOCOL, new RecordUpdateListener());
    }

    protected GatewayContext getContext() {
        return context;
    }

    /**
     * Instantiate sessions with redundancy support if we are the master node.
     */
    @Override
    protected PersistenceSession instantiateSession() {
        // The role is checked each time a session is created, so only sessions opened while this
        // node is master record and broadcast their changes. A later change of role affects new
        // sessions only.
        if (context.getRedundancyManager().getCurrentState().getRole() == NodeRole.Master) {
            return new RedundantSession(context);
        } else {
            return super.instantiateSession();
        }
    }

    @Override
    public void notifyRecordAdded(PersistentRecord record) throws Exception {
        // The cluster status check runs before auditing. The inherited notifyRecordAdded is not
        // called here: local listeners are reached only through doNotifyRecordAdded when the
        // message is received, and nothing is sent when the type has no listeners.
        ClusterStatusHelper.checkClusterStatus(context);
        auditUpdate("added", record);

        if (record.getMeta().getRecordListenerCount() > 0) {
            context.getRedundancyManager().executeTask(RECORD_UPDATE_PROTOCOL,
                new RecordAddedMessage(record));
        }
    }

    /**
     * Called by RecordUpdateListener when a RecordAddedMessage arrives, and passes straight to the
     * inherited notification.
     */
    protected void doNotifyRecordAdded(PersistentRecord record) throws Exception {
        super.notifyRecordAdded(record);
    }

    @Override
    public void notifyRecordUpdated(PersistentRecord record) throws Exception {
        ClusterStatusHelper.checkClusterStatus(context);
        auditUpdate("updated", record);

        if (record.getMeta().getRecordListenerCount() > 0) {
            context.getRedundancyManager().executeTask(RECORD_UPDATE_PROTOCOL,
                new RecordUpdateMessage(record));
        }
    }

    /**
     * Called by RecordUpdateListener when a RecordUpdateMessage arrives.
     */
    protected void doNotifyRecordUpdated(PersistentRecord record) throws Exception {
        super.notifyRecordUpdated(record);
    }

    @Override
    public void notifyRecordDeleted(RecordMeta<?> recordType, KeyValue key) throws Exception {
        ClusterStatusHelper.checkClusterStatus(context);
        // For a delete only the record type is audited. The key is not part of the audit value.
        auditDelete(recordType);

        if (recordType.getRecordListenerCount() > 0) {
            context.getRedundancyManager().executeTask(RECORD_UPDATE_PROTOCOL,
                new RecordDeletedMessage(recordType, key));
        }
    }

    /**
     * Called by RecordUpdateListener with the meta that the receiving node resolved from the table
     * name.
     */
    protected void doNotifyRecordDeleted(RecordMeta<?> recordType, KeyValue key) throws Exception {
        super.notifyRecordDeleted(recordType, key);
    }

    /**
     * Makes the next audit fetch the profile from the audit manager again.
     */
    public void expireCachedProfile() {
        gatewayAuditProfile = null;
    }

    @Nullable
    private AuditProfile getGatewayAuditProfile() {
        // Fetched only while the context is RUNNING. Before that this returns null and the audit
        // methods do nothing, and the first call after start fills the cache.
        if (gatewayAuditProfile == null && context.getState() == ContextState.RUNNING) {
            gatewayAuditProfile = context.getAuditManager().getGatewayAuditProfile();
        }

        return gatewayAuditProfile;
    }

    private void auditUpdate(String action, PersistentRecord record) {
        if (getGatewayAuditProfile() != null) {
            AuditContext auditContext = context.getAuditManager()
                .getAuditContext()
                .orElseGet(AuditContext.UNKNOWN);

            // Example: a record with valid fields Position 3, Name Main and ApiKey gives
            // Name="Main", Position=3. ApiKey is removed by the secret filter, the string is
            // quoted by toString, and the pairs are sorted by field name before being joined with
            // a comma and a space.
            RecordMeta<?> recordMeta = record.getMeta();
            // audit only valid, non-secret, non-reference fields, sorted by name
            String values = recordMeta.getFieldMetas()
                .stream()
                .filter(record::isValid)
                .filter(meta -> {
                    // Lowercasing makes the secret match case-insensitive.
                    String fieldName = meta.getFieldName().toLowerCase();
                    return SECRET_FIELD_IDENTIFIERS.stream().noneMatch(fieldName::contains);
                })
                .filter(meta -> !(meta instanceof SFieldReference))
                .map(meta -> Pair.of(meta.getFieldName(), toString(record.getObject(meta))))
                .sorted(Map.Entry.comparingByKey())
                .map(pair -> pair.toString("%1$s=%2$s"))
                .collect(Collectors.joining(", "));

            gatewayAuditProfile.audit(
                auditContext.toRecordBuilder()
                .setAction("gateway config " + action)
                .setActionTarget(getReadableTableName(record))
                .setActionValue(values)
                .build());
        }
    }

    private void auditDelete(RecordMeta<?> record) {
        if (getGatewayAuditProfile() != null) {
            AuditContext auditContext = context.getAuditManager()
                .getAuditContext()
                .orElseGet(AuditContext.UNKNOWN);

            gatewayAuditProfile.audit(
                auditContext.toRecordBuilder()
                    .setAction("gateway config deleted")
                    .setActionTarget(getReadableDeleteName(record))
                    .setActionValue("")
                    .build()
            );
        }
    }

    private static String getReadableDeleteName(RecordMeta<?> recordMeta) {
        // Gives the localized type name followed by the simple class name in parentheses, for
        // example "<type name> (SomeRecord)".
        return recordMeta.getRecordTypeName(Locale.getDefault()) + " (" + recordMeta.getUserClass().getSimpleName() + ")";
    }

    private static String getReadableTableName(PersistentRecord record) {
        // A suffix is added only when the meta has a field named Name and its value is not null,
        // giving "<type name> (SomeRecord) - <name>".
        SFieldMeta nameField = record.getMeta().getField("Name");
        String recordName = nameField != null ? record.getString(nameField) : null;

        StringBuilder builder = new StringBuilder(record.getMeta().getRecordTypeName(Locale.getDefault()))
            .append(" (")
            .append(record.getMeta().getUserClass().getSimpleName())
            .append(")");

        if (recordName != null) {
            builder.append(" - ")
                .append(recordName);
        }

        return builder.toString();
    }

    private static String toString(Object value) {

        if (value instanceof String) {
            // Strings are wrapped in double quotes, so abc is written as "abc" and an empty string
            // stays visible.
            return "\"" + value + "\"";
        }

        if (value instanceof byte[]) {
            // Byte arrays that are well-formed UTF-8 are decoded and shown as unquoted text. Any
            // other array, or a decoding failure, falls back to TypeUtilities.
            if (Utf8.isWellFormed((byte[]) value)) {
                try {
                    return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap((byte[]) value)).toString();
                } catch (CharacterCodingException e) {
                    return TypeUtilities.toString(value);
                }
            }
        }

        return TypeUtilities.toString(value);
    }


    /**
     * The raw statement list is filled by rawUpdateDBNoFlush and is sent and cleared by doCommit.
     * flush is overridden so that dirty flags survive until commit.
     */
    public static class RedundantSession extends PersistenceSession {
        private final GatewayContext context;

        private final List<PrepStatement> rawStatments = new ArrayList<>();


        public RedundantSession(GatewayContext context) {
            this.context = context;
        }

        protected static Logger getRedundancyLogger() {
            return LogManager.getLogger("Redundancy.PersistenceInterface");
        }

        /**
         * Clone a dataset through a serialization round trip.
         */
        protected SDataSet cloneDataset(SDataSet value) {
            ObjectOutputStream oos = null;
            ObjectInputStream ois = null;
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(bos);
                oos.writeObject(value);
                oos.flush();

                // The serialization round trip gives a deep copy, so the flush and later local
                // changes in doCommit do not alter what is sent.
                ByteArrayInputStream bin = new ByteArrayInputStream(bos.toByteArray());
                ois = new ModuleObjectInputStream(bin, context.getModuleManager());

                return (SDataSet) ois.readObject();
            } catch (Exception e) {
                LogManager.getLogger(getClass()).error("Error cloning object through serialization.", e);
                // Any failure is logged and rethrown unchecked. doCommit clones before it flushes
                // or commits, so in that case nothing is committed locally.
                throw new RuntimeException("Error cloning object through serialization.", e);
            } finally {
                // closeQuietly tolerates a stream that is still null because construction failed.
                IOUtils.closeQuietly(oos);
                IOUtils.closeQuietly(ois);
            }

        }

        @Override
        public SDataSet commitAndDetachDataSet() {
            return doCommit(true);
        }

        /**
         * When cd is true, commitAndDetachDataSet is used and the detached dataset is returned.
         * When cd is false, a plain commit is used and null is returned.
         */
        protected SDataSet doCommit(boolean cd) {
            SDataSet clonedDS = null;
            SDataSet ret = null;

            //see if we have something to send out, which would be dirty records or raw queries
            boolean sendableop = !getDataSet().getDirtyRecords().isEmpty();
            // The clone must be taken before super.flush below, which clears the dirty flags that
            // this check and the clone depend on.
            if (sendableop) {
                clonedDS = cloneDataset(getDataSet());
            }
            // Raw statements alone also make the operation sendable, and clonedDS then stays null.
            // Example: no dirty records and two raw updates give a RunTask with two statements and
            // a null dataset.
            sendableop |= !rawStatments.isEmpty();

            //flush and commit locally wether refreshing is needed or not.
            if (cd) {
                super.flush(); //clear dirty flags
                ret = super.commitAndDetachDataSet();
            } else {
                super.flush(); //clear dirty flags
                super.commit();
            }

            //if outging data was prepared, then run state update remotely to have the gateways all run the same query.
            if (sendableop) {
                try {
                    // Sent only after the local commit has returned. The statements are copied
                    // into an array, or null is passed when none were recorded.
                    context.getRedundancyManager().executeTask(
                        new RunTask(
                            rawStatments.isEmpty() ? null : rawStatments.toArray(new PrepStatement[0]),
                            clonedDS, cd
                        )
                    );
                } catch (Exception e) {
                    //a failed transfer is logged, not thrown
                    getRedundancyLogger().error("Error transfering persistence operation.", e);
                }
            }

            //purge statements
            rawStatments.clear();

            //only applicable if a refresh was requested
            return ret;
        }

        @Override
        public void commit() {
            doCommit(false);
        }

        @Override
        public void flush() {
            // Dirty records are left in place so doCommit can still see and clone them. Only a
            // clean dataset is flushed here, and doCommit calls super.flush directly.
            if (getDataSet().getDirtyRecords().isEmpty()) {
                super.flush();
            }
        }

        @Override
        public int rawUpdateDBNoFlush(String sql, Object... params) {
            PrepStatement stmt = new PrepStatement(sql, params);
            if (getRedundancyLogger().isTraceEnabled()) {
                getRedundancyLogger().trace("Recording raw query for clustered session: " + stmt.toString());
            }

            // Each statement is recorded before it runs locally, so replay order matches local
            // order. Every param must be serializable, or sending the RunTask fails and the
            // failure is only logged.
            rawStatments.add(stmt);
            return super.rawUpdateDBNoFlush(sql, params);
        }
    }

    /**
     * The serializable unit sent from the master: the raw statements, the cloned dataset, and
     * whether to commit-and-detach.
     */
    public static class RunTask implements RedundantTask {
        private static final long serialVersionUID = 1L;

        private final PrepStatement[] prepStatements;
        private final SDataSet dataset;
        private final boolean isCD;


        public RunTask(PrepStatement[] prepStatements, SDataSet ds, boolean cd) {
            this.prepStatements = prepStatements;
            this.dataset = ds;
            this.isCD = cd;
        }


        @Override
        public Serializable execute(GatewayContext context) throws Exception {
            //ignore if we are the master.
            if (!context.getRedundancyManager().isMaster()) {
                // A session is opened over the received dataset, which is null when only raw
                // statements were sent. It replays the statements in recorded order and then
                // commits the same way the master did.
                try (PersistenceSession sess = context.getLocalPersistenceInterface().getSession(dataset)) {
                    // Guards against the null array that doCommit sends when no raw statements
                    // were recorded.
                    if (prepStatements != null && prepStatements.length > 0) {
                        for (PrepStatement prepStatement : prepStatements) {
                            sess.rawUpdateDBNoFlush(prepStatement.query, prepStatement.params);
                        }
                    }
                    if (isCD) {
                        return (Serializable) sess.commitAndDetachDataSet();
                    } else {
                        sess.commit();
                        return null;
                    }

                } catch (Exception e) {
                    LogManager.getLogger(getClass()).error("Error applying redundant update.", e);
                    // Rethrown after logging, so the failure reaches the caller of execute.
                    throw e;
                }
            } else {
                // The master has already committed locally, so it returns without touching its
                // database.
                return null;
            }
        }

        @Override
        public String toString() {
            return String.format("RunTask: Dataset[%s] Raw Queries[%s]",
                this.dataset,
                prepStatements == null ? "none" : Arrays.toString(prepStatements));
        }
    }

    /**
     * Holds one recorded raw update in public fields. toString shows none for null params.
     */
    public static class PrepStatement implements Serializable {
        private static final long serialVersionUID = 1L;

        public String query;
        public Object[] params;

        public PrepStatement(String query, Object[] params) {
            this.query = query;
            this.params = params;
        }

        @Override
        public String toString() {
            return String.format("\"%s\" [%s]", query, params == null ? "none" : Arrays.toString(params));
        }
    }

    /**
     * Receives RECORD_UPDATE_PROTOCOL messages. Each message calls back its matching method here,
     * which forwards to the outer doNotify methods.
     */
    private class RecordUpdateListener implements MessageReceiver, RecordNotifier {

        @Override
        public Serializable receiveCall(Serializable message) {
            RecordNotificationMessage msg = (RecordNotificationMessage) message;
            msg.notify(this);
            // Errors from the doNotify methods are logged per event, so the reply is TRUE once
            // dispatch returns. A message of any other type fails the cast instead.
            return Boolean.TRUE;
        }

        @Override
        public void recordAdded(PersistentRecord record) {
            try {
                doNotifyRecordAdded(record);
            } catch (Exception e) {
                LogManager.getLogger(getClass()).error("Error receiving record added event.", e);
            }
        }

        @Override
        public void recordUpdated(PersistentRecord record) {
            try {
                doNotifyRecordUpdated(record);
            } catch (Exception e) {
                LogManager.getLogger(getClass()).error("Error receiving record updated event.", e);
            }
        }

        @Override
        public void recordDeleted(RecordMeta<?> recordType, KeyValue key) {
            try {
                doNotifyRecordDeleted(recordType, key);
            } catch (Exception e) {
                LogManager.getLogger(getClass()).error("Error receiving record deleted event.", e);
            }
        }
    }

    @FunctionalInterface
    private interface RecordNotificationMessage extends Serializable {
        void notify(RecordNotifier notifier);
    }

    private interface RecordNotifier {
        void recordAdded(PersistentRecord record);

        void recordUpdated(PersistentRecord record);

        void recordDeleted(RecordMeta<?> recordType, KeyValue key);
    }

    /**
     * Used for updates, and through the subclass for adds. Externalizable requires the public
     * no-arg constructor. The record's dataset is written first and discarded on read, so only the
     * record is kept.
     */
    private static class RecordUpdateMessage implements RecordNotificationMessage, Externalizable {
        private static final long serialVersionUID = 1L;

        protected PersistentRecord record;

        public RecordUpdateMessage() {
        }

        public RecordUpdateMessage(PersistentRecord record) {
            this.record = record;
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            in.readObject(); //skip the dataset written ahead of the record
            record = (PersistentRecord) in.readObject();
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeObject(record.getDataSet()); //the dataset is written ahead of the record
            out.writeObject(record);
        }

        @Override
        public void notify(RecordNotifier notifier) {
            notifier.recordUpdated(record);
        }
    }

    private static class RecordAddedMessage extends RecordUpdateMessage {
        private static final long serialVersionUID = 1L;

        public RecordAddedMessage() {
        }

        public RecordAddedMessage(PersistentRecord record) {
            super(record);
        }

        @Override
        public void notify(RecordNotifier notifier) {
            // Reuses the parent's serialization and changes only which notifier method is called.
            notifier.recordAdded(record);
        }
    }

    /**
     * Carries the table name instead of the RecordMeta, and the receiving node resolves its own
     * meta by name in getRecordMeta.
     */
    private static class RecordDeletedMessage implements RecordNotificationMessage {

        String tablename;
        KeyValue key;

        public RecordDeletedMessage(RecordMeta<?> meta, KeyValue key) {
            this.tablename = meta.getTableName();
            this.key = key;
        }

        @Override
        public void notify(RecordNotifier notifier) {

            notifier.recordDeleted(getRecordMeta(), key);
        }

        protected RecordMeta<? extends PersistentRecord> getRecordMeta() {
            // The lookup goes through the receiving gateway's schema updater via the static
            // IgnitionGateway accessor, not the outer context.
            return (RecordMeta) IgnitionGateway.get().getSchemaUpdater().findRecordMeta(tablename);
        }
    }
}
