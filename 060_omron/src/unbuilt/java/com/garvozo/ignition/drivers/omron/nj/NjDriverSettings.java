/*
 * Defines the persisted settings record for one NJ driver device, keyed by and linked to a
 * DeviceSettingsRecord. Each static field describes one column, with defaults and, for three
 * numeric columns, range validators that report localized errors. The static block hides the tag
 * map and the device link from the generated form, and the two categories group the visible fields
 * into main and advanced sections. Instance getters read typed values back from the record, and
 * the tag map is the one field with a setter here.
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
     * 1024 * 1024 * 16 = 16,777,216, passed as the size of the TAG_MAP string column.
     */
    private static final int MAP_SIZE = 1024 * 1024 * 16;

    public static final RecordMeta<NjDriverSettings> META = new RecordMeta<>(NjDriverSettings.class, "NjDriverSettings");

    /**
     * Primary key of this record, also used on the next line as the key column that links it to
     * its DeviceSettingsRecord.
     */
    public static final LongField DEVICE_SETTINGS_ID = new LongField(META, "DeviceSettingsId", SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<DeviceSettingsRecord> DEVICE_SETTINGS =
            new ReferenceField<>(META, DeviceSettingsRecord.META, "DeviceSettings", DEVICE_SETTINGS_ID);

    /**
     * Mandatory, but defaults to an empty string so a new record has a value before any map is
     * stored.
     */
    public static final StringField TAG_MAP = new StringField(META, "TagMap", MAP_SIZE, SFieldFlags.SMANDATORY).setDefault("");

    public static final StringField HOSTNAME = new StringField(META, "Hostname", SFieldFlags.SMANDATORY);
    public static final StringField LOCAL_ADDRESS = new StringField(META, "LocalAddress").setDefault("");
    public static final LongField TIMEOUT = new LongField(META, "Timeout", SFieldFlags.SMANDATORY).setDefault(2000L);
    public static final IntField CONCURRENCY = new IntField(META, "Concurrency", SFieldFlags.SMANDATORY).setDefault(2);
    /**
     * The intersection cast makes the lambda Serializable as well as an IValidator. The inclusive
     * range is 502 to 1994: 501 or 1995 gets the error and 502 passes, and the default of 1994
     * sits on the upper bound.
     */
    public static final IntField CONNECTION_SIZE = new IntField(META, "ConnectionSize", SFieldFlags.SMANDATORY).setDefault(1994).addValidator((IValidator<Integer> & Serializable) val -> {
        Integer value = val.getValue();
        if (value < 502 || value > 1994) {
            val.error(new ValidationError(BundleUtil.i18n("NjDriverSettings.ConnectionSize.Error")));
        }
    });
    /**
     * Accepts -12 through 14 hours inclusive, so 5.5 passes and -12.5 or 14.5 gets the error.
     */
    public static final DoubleField DATE_TIME_OFFSET_HOURS = new DoubleField(META, "DateTimeOffsetHours", SFieldFlags.SMANDATORY).setDefault(0.0).addValidator((IValidator<Double> & Serializable) val -> {
        Double value = val.getValue();
        if (value < -12 || value > 14) {
            val.error(new ValidationError(BundleUtil.i18n("NjDriverSettings.DateTimeOffsetHours.Error")));
        }
    });
    /**
     * Only negative slots are rejected, and there is no upper limit.
     */
    public static final IntField SLOT_NUMBER = new IntField(META, "SlotNumber", SFieldFlags.SMANDATORY).setDefault(0).addValidator((IValidator<Integer> & Serializable) val -> {
        if (val.getValue() < 0) {
            val.error(new ValidationError(BundleUtil.i18n("NjDriverSettings.SlotNumber.Error")));
        }
    });

    static {
        // Hidden here because these two fields are kept off the form and set in code, through
        // setTagMap and the reference key.
        TAG_MAP.getFormMeta().setVisible(false);
        DEVICE_SETTINGS.getFormMeta().setVisible(false);
    }

    /**
     * The numeric argument and the Advanced flag are passed through to Category unchanged, and
     * fields not included in either category are the two hidden ones.
     */
    static final Category Main = new Category("NjDriverSettings.Category.Main", 1001)
            .include(HOSTNAME, LOCAL_ADDRESS, TIMEOUT, CONCURRENCY);

    static final Category Advanced = new Category("NjDriverSettings.Category.Advanced", 1002, true)
            .include(CONNECTION_SIZE, DATE_TIME_OFFSET_HOURS, SLOT_NUMBER);

    public String getHostname() {
        return getString(HOSTNAME);
    }

    public String getLocalAddress() { return getString(LOCAL_ADDRESS); }

    public long getTimeout() {
        return getLong(TIMEOUT);
    }

    public int getConcurrency() {
        return getInt(CONCURRENCY);
    }

    public int getConnectionSize() { return getInt(CONNECTION_SIZE); }

    public double getDateTimeOffsetHours() { return getDouble(DATE_TIME_OFFSET_HOURS); }

    public int getSlotNumber() { return getInt(SLOT_NUMBER); }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getTagMap() {
        return getString(TAG_MAP);
    }

    /**
     * Stores the whole map as one string, limited by the MAP_SIZE column size.
     */
    public void setTagMap(String map) {
        setString(TAG_MAP, map);
    }
}
