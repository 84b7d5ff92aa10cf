/*
 * Defines how Mitsubishi device settings are stored in the gateway's local persistence. Each
 * static field is one column of the record type described by META, and the getters read the
 * current row through PersistentRecord accessors. Rows are keyed by the id of the
 * DeviceSettingsRecord they belong to. The static initializer gives a default to every column
 * except the key, the reference and the hostname.
 */
package com.garvozo.ignition.drivers.mitsubishi;

import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecSeries;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;

import fenmevik.dataset.SFieldFlags;

/**
 * A persistent record with only one instance per DeviceSettings. This allows us to store data
 * for {@link MitsubishiTcpDevice} instances.
 */
public class MitsubishiTcpDeviceSettings extends PersistentRecord {

    /**
     * META is passed to every field constructor below, which attaches each column to this record
     * type.
     */
    public static final RecordMeta<MitsubishiTcpDeviceSettings> META =
        new RecordMeta<>(MitsubishiTcpDeviceSettings.class, "MitsubishiTcpDeviceSettings");

    /**
     * The primary key and the reference share this one id column, so a row exists for a single
     * DeviceSettingsRecord and carries that record's id.
     */
    public static final LongField DEVICE_SETTINGS_ID =
        new LongField(META, "DeviceSettingsId", SFieldFlags.SPRIMARY_KEY);

    public static final ReferenceField<DeviceSettingsRecord> DEVICE_SETTINGS =
        new ReferenceField<>(META, DeviceSettingsRecord.META, "DeviceSettings", DEVICE_SETTINGS_ID);

    public static final EnumField<MelsecSeries> SERIES =
        new EnumField<>(META, "Series", MelsecSeries.class);

    /**
     * Mandatory and given no default in the static block, so a row needs its hostname set
     * explicitly.
     */
    public static final StringField HOSTNAME =
        new StringField(META, "Hostname", SFieldFlags.SMANDATORY);

    public static final IntField PORT =
        new IntField(META, "Port", SFieldFlags.SMANDATORY);

    public static final StringField LOCAL_ADDRESS =
        new StringField(META, "LocalAddress");

    public static final IntField TIMEOUT =
        new IntField(META, "Timeout", SFieldFlags.SMANDATORY);

    public static final IntField MAX_GAP_SIZE =
        new IntField(META, "MaxGapSize", SFieldFlags.SMANDATORY);

    public static final IntField WRITE_PRIORITY_RATIO =
        new IntField(META, "WritePriorityRatio", SFieldFlags.SMANDATORY);

    public static final IntField PC_NUMBER =
        new IntField(META, "PcNumber", SFieldFlags.SMANDATORY);

    public static final IntField NETWORK_NUMBER =
        new IntField(META, "NetworkNumber", SFieldFlags.SMANDATORY);

    public static final IntField DESTINATION_IO_MODULE_NUMBER =
        new IntField(META, "DestinationIOModuleNumber", SFieldFlags.SMANDATORY);

    public static final IntField DESTINATION_MODULE_STATION_NUMBER =
        new IntField(META, "DestinationModuleStationNumber", SFieldFlags.SMANDATORY);

    static {
        // This static block runs after the field initializers above because it comes after them in
        // the source; moved earlier, it would call setDefault on null fields.
        SERIES.setDefault(MelsecSeries.iQR);
        PORT.setDefault(1025);
        LOCAL_ADDRESS.setDefault("");
        TIMEOUT.setDefault(5000);
        MAX_GAP_SIZE.setDefault(0);
        WRITE_PRIORITY_RATIO.setDefault(5);
        // These hex defaults equal 255, 0, 1023 and 0.
        PC_NUMBER.setDefault(0xFF);
        NETWORK_NUMBER.setDefault(0x00);
        DESTINATION_IO_MODULE_NUMBER.setDefault(0x03FF);
        DESTINATION_MODULE_STATION_NUMBER.setDefault(0x00);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public MelsecSeries getSeries() {
        return getEnum(SERIES);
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

    public int getTimeout() {
        return getInt(TIMEOUT);
    }

    public int getMaxGapSize() {
        return getInt(MAX_GAP_SIZE);
    }

    public int getWritePriorityRatio() {
        return getInt(WRITE_PRIORITY_RATIO);
    }

    /**
     * Narrowed to short, the type the device passes to MelsecClientConfig for this field and the
     * PC number; values up to 255 survive the cast unchanged.
     */
    public short getNetworkNumber() {
        return (short) getInt(NETWORK_NUMBER);
    }

    public short getPcNumber() {
        return (short) getInt(PC_NUMBER);
    }

    public int getDestinationIoModuleNumber() {
        return getInt(DESTINATION_IO_MODULE_NUMBER);
    }

    public int getDestinationModuleStationNumber() {
        return getInt(DESTINATION_MODULE_STATION_NUMBER);
    }

}
