/*
 * Defines the stored settings record for a programmable simulator device, keyed by
 * DeviceSettingsId and linked through it to a device settings record. Static field descriptors
 * registered against META describe each column: the repeat flag (default true), the time interval
 * rate (default 1000), the instruction text (default empty) and legacy mode (default false). A
 * static block hides the device reference, instruction text and legacy mode from generated forms,
 * and the category groups only repeat and rate. Instance accessors read and write the current
 * record through the inherited typed getters and setters.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;

import javax.annotation.Nonnull;

import fenmevik.dataset.SFieldFlags;

public class ProgrammableSimulatorSettings extends PersistentRecord {

    private static final long serialVersionUID = 0x1L;

    public static final RecordMeta<ProgrammableSimulatorSettings> META =
        new RecordMeta<>(ProgrammableSimulatorSettings.class, "ProgrammableSimSettings");

    /**
     * Primary key column, also used by DEVICE_SETTINGS below as the local column that points at
     * the device settings record.
     */
    public static final LongField DEVICE_SETTINGS_ID =
        new LongField(META, "DeviceSettingsId", SFieldFlags.SPRIMARY_KEY);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public static final ReferenceField<DeviceSettingsRecord> DEVICE_SETTINGS =
        new ReferenceField<>(META, DeviceSettingsRecord.META, "DeviceSettings", DEVICE_SETTINGS_ID);

    //region important params
    /**
     * Whether to loop the simulation values
     */
    public static final BooleanField REPEAT =
            new BooleanField(META, "Repeat", SFieldFlags.SMANDATORY).setDefault(true);

    /**
     * Rate at which values are posted to OPC-UA tags
     */
    public static final LongField TIME_INTERVAL_RATE =
        new LongField(META, "TimeIntervalRate", SFieldFlags.SMANDATORY).setDefault(1000L);

    //endregion

    //region config params
    public static final StringField INSTRUCTION_FILE =
        new StringField(META, "InstructionFile", Integer.MAX_VALUE)
            .setDefault("");

    public static final BooleanField LEGACY_MODE =
        new BooleanField(META, "LegacyMode")
            .setDefault(false);
    //endregion

    static {
        // Hides these three fields from generated forms, which leaves REPEAT and
        // TIME_INTERVAL_RATE, the two fields in the category below, for editing there.
        DEVICE_SETTINGS.getFormMeta().setVisible(false);
        INSTRUCTION_FILE.getFormMeta().setVisible(false);
        LEGACY_MODE.getFormMeta().setVisible(false);
    }

    //region accessors
    public long getTimeIntervalRate(){
        return getLong(TIME_INTERVAL_RATE);
    }

    public void setTimeIntervalRate(long rate){
        setLong(TIME_INTERVAL_RATE, rate);
    }

    public Boolean isRepeat(){
        return getBoolean(REPEAT);
    }

    /**
     * Falls back to an empty string when the stored value is null, so callers get the non-null
     * result that the annotation promises.
     */
    public @Nonnull String getProgramInstructions(){
        return getString(INSTRUCTION_FILE) != null ? getString(INSTRUCTION_FILE) : "";
    }

    public void setProgramInstructions(String value){
        setString(INSTRUCTION_FILE, value);
    }

    public Long getDeviceSettingsId(){
        return getLong(DEVICE_SETTINGS_ID);
    }

    public void setLegacyMode(Boolean value){
        setBoolean(ProgrammableSimulatorSettings.LEGACY_MODE, value);
    }

    public Boolean isLegacyMode(){
        return getBoolean(LEGACY_MODE);
    }
    //endregion

    public static final Category PROGRAMMABLE_SIM_DEVICE =
        new Category("ProgrammableSimulatorSettings.Category", 1001)
        .include(REPEAT, TIME_INTERVAL_RATE);

}
