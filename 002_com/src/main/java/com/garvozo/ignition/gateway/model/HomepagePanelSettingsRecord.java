/*
 * Persistent record holding one homepage panel's saved settings in the Homepage_Settings table,
 * with each column declared as a static field bound to META.
 */
package com.garvozo.ignition.gateway.model;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;

public class HomepagePanelSettingsRecord extends PersistentRecord {
    private static final long serialVersionUID = -6204541175657240136L;

     public static final RecordMeta<HomepagePanelSettingsRecord> META = new RecordMeta<HomepagePanelSettingsRecord>(HomepagePanelSettingsRecord.class, "Homepage_Settings");

    /**
     * Name is the primary key, so the table holds at most one row per panel name.
     */
    public static final StringField Name = new StringField(META, "Name", new SFieldFlags[]{SFieldFlags.SPRIMARY_KEY});
    /**
     * Java field names differ from column names here: Order is stored as RelativeOrder and Visible
     * as PanelEnabled.
     */
    public static final IntField    Order = new IntField(META, "RelativeOrder");
    public static final BooleanField InitExpanded = new BooleanField(META, "InitExpanded");
    public static final BooleanField Visible = new BooleanField(META, "PanelEnabled");

    public RecordMeta<?> getMeta() {
        return META;
    }
}
