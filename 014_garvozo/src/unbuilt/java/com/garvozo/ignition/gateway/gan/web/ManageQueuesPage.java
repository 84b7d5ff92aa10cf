package com.garvozo.ignition.gateway.gan.web;

import com.garvozo.ignition.common.util.Comparators;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.gan.GatewayAreaNetworkManagerImpl;
import com.garvozo.ignition.gateway.gan.QueueOverrideSettings;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.components.actions.EditRecordAction;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.metro.api.QueuePriority;
import com.garvozo.metro.api.ServerId;
import com.garvozo.metro.api.ServerInterface;
import com.garvozo.metro.impl.queues.QueueFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.LoadableDetachableModel;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;

/**
 * Lists every queue known to QueueFactory, not just stored rows. Queues without a stored override
 * appear as virtual records with newRow set to true.
 */
public class ManageQueuesPage extends RecordActionTable<QueueOverrideSettings> {

    /**
     * Transient, so it is null after deserialization and getCalculatedFields rebuilds it on the
     * next call.
     */
    transient List<ICalculatedField<QueueOverrideSettings>> calcFields;

    private ConfigPanel parentTabPanel;

    /**
     * Defines the column that shows the max outstanding tasks or "Unlimited".
     */
    private class MaxOverrideField implements ICalculatedField<QueueOverrideSettings> {

        @Override
        public String getHeaderKey() {
            return "QueueOverrideSettings.MaxOutstanding.Name";  // For now, just use the name from the DB field.
        }

        @Override
        public Object getFieldvalue(QueueOverrideSettings record) {
            // -1 is what createRecordModel stores when the queue defines no maxoutstanding
            // property, so it is shown as "Unlimited".
            if (record.getMaxOutstanding() == -1) {
                return "Unlimited";
            } else {
                return record.getMaxOutstanding();
            }
        }

    }

    /**
     * Defines the column that shows whether the queue settings are overridden or not.
     */
    private class SettingsOverriddenField implements ICalculatedField<QueueOverrideSettings> {

        @Override
        public String getHeaderKey() {
            return "QueueOverrideSettings.isOverridden";
        }

        @Override
        public Object getFieldvalue(QueueOverrideSettings record) {
            // Only virtual records built from factory defaults have newRow true, so this reads
            // false for queues that have no stored override.
            return !record.isNewRow();
        }

    }

    /**
     * Constructor for creating the queue table.
     *
     * @param configPage the config page that contains this table.
     */
    public ManageQueuesPage(IConfigPage configPage, ConfigPanel parent) {
        super(configPage);
        parentTabPanel = parent;
    }

    /**
     * @see RecordActionTable#getRecordMeta()
     */
    @Override
    protected RecordMeta<QueueOverrideSettings> getRecordMeta() {
        return QueueOverrideSettings.META;
    }

    @Override
    protected String getTitleKey() {
        return "Config.Gan.ManageQueues.Title";
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return GanTabPage.MENU_ENTRY.getMenuLocation();
    }

    /**
     * We don't actually use any record actions on this page other than edit and delete.
     */
    @Override
    protected WebMarkupContainer newRecordAction(String id) {
        // An empty container, so no page-level record action is rendered.
        return new WebMarkupContainer(id);
    }

