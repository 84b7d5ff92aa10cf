package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.model.BaseExtensionPointType;
import com.garvozo.ignition.gateway.model.ExtensionPointType;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.List;
import java.util.Set;

import fenmevik.dataset.SQuery;

/**
 This class represents a type of schedule.  Subclasses also provide the edit UI and do persistence.
*/
public abstract class ScheduleType extends BaseExtensionPointType {
	public ScheduleType(String typeId, String nameKey, String descriptionKey) {
		super(typeId, nameKey, descriptionKey);
	}

    /**
     * Creates the edit UI for this schedule type. This code can be shared between newRecordConfigPanel and editRecordConfigPanel.
     * @param mode The edit mode; will be used by RecordEditForm.
     * @param records See {@link RecordEditForm}.
     * @param configPage See {@link RecordEditForm}.
     * @param parentPanel See {@link RecordEditForm}.
     * @return The newly created ConfigPanel.
     */
    protected ConfigPanel createEditUi(RecordEditMode mode, PersistentRecord[] records, IConfigPage configPage, ConfigPanel parentPanel) {
          return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ConfigPanel newRecordConfigPanel(PersistentRecord[] records, IConfigPage configPage, ConfigPanel parentPanel) {  
        return createEditUi(RecordEditMode.ADD, records, configPage, parentPanel);
    }

    /**
     * {@inheritDoc}
     */
    public ConfigPanel editRecordConfigPanel(PersistentRecord[] records, IConfigPage configPage, ConfigPanel parentPanel) {
        // A null panel from a subclass falls back to a generic edit form titled for editing.
        ConfigPanel returnPanel = createEditUi(RecordEditMode.EDIT, records, configPage, parentPanel);
        if (returnPanel == null) {
            PersistentRecord master = records[0];
            return new RecordEditForm(configPage, parentPanel,
                    new RecordTypeNameModel(master.getMeta(), "RecordActionTable.EditRecordAction.PanelTitle"), records); //$NON-NLS-1$
        }
        return returnPanel;
    }


	/**
 	    Creates a new schedule object using the given settings record.
	    @param parentIds Collection of ids corresponding to the schedule ids that this
				     schedule is a child of. Can be ignored if not necessary.
	    @param settingsRecord The ScheduleProfileRecord corresponding to this schedule.
	    @param holidays The list of holidays.
	    @param context Gateway context.
	 */
	public abstract Schedule createNewSchedule(Set<Long> parentIds, ScheduleProfileRecord settingsRecord, List<Holiday> holidays, GatewayContext context);

	/**
	    Called when creating a new schedule; create the new records for the schedule.
	 */
	public void createScheduleRecord(AbstractScheduleModel model, GatewayContext context) throws Exception {
		// A null model creates no records.
		if (model == null) return;
		
		PersistenceInterface pi = context.getPersistenceInterface();
		
		// Create the profile record
		ScheduleProfileRecord profileRecord = pi.createNew(ScheduleProfileRecord.META);

		profileRecord.setString(ScheduleProfileRecord.Name, model.getName());
		profileRecord.setString(ScheduleProfileRecord.Description, model.getDescription());
		profileRecord.setString(ScheduleProfileRecord.Type, model.getType());

		// The settings record is created in the profile record's data set, so the single save
		// below stores both.
		PersistentRecord settingsRecord = pi.createNew(getSettingsRecordType(), profileRecord.getDataSet());
		settingsRecord.setReference(getSettingsRecordForeignKey(), profileRecord);
		
		// Lets the subclass fill its own settings fields before anything is saved.
		updateSettingsRecord(model, profileRecord, settingsRecord);

		// Save
		pi.save(profileRecord);

		// Tell the world about the new record
		pi.notifyRecordAdded(profileRecord);
		// Listeners are notified only after the save, so they see stored records.
		pi.notifyRecordAdded(settingsRecord);
	}
	
	/**
	    Update the database record that corresponds to this schedule because one or more of
	    the settings has changed. If the model type does not match the schedule type, then
	    nothing is done.
	 */
	public abstract void updateSettingsRecord(AbstractScheduleModel model, ScheduleProfileRecord profileRecord, PersistentRecord compositeRecord); 



    /**
     * Called when editing an existing schedule: update the record's base fields then call updateSettingsRecord
     */
    public void editScheduleRecord(AbstractScheduleModel model, ScheduleProfileRecord profileRecord, GatewayContext context) throws Exception {
        // Nothing is changed when either argument is null.
        if (model == null || profileRecord == null) return;

        PersistenceSession session = context.getPersistenceInterface().getSession(profileRecord.getDataSet());

        profileRecord.setString(ScheduleProfileRecord.Name, model.getName());
        profileRecord.setString(ScheduleProfileRecord.Description, model.getDescription());

        // Finds the settings row whose foreign key points at this profile; it may be null if there
        // is none, and that null is passed on to updateSettingsRecord.
        PersistentRecord settingsRecord = session.queryOne(
                new SQuery<>(getSettingsRecordType())
                    .eq(getSettingsRecordForeignKey(), profileRecord));

        updateSettingsRecord(model, profileRecord, settingsRecord);

        // Commit comes before close so the profile and settings changes are written together. If
        // an earlier step throws, the session is not closed.
        session.commitAndDetachDataSet();
        session.close();
        
        // Notifications are sent after the commit so listeners see the saved values.
        context.getPersistenceInterface().notifyRecordUpdated(profileRecord);
        context.getPersistenceInterface().notifyRecordUpdated(settingsRecord);
    }




	/**
	    Creates an editable schedule model, based on a profileRecord; populates it with the setting of the schedule.
	 */
	public abstract AbstractScheduleModel createScheduleModel(ScheduleProfileRecord profileRecord, GatewayContext context);

	/**
	    Returns the order of this schedule type with respect to other types.
	 */
	public abstract float getOrder();
	
    @Override
    public int compareTo(ExtensionPointType o) {
    	// Throws ClassCastException when compared with a type that is not a ScheduleType.
    	ScheduleType other = (ScheduleType) o;        
        // Sorts by getOrder ascending; for example, 100 sorts after 50. Equal orders compare as 0.
        return Float.valueOf(this.getOrder()).compareTo(other.getOrder());
    }
}
