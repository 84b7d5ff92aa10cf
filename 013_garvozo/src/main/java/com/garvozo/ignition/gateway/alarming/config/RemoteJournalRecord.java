/*
 * Defines the stored settings for a journal that forwards events to a journal on another server,
 * keyed by the profile id of its AlarmJournalRecord. The class only declares columns and exposes
 * no getters, so values are read through these field descriptors.
 */
package com.garvozo.ignition.gateway.alarming.config;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

@Deprecated(since = "8.3")
@SuppressWarnings("unused")
public class RemoteJournalRecord extends PersistentRecord {

    public static final RecordMeta<RemoteJournalRecord> META = new RecordMeta<>(RemoteJournalRecord.class, "RemoteJournalSettings");

    /**
     * As in the local journal record, the primary key also backs the Profile reference.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId",
            SFieldFlags.SPRIMARY_KEY);
    public static final ReferenceField<AlarmJournalRecord> Profile = new ReferenceField<>(META, AlarmJournalRecord.META, "Profile",
            ProfileId);

    /**
     * Both the target server and the target journal name carry the mandatory flag.
     */
    public static final StringField TargetServer = new StringField(META, "TargetServer",
            SFieldFlags.SMANDATORY);
    public static final StringField TargetJournal = new StringField(META, "TargetJournal",
            SFieldFlags.SMANDATORY);

    public static final BooleanField UseStoreAndForward = new BooleanField(META, "UseStoreAndForward")
            .setDefault(true);
    /**
     * The Java name differs from the stored column, which is "MaxGrouping". The default is 0.
     */
    public static final IntField MaxGroupSize = new IntField(META, "MaxGrouping")
            .setDefault(0);


    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
