/*
 * Base config panel for adding or editing one or more persistent records at once. The model holds
 * either a single record or a list, and getMode requires every record to be new or every record to
 * be existing. On submit the records are committed in one persistence session, listeners are
 * notified per record, a success or error message is posted to the session, and the page moves to
 * the destination panel if one is set. Subclasses hook in through onBeforeCommit, onAfterCommit,
 * onRecordEdited and createErrorMessage.
 */
package com.garvozo.ignition.gateway.web.components;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.models.CompoundRecordModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.apache.wicket.Application;
import org.apache.wicket.WicketRuntimeException;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.IModel;

import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;
import fenmevik.utils.SException;

public abstract class AbstractRecordEditPanel extends ConfigPanel {
    protected static Logger log = Logger.getLogger(AbstractRecordEditPanel.class);

    protected IConfigPage configPage;
    /**
     * Panel shown after a submit; its menu location is also reported as this panel's own.
     */
    protected ConfigPanel destinationPanel;
    protected IModel<String> titleModel;

    /**
     * The varargs records are wrapped in a CompoundRecordModel and passed to the list-model
     * constructor.
     */
    public AbstractRecordEditPanel(IConfigPage configPage, ConfigPanel destinationPanel, IModel<String> titleModel, SRecordInstance... records) {
        this(configPage, destinationPanel, titleModel, new CompoundRecordModel(records));
    }

    public AbstractRecordEditPanel(IConfigPage configPage, ConfigPanel destinationPanel, IModel<String> titleModel, IModel<? extends List<? extends SRecordInstance>> records) {
        super();
        setDefaultModel(records);
        this.configPage = configPage;
        this.destinationPanel = destinationPanel;
        this.titleModel = titleModel;
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return destinationPanel.getMenuLocation();
    }

    @Override
    public IModel<String> getTitleModel() {
        return titleModel;
    }

    /**
     * Returns ADD when all records are new rows, EDIT when all exist, and null for an empty list;
     * a mix such as one new and one existing record throws.
     */
    protected RecordEditMode getMode(List<SRecordInstance> recs) {
        RecordEditMode mode = null;
        for (SRecordInstance rec : recs) {
            RecordEditMode recMode = rec.isNewRow() ? RecordEditMode.ADD : RecordEditMode.EDIT;
            if (mode == null) {
                mode = recMode;
            } else if (mode != recMode) {
                throw new WicketRuntimeException("Cannot mix new and existing rows for editing.");
            }
        }
        return mode;
    }

    /**
     * Uses the first record's metadata: when it carries a RECORD_NOUN_KEY user property, that key
     * is looked up in the resources with the table name as the default; otherwise the table name
     * itself is used. Requires at least one record.
     */
    public String getRecordTypeNoun() {
        SRecordMeta<?> meta = getModelObjectAsRecordList().get(0).getMeta();
        String nounKey = (String) meta.getUserProperty("RECORD_NOUN_KEY");
        if (nounKey != null) {
            return getString(nounKey, null, meta.getTableName());
        } else {
            return meta.getTableName();
        }
    }

    /**
     * A single record is wrapped in a new one-element list; a list is returned as is through an
     * unchecked cast, so its elements must be records. Any other object, including null, throws.
     */
    protected List<SRecordInstance> getModelObjectAsRecordList() {
        Object obj = getDefaultModelObject();
        List<SRecordInstance> records;
        if (obj instanceof SRecordInstance) {
            records = new ArrayList<>(1);
            records.add((SRecordInstance) obj);
        } else if (obj instanceof List) {
            records = (List<SRecordInstance>) obj;
        } else {
            throw new WicketRuntimeException("Unknown type of object for RecordEditTable model: " + obj);
        }
        return records;
    }

    public RecordEditMode getMode() {
        List<SRecordInstance> records = getModelObjectAsRecordList();
        return getMode(records);
    }

    /**
     * Moves to the destination panel even when onSubmit(mode, records) returned early after
     * posting an error.
     */
    protected void onSubmit() {
        List<SRecordInstance> records = getModelObjectAsRecordList();
        RecordEditMode mode = getMode(records);

        onSubmit(mode, records);

        if (destinationPanel != null) {
            configPage.setConfigPanel(destinationPanel);
        }
    }

