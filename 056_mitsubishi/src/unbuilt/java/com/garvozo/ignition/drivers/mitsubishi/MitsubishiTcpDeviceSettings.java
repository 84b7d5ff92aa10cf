/*
 * A persistent record holding one Mitsubishi TCP device's settings. It is linked to the generic
 * device settings record through a shared primary key. The fields are grouped into two form
 * categories: connection fields and request optimization fields. A static block sets the defaults,
 * the range validators and the hidden reference. Typed getters expose the values that
 * MitsubishiTcpDevice reads in its constructor to build the client config, the executor and the
 * optimizers.
 */
package com.garvozo.ignition.drivers.mitsubishi;

import com.garvozo.ignition.drivers.mitsubishi.melsec.MelsecSeries;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.opcua.server.api.DeviceSettingsRecord;

import org.apache.wicket.validation.validator.RangeValidator;

import fenmevik.dataset.SFieldFlags;

public class MitsubishiTcpDeviceSettings extends PersistentRecord {

    public static final RecordMeta<MitsubishiTcpDeviceSettings> META =
        new RecordMeta<>(MitsubishiTcpDeviceSettings.class, "MitsubishiTcpDeviceSettings");

    /**
     * This key also serves as the key field of the DEVICE_SETTINGS reference, so each record pairs
     * with exactly one generic settings record.
     */
    public static final LongField DEVICE_SETTINGS_ID =
        new LongField(META, "DeviceSettingsId", SFieldFlags.SPRIMARY_KEY);

    public static final ReferenceField<DeviceSettingsRecord> DEVICE_SETTINGS =
        new ReferenceField<>(META, DeviceSettingsRecord.META, "DeviceSettings", DEVICE_SETTINGS_ID);

    public static final EnumField<MelsecSeries> SERIES =
        new EnumField<>(META, "Series", MelsecSeries.class);

    public static final StringField HOSTNAME =
        new StringField(META, "Hostname", SFieldFlags.SMANDATORY);

    public static final IntField PORT =
        new IntField(META, "Port", SFieldFlags.SMANDATORY);

    /**
     * Not mandatory, unlike the other connection fields. It defaults to an empty string in the
     * static block.
     */
    public static final StringField LOCAL_ADDRESS =
        new StringField(META, "LocalAddress");

    public static final IntField TIMEOUT =
        new IntField(META, "Timeout", SFieldFlags.SMANDATORY);

    public static final IntField MAX_GAP_SIZE =
        new IntField(META, "MaxGapSize", SFieldFlags.SMANDATORY);

    public static final IntField WRITE_PRIORITY_RATIO =
        new IntField(META, "WritePriorityRatio", SFieldFlags.SMANDATORY);

    static final Category Main = new Category("MitsubishiTcpDeviceSettings.Category.Main", 1001)
        .include(
            SERIES,
            HOSTNAME,
            PORT,
            LOCAL_ADDRESS,
            TIMEOUT
        );

    static final Category RequestOptimization = new Category("MitsubishiTcpDeviceSettings.Category.RequestOptimization", 1002)
        .include(
            MAX_GAP_SIZE,
            WRITE_PRIORITY_RATIO
        );

    static {
        // The reference is hidden in the form, so users cannot edit the link to the generic
        // record.
        DEVICE_SETTINGS.getFormMeta().setVisible(false);

        // New records default to the iQR series, which the device maps to the 4E client.
        SERIES.setDefault(MelsecSeries.iQR);

        // Default 1025. Wicket's RangeValidator accepts 1 to 65535 inclusive.
        PORT.setDefault(1025);
        PORT.addValidator(new RangeValidator<>(1, 65535));

        LOCAL_ADDRESS.setDefault("");

        TIMEOUT.setDefault(5000);
        // Zero is accepted and the default is 5000. The value is passed to the client unchanged as
        // its request timeout.
        TIMEOUT.addValidator(new RangeValidator<>(0, 16383750));

        // No validator is attached, so this field does not reject a negative value. The value goes
        // straight into ReadOptimizer.
        MAX_GAP_SIZE.setDefault(0);

        // Accepted from 1 to 10 with a default of 5. The device passes it, together with the fixed
        // count 1, to RequestExecutor.create.
        WRITE_PRIORITY_RATIO.addValidator(new RangeValidator<>(1, 10));
        WRITE_PRIORITY_RATIO.setDefault(5);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Each getter reads the stored field value on every call. No value is cached in this class.
     */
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
}
