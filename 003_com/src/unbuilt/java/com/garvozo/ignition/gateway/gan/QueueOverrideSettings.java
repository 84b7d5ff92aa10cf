/*
 * Persists per-queue override settings in the wsqueue_overrides table, keyed by a string queue id.
 * The static block shapes the settings form. It hides the id and shows name, description and the
 * synchronous flag disabled, which leaves max outstanding and priority as the editable fields.
 * Typed accessors wrap the stored fields. toProperties exports priority and max outstanding as
 * string properties.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.metro.api.QueuePriority;

import java.util.Properties;

import fenmevik.dataset.SFieldFlags;

public class QueueOverrideSettings extends PersistentRecord {
    public static final RecordMeta<QueueOverrideSettings> META =
            new RecordMeta<QueueOverrideSettings>(QueueOverrideSettings.class, "wsqueue_overrides");
    public static final StringField ID = new StringField(META, "Queue_Id", SFieldFlags.SPRIMARY_KEY);
    public static final StringField NAME = new StringField(META, "Name", SFieldFlags.SDESCRIPTIVE);
    public static final StringField DESCR = new StringField(META, "Descr", SFieldFlags.SDESCRIPTIVE).setWide();
    public static final BooleanField IS_SYNCHRONOUS =
            new BooleanField(META, "IsSynchronous", SFieldFlags.SDESCRIPTIVE, SFieldFlags.SMANDATORY)
                    .setDefault(false);
    /**
     * Mandatory, with a default of -1; toProperties passes the number through as text, so the
     * default appears there as -1.
     */
    public static final IntField MAX_OUTSTANDING =
            new IntField(META, "MaxOutstanding", SFieldFlags.SMANDATORY).setDefault(-1);
    public static final EnumField<QueuePriority> PRIORITY =
            new EnumField<QueuePriority>(META, "Priority", QueuePriority.class, SFieldFlags.SMANDATORY,
                    SFieldFlags.SDESCRIPTIVE)
                    .setDefault(QueuePriority.Normal);

    /**
     * Left as a blank final and assigned at the end of the static block, after the form settings
     * above it are applied.
     */
    static final Category Main;

    static {
        // ID is hidden here and is also left out of the Main category, so the form does not show
        // the key.
        ID.getFormMeta().setVisible(false);
        NAME.getFormMeta().setEnabled(false);
        DESCR.getFormMeta().setEnabled(false);
        IS_SYNCHRONOUS.getFormMeta().setEnabled(false);
        // Groups the five non-key fields into the one form category, in the order listed.
        Main = new Category("QueueOverrideSettings.Category.Main", 0)
                .include(NAME, DESCR, MAX_OUTSTANDING, PRIORITY, IS_SYNCHRONOUS);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public String getId() {
        return getString(ID);
    }

    public void setId(String queueId) {
        setString(ID, queueId);
    }

    /**
     * Returns the boxed value from getIntObj, unlike the other getters, which return primitives.
     */
    public Integer getMaxOutstanding() {
        return getIntObj(MAX_OUTSTANDING);
    }

    public void setMaxOutstanding(Integer maxOutstanding) {
        setInt(MAX_OUTSTANDING, maxOutstanding);
    }

    public QueuePriority getPriority() {
        return (QueuePriority) getEnum(PRIORITY);
    }

    public void setPriority(QueuePriority priority) {
        setEnum(PRIORITY, priority);
    }

    public String getName() {
        return getString(NAME);
    }

    public void setName(String name) {
        setString(NAME, name);
    }

    public String getDescription() {
        return getString(DESCR);
    }

    public void setDescr(String descr) {
        setString(DESCR, descr);
    }

    public boolean isSynchronous() {
        return getBoolean(IS_SYNCHRONOUS);
    }

    public void setSynchronous(boolean isSynchronous) {
        setBoolean(IS_SYNCHRONOUS, isSynchronous);
    }

    public Properties toProperties() {
        // Both keys are lower-case. priority holds the enum constant's name, Normal by default,
        // and maxoutstanding holds the decimal text of the limit, -1 by default.
        Properties props = new Properties();
        props.setProperty("priority", getPriority().name());
        props.setProperty("maxoutstanding", Integer.toString(getMaxOutstanding()));
        return props;
    }

}