    /**
     * Overridden because we aren't using a plain persistent query.
     * This table shows a list of queues that come from two sources.
     * Queues that have no setting modifications are not in the database.
     * It makes sense to give the user a list of all queues that are out there, with
     * override settings where he has created them, along with defaults for other settings.
     * Thus, we must query both sources and combine them.
     */
    @Override
    protected IModel<List<QueueOverrideSettings>> createRecordModel(final RecordMeta<QueueOverrideSettings> meta) {
        return new LoadableDetachableModel<List<QueueOverrideSettings>>() {
            @Override protected List<QueueOverrideSettings> load() {
                Map<String, QueueOverrideSettings> queueMap = new HashMap<String, QueueOverrideSettings>();

                /*
                 * First, query the queue factory and build virtual records for all
                 * of the queues.
                 */
                QueueFactory factory = QueueFactory.get();
                Map<String,Properties> defaultProps = factory.getAllDefaultQueueProps();
                for ( Map.Entry<String, Properties> entry : defaultProps.entrySet() ) {
                    String queueId = entry.getKey();
                    Properties props = entry.getValue();
                    // Display name falls back to the queue id, and the description falls back to
                    // an empty string.
                    String displayName = props.getProperty("friendlyName", queueId);
                    String queueDescr = props.getProperty("description", "");
                    // Priority defaults to Normal only when the key is absent.
                    QueuePriority priority = (props.containsKey("priority")
                            ? QueuePriority.fromName(props.getProperty("priority"))
                            : QueuePriority.Normal);
                    String maxOutstanding = props.getProperty("maxoutstanding");
                    // When maxoutstanding is absent this becomes -1, the value MaxOverrideField
                    // shows as "Unlimited".
                    Integer maxCapacity = (maxOutstanding != null ? Integer.parseInt(maxOutstanding) : -1);
                    String synchronousStr = props.getProperty("synchronous");
                    // Only a value Boolean.parseBoolean accepts as true, such as "true" or "TRUE",
                    // enables synchronous mode. A missing or other value gives false.
                    boolean synchronousMode = synchronousStr != null && Boolean.parseBoolean(synchronousStr);
                    // Make sure that the maxOutstanding agrees with the synchronous mode.
                    if ( synchronousMode ) maxCapacity = 1;

                    // Example: maxoutstanding=5 with synchronous=true gives a record with
                    // maxOutstanding 1.
                    QueueOverrideSettings virtRecord = new QueueOverrideSettings();
                    virtRecord.setId(queueId);
                    virtRecord.setMaxOutstanding(maxCapacity);
                    virtRecord.setSynchronous(synchronousMode);
                    virtRecord.setPriority(priority);
                    virtRecord.setName(displayName);
                    virtRecord.setDescr(queueDescr);
                    // Mark this record as not being in the database.
                    virtRecord.setNewRow(true);

                    // Keyed by queue id so that a stored record for the same id can replace this
                    // one below.
                    queueMap.put( queueId, virtRecord );
                }

                /*
                 * Now query the queue override settings from the database.
                 */
                List<QueueOverrideSettings> existing = pi().query(new SQuery<QueueOverrideSettings>(QueueOverrideSettings.META));

                /*
                 * In the list above, all (or most) of the records will have the newRow attribute set to true.
                 * Wherever a record exists in the database for the same queue ID, we replace the virtual
                 * record with the real one.  This ensures that the newRow attribute is set correctly.
                 */
                existing.forEach(theQueue -> queueMap.put(theQueue.getId(), theQueue));

                // Stored records were put after the virtual ones, so they win on the same id.
                // Stored ids unknown to the factory still appear. Rows are sorted by display name,
                // alphanumerically.
                List<QueueOverrideSettings> queues = queueMap.values().stream()
                        .sorted(Comparators.alphaNumeric(QueueOverrideSettings::getName))
                        .collect(Collectors.toList());

                return queues;
            }
        };
    }

    /**
     * Tell the superclass about the calculated columns for this table.
     * The list is built once and kept for later calls.
     *
     * @return  the list of calculated column definitions
     */
    @Override
    protected List<ICalculatedField<QueueOverrideSettings>> getCalculatedFields() {
        // Built once; later calls return the same list.
        if ( calcFields == null ) {
            calcFields = new ArrayList<>(2);
            calcFields.add(new MaxOverrideField());
            calcFields.add(new SettingsOverriddenField());
        }
        return calcFields;
    }

