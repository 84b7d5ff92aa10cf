/*
 * Maps the COMPOSITE_SCHEDULES table, which joins a schedule profile to two other profiles. Its
 * primary key is the owning profile's id, and each id column is paired with a reference to a
 * ScheduleProfileRecord. A form category groups the two sub-profile references with the owning
 * profile's name and description.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.gateway.localdb.persistence.Category;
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
        new ReferenceField<>(META, ScheduleProfileRecord.META, "Profile", ScheduleProfileId);

    /**
     * The two sub-profile ids carry no flags, unlike the primary key, and each one backs the
     * reference declared after it.
     */
    public static final LongField SubScheduleProfileId1 =
        new LongField(META, "SubScheduleProfileId1");

    public static final ReferenceField<ScheduleProfileRecord> SubProfile1 =
        new ReferenceField<>(META, ScheduleProfileRecord.META, "SubProfile1", SubScheduleProfileId1);

    public static final LongField SubScheduleProfileId2 =
        new LongField(META, "SubScheduleProfileId2");

    public static final ReferenceField<ScheduleProfileRecord> SubProfile2 =
        new ReferenceField<>(META, ScheduleProfileRecord.META, "SubProfile2", SubScheduleProfileId2);

    /**
     * Main has order 0 and mixes fields from both tables, showing the two sub-profiles beside the
     * profile's Name and Description.
     */
    public static Category Main =
        new Category("CompositeScheduleRecord.MainCat", 0).include(SubProfile1, SubProfile2, ScheduleProfileRecord.Name, ScheduleProfileRecord.Description);


    static {
        // Hides the owning profile reference from the form, leaving only the sub-profiles
        // selectable.
        Profile.getFormMeta().setVisible(false);
    }


    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
