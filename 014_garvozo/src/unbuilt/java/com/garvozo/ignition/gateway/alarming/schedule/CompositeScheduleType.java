/*
 * Builds and edits schedules made of two sub-schedules, each held as a reference (SubProfile1,
 * SubProfile2) from a composite settings record to another schedule profile. createNewSchedule
 * turns a stored profile into a runtime CompositeSchedule from the referenced profile ids.
 * createScheduleRecord saves a new profile and composite settings record from a model, finding the
 * sub-schedules by name. createScheduleModel rebuilds such a model from the stored references. The
 * edit form refuses to commit when exactly one of the two sub-schedules observes holidays, a check
 * that recurses through nested composites with a visited set.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.common.LocalizedMessageException;
import com.garvozo.ignition.common.user.schedule.AbstractScheduleModel;
import com.garvozo.ignition.common.user.schedule.CompositeScheduleModel;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceInterface;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.web.components.ConfigPanel;
import com.garvozo.ignition.gateway.web.components.RecordEditForm;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.models.RecordTypeNameModel;
import com.garvozo.ignition.gateway.web.pages.IConfigPage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;

/**
 Provides the type used for composite schedules.
 */
public class CompositeScheduleType extends ScheduleType {

    public static final String COMPOSITE_SCHEDULE = "composite schedule"; //$NON-NLS-1$

    private static final LoggerEx log = LoggerEx.newBuilder().build("Schedules.CompositeSchedule"); //$NON-NLS-1$


    public CompositeScheduleType() {
        super(COMPOSITE_SCHEDULE, 
                "ScheduleTypes.CompositeScheduleType.Display", 
                "ScheduleTypes.CompositeScheduleType.Description");
    }
    
    public CompositeScheduleType(String typeId, String nameKey, String descriptionKey){
    	super(typeId, nameKey, descriptionKey);
    }
    
	/**
	 * The base class uses this meta to create the settings record when a schedule is added and to
	 * query it by foreign key when one is edited.
	 */
	@Override
	public RecordMeta<? extends PersistentRecord> getSettingsRecordType() {
		return CompositeScheduleRecord.META;
	}


    /**
     * ScheduleType.compareTo compares these values, so this type sorts after every type whose
     * order is below 100.
     */
    @Override
    public float getOrder() {
        return 100;
    }
    

    /**
     * Returns null when the profile is null or its settings record is not a
     * CompositeScheduleRecord; parentIds must be non-null and mutable because this profile's id is
     * added to it.
     */
    @Override
    public Schedule createNewSchedule(Set<Long> parentIds, ScheduleProfileRecord profileRecord, List<Holiday> holidays, GatewayContext context) {
        if (profileRecord != null) {
            // The caller's set is changed in place, and the same set is handed to the new
            // CompositeSchedule, so it holds this profile's id as well as any ids the caller
            // added.
            parentIds.add(profileRecord.getId());
            
            PersistentRecord settingsRec = findProfileSettingsRecord(context, profileRecord);
            
            if(settingsRec instanceof CompositeScheduleRecord) {
            	CompositeScheduleRecord compositeRecord = (CompositeScheduleRecord)settingsRec;

            	PersistenceSession sess = null;
            	ArrayList<Long> schedules = new ArrayList<Long>();
            	try {

            		// The session stays open only while the references are read; it is closed in
            		// the finally block, and any error from closing is ignored.
            		sess = context.getPersistenceInterface().getSession(compositeRecord.getDataSet());

            		ScheduleProfileRecord subReference1 = compositeRecord.findReference(CompositeScheduleRecord.SubProfile1);
            		ScheduleProfileRecord subReference2 = compositeRecord.findReference(CompositeScheduleRecord.SubProfile2);
                
            		// Unset references are skipped, so the list holds zero, one or two ids, with
            		// SubProfile1's id first when both are set.
            		if (subReference1 != null) schedules.add(subReference1.getId());
            		if (subReference2 != null) schedules.add(subReference2.getId());

            	} catch (Exception e) {
            		log.warn("Unable to load composite sub-schedule records.", e);
            	} finally {
            		if (sess != null) {
            			try {
            				sess.close();
            			} catch (Exception e) { }
            		}
            	}
            	// Reached even when loading failed, in which case the schedule is built from the
            	// ids collected before the exception.
            	return new CompositeSchedule(parentIds, schedules, context);
            }
        }
        return null;
    }

