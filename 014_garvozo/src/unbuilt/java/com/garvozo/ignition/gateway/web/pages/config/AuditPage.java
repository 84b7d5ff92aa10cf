/*
 * Lists audit profile records on the security configuration menu and adds audit-specific behaviour
 * to the generic extension point page. Deleting an internal profile also deletes its stored audit
 * rows, and each profile row gets a view-log action that opens AuditLogViewer. Both creating and
 * editing a profile go through AuditRecordEditForm, which hides the retention field for remote
 * profiles. Editing is offered only for profiles whose extension point type is registered with the
 * audit manager.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.audit.AuditProfileRecord;
import com.garvozo.ignition.gateway.audit.records.PersistentAuditRecord;
import com.garvozo.ignition.gateway.audit.records.RemoteAuditProfileProperties;
import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.IgnitionSession;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ExtensionPointPage;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.components.actions.AbstractRecordInstanceAction;
import com.garvozo.ignition.gateway.web.components.actions.EditRecordAction;
import com.garvozo.ignition.gateway.web.models.CompoundRecordModel;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.models.LenientResourceModel;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.IModel;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SRecordInstance;

public class AuditPage extends ExtensionPointPage<AuditProfileRecord> {
    /**
     * Also read by AuditLogViewer, so the log view reports the same menu location as this list.
     */
    public static IConfigTab MENU_ENTRY =
            DefaultConfigTab.builder()
                    .category(ConfigCategory.SECURITY)
                    .name("audit")
                    .i18n("Config.Audit.Profiles.MenuTitle")
                    .page(AuditPage.class)
                    .terms("auditing", "audit profiles", "actor", "audit log")
                    .build();


    public AuditPage(final IConfigPage configPage) {
        super(configPage);
    }

    @Override
    protected RecordMeta<AuditProfileRecord> getRecordMeta() {
        return AuditProfileRecord.META;
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_ENTRY.getMenuLocation();
    }

    @Override
    protected ExtensionPointManager getExtensionPointManager() {
        // The audit manager is reached through the running web application's context.
        return ((IgnitionWebApp) Application.get()).getContext().getAuditManager();
    }

    @Override
    protected void doDeleteRelatedRecords(PersistenceSession session, AuditProfileRecord main) {
        // Only profiles of type INTERNAL have rows removed here, and the statement runs in the
        // same persistence session as the profile deletion.
        if ( main.getType().equals("INTERNAL")) {
            // Clear this profile's data from the internal database
            int affected = session.rawUpdateDB(
                    "DELETE FROM " + PersistentAuditRecord.META.getTableName() +
                            " WHERE " + PersistentAuditRecord.ProfileId.getColumnName() + " = ?",
                    main.getId());

            // The count is reported as a session info message only when rows were actually
            // deleted.
            if ( affected > 0) {
                IgnitionSession.get().info(BundleUtil.get().getString(getLocale(),
                        "Config.Audit.Profiles.DeletedRecord",
                        affected));
            }
        }

        // The superclass cleanup runs after the audit rows are removed.
        super.doDeleteRelatedRecords(session, main);
    }

    @Override
    protected void addCustomRecordInstanceActions(RepeatingView actionRepeater, AuditProfileRecord record) {
        // Added before the superclass actions, so the view-log link comes first in the row.
        actionRepeater.add(new ViewLogAction(actionRepeater.newChildId(), configPage, this, record));

        super.addCustomRecordInstanceActions(actionRepeater, record);
    }

    /**
     * Row action whose panel is an AuditLogViewer for the profile it was built with, labelled from
     * the ViewLink resource key and styled with the "view" CSS class.
     */
    private static class ViewLogAction extends AbstractRecordInstanceAction<AuditProfileRecord> {

        public ViewLogAction(String id, IConfigPage configPage, ConfigPanel parentPanel, AuditProfileRecord record) {
            super(id, configPage, parentPanel, record);
        }

        @Override
        protected ConfigPanel createPanel(AuditProfileRecord record) {
            return new AuditLogViewer(record);
        }

        @Override
        protected String getCssClass() {
            return "view";
        }

        @Override
        public IModel getLabel() {
            return new LenientResourceModel("Config.Audit.Profiles.ViewLink");
        }
    }



    @Override
    protected void onExtensionPointChosen(PersistentRecord[] records, ExtensionPointType extensionPoint) {
        // An extension point may supply its own panel; when it returns null, the generic audit
        // edit form is used with the new-record title.
        ConfigPanel customPanel = extensionPoint.newRecordConfigPanel(records, configPage, getActionParentPanel());
        if (customPanel != null) {
            configPage.setConfigPanel(customPanel);
        } else {
            configPage.setConfigPanel(
                    new AuditRecordEditForm(configPage,
                            getActionParentPanel(),
                            new RecordTypeNameModel(getRecordMeta(),
                                    "RecordActionTable.NewRecordAction.PanelTitle"),
                            records));
        }

    }

    @Override
    protected WebMarkupContainer newEditRecordAction(String id, AuditProfileRecord record) {
        // Reads the extension point type name stored in the record's type field.
        String extPtName = record.getString(getExtensionPointTypeField());

        if ( getExtensionPointManager().getExtensionPoint(extPtName) == null) {
            // The extension point is not installed here, so don't allow editing
            return null;
        }

        return new AuditEditAction(id, configPage, record);
    }


    /**
     * Edit action whose panel edits the profile together with its settings sub-record, when one
     * exists, in AuditRecordEditForm.
     */
    private class AuditEditAction extends EditRecordAction<AuditProfileRecord> {

        public AuditEditAction(String id, IConfigPage theConfigPage, AuditProfileRecord record) {
            super(id, theConfigPage, AuditPage.this.getActionParentPanel(), record);
        }

        @Override
        protected ConfigPanel createPanel(AuditProfileRecord main) {
            // When no sub-record is found only the main record is edited; otherwise the sub-record
            // is second, the position addField checks.
            PersistentRecord sub = findSubRecord(main, true);
            PersistentRecord[] records;
            if (sub == null) {
                records = new PersistentRecord[] {main};
            } else {
                records = new PersistentRecord[] {main, sub};
            }

            return new AuditRecordEditForm(getConfigPage(), getParentPanel(),
                    new RecordTypeNameModel(
                            main.getMeta(), "RecordActionTable.EditRecordAction.PanelTitle"),
                    records);

        }
    }

    /**
     * Record edit form that adds one editor row per form field, except that it hides the retention
     * setting for remote profiles.
     */
    public static class AuditRecordEditForm extends RecordEditForm {
        public AuditRecordEditForm(IConfigPage configPage, ConfigPanel destinationPanel, IModel<String> titleModel, SRecordInstance... theRecords) {
            super(configPage, destinationPanel, titleModel, theRecords);
        }

        @Override
        protected void addField(RepeatingView rowRepeater, FormMeta formMeta, RecordEditMode mode, Map<SFieldMeta, SRecordInstance> recordLookup) {
            CompoundRecordModel recordModel = (CompoundRecordModel)getDefaultModel();
            List<SRecordInstance> records = recordModel.getObjectAsRecordList();

            // The second record is the sub-record from the edit action or from the chosen
            // extension point; remote profile properties there suppress the Retention row, while
            // single-record forms show every field.
            if ( records.size() > 1 &&
                    records.get(1) instanceof RemoteAuditProfileProperties &&
                    AuditProfileRecord.Retention.equals(formMeta.getField())) {

                // For remote audit profiles, the Retention setting is not shown
                return;
            }

            // Each field's editor is bound to whichever record owns that field, looked up in
            // recordLookup.
            rowRepeater.add(newEditorComponent(rowRepeater.newChildId(), formMeta, mode, recordLookup.get(formMeta.getField())));
        }
    }
}
