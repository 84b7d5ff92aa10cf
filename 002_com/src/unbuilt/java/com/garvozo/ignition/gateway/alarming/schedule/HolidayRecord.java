/*
 * Declares the persisted holiday table: an identity column, a unique mandatory name, a mandatory
 * date, and a repeat-annually flag that defaults to true. getMeta hands the shared table metadata
 * to the persistence layer.
 */
package com.garvozo.ignition.gateway.alarming.schedule;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.DateField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

/**
 * Persistent record for holidays.
 */
public class HolidayRecord extends PersistentRecord {

    /**
     * This must stay above the field constants, because each of them passes META to its
     * constructor and static fields initialize in textual order; if it were moved below them, they
     * would receive null.
     */
    public static final RecordMeta<HolidayRecord> META = new RecordMeta<HolidayRecord>(HolidayRecord.class, "HOLIDAYS");

    public static final IdentityField ID = new IdentityField(META);
    public static final StringField Name = new StringField(META, "Name",
            SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setUnique(true);
    public static final DateField Date = new DateField(META, "Date",
            SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
    public static final BooleanField RepeatAnnually = new BooleanField(META, "RepeatAnnually").setDefault(true);

    /**
     * Groups the editable fields; ID is left out of the category.
     */
    public static Category Main = new Category("HolidayRecord.MainCat", 0).include(Name, Date, RepeatAnnually);

    
    public HolidayRecord() {
        
    }


    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }
}
