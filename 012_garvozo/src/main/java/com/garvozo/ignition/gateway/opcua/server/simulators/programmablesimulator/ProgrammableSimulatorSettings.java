/*
 * Maps the simulator's stored settings to a local-database record keyed by the id of the
 * DeviceSettingsRecord it references. Static field descriptors define the columns and their
 * defaults, and the accessors read and write them through the PersistentRecord getters and
 * setters. The instruction column holds the program text, which getProgramInstructions never
 * returns as null.
 */
package com.garvozo.ignition.gateway.opcua.server.simulators.programmablesimulator;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;

import org.jspecify.annotations.NonNull;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldScalar;

public class ProgrammableSimulatorSettings extends PersistentRecord {

    // -------------------------------------------------------------------------
    // Record-meta (persistence boilerplate)
    // -------------------------------------------------------------------------

    private static final long serialVersionUID = 1L;                // Java serialization version

    /**
     * Binds this class to the ProgrammableSimSettings table; every field descriptor below is
     * created against it.
     */
    public static final RecordMeta<ProgrammableSimulatorSettings> META =
            new RecordMeta<>(ProgrammableSimulatorSettings.class, "ProgrammableSimSettings");

    // Primary key + foreign-key reference ------------------------------------
    public static final LongField DEVICE_SETTINGS_ID =
            new LongField(META, "DeviceSettingsId", new SFieldFlags[]{SFieldFlags.SPRIMARY_KEY});

    /**
     * The reference is built over DEVICE_SETTINGS_ID, so the primary key doubles as the link to
     * the device settings row.
     */
    public static final ReferenceField<DeviceSettingsRecord> DEVICE_SETTINGS =
            new ReferenceField<>(
                    META,
                    DeviceSettingsRecord.META,
                    "DeviceSettings",
                    new SFieldScalar[]{DEVICE_SETTINGS_ID});



    @Override
    public RecordMeta<?> getMeta() {

        return META;
    }
    // -------------------------------------------------------------------------
    // Simulator-specific columns
    // -------------------------------------------------------------------------

    public static final BooleanField REPEAT = new BooleanField(META, "Repeat", SFieldFlags.SMANDATORY)
            .setDefault(true);

    /**
     * Mandatory column defaulting to 1000, the same value as the config record's default.
     */
    public static final LongField TIME_INTERVAL_RATE = new LongField(META, "TimeIntervalRate", SFieldFlags.SMANDATORY)
            .setDefault(1000L);

    /**
     * A length limit of Integer.MAX_VALUE leaves the program text effectively unbounded; empty by
     * default.
     */
    public static final StringField INSTRUCTION_FILE = new StringField(
            META, "InstructionFile", Integer.MAX_VALUE
    )
            .setDefault("");

    /**
     * Not flagged SMANDATORY, unlike REPEAT and TIME_INTERVAL_RATE; defaults to false.
     */
    public static final BooleanField LEGACY_MODE = new BooleanField(META, "LegacyMode")
            .setDefault(Boolean.FALSE);
    // -------------------------------------------------------------------------
    // Convenience accessors
    // -------------------------------------------------------------------------

    public long getTimeIntervalRate() {

        return getLong(TIME_INTERVAL_RATE);
    }

    public void setTimeIntervalRate(long rate) {

        setLong(TIME_INTERVAL_RATE, rate);
    }

    public Boolean isRepeat() {

        return getBoolean(REPEAT);
    }


    public @NonNull String getProgramInstructions() {

        // Reads the column twice; a null stored value becomes an empty string to meet the @NonNull
        // return.
        return getString(INSTRUCTION_FILE) != null ? getString(INSTRUCTION_FILE) : "";
    }

    public void setProgramInstructions(String value) {

        setString(INSTRUCTION_FILE, value);
    }

    /**
     * Returns the primary key, which is also the referenced device settings id.
     */
    public Long getDeviceSettingsId() {

        return getLong(DEVICE_SETTINGS_ID);
    }

    public void setLegacyMode(Boolean value) {

        setBoolean(LEGACY_MODE, value);
    }

    public Boolean isLegacyMode() {

        return getBoolean(LEGACY_MODE);
    }


}
