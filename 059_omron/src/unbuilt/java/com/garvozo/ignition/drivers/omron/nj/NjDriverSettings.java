/*
 * Defines the persisted settings row for an NJ device, with at most one row per device settings
 * record, keyed and linked by DEVICE_SETTINGS_ID. Static field descriptors declare each column
 * with its default and Wicket validators. The static block hides the tag map and the device
 * reference from the generated form, and two categories group the visible fields. Typed getters
 * read the stored values. The tag map is the only field with a setter, so other code writes the
 * TSV tag list through setTagMap.
 */
package com.garvozo.ignition.drivers.omron.nj;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.DoubleField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;

import java.io.Serializable;

import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;

import fenmevik.dataset.SFieldFlags;

public class NjDriverSettings extends PersistentRecord {

    /**
     * 1024 * 1024 * 16 = 16,777,216, the maximum length given to the TagMap string column.
     */
    private static final int MAP_SIZE = 1024 * 1024 * 16;

    public static final RecordMeta<NjDriverSettings> META = new RecordMeta<>(NjDriverSettings.class, "NjDriverSettings");

    /**
     * The primary key also serves as the foreign key: DEVICE_SETTINGS references
     * DeviceSettingsRecord through this same column, so each device record has at most one
     * settings row.
     */
    public static final LongField DEVICE_SETTINGS_ID = new LongField(META, "DeviceSettingsId", SFieldFlags.SPRIMARY_KEY);

    public static final ReferenceField<DeviceSettingsRecord> DEVICE_SETTINGS = new ReferenceField<>(
        META,
        DeviceSettingsRecord.META,
        "DeviceSettings",
        DEVICE_SETTINGS_ID);

    /**
     * Holds the tag list as TSV text, and defaults to empty so a new device starts with no tags.
     */
    public static final StringField TAG_MAP = new StringField(META, "TagMap", MAP_SIZE, SFieldFlags.SMANDATORY)
        .setDefault("");

    public static final StringField HOSTNAME = new StringField(META, "Hostname", SFieldFlags.SMANDATORY);

    public static final StringField LOCAL_ADDRESS = new StringField(META, "LocalAddress")
        .setDefault("");

    public static final LongField TIMEOUT = new LongField(META, "Timeout", SFieldFlags.SMANDATORY)
        .setDefault(2000L);

    public static final IntField CONCURRENCY = new IntField(META, "Concurrency", SFieldFlags.SMANDATORY)
        .setDefault(2);

    public static final IntField CONNECTION_SIZE = new IntField(META, "ConnectionSize", SFieldFlags.SMANDATORY)
            .setDefault(1994)
            .addValidator((IValidator<Integer> & Serializable) val -> {
                var value = val.getValue();
                // Accepts 502 to 1994 inclusive, so 501 or 1995 adds the localized error and fails
                // validation. The intersection cast with Serializable makes the lambda
                // serializable along with the field descriptor.
                if (value < 502 || value > 1994)
                    val.error(new ValidationError(BundleUtil.i18n("NjDriverSettings.ConnectionSize.Error")));
            });

    public static final DoubleField DATE_TIME_OFFSET_HOURS = new DoubleField(META, "DateTimeOffsetHours", SFieldFlags.SMANDATORY)
        .setDefault(0.0)
        .addValidator((IValidator<Double> & Serializable) val -> {
            var value = val.getValue();
            // The range is -24 to 24 hours inclusive and fractions are allowed, so 5.5 passes and
            // -24.5 fails.
            if (value < -24 || value > 24)
                val.error(new ValidationError(BundleUtil.i18n("NjDriverSettings.DateTimeOffsetHours.Error")));
        });

    public static final IntField SLOT_NUMBER = new IntField(META, "SlotNumber", SFieldFlags.SMANDATORY)
            .setDefault(0)
            .addValidator((IValidator<Integer> & Serializable) val -> {
                // Only negative slots are rejected, and zero, the default, is valid.
                if (val.getValue() < 0)
                    val.error(new ValidationError(BundleUtil.i18n("NjDriverSettings.SlotNumber.Error")));
            });

    static {
        // This block must stay below the field initializers, because static initialization runs in
        // textual order and would otherwise see null fields.
        TAG_MAP.getFormMeta().setVisible(false);
        DEVICE_SETTINGS.getFormMeta().setVisible(false);
    }

    /**
     * Groups the visible fields on the settings form. HOSTNAME is the only mandatory field here
     * without a default, so it has to be entered.
     */
    static final Category Main = new Category("NjDriverSettings.Category.Main", 1001)
        .include(HOSTNAME, LOCAL_ADDRESS, TIMEOUT, CONCURRENCY);

    static final Category Advanced = new Category("NjDriverSettings.Category.Advanced", 1002, true)
        .include(CONNECTION_SIZE, DATE_TIME_OFFSET_HOURS, SLOT_NUMBER);

    public String getHostname() {
        return getString(HOSTNAME);
    }

    public String getLocalAddress() {
        return getString(LOCAL_ADDRESS);
    }

    public long getTimeout() {
        return getLong(TIMEOUT);
    }

    public int getConcurrency() {
        return getInt(CONCURRENCY);
    }

    public int getConnectionSize() {
        return getInt(CONNECTION_SIZE);
    }

    public double getDateTimeOffsetHours() {
        return getDouble(DATE_TIME_OFFSET_HOURS);
    }

    public int getSlotNumber() {
        return getInt(SLOT_NUMBER);
    }

    /**
     * Lets the persistence layer resolve this record's columns through the shared META descriptor.
     */
    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Returns the raw TSV text, which is empty by default.
     */
    public String getTagMap() {
        return getString(TAG_MAP);
    }

    public void setTagMap(String map) {
        setString(TAG_MAP, map);
    }

}
