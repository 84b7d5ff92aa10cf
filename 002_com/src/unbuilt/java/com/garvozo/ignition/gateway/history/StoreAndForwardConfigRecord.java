/*
 * Defines the persisted store-and-forward settings row: a memory buffer size, disk store limits
 * and write batching, forward batching and an optional forward schedule. Each static field binds
 * one column to META, and setDefault supplies the starting value where one is given. Three
 * numbered categories group those fields. The typed getters read through the inherited
 * PersistentRecord accessors, and equalExceptName compares two records setting by setting.
 */
package com.garvozo.ignition.gateway.history;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.util.Timeline;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import org.apache.commons.lang3.StringUtils;
import org.apache.wicket.validation.IValidatable;
import org.apache.wicket.validation.IValidator;
import org.apache.wicket.validation.ValidationError;

import fenmevik.dataset.SFieldFlags;

/**
 * Store and Forward Record
 */

public class StoreAndForwardConfigRecord extends PersistentRecord {
    private static final long serialVersionUID = 679900002502571169L;

    /**
     * Every field below registers against META, so it must be initialized first, which its
     * position as the first static field ensures.
     */
    public static final RecordMeta<StoreAndForwardConfigRecord> META = new RecordMeta<StoreAndForwardConfigRecord>(
            StoreAndForwardConfigRecord.class, "StoreAndForwardSysSettings");

    public static final IdentityField Id = new IdentityField(META);
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
    /**
     * Buffer size defaults to 250 and, like Name, is flagged mandatory and descriptive.
     */
    public static final IntField BufferSize = new IntField(META, "BufferSize", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setDefault(250);

    public static final BooleanField EnableDiskStore = new BooleanField(META, "EnableDiskStore", SFieldFlags.SDESCRIPTIVE).setDefault(true);
    /**
     * Disk store defaults are 25000 maximum records, a write size of 25 and a write time of 5000;
     * of the store settings only EnableDiskStore is flagged descriptive.
     */
    public static final IntField StoreMaxRecords = new IntField(META, "StoreMaxRecords").setDefault(25000);
    public static final IntField StoreWriteSize = new IntField(META, "StoreWriteSize").setDefault(25);
    public static final IntField StoreWriteTime = new IntField(META, "StoreWriteTime").setDefault(5000);

    /**
     * Forward batching defaults to a size of 25 and a time of 1000, and unlike the store settings
     * both are flagged mandatory.
     */
    public static final IntField ForwardWriteSize = new IntField(META, "ForwardWriteSize", SFieldFlags.SMANDATORY).setDefault(25);
    public static final IntField ForwardWriteTime = new IntField(META, "ForwardWriteTime", SFieldFlags.SMANDATORY).setDefault(1000);

    /**
     * Unlike the other boolean fields here, this one has no setDefault.
     */
    public static final BooleanField EnableSchedule = new BooleanField(META, "EnableSchedule");

    /**
     * The schedule text is checked by parsing it as a time-of-day timeline; the parse result is
     * discarded, so the validator only decides whether the text is accepted.
     */
    public static final StringField ForwardSchedule = new StringField(META, "ForwardSchedule")
            .addValidator(new IValidator<String>() {
                public void validate(IValidatable<String> val) {
                    String value = val.getValue();
                    try {
                        // Null, empty or whitespace-only text skips parsing and passes, so the
                        // schedule may be left blank.
                        if (!StringUtils.isBlank(value)) Timeline.createParser(Timeline.TimelineStyle.TimeOfDay).parse(value);
                    }
                    catch (Exception e) {
                        // Any exception from the parser, not only a parse-specific one, becomes a
                        // single error carrying this message key.
                        ValidationError err = new ValidationError();
                        err.addMessageKey("StoreAndForwardConfigRecord.ForwardSchedule.ParseError");
                        val.error(err);
                    }
                }
            });

    /**
     * Defaults to false; with Name it is hidden from the form and left out of every category.
     */
    public static final BooleanField IsThirdParty = new BooleanField(META, "IsThirdParty").setDefault(false);

    /**
     * Categories numbered 0, 1 and 2 hold the buffer, store and forward groups; Id, Name and
     * IsThirdParty are in none of them.
     */
    static final Category Buffer = new Category("StoreAndForwardConfigRecord.Category.Buffer", 0).include(BufferSize);

    static final Category Store = new Category("StoreAndForwardConfigRecord.Category.Store", 1).include(
            EnableDiskStore,
            StoreMaxRecords,
            StoreWriteSize,
            StoreWriteTime);

    static final Category Forward = new Category("StoreAndForwardConfigRecord.Category.Forward", 2).include(
            ForwardWriteSize,
            ForwardWriteTime,
            EnableSchedule,
            ForwardSchedule
    );

    static {
        // Runs after all the field initializers above, so Name and IsThirdParty already exist when
        // their form visibility is switched off.
        Name.getFormMeta().setVisible(false);
        IsThirdParty.getFormMeta().setVisible(false);
    }

    public Long getId() {
        return getLong(Id);
    }

    public String getName() {
        return getString(Name);
    }

    public void setName(String name) {
        setString(Name, name);
    }

    public int getBufferSize() {
        return getInt(BufferSize);
    }

    public boolean getEnableDiskStore() {
        return getBoolean(EnableDiskStore);
    }

    public int getStoreMaxRecords() {
        return getInt(StoreMaxRecords);
    }

    public int getStoreWriteSize() {
        return getInt(StoreWriteSize);
    }

    /**
     * Stored as an int and widened to long on return, as ForwardWriteTime is too.
     */
    public long getStoreWriteTime() {
        return getInt(StoreWriteTime);
    }

    public int getForwardWriteSize() {
        return getInt(ForwardWriteSize);
    }

    public long getForwardWriteTime() {
        return getInt(ForwardWriteTime);
    }

    public boolean isScheduleEnabled() {
        return getBoolean(EnableSchedule);
    }

    public String getSchedulePattern() {
        return getString(ForwardSchedule);
    }

    public boolean isThirdParty() {
        return getBoolean(IsThirdParty);
    }

    public void setIsThirdParty(boolean value) {
        setBoolean(IsThirdParty, value);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    /**
     * Returns true only when every tuning setting matches; Id, Name and IsThirdParty are not
     * compared, so two differently named records with identical settings count as equal. The first
     * mismatch returns false at once.
     */
    public boolean equalExceptName(StoreAndForwardConfigRecord that) {
        if (this.getEnableDiskStore() != that.getEnableDiskStore()) return false;
        if (this.getStoreMaxRecords() != that.getStoreMaxRecords()) return false;
        if (this.getStoreWriteSize() != that.getStoreWriteSize()) return false;
        if (this.getStoreWriteTime() != that.getStoreWriteTime()) return false;
        if (this.getForwardWriteSize() != that.getForwardWriteSize()) return false;
        if (this.getForwardWriteTime() != that.getForwardWriteTime()) return false;
        if (this.getBufferSize() != that.getBufferSize()) return false;
        if (this.isScheduleEnabled() != that.isScheduleEnabled()) return false;
        // The schedule pattern goes through TypeUtilities.equalsIgnoreCase, unlike the primitive
        // settings above, which are compared with !=.
        if (!TypeUtilities.equalsIgnoreCase(this.getSchedulePattern(), that.getSchedulePattern())) return false;
        return true;
    }
}
