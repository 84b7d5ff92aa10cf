/*
 * Legacy internal-database record for per-queue overrides in the table "wsqueue_overrides", keyed
 * by Queue_Id and holding name, description, a synchronous flag, max outstanding and priority.
 * QueueSettingsMigrationStrategy reads every row of it and carries ID, NAME, DESCR and
 * MAX_OUTSTANDING into the new queue settings resource.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.metro.api.QueuePriority;

import fenmevik.dataset.SFieldFlags;

@Deprecated(since = "8.3.0")
public class QueueOverrideSettings extends PersistentRecord {

    public static final RecordMeta<QueueOverrideSettings> META =
            new RecordMeta<>(QueueOverrideSettings.class, "wsqueue_overrides");

    public static final StringField ID = new StringField(META, "Queue_Id", SFieldFlags.SPRIMARY_KEY);
    public static final StringField NAME = new StringField(META, "Name", SFieldFlags.SDESCRIPTIVE);
    public static final StringField DESCR = new StringField(META, "Descr", SFieldFlags.SDESCRIPTIVE);
    public static final BooleanField IS_SYNCHRONOUS =
            new BooleanField(META, "IsSynchronous", SFieldFlags.SDESCRIPTIVE, SFieldFlags.SMANDATORY)
                    .setDefault(Boolean.FALSE);
    /**
     * Its default of -1 is the same value that the migration and QueueSettingsResource use for
     * maxActive when a queue has no setting.
     */
    public static final IntField MAX_OUTSTANDING =
            new IntField(META, "MaxOutstanding", SFieldFlags.SMANDATORY)
                    .setDefault(-1);
    public static final EnumField<QueuePriority> PRIORITY =
            new EnumField<>(META, "Priority", QueuePriority.class, SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
                    .setDefault(QueuePriority.Normal);

    /**
     * Hands back the shared META so the persistence layer maps instances to the
     * "wsqueue_overrides" table.
     */
    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
