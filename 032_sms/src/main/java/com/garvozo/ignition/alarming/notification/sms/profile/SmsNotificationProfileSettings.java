/*
 * Defines the local-database record layout for SMS profile settings. Static field descriptors
 * declare the columns, and the profile and audit profile links are stored as long id columns
 * paired with reference fields. A static block assigns defaults to the four port fields, and the
 * getters read values through PersistentRecord. The audit profile name is resolved by following
 * the reference to its record.
 */
package com.garvozo.ignition.alarming.notification.sms.profile;

import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.gateway.audit.AuditProfileRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

@Deprecated(since = "8.3.0")
public class SmsNotificationProfileSettings extends PersistentRecord {

    /**
     * Every field below registers against META, so it must be initialized first; Java static
     * initializers run in textual order, which guarantees this.
     */
    public static final RecordMeta<SmsNotificationProfileSettings> META =
            new RecordMeta<>(SmsNotificationProfileSettings.class, "SmsNotificationProfileSettings");

    public static final IdentityField Id = new IdentityField(META);

    public static final LongField ProfileId = new LongField(META, "ProfileId");
    /**
     * ProfileId holds the stored id, and this reference resolves that id to the owning
     * notification profile record.
     */
    public static final ReferenceField<AlarmNotificationProfileRecord> Profile =
            new ReferenceField<>(META, AlarmNotificationProfileRecord.META, "Profile", ProfileId);

    public static final LongField AuditProfileId = new LongField(META, "AuditProfileId");
    public static final ReferenceField<AuditProfileRecord> AuditProfile =
            new ReferenceField<>(META, AuditProfileRecord.META, "AuditProfile", AuditProfileId);

    /**
     * Only the primary host and ports carry the mandatory flag, so the backup fields may be left
     * unset.
     */
    public static final StringField HostAddress = new StringField(META, "HostAddress", SFieldFlags.SMANDATORY);
    public static final IntField SendPort = new IntField(META, "SendPort", SFieldFlags.SMANDATORY);
    public static final IntField ReceivePort = new IntField(META, "ReceivePort", SFieldFlags.SMANDATORY);

    public static final StringField BackupHostAddress = new StringField(META, "BackupHostAddress");
    public static final IntField BackupSendPort = new IntField(META, "BackupSendPort");
    public static final IntField BackupReceivePort = new IntField(META, "BackupReceivePort");

    public static final BooleanField TwoWayEnabled = new BooleanField(META, "TwoWayEnabled");
    public static final BooleanField NumericOnlyAckCode = new BooleanField(META, "NumericOnlyAckCode");

    public SmsNotificationProfileSettings() {
    }

    static {
        // Runs after all field initializers because it appears after them; moving it above would
        // touch fields that are still null.
        SendPort.setDefault(17341);
        ReceivePort.setDefault(17342);
        // The backup defaults repeat the primary defaults, so an untouched backup pair matches the
        // primary send and receive ports.
        BackupSendPort.setDefault(17341);
        BackupReceivePort.setDefault(17342);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getId() {
        return getLong(Id);
    }

    public String getHostAddress() {
        return getString(HostAddress);
    }

    public int getSendPort() {
        return getInt(SendPort);
    }

    public int getReceivePort() {
        return getInt(ReceivePort);
    }

    public String getBackupHostAddress() {
        return getString(BackupHostAddress);
    }

    public int getBackupSendPort() {
        return getInt(BackupSendPort);
    }

    public int getBackupReceivePort() {
        return getInt(BackupReceivePort);
    }

    public boolean isTwoWayEnabled() {
        return getBoolean(TwoWayEnabled);
    }

    public boolean isNumericOnlyAckCode() {
        return getBoolean(NumericOnlyAckCode);
    }

    public String getAuditProfileName() {
        // findReference follows AuditProfileId. When it yields no record, for example when no
        // audit profile is linked, the method returns null instead of a name.
        AuditProfileRecord rec = findReference(AuditProfile);
        return (rec == null) ? null : rec.getName();
    }

}
