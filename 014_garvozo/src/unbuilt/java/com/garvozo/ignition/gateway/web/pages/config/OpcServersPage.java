/*
 * Lists OPC server connection records on the generic extension point page. Record metadata comes
 * from OPCServerSettingsRecord.META, and records are managed through the gateway's OPC manager.
 * Each row gets a calculated status column that looks up the connection state by the record's
 * name. The footer is a note panel whose model points at getNoteLink on this page, and that text
 * links to the OPC connections tab of the status page. The overrides for record actions and the
 * delete check only pass through to the superclass.
 */
package com.garvozo.ignition.gateway.web.pages.config;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;
import com.garvozo.ignition.gateway.opc.OPCServerSettingsRecord;
import com.garvozo.ignition.gateway.web.components.ConfirmedTaskVetoException;
import com.garvozo.ignition.gateway.web.components.ExtensionPointPage;
import com.garvozo.ignition.gateway.web.components.NotePanel;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.models.ConfigCategory;
import com.garvozo.ignition.gateway.web.models.DefaultConfigTab;
import com.garvozo.ignition.gateway.web.models.IConfigTab;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;
import com.garvozo.ignition.gateway.web.pages.Status;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Component;
import org.apache.wicket.markup.repeater.RepeatingView;
import org.apache.wicket.model.PropertyModel;

public class OpcServersPage extends ExtensionPointPage<OPCServerSettingsRecord> {

    public static IConfigTab MENU_ENTRY = DefaultConfigTab.builder()
            .category(ConfigCategory.OPC)
            .name("connections")
            .i18n("Config.OPC.Connections.MenuTitle")
            .page(OpcServersPage.class)
            .terms(new String[]{"opc servers", "opc connections"})
            .build();
    
    public OpcServersPage(IConfigPage configPage) {
        super(configPage);
    }


    @Override
    protected void addRecordActions(RepeatingView repeatingView) {
        super.addRecordActions(repeatingView);
    }

    @Override
    protected void addRecordInstanceActions(RepeatingView repeatingView, OPCServerSettingsRecord record) {
        super.addRecordInstanceActions(repeatingView, record);
    }

    @Override
    protected void canDelete(OPCServerSettingsRecord record) throws ConfirmedTaskVetoException {
        super.canDelete(record);
    }

    /**
     * The model reads from this page instead of holding a fixed string, so the note is produced by
     * getNoteLink.
     */
    protected Component createFooter(String id) {
        return new NotePanel(id, new PropertyModel(this, "getNoteLink"));
    }

    /**
     * Builds the localized note text for the page's current locale. Its one argument is a URL to
     * the Status page with the tab parameter built from "con.opc".
     */
    @SuppressWarnings("deprecation")
    public String getNoteLink() {
        return BundleUtil.get().getString(getLocale(), "Config.OPC.Servers.Note",
                new Object[]{urlFor(Status.class, Status.tabParam("con.opc"))});
    }

    /**
     * The capacity of 1 matches the single status column added to the list.
     */
    protected List<RecordActionTable.ICalculatedField<OPCServerSettingsRecord>> getCalculatedFields() {
        List<RecordActionTable.ICalculatedField<OPCServerSettingsRecord>> fields =
                new ArrayList<RecordActionTable.ICalculatedField<OPCServerSettingsRecord>>(1);
        fields.add(new StatusField());
        return fields;
    }

    /**
     * Gives the base page the gateway's OPC manager to work with the extension point records.
     */
    @Override
    protected ExtensionPointManager getExtensionPointManager() {
        return IgnitionGateway.get().getOPCManager();
    }

    protected RecordMeta<OPCServerSettingsRecord> getRecordMeta() {
        return OPCServerSettingsRecord.META;
    }

    /**
     * Calculated column: its value is the OPC manager's connection state for the record's name,
     * and its header text comes from the Config.OPC.StatusField.Header key.
     */
    private static class StatusField implements RecordActionTable.ICalculatedField<OPCServerSettingsRecord> {
        @Override
        public Object getFieldvalue(OPCServerSettingsRecord record) {
            return IgnitionGateway.get().getOpcManager().getConnectionState(record.getName());
        }

        public String getHeaderKey() {
            return "Config.OPC.StatusField.Header";
        }
    }

    @Override
    public Pair<String, String> getMenuLocation() {
        return MENU_ENTRY.getMenuLocation();
    }

}
