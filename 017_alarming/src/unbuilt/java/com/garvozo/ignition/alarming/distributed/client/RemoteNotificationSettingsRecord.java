/*
 * Persistent settings row for a remote notification profile, linked to its
 * AlarmNotificationProfileRecord through ProfileId. It stores the remote server name and target
 * profile, plus a retry delay and a maximum evaluation queue size, both of which have defaults.
 * Fields are grouped into a remote-info category and an advanced category for the config form.
 */
package com.garvozo.ignition.alarming.distributed.client;

import com.garvozo.ignition.alarming.notification.AlarmNotificationProfileRecord;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class RemoteNotificationSettingsRecord extends PersistentRecord {

    public static final RecordMeta<RemoteNotificationSettingsRecord> META =
        new RecordMeta<>(RemoteNotificationSettingsRecord.class, "RemoteNotificationSettings");

    public static final IdentityField Id = new IdentityField(META);

    public static final LongField ProfileId = new LongField(META, "ProfileId");

    /**
     * Resolves through the ProfileId column; the static block hides it from the form.
     */
    public static final ReferenceField<AlarmNotificationProfileRecord> Profile =
        new ReferenceField<>(META, AlarmNotificationProfileRecord.META, "Profile", ProfileId);

    public static final StringField ServerName = new StringField(META, "ServerName", SFieldFlags.SDESCRIPTIVE);

    public static final StringField TargetProfile = new StringField(META, "TargetProfile", SFieldFlags.SDESCRIPTIVE);

    /**
     * Mandatory; the static block sets its default to 10 * 1000 = 10000 ms, ten seconds.
     */
    public static final IntField RetryDelayMillis = new IntField(META, "RetryDelayMillis", SFieldFlags.SMANDATORY);

    /**
     * Mandatory; the static block sets its default to 10000.
     */
    public static final IntField MaxEvaluationQueueSize = new IntField(META, "MaxEvaluationQueueSize", SFieldFlags.SMANDATORY);

    public static final Category RemoteInfo =
        new Category("RemoteProviderSettings.RemoteCategory", 10)
            .include(ServerName, TargetProfile);

    /**
     * Created empty; its fields are added in the static block.
     */
    public static final Category Advanced =
        new Category("RemoteNotificationSettingsRecord.Category.Advanced", 20, true);

    static {
        // Runs once at class load, after every static field above is initialized, so the fields
        // and categories it configures already exist.
        Profile.getFormMeta()
            .setVisible(false);

        RetryDelayMillis.setDefault(10 * 1000);
        MaxEvaluationQueueSize.setDefault(10000);

        Advanced.include(RetryDelayMillis, MaxEvaluationQueueSize);
    }

    public RemoteNotificationSettingsRecord() {
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getServer() {
        return getString(ServerName);
    }

    /**
     * The choice panel passes an empty string here when no server was chosen.
     */
    public void setServer(String server) {
        setString(ServerName, server);
    }

    public String getTargetProfile() {
        return getString(TargetProfile);
    }

    public void setTargetProfile(String profile) {
        setString(TargetProfile, profile);
    }

    public int getRetryDelayMillis() {
        return getInt(RetryDelayMillis);
    }

    public int getMaxEvaluationQueueSize() {
        return getInt(MaxEvaluationQueueSize);
    }
}