    /**
     * Any model that is not a CompositeScheduleModel is ignored without error. The model must hold
     * at least two sub-models, or get(1) throws IndexOutOfBoundsException before anything is
     * saved.
     */
    @Override
    public void createScheduleRecord(AbstractScheduleModel model, GatewayContext context) throws Exception {
        
    	if (!(model instanceof CompositeScheduleModel)) {
            return;
        }
        CompositeScheduleModel compositeScheduleModel = (CompositeScheduleModel) model; 

        PersistenceInterface pi = context.getPersistenceInterface();
        
        // Create the profile record
        ScheduleProfileRecord profileRecord = pi.createNew(ScheduleProfileRecord.META);

        profileRecord.setString(ScheduleProfileRecord.Name, compositeScheduleModel.getName());
        profileRecord.setString(ScheduleProfileRecord.Description, compositeScheduleModel.getDescription());
        profileRecord.setString(ScheduleProfileRecord.Type, compositeScheduleModel.getType());
        
        PersistentRecord settingsRecord = pi.createNew(getSettingsRecordType(), profileRecord.getDataSet());
        settingsRecord.setReference(getSettingsRecordForeignKey(), profileRecord);
       
        // Only the first two sub-models are used, and each is matched to a stored profile by its
        // Name, so both sub-schedules must already be saved under those names.
        AbstractScheduleModel modelOne = compositeScheduleModel.getModels().get(0);
        SQuery<ScheduleProfileRecord> findScheduleOne = new SQuery<ScheduleProfileRecord>(ScheduleProfileRecord.META).eq(ScheduleProfileRecord.Name, modelOne.getName());
        ScheduleProfileRecord recordOne = context.getPersistenceInterface().queryOne(findScheduleOne);

        settingsRecord.setReference(CompositeScheduleRecord.SubProfile1, recordOne);

        
        AbstractScheduleModel modelTwo = compositeScheduleModel.getModels().get(1);
        SQuery<ScheduleProfileRecord> findScheduleTwo = new SQuery<ScheduleProfileRecord>(ScheduleProfileRecord.META).eq(ScheduleProfileRecord.Name, modelTwo.getName());
        ScheduleProfileRecord recordTwo = context.getPersistenceInterface().queryOne(findScheduleTwo);
        
        settingsRecord.setReference(CompositeScheduleRecord.SubProfile2, recordTwo);
        
        // Save
        pi.save(profileRecord);

        // Tell the world about the new record
        pi.notifyRecordAdded(profileRecord);
        pi.notifyRecordAdded(settingsRecord);
    }

    /**
     * Left empty, so when the base editScheduleRecord runs for a composite schedule it changes
     * only the profile's name and description and leaves the sub-schedule references as they were.
     */
    @Override
    public void updateSettingsRecord(AbstractScheduleModel model, ScheduleProfileRecord rec, PersistentRecord compositeRecord) {

    }

	/**
	 * The settings record is cast to CompositeScheduleRecord, so a profile of any other type
	 * throws ClassCastException here.
	 */
	@Override
	public AbstractScheduleModel createScheduleModel(ScheduleProfileRecord profileRecord, GatewayContext context) {
		 
		CompositeScheduleModel compositeScheduleModel = null;
		
		PersistenceSession session = null;
		
		ScheduleProfileRecord subReference = null;
		ScheduleProfileRecord subReference2 = null;
		
		List<ScheduleProfileRecord> subreferences = new ArrayList<ScheduleProfileRecord>();
		List<AbstractScheduleModel> models= new ArrayList<AbstractScheduleModel>();
                
        
        //First lets get the subschedule names. One may be a composite schedule and will need to be resolved as well
        CompositeScheduleRecord compositeRecord = (CompositeScheduleRecord) findProfileSettingsRecord(context, profileRecord);
        		

        // Any exception in this block, including a null settings record failing at getDataSet, is
        // logged, and the model is then built from whatever references were found.
        try {
            session = context.getPersistenceInterface().getSession(compositeRecord.getDataSet());
            
            subReference = compositeRecord.findReference(CompositeScheduleRecord.SubProfile1);
            
            if (subReference != null) {
                subreferences.add(subReference);
            }
            
            subReference2 = compositeRecord.findReference(CompositeScheduleRecord.SubProfile2);
            if (subReference2 != null) {
                subreferences.add(subReference2);
            }
            
        } catch (Exception e) {
            log.warn("Unable to load composite sub-schedule records.", e);
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (Exception e) { }
            }
        }
        
        //Now that we have all of the schedule names, lets go try re-construct the models
        for(ScheduleProfileRecord sub : subreferences){
            
            // Sub-profiles without a name are skipped; for each named one, the schedule manager's
            // model for that name is added, in SubProfile1, SubProfile2 order.
            String name = (String) sub.getString(ScheduleProfileRecord.Name);
            
            
            if(name != null) {
            	models.add(context.getScheduleManager().getScheduleModel(name));
            }
        }
        
        // The composite's name and description come from its own profile record, not from the
        // sub-schedules.
        compositeScheduleModel = new CompositeScheduleModel(models);
        compositeScheduleModel.setName(profileRecord.getString(ScheduleProfileRecord.Name));
        compositeScheduleModel.setDescription(profileRecord.getString(ScheduleProfileRecord.Description));
                