    /**
     * Runs inside the open session before the commit; an exception here causes a rollback and is
     * reported as a save error.
     */
    protected void onBeforeCommit(PersistenceSession session, List<SRecordInstance> records) throws Exception {
    }

    /**
     * Runs after a successful commit; an exception here leaves out the rollback but is still
     * reported as a save error.
     */
    protected void onAfterCommit(List<SRecordInstance> records) {
    }


    protected void onSubmit(RecordEditMode mode, List<SRecordInstance> records) {
        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();

        // Edits are refused with an error message on a gateway that is not the redundancy master.
        if (!context.getRedundancyManager().isMaster()) {
            IgnitionSession.get().error(BundleUtil.i18n(getLocale(), "NonMasterEdit"));
            return;
        }

        String noun = getRecordTypeNoun();
        // A record name, when present, is quoted for the messages; otherwise an empty string fills
        // that slot.
        String name = RecordMeta.getRecordNameIfExists(records.get(0));
        if (name != null) {
            name = "\"" + name + "\"";
        }
        else {
            name = "";
        }

        try {
            commitRecords(context, mode, records);
        }
        catch (Exception ex) {
            // A commit failure is logged and shown to the user, and listeners are then not
            // notified.
            String message = createErrorMessage(context, noun, name);
            log.error(message, ex);
            IgnitionSession.get().error(message, ex);
            return;
        }

        try {
            notifyListeners(context, mode, records);
        }
        catch (Exception ex) {
            // A listener failure stops the remaining notifications and the success message,
            // although the records are already committed.
            IgnitionSession.get().error(ex);
            return;
        }

        // Chooses RecordEditForm.SaveSuccess for EDIT and RecordEditForm.CreateSuccess for ADD,
        // both formatted with the noun and the quoted name.
        IgnitionSession
                .get()
                .info(BundleUtil.get().getString(getLocale(), (mode == RecordEditMode.EDIT) ? "RecordEditForm.SaveSuccess" : "RecordEditForm.CreateSuccess", noun, name));
    }

    /**
     * Each record is cast to PersistentRecord, so the model must hold persistent records.
     */
    protected void notifyListeners(GatewayContext context, RecordEditMode editMode, List<SRecordInstance> records) throws Exception {
        for (SRecordInstance record : records) {
            if (editMode == RecordEditMode.EDIT) {
                context.getPersistenceInterface().notifyRecordUpdated((PersistentRecord) record);
            } else {
                context.getPersistenceInterface().notifyRecordAdded((PersistentRecord) record);
            }
            onRecordEdited(record);
        }
    }

    protected void commitRecords(GatewayContext context, RecordEditMode editMode, List<SRecordInstance> records) throws Exception {
        // Every record is committed through the session of the first record's data set, so they
        // are expected to share it.
        PersistenceSession session = context.getPersistenceInterface().getSession(records.get(0).getDataSet());

        // The flag is set only after commitAndDetachDataSet returns, so failures before or during
        // the commit roll back, while failures in onAfterCommit do not.
        boolean committed = false;
        try {
            onBeforeCommit(session, records);
            session.commitAndDetachDataSet();
            committed = true;
            onAfterCommit(records);

        } finally {
            // Rollback and close errors are only logged as warnings, so they do not replace the
            // exception already propagating.
            if (!committed) {
                try {
                    session.rollback();
                } catch (SException ex2) {
                    log.warn("Error rolling back session.", ex2);
                }
            }

            try {
                session.close();
            } catch (SException ex) {
                log.warn("Error closing session.", ex);
            }

        }
    }

    /**
     * Called once per record after the persistence notification; an exception here is handled like
     * a listener failure.
     */
    protected void onRecordEdited(SRecordInstance record) throws Exception {
    }

    /**
     * Override point for the save-failure text; by default it formats RecordEditForm.SaveError
     * with the noun and the quoted name.
     */
    protected String createErrorMessage(GatewayContext context, String noun, String name) {
        return BundleUtil.get().getString(getLocale(), "RecordEditForm.SaveError", noun, name);
    }

    protected void onError() {
    }

    /**
     * By default no footer is shown.
     */
    protected WebMarkupContainer createFooterComponent(String id) {
        return new InvisibleContainer(id);
    }

}
