/*
 * Maps a HOLIDAYS table row with a generated id, a unique mandatory name, a mandatory date and an
 * annual-repeat flag.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.DateField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class HolidayRecord extends PersistentRecord {
    public static final RecordMeta<HolidayRecord> META = new RecordMeta<>(
        HolidayRecord.class, "HOLIDAYS");

    public static final IdentityField ID =
        new IdentityField(META);

    /**
     * Marked both unique and mandatory, so each holiday row must carry a name that no other row
     * uses.
     */
    public static final StringField Name =
        new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
            .setUnique(true);

    public static final DateField Date =
        new DateField(META, "Date", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);

    /**
     * Defaults to true, so a holiday recurs every year unless the flag is cleared.
     */
    public static final BooleanField RepeatAnnually =
        new BooleanField(META, "RepeatAnnually")
            .setDefault(true);

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
