/*
 * Offers a link that creates a fresh record for one table and returns an edit form for it, but
 * only on the redundancy master. Only the table name is kept at construction. getMeta resolves the
 * record meta lazily through the schema updater and caches it in a transient field, so getLabel,
 * getPanel and newRecordEditPanel all share that lookup. getPanel runs the master check first,
 * then record creation, then the setupNewRecord hook, and then builds the panel.
 */
package com.garvozo.ignition.gateway.web.components.actions;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.wicket.Application;
import org.apache.wicket.model.IModel;

/**
 * An action that creates a new record of the given RecordMeta's type and opens an edit panel for it.
 */
public class NewRecordAction<T extends PersistentRecord> extends AbstractLinkAction {

    String tableName;

    transient RecordMeta<T> meta;

    public NewRecordAction(String id, IConfigPage configPage, ConfigPanel parentPanel, RecordMeta<T> meta) {
        super(id, configPage, parentPanel);
        this.tableName = meta.getTableName();
    }

    @Override
    protected String getCssClass() {
        return "new";
    }

    // The meta is transient, so it is looked up by table name when not present.
    protected RecordMeta<T> getMeta() {
        if (meta == null) {
            GatewayContext context = ((IgnitionWebApp)Application.get()).getContext();
            meta = (RecordMeta<T>)context.getSchemaUpdater().findRecordMeta(tableName);
        }
        return meta;
    }

    @Override
    public IModel getLabel() {
        return new RecordTypeNameModel(getMeta(), "RecordActionTable.NewRecordAction.Link");
    }

    @Override
    public ConfigPanel getPanel() {
        GatewayContext context = ((IgnitionWebApp)Application.get()).getContext();

        // On a backup node this returns null after checkCluster has queued the error on the
        // session, so no record is created.
        if(!checkCluster())
            return null;

        RecordMeta<T> meta = getMeta();
        T newRecord = context.getPersistenceInterface().createNew(meta);

        // This runs before the form is built, so any values a subclass fills in are already on the
        // record the form receives.
        setupNewRecord(newRecord);

        return newRecordEditPanel(newRecord);
    }

    protected boolean checkCluster() {
        GatewayContext context = ((IgnitionWebApp)Application.get()).getContext();

        if(!context.getRedundancyManager().isMaster()) {
            IgnitionSession.get().error(getString("Exception.IllegalBackupNodeModification"));
            return false;
        }

        return true;
    }

    protected ConfigPanel newRecordEditPanel(T newRecord) {
        return new RecordEditForm(getConfigPage(), getParentPanel(),
            new RecordTypeNameModel(getMeta(), "RecordActionTable.NewRecordAction.PanelTitle"), newRecord);
    }

    /**
     * Empty by default; subclasses override it to prefill the new record.
     */
    protected void setupNewRecord(T record) {}
}
