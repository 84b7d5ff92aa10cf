/*
 * Persistent store-and-forward settings record. Static field descriptors define the stored columns
 * and their defaults, categories group those fields for the settings form, and typed getters read
 * the current record through the PersistentRecord accessors. The ForwardSchedule field validates
 * its text as a time-of-day timeline. equalExceptName compares two records' tuning values.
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
 * Store and forward settings, persisted as configuration records.
 */
public class StoreAndForwardConfigRecord extends PersistentRecord {

    /**
     * Metadata that binds this record class to the StoreAndForwardSysSettings name; every field
     * below registers against it.
     */
    public static final RecordMeta<StoreAndForwardConfigRecord> META =
            new RecordMeta<>(StoreAndForwardConfigRecord.class, "StoreAndForwardSysSettings");

    public static final IdentityField Id = new IdentityField(META);

    /**
     * Name is mandatory but is hidden from the form by the static block, so it has to be supplied
     * through setName.
     */
    public static final StringField Name = new StringField(META, "Name",
            SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);

    public static final IntField BufferSize = new IntField(META, "BufferSize",
            SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE).setDefault(250);

    public static final BooleanField EnableDiskStore = new BooleanField(META, "EnableDiskStore",
            SFieldFlags.SDESCRIPTIVE).setDefault(true);

    public static final IntField StoreMaxRecords = new IntField(META, "StoreMaxRecords").setDefault(25000);

    public static final IntField StoreWriteSize = new IntField(META, "StoreWriteSize").setDefault(25);

    public static final IntField StoreWriteTime = new IntField(META, "StoreWriteTime").setDefault(5000);

    public static final BooleanField ForwardFromStore = new BooleanField(META, "ForwardFromStore")
            .setDefault(false);

    public static final IntField ForwardWriteSize = new IntField(META, "ForwardWriteSize", SFieldFlags.SMANDATORY)
            .setDefault(25);

    public static final IntField ForwardWriteTime = new IntField(META, "ForwardWriteTime", SFieldFlags.SMANDATORY)
            .setDefault(1000);

    public static final BooleanField EnableSchedule = new BooleanField(META, "EnableSchedule");

    /**
     * Optional schedule text: the validator accepts blank values and otherwise requires the text
     * to parse as a TimeOfDay timeline.
     */
    public static final StringField ForwardSchedule = new StringField(META, "ForwardSchedule")
            .addValidator(new IValidator<String>() {
                @Override
                public void validate(IValidatable<String> val) {
                    String value = val.getValue();

                    try {
                        // A null or blank value skips parsing, so an empty schedule always passes
                        // validation.
                        if (!StringUtils.isBlank(value)) {
                            Timeline.createParser(Timeline.TimelineStyle.TimeOfDay).parse(value);
                        }
                    } catch (Exception e) {
                        // Any parse exception, whatever its type, is reported as this single
                        // localized message key rather than rethrown.
                        ValidationError err = new ValidationError();
                        err.addMessageKey("StoreAndForwardConfigRecord.ForwardSchedule.ParseError");

                        val.error(err);
                    }

                }
            });

    public static final BooleanField IsThirdParty = new BooleanField(META, "IsThirdParty").setDefault(false);

    /**
     * Categories group fields for the form and are ordered by their second argument: buffer 0,
     * store 1, forward 2. Id, Name and IsThirdParty belong to none of them.
     */
    static final Category Buffer = new Category("StoreAndForwardConfigRecord.Category.Buffer", 0)
            .include(
                    BufferSize
            );
    static final Category Store = new Category("StoreAndForwardConfigRecord.Category.Store", 1)
            .include(
                    EnableDiskStore,
                    StoreMaxRecords,
                    StoreWriteSize,
                    StoreWriteTime,
                    ForwardFromStore);
    static final Category Forward = new Category("StoreAndForwardConfigRecord.Category.Forward", 2)
            .include(
                    ForwardWriteSize,
                    ForwardWriteTime,
                    EnableSchedule,
                    ForwardSchedule);

    private static final long serialVersionUID = 679900002502571169L;

    static {
        // Name and IsThirdParty are still persisted but are hidden from the generated form. This
        // block runs once at class load, after the static fields above have been initialised.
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
     * The value is stored as an int and widened to long, so its range stays that of an int.
     */
    public long getStoreWriteTime() {
        return getInt(StoreWriteTime);
    }

    public boolean getForwardFromStore() {
        return getBoolean(ForwardFromStore);
    }

    public int getForwardWriteSize() {
        return getInt(ForwardWriteSize);
    }

    /**
     * The same int-to-long widening as getStoreWriteTime.
     */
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
     * Compares the buffer, store and forward tuning values and the schedule. ForwardFromStore,
     * IsThirdParty, Id and Name take no part in the result.
     */
    public boolean equalExceptName(StoreAndForwardConfigRecord other) {
        // The schedule pattern is compared case-insensitively through TypeUtilities; every other
        // term uses ==.
        return getEnableDiskStore() == other.getEnableDiskStore() &&
                getStoreMaxRecords() == other.getStoreMaxRecords() &&
                getStoreWriteSize() == other.getStoreWriteSize() &&
                getStoreWriteTime() == other.getStoreWriteTime() &&
                getForwardWriteSize() == other.getForwardWriteSize() &&
                getForwardWriteTime() == other.getForwardWriteTime() &&
                getBufferSize() == other.getBufferSize() &&
                isScheduleEnabled() == other.isScheduleEnabled() &&
                TypeUtilities.equalsIgnoreCase(getSchedulePattern(), other.getSchedulePattern());
    }

}
