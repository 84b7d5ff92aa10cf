/*
 * Lists schedule profile records on an extension-point page and adds a computed column saying
 * whether each schedule is active at the moment of rendering. Edit actions appear only for records
 * whose type is installed and whose ID is not -1. Editing hands the profile record and its
 * settings sub-record to the schedule type, which builds its own panel. Delete actions are also
 * withheld for ID -1.
 */
package com.garvozo.ignition.gateway.web.pages.config.schedule;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.IgnitionGateway;
import com.garvozo.ignition.gateway.alarming.schedule.ScheduleProfileRecord;
import com.garvozo.ignition.gateway.alarming.schedule.ScheduleType;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.ExtensionPointManager;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.model.IgnitionWebApp;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.ExtensionPointPage;
import com.garvozo.ignition.gateway.web.components.RecordActionTable;
import com.garvozo.ignition.gateway.web.components.actions.EditRecordAction;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.wicket.Application;
import org.apache.wicket.markup.html.WebMarkupContainer;

public class ScheduleTable extends ExtensionPointPage<ScheduleProfileRecord> {

    /**
     * Transient, so after the page is serialized the list is null and getCalculatedFields builds
     * it again.
     */
    private transient List<RecordActionTable.ICalculatedField<ScheduleProfileRecord>> fields;
    
    public ScheduleTable(IConfigPage configPage) {
        super(configPage);
    }
    
    @Override
    protected List<RecordActionTable.ICalculatedField<ScheduleProfileRecord>> getCalculatedFields() {
        // Builds the single calculated column lazily on first use and reuses it afterward.
        if (fields == null) {
            fields = new ArrayList<RecordActionTable.ICalculatedField<ScheduleProfileRecord>>(1);
            fields.add(new RecordActionTable.ICalculatedField<ScheduleProfileRecord>() {

                @Override
                public String getHeaderKey() {
                    return "Config.Alarming.Schedule.ActiveColumn";
                }

                @Override
                public Object getFieldvalue(ScheduleProfileRecord record) {
                    
                    GatewayContext context = ((IgnitionWebApp) Application.get()).getContext();
                    
                    String scheduleName = record.getString(ScheduleProfileRecord.Name);
                    
                    // The current time is read again for every cell render, so the column reflects
                    // the moment the table is drawn, not when it was built.
                    long now = System.currentTimeMillis();
                    
                    boolean active = context.getScheduleManager().checkSchedule(scheduleName, now);
                    
                    if (active) {
                        // Shows the localized yes or no words rather than the raw boolean.
                        return BundleUtil.i18n(getLocale(), "words.yes");
                    } else {
                        return BundleUtil.i18n(getLocale(), "words.no");
                    }
                    
                } 
            });
            
        }
        return fields;
    }
    
    @Override
    public Pair<String, String> getMenuLocation() {
        return ScheduleTabs.MENU_ENTRY.getMenuLocation();
    }

    @Override
    protected RecordMeta<ScheduleProfileRecord> getRecordMeta() {
        return ScheduleProfileRecord.META;
    }

    @Override
    protected boolean isTitleVisible() {
        return false;
    }

    @Override
    protected WebMarkupContainer newEditRecordAction(String id, final ScheduleProfileRecord record) {
        String extPtName = record.getString(getExtensionPointTypeField());
        // No edit action when the record's type isn't installed.
        if(getExtensionPointManager().getExtensionPoint(extPtName) == null) {
            return null;
        } else if (record.getLong(ScheduleProfileRecord.ID) == -1) {
            return null;
        } 
        else {    
            return new EditRecordAction<ScheduleProfileRecord>(id, configPage, getActionParentPanel(), record) {

                @Override
                protected ConfigPanel createPanel(ScheduleProfileRecord profileRecord) {
                    // Goes through the table's action parent panel, so the type's editor knows
                    // which panel to return to.
                    return newEditRecordPanel(profileRecord, configPage, ScheduleTable.this.getActionParentPanel());
                }
            };
        }
        
    }
    
    private ConfigPanel newEditRecordPanel(ScheduleProfileRecord profileRecord, IConfigPage configPage, ConfigPanel parentPanel) {
        // The type string selects the ScheduleType extension point whose editRecordConfigPanel
        // builds the form.
        String typeString = profileRecord.getType();
        
        ScheduleType type = (ScheduleType) IgnitionGateway.get().getScheduleManager().getExtensionPoint(typeString);
    
        PersistentRecord settingsRecord = findSubRecord(profileRecord);

        // The array order is profile record first, then settings record, and it is passed
        // unchanged to the type's panel builder.
        PersistentRecord records[] = new PersistentRecord[]{
            profileRecord,
            settingsRecord
        };
        
        return type.editRecordConfigPanel(records, configPage, parentPanel);
    }

    @Override
    protected WebMarkupContainer newDeleteRecordAction(String id, ScheduleProfileRecord record) {
        // Other IDs fall through to the inherited delete action.
        if (record.getLong(ScheduleProfileRecord.ID) == -1) { // records with ID -1 can't be deleted
            return null;
        }
        return super.newDeleteRecordAction(id, record);
    }

    @Override
    protected ExtensionPointManager getExtensionPointManager() {
        return IgnitionGateway.get().getScheduleManager();
    }

}
