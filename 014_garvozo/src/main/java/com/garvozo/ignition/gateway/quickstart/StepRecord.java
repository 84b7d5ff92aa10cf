/*
 * Defines the persisted row for table startersteps, one per quick-start step. The step enum is the
 * primary key, so there is at most one row per step, which lets a single-row query find a step's
 * record. Position is mandatory, and the completed flag is mandatory and defaults to false. The
 * static field descriptors are bound to META, and the completed accessors read and write the
 * Completed field through the inherited getBoolean and setBoolean.
 */
package com.garvozo.ignition.gateway.quickstart;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;

import fenmevik.dataset.SFieldFlags;

public class StepRecord extends PersistentRecord {

    public static final RecordMeta<StepRecord> META = new RecordMeta<>(StepRecord.class, "startersteps");

    public static final EnumField<QuickStartStep> Name = new EnumField<>(
        META,
        "step",
        QuickStartStep.class,
        SFieldFlags.SPRIMARY_KEY, SFieldFlags.SMANDATORY
    );

    public static final IntField Position = new IntField(
        META,
        "position",
        SFieldFlags.SMANDATORY
    );

    public static final BooleanField Completed = new BooleanField(
        META,
        "completed",
        SFieldFlags.SMANDATORY
    ).setDefault(false);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public boolean isCompleted() {
        return getBoolean(Completed);
    }

    public void setCompleted(boolean completed) {
        setBoolean(Completed, completed);
    }
}
