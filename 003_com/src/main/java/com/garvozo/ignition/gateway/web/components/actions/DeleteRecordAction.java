/*
 * Deletes a persistent record after the user confirms it. createPanel builds a ConfirmationPanel
 * whose title and message are filled in with the record's type noun and escaped name, and the
 * confirmation runs execute, which calls doDelete on the current record. doDelete stops on a
 * non-master node and lets canDelete veto the delete. It then deletes related records and the
 * record in one persistence session, commits, and rolls back and rethrows on any failure. Only
 * after a successful commit does it send the deletion notice, call onDelete and post a success
 * message.
 */
package com.garvozo.ignition.gateway.web.components.actions;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmationPanel;
import com.garvozo.ignition.gateway.web.components.ConfirmedTaskVetoException;
import com.garvozo.ignition.gateway.web.components.IConfirmedTask;
import com.garvozo.ignition.gateway.web.models.KeyValue;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.apache.wicket.Application;
import org.apache.wicket.Component;
import org.apache.wicket.Page;
import org.apache.wicket.Session;
import org.apache.wicket.model.IModel;

import fenmevik.dataset.SRecordMeta;
import fenmevik.utils.SException;

/**
 * An action to delete a particular instance. Where the component it is associated with must be a {@link com.garvozo.ignition.gateway.web.components.ConfigPanel}.
 */
public class DeleteRecordAction<R extends PersistentRecord> extends AbstractRecordInstanceAction<R> implements IConfirmedTask {
    private static Logger log = Logger.getLogger(DeleteRecordAction.class);

    public DeleteRecordAction(String id, IConfigPage configPage, ConfigPanel parentPanel, R record) {
        super(id, configPage, parentPanel, record);
    }

    @Override
    protected String getCssClass() {
        return "delete";
    }

    @Override
    public IModel getLabel() {
        // The link label names the record type through the record's meta.
        return new RecordTypeNameModel(getModelObjectAsRecord().getMeta(), "RecordActionTable.DeleteRecordAction.Link");
    }

    public void doDelete(R record, Component owner) throws Exception {
        GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();

        // On a node that is not the master, an error is posted to the session and nothing is
        // deleted.
        if (!context.getRedundancyManager().isMaster()) {
            IgnitionSession.get().error("Cannot make configuration changes to a non-master node.");
            return;
        }

        String noun = getRecordTypeNoun(owner);
        // The record name is HTML-escaped before it goes into the user-facing messages.
        String name = StringEscapeUtils.escapeHtml4(RecordMeta.getRecordName(record));
        // A veto thrown here ends the delete before any persistence session is opened.
        canDelete(record);

        // The key is built from the record before it is deleted, so the notice sent after the
        // commit can use it.
        final KeyValue key = new KeyValue(record);

        // Opens a session on the record's own data set, so the delete and the commit apply there.
        PersistenceSession session = context.getPersistenceInterface().getSession(record.getDataSet());
        try {
            // Related records are removed first in the same session, so one commit covers both
            // them and the record.
            doDeleteRelatedRecords(session, record);
            record.deleteRecord();

            session.commitAndDetachDataSet();
        }
        catch (Exception ex) {
            // The logged and rethrown message is localized with the type noun and record name.
            String message = BundleUtil.get().getString(getLocale(), "RecordActionTable.DeleteRecordAction.Error", noun, name);
            log.error(message, ex);
            try {
                // A failed rollback is only logged, so the original error is still what reaches
                // the caller.
                session.rollback();
            }
            catch (SException ex2) {
                log.warn("Error rolling back session.", ex2);
            }

            // Rethrowing skips the notice, the onDelete call and the success message below.
            throw new Exception(message, ex);
        }
        finally {

            try {
                // The session is closed on both success and failure; an error while closing is
                // only logged.
                session.close();
            }
            catch (SException ex) {
                log.warn("Error closing session.", ex);
            }
        }

        // Listeners are told of the deletion using the meta and the key captured earlier.
        context.getPersistenceInterface().notifyRecordDeleted(record.getMeta(), key);
        onDelete(record);
        String success = BundleUtil.get().getString(getLocale(), "RecordActionTable.DeleteRecordAction.Success", noun, name);
        Session.get().info(success);
    }

    
    /**
     * Child classes can override this to clear any related records.
     *
     * @param session the session the deletion is performed in.
     * @param record the parent record that is about to be deleted.
     */
    protected void doDeleteRelatedRecords(PersistenceSession session, R record) {
        
    }
    

    public String getRecordTypeNoun(Component owner) {
        return getRecordTypeNoun(getModelObjectAsRecord().getMeta(), owner);
    }

    public String getRecordTypeNoun(SRecordMeta<?> meta, Component owner) {
        // The noun key is an optional user property on the record meta; without one, the table
        // name is the noun.
        String nounKey = (String) meta.getUserProperty("RECORD_NOUN_KEY");
        if (nounKey != null) {


            // Looked up through the application localizer relative to the owner component, with
            // the table name as the default.
            return Application.get().getResourceSettings().getLocalizer().getString(nounKey, owner, meta.getTableName());
        } else {
            return meta.getTableName();
        }
    }

    /**
     * By default there are no restrictions on deleting this record.
     *
     * @param record record in order to validate.
     * @throws ConfirmedTaskVetoException
     */
    public void canDelete(R record) throws ConfirmedTaskVetoException {
    }

    /**
     * By default there is no need to take any action when a record is deleted.
     *
     * @param record record in order to notify.
     */
    public void onDelete(R record) {

    }

    public ConfigPanel createPanel(R record) {
        String noun = getRecordTypeNoun(record.getMeta(), this);
        String name = StringEscapeUtils.escapeHtml4(RecordMeta.getRecordName(record));
        // The looked-up text is a format filled with the noun and then the name; with the default
        // "Delete %s" and noun "Device", the title is "Delete Device" and the extra name argument
        // is ignored.
        String title = getString("RecordActionTable.DeleteRecordAction.ConfirmTitle", null, "Delete %s");
        title = String.format(title, noun, name);
        String message = getString("RecordActionTable.DeleteRecordAction.ConfirmMessage", null, "Are you sure?");
        message = String.format(message, noun, name);

        // The panel receives this action as its task, so confirming it runs execute.
        return new ConfirmationPanel(configPage, parentPanel, this, title, message);
    }

    /**
     * Execute the entire delete action from submitting the confirmation box.
     */
    public Class<? extends Page> execute(Component owner) throws Exception {
        R record = getModelObjectAsRecord();
        // If there is no current record, nothing is deleted.
        if (record != null) {
            doDelete(record, owner);
        }
        return null;
    }
}