    /**
     * Add the edit action, plus a delete action for records that are in the database.
     *
     * @see RecordActionTable#addRecordInstanceActions(RepeatingView, SRecordInstance)
     */
    @Override
    protected void addRecordInstanceActions(RepeatingView view, QueueOverrideSettings record) {
        // Delete is offered only for stored rows, since a virtual row has nothing in the database
        // to remove.
        if ( !record.isNewRow() ) {
            WebMarkupContainer delete = newDeleteRecordAction(view.newChildId(), record);
            if ( delete != null )
                view.add(delete);
        }
        // Edit is always added, including for virtual rows, which CustomEditAction turns into new
        // stored records on submit.
        WebMarkupContainer edit = new CustomEditAction(view.newChildId(), configPage, getActionParentPanel(), record);
        view.add(edit);
    }

    /**
     * Overridden to use the queue-specific label and confirmation text for the delete action.
     *
     * @see RecordActionTable#newDeleteRecordAction(String, SRecordInstance)
     */
    @Override
    protected WebMarkupContainer newDeleteRecordAction(String id, QueueOverrideSettings record) {
        return new RecordActionTableDelete(this, id, configPage, getActionParentPanel(), record) {
            @Override
            public IModel getLabel() {
                return new RecordTypeNameModel( ((QueueOverrideSettings) getModelObjectAsRecord()).getMeta(), "QueueOverrideSettings.DeleteButton.Name");
            }

            @Override
            public ConfigPanel createPanel(QueueOverrideSettings record) {
                // We clear the overrides for the queue.
                String noun = getRecordTypeNoun(this);
                String name = RecordMeta.getRecordName(record);
                String title = getString("QueueOverrideSettings.DeleteConfirm.Title",
                        null, "Clear %s");
                // Both noun and name are passed. The fallback "Clear %s" uses only the noun, and
                // String.format ignores the extra argument.
                title = String.format(title, noun, name);
                String message = getString("QueueOverrideSettings.DeleteConfirm",
                        null,"Are you sure?");
                // The message template receives only the record name.
                message = String.format(message, name);

                return new ConfirmationPanel(configPage, ManageQueuesPage.this.getActionParentPanel(), this, title, message);
            }
        };
    }

    /**
     * @see RecordActionTable#getActionParentPanel()
     */
    @Override
    protected ConfigPanel getActionParentPanel() {
        return parentTabPanel;
    }

    protected GatewayAreaNetworkManagerImpl mgr() {
        return (GatewayAreaNetworkManagerImpl) IgnitionGateway.get().getGatewayAreaNetworkManager();
    }

    protected PersistenceInterface pi() {
        return IgnitionGateway.get().getPersistenceInterface();
    }

    @Override protected void doDeleteRelatedRecords(PersistenceSession session, QueueOverrideSettings record) {
        // Clears the override in the local queue factory first, then on every known server.
        QueueFactory.get().clearQueueOverrideProps( record.getId() );
        // Also send out messages to all of the servers to clear the override.
        List<ServerId> serverIds = mgr().getKnownServers();
        for ( ServerId serverId : serverIds ) {
            ServerInterface server = mgr().getServer(serverId);
            // Null properties are passed to clear the override on that server.
            server.applyQueueOverride(record.getId(), null);
        }
    }

    @Override protected LoadableDetachableModel<Object> getCalculatedFieldModel(ICalculatedField<QueueOverrideSettings> field, QueueOverrideSettings record) {
        if ( field instanceof MaxOverrideField || field instanceof SettingsOverriddenField ) {
            // The value is computed once, when the model is created, and load always returns that
            // same captured value. It changes only when a new model is built.
            final Object value = field.getFieldvalue(record);
            LoadableDetachableModel<Object> model = new LoadableDetachableModel<Object>() {
                @Override
                protected Object load() {
                    return value;
                }
            };
            return model;
        }
        // If not one of the known field types, just punt to the parent class method.
        return super.getCalculatedFieldModel(field, record);
    }

    /**
     * This is a modified version of the edit action.  It takes a QueueOverrideSettings instance and uses it
     * when no record is passed in.  We intercept the onSubmit() in the form so that we can intercept new queues
     * created by this method and save just the override settings.
     */
    private class CustomEditAction extends EditRecordAction<QueueOverrideSettings> {

