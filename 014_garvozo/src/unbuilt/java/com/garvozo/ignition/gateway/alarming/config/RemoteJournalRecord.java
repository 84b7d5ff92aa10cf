/*
 * Persistent record naming a target server and a target journal for an AlarmJournalRecord profile,
 * keyed by that profile's id. Both target strings are mandatory and grouped in one category. The
 * static block hides the profile reference on the form, and the getters and setters read and write
 * the two strings through PersistentRecord's accessors.
 */
package com.garvozo.ignition.gateway.alarming.config;

import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class RemoteJournalRecord extends PersistentRecord {

    public final static RecordMeta<RemoteJournalRecord> META =
        new RecordMeta<>(RemoteJournalRecord.class, "RemoteJournalSettings");

    /**
     * Primary key and also the key of the Profile reference, so each profile has at most one such
     * record.
     */
    public static final LongField ProfileId = new LongField(META, "ProfileId", SFieldFlags.SPRIMARY_KEY);

    public static final ReferenceField<AlarmJournalRecord> Profile =
        new ReferenceField<>(META, AlarmJournalRecord.META, "Profile", ProfileId);


    public static final StringField TargetServer = new StringField(META, "TargetServer", SFieldFlags.SMANDATORY);

    public static final StringField TargetJournal = new StringField(META, "TargetJournal", SFieldFlags.SMANDATORY);

    public static final Category Remote =
        new Category("RemoteJournalRecord.Category.Remote", 100)
            .include(TargetServer, TargetJournal);

    static {
        Profile.getFormMeta().setVisible(false);
    }

    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getTargetServer() {
        return getString(TargetServer);
    }

    public void setTargetServer(String target) {
        setString(TargetServer, target);
    }

    public String getTargetJournal() {
        return getString(TargetJournal);
    }

    public void setTargetJournal(String source) {
        setString(TargetJournal, source);
    }
}
