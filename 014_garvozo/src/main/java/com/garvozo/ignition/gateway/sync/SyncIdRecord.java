/*
 * Persistent record in the localhistoriansync table that stores, for each string key, the last
 * sync id reached. InternalDbSyncIdTracker finds its row by Key and reads and writes SyncId.
 */
package com.garvozo.ignition.gateway.sync;

import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class SyncIdRecord extends PersistentRecord {
    public static final RecordMeta<SyncIdRecord> META =
        new RecordMeta<>(SyncIdRecord.class, "localhistoriansync")
            .setNounKey("SyncIdRecord.Syncable.Noun")
            .setNounPluralKey("SyncIdRecord.Syncable.NounPlural");

    public static final IdentityField ID = new IdentityField(META);

    /**
     * The key is mandatory and indexed, since each tracker looks up its row by this column.
     */
    public static final StringField Key = new StringField(META, "target_key", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
        .setIndexed(true);

    /**
     * A newly created record starts at sync id 0, so a new tracker's first sync begins from id 0.
     */
    public static final LongField SyncId = new LongField(META, "syncid", SFieldFlags.SDESCRIPTIVE)
        .setDefault(0L);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getKey() {
        return getString(Key);
    }
}
