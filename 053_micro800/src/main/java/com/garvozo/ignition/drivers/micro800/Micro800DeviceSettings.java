/*
 * Declares the persisted schema of a Micro800 device's settings row: a static RecordMeta plus one
 * typed field per column, each built against META when the class loads. Each row links to a
 * generic DeviceSettingsRecord through DEVICE_SETTINGS, which is stored in the primary-key column.
 * The static block gives defaults to every connection and advanced field except hostname and port.
 * The getters read the current row's values through the PersistentRecord accessors.
 */
package com.garvozo.ignition.drivers.micro800;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;

import fenmevik.dataset.SFieldFlags;

public class Micro800DeviceSettings extends PersistentRecord {
    /**
     * The table is named by the class's simple name, and setup's schema update is handed this same
     * META.
     */
    public static final RecordMeta<Micro800DeviceSettings> META =
            new RecordMeta<>(Micro800DeviceSettings.class, Micro800DeviceSettings.class.getSimpleName());

    /**
     * This key column also holds the DEVICE_SETTINGS reference, so the key and the link to the
     * profile record are one value.
     */
    public static final LongField DEVICE_SETTINGS_ID =
            new LongField(META, "DeviceSettingsId", SFieldFlags.SPRIMARY_KEY);

    public static final ReferenceField<DeviceSettingsRecord> DEVICE_SETTINGS =
            new ReferenceField<>(META, DeviceSettingsRecord.META, "DeviceSettings", DEVICE_SETTINGS_ID);

    //Connection attributes
    public static final StringField HOSTNAME =
            new StringField(META, "Hostname", SFieldFlags.SMANDATORY);

    public static final IntField PORT =
            new IntField(META, "Port", SFieldFlags.SMANDATORY);

    /**
     * Only this connection field is not SMANDATORY.
     */
    public static final StringField LOCAL_ADDRESS =
            new StringField(META, "LocalAddress");

    /**
     * Stored as a long, unlike the int CIP timeout below; it defaults to 2000.
     */
    public static final LongField TIMEOUT =
            new LongField(META, "Timeout", SFieldFlags.SMANDATORY);

    //Advanced attributes
    public static final IntField CONCURRENCY =
            new IntField(META, "Concurrency", SFieldFlags.SMANDATORY);

    public static final IntField WRITE_PRIORITY_RATIO =
            new IntField(META, "WritePriorityRatio", SFieldFlags.SMANDATORY);

    /**
     * This is the only advanced field without SMANDATORY, and it defaults to true.
     */
    public static final BooleanField AUTO_REBROWSE_ENABLED =
            new BooleanField(META, "AutomaticRebrowseEnabled");

    public static final IntField CIP_CONNECTION_SIZE =
            new IntField(META, "CipConnectionSize", SFieldFlags.SMANDATORY);

    public static final IntField CIP_CONNECTION_TIMEOUT =
            new IntField(META, "CipConnectionTimeout", SFieldFlags.SMANDATORY);

    static {
        // The defaults run in static initialisation, after every field above exists; HOSTNAME and
        // PORT get no default here.
        LOCAL_ADDRESS.setDefault("");
        TIMEOUT.setDefault(2000L);
        CONCURRENCY.setDefault(2);
        WRITE_PRIORITY_RATIO.setDefault(5);
        AUTO_REBROWSE_ENABLED.setDefault(true);
        CIP_CONNECTION_SIZE.setDefault(500);
        CIP_CONNECTION_TIMEOUT.setDefault(16000);
    }

    /**
     * The persistence layer uses this to map an instance back to the shared table definition.
     */
    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getHostname() {
        return getString(HOSTNAME);
    }

    public int getPort() {
        return getInt(PORT);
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

    public int getWritePriorityRatio() {
        return getInt(WRITE_PRIORITY_RATIO);
    }

    public boolean getAutoRebrowseEnabled() {
        return getBoolean(AUTO_REBROWSE_ENABLED);
    }

    public int getCipConnectionSize() {
        return getInt(CIP_CONNECTION_SIZE);
    }

    public int getCipConnectionTimeout() {
        return getInt(CIP_CONNECTION_TIMEOUT);
    }
}