		return compositeScheduleModel;
	}
	

    /**
     * Expects records[0] to be the profile and records[1] the settings record, so the array needs
     * at least two entries. Returns null when the second is not composite; editRecordConfigPanel
     * then falls back to a plain form, while newRecordConfigPanel returns the null as it is.
     */
    @Override
    public ConfigPanel createEditUi(RecordEditMode mode, PersistentRecord[] records, IConfigPage configPage, ConfigPanel parentPanel) {
        PersistentRecord master = records[0];
        PersistentRecord sub = records[1];

        if (sub instanceof CompositeScheduleRecord) {
            return new RecordEditForm(configPage, parentPanel,
                    new RecordTypeNameModel(master.getMeta(), 
                            mode == RecordEditMode.EDIT ?
                            "RecordActionTable.EditRecordAction.PanelTitle" : //$NON-NLS-1$
                            "RecordActionTable.NewRecordAction.PanelTitle"), //$NON-NLS-1$
                            records) {
                // Runs with the form's session before its changes are committed, reading the
                // sub-schedule references from the edited settings record at index 1 so that the
                // values being saved are the ones checked.
                @Override
                protected void onBeforeCommit(PersistenceSession session, List<SRecordInstance> records) throws Exception {
                    CompositeScheduleRecord compositeRecord = (CompositeScheduleRecord)records.get(1);

                    ScheduleProfileRecord subReference1 = compositeRecord.findReference(CompositeScheduleRecord.SubProfile1);
                    PersistentRecord settingsRecord1 = getSubRecord(session, subReference1);

                    ScheduleProfileRecord subReference2 = compositeRecord.findReference(CompositeScheduleRecord.SubProfile2);
                    PersistentRecord settingsRecord2 = getSubRecord(session, subReference2);

                    boolean observesHolidays1 = observesHolidays(session, settingsRecord1);
                    boolean observesHolidays2 = observesHolidays(session, settingsRecord2);
                    
                    // XOR rejects only a mixed pair. For example, a basic sub-schedule with
                    // ObserveHolidays true paired with a composite whose two basics are both false
                    // gives true ^ false and throws; two true or two false values pass. An unset
                    // sub-schedule counts as false.
                    if (observesHolidays1 ^ observesHolidays2) {
                        throw new LocalizedMessageException("Config.Alarming.Schedule.Composite.HolidayError"); //$NON-NLS-1$
                    }
                }
            };
        }
        return null;
    }

    /**
     * Any type other than "basic schedule" (compared ignoring case) is looked up as a composite
     * settings record. A null record yields null.
     */
    PersistentRecord getSubRecord(PersistenceSession session, ScheduleProfileRecord record) {
        if (record == null) {
            return null;
        }
        String type = record.getType();
        PersistentRecord settingsRecord;
        // Every other type, including a null type, is looked up as a composite settings record;
        // the result is whatever queryOne returns for that profile id.
        if ("basic schedule".equalsIgnoreCase(type)) {
            settingsRecord = session.queryOne(
                    new SQuery<BasicScheduleRecord>(BasicScheduleRecord.META).eq(BasicScheduleRecord.ScheduleProfileId, record.getId()));
        } else {
            settingsRecord = session.queryOne(
                    new SQuery<CompositeScheduleRecord>(CompositeScheduleRecord.META).eq(CompositeScheduleRecord.ScheduleProfileId, record.getId()));
        }
        return settingsRecord;
    }

    /**
     * Each top-level check starts with a fresh visited set, so earlier checks do not affect it.
     */
    boolean observesHolidays(PersistenceSession session, PersistentRecord record) {
        return observesHolidays(session, record, new HashSet<PersistentRecord>());
    }

    /**
     * Only composite records are added to visited, so a composite reached a second time, through a
     * cycle or through both branches, counts as not observing holidays on that visit.
     */
    boolean observesHolidays(PersistenceSession session, PersistentRecord record, Set<PersistentRecord> visited) {
        // Guard against cycles between composite schedules and unset sub-schedules
        if (record == null || visited.contains(record)) {
            return false;
        }

        if (record instanceof BasicScheduleRecord) {
            BasicScheduleRecord basicScheduleRecord = (BasicScheduleRecord)record;
            return basicScheduleRecord.getBoolean(BasicScheduleRecord.ObserveHolidays);
        } else if (record instanceof CompositeScheduleRecord) {
            CompositeScheduleRecord compositeScheduleRecord = (CompositeScheduleRecord)record;
            ScheduleProfileRecord subReference1 = compositeScheduleRecord.findReference(CompositeScheduleRecord.SubProfile1);
            ScheduleProfileRecord subReference2 = compositeScheduleRecord.findReference(CompositeScheduleRecord.SubProfile2);

            PersistentRecord settingsRecord1 = getSubRecord(session, subReference1);
            PersistentRecord settingsRecord2 = getSubRecord(session, subReference2);

            // Added before recursing so that a sub-schedule chain leading back to this composite
            // ends there instead of recursing forever; for example, a composite that refers to
            // itself returns false on the inner visit.
            visited.add(record);

            // Short-circuits: when the first sub-schedule observes holidays, the second is never
            // resolved.
            return observesHolidays(session, settingsRecord1, visited) ||
                   observesHolidays(session, settingsRecord2, visited);
        } else {
            // Records of any other class are logged and treated as not observing holidays.
            log.warn("Unknown record type " + record.getClass().toString());
            return false;
        }
    }
}