        // For creating the form for editing, we have to create a virtual record that contains
        // the appropriate default settings for use by the form creation.  This is saved here.
        private QueueOverrideSettings virtualRecord;

        /**
         * The row record is kept so createPanel can fall back to it when called with null.
         */
        public CustomEditAction(String id, IConfigPage configPage, ConfigPanel parentPanel, QueueOverrideSettings virtualRecord) {
            super(id, configPage, parentPanel, virtualRecord);
            this.virtualRecord = virtualRecord;
        }

        @Override
        public IModel getLabel() {
            return new RecordTypeNameModel(QueueOverrideSettings.META, "QueueOverrideSettings.EditButton.Name");
        }

        @Override
        protected ConfigPanel createPanel(final QueueOverrideSettings record) {
            // Fall back to the virtual record when no record is passed in.
            QueueOverrideSettings theRecord = record;
            // Without this fallback, a null record would fail on getMeta below.
            if ( theRecord == null )
                theRecord = virtualRecord;

            /*
             * Disable the max outstanding field for synchronous queues.
             * We have to obtain the FieldMeta instance for this field, and turn off the enabled feature in the
             * FormMeta.
             */
            SFieldMeta fieldMeta = theRecord.getMeta().getField(QueueOverrideSettings.MAX_OUTSTANDING.getFieldName());
            // The FormMeta hangs off the shared field meta, so enabled is set on every call.
            // Otherwise the state left by a previous queue would carry over to this form.
            FormMeta formMeta = (FormMeta) fieldMeta.getUserProperty(PersistentRecord.FORM_META_KEY);
            formMeta.setEnabled(!theRecord.isSynchronous());

            // Build the edit form, overriding the onSubmit method.
            return new RecordEditForm(getConfigPage(), getParentPanel(), new RecordTypeNameModel(theRecord.getMeta(),
                    "RecordActionTable.EditRecordAction.PanelTitle"), theRecord) {
                @Override
                protected void onSubmit() {
                    List<SRecordInstance> records = getModelObjectAsRecordList();
                    RecordEditMode mode = getMode(records);
                    // ADD mode means the edited record is virtual. Its values are copied into a
                    // record from pi().createNew so that the save inserts a new row.
                    if (RecordEditMode.ADD == mode) {
                        // Virtual record
                        QueueOverrideSettings virtualRecord = (QueueOverrideSettings) records.get(0);
                        QueueOverrideSettings actualRecord = (QueueOverrideSettings) pi().createNew(QueueOverrideSettings.META);
                        actualRecord.setId(virtualRecord.getId());
                        actualRecord.setName(virtualRecord.getName());
                        actualRecord.setDescr(virtualRecord.getDescription());
                        actualRecord.setMaxOutstanding(virtualRecord.getMaxOutstanding());
                        actualRecord.setPriority(virtualRecord.getPriority());
                        actualRecord.setSynchronous(virtualRecord.isSynchronous());
                        records = new ArrayList<SRecordInstance>();
                        records.add(actualRecord);
                    }
                    // The save runs first. The override is then pushed from records.get(0), which
                    // is the only record, or the replacement created above.
                    onSubmit(mode, records);
                    QueueOverrideSettings settings = (QueueOverrideSettings) records.get(0);
                    // The same properties go to the local queue factory and then to every known
                    // server.
                    QueueFactory.get().setQueueOverrideProps( settings.getId(), settings.toProperties() );
                    // Also send out messages to all of the servers.
                    List<ServerId> serverIds = mgr().getKnownServers();
                    for ( ServerId serverId : serverIds ) {
                        ServerInterface server = mgr().getServer(serverId);
                        server.applyQueueOverride( settings.getId(), settings.toProperties() );
                    }

                    // Navigate away only when a destination panel was set.
                    if (destinationPanel != null)
                        configPage.setConfigPanel(destinationPanel);
                }
            };
        }
    }
}
