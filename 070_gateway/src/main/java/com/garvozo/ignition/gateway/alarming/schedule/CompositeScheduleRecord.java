/*
 * Maps a COMPOSITE_SCHEDULES row that links one schedule profile to the two profiles it is built
 * from. The primary key doubles as the reference to the owning profile. Each sub-profile has its
 * own id column with a reference field over it, and all three references point at
 * SCHEDULE_PROFILES.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;

import fenmevik.dataset.SFieldFlags;

public class CompositeScheduleRecord extends PersistentRecord {
    public static final RecordMeta<CompositeScheduleRecord> META =
        new RecordMeta<>(CompositeScheduleRecord.class, "COMPOSITE_SCHEDULES");

    public static final LongField ScheduleProfileId =
        new LongField(META, "ScheduleProfileId", SFieldFlags.SPRIMARY_KEY);

    public static final ReferenceField<ScheduleProfileRecord> Profile =
        new ReferenceField<>(META, ScheduleProfileRecord.META,
            "Profile", ScheduleProfileId);

    /**
     * The sub-profile id columns carry no flags, unlike the primary key, so neither is marked
     * mandatory here; each pairs with the reference field that follows it.
     */
    public static final LongField SubScheduleProfileId1 =
        new LongField(META, "SubScheduleProfileId1");

    public static final ReferenceField<ScheduleProfileRecord> SubProfile1 =
        new ReferenceField<>(META, ScheduleProfileRecord.META,
            "SubProfile1", SubScheduleProfileId1);

    public static final LongField SubScheduleProfileId2 =
        new LongField(META, "SubScheduleProfileId2");

    public static final ReferenceField<ScheduleProfileRecord> SubProfile2 =
        new ReferenceField<>(META, ScheduleProfileRecord.META,
            "SubProfile2", SubScheduleProfileId2);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

}
