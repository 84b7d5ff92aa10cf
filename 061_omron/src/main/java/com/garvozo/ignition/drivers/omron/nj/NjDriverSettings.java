/*
 * Stores the driver's settings as a local-database record whose primary key is also a reference to
 * a DeviceSettingsRecord, tying each row to one device. Each static field descriptor is registered
 * against META, and the getters read values through those descriptors. Apart from the tag map,
 * every field is mandatory and has a default, and those defaults match the ones in NjDriverConfig.
 * The tag map is held as one large string column and is the only field with a setter here.
 */
package com.garvozo.ignition.drivers.omron.nj;

import com.garvozo.ignition.gateway.localdb.persistence.DoubleField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldScalar;

public class NjDriverSettings extends PersistentRecord {

    /**
     * 2^24 is 16,777,216, which Math.pow returns exactly as a double, so the int cast loses
     * nothing; it sets the maximum length of the TAG_MAP column.
     */
    private static final int MAP_SIZE = (int) Math.pow(2, 24);

    public static final RecordMeta<NjDriverSettings> META = new RecordMeta<>(
        NjDriverSettings.class,
        "NjDriverSettings"
    );

    /**
     * The primary key value is also the key column of the DEVICE_SETTINGS reference below, so a
     * settings row shares its id with the device settings record it belongs to.
     */
    public static final LongField DEVICE_SETTINGS_ID = new LongField(
        META,
        "DeviceSettingsId",
        SFieldFlags.SPRIMARY_KEY
    );

    /**
     * The reference is built on DEVICE_SETTINGS_ID rather than on a separate column, so no extra
     * foreign-key column is needed.
     */
    public static final ReferenceField<DeviceSettingsRecord> DEVICE_SETTINGS = new ReferenceField<>(
        META,
        DeviceSettingsRecord.META,
        "DeviceSettings",
        new SFieldScalar[]{DEVICE_SETTINGS_ID}
    );

    /**
     * The tag map is mandatory but defaults to an empty string, so a new record can be saved
     * before any tags are stored.
     */
    public static final StringField TAG_MAP = new StringField(
        META,
        "TagMap",
        MAP_SIZE,
        SFieldFlags.SMANDATORY
    ).setDefault("");

    public static final StringField HOSTNAME = new StringField(
        META,
        "Hostname",
        SFieldFlags.SMANDATORY
    );

    /**
     * Unlike the other connection fields, the local address is not marked mandatory and defaults
     * to empty.
     */
    public static final StringField LOCAL_ADDRESS = new StringField(
        META,
        "LocalAddress"
    ).setDefault("");

    public static final LongField TIMEOUT = new LongField(
        META,
        "Timeout",
        SFieldFlags.SMANDATORY
    ).setDefault(2000L);

    public static final IntField CONCURRENCY = new IntField(
        META,
        "Concurrency",
        SFieldFlags.SMANDATORY
    ).setDefault(2);

    public static final IntField CONNECTION_SIZE = new IntField(
        META,
        "ConnectionSize",
        SFieldFlags.SMANDATORY
    ).setDefault(1994);

    public static final DoubleField DATE_TIME_OFFSET_HOURS = new DoubleField(
        META,
        "DateTimeOffsetHours",
        SFieldFlags.SMANDATORY
    ).setDefault(0.0);

    public static final IntField SLOT_NUMBER = new IntField(
        META,
        "SlotNumber",
        SFieldFlags.SMANDATORY
    ).setDefault(0);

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

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getTagMap() {
        return getString(TAG_MAP);
    }

    /**
     * The string is stored as given, with no parsing or size check in this method.
     */
    public void setTagMap(String tagJson) {
        setString(TAG_MAP, tagJson);
    }
}
