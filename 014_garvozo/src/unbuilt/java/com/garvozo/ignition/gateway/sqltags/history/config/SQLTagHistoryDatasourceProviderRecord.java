/*
 * Persistent settings record for one SQL tag history provider, stored under the record name
 * "SQLTagHistoryProvider". Static field descriptors define the columns and their defaults.
 * Categories group the fields into four form sections: main, partitioning, pruning and an advanced
 * section. Typed getters read each field from the record instance. The static block runs once,
 * when the class loads, and adjusts how the Name and Type fields appear on the form.
 */
package com.garvozo.ignition.gateway.sqltags.history.config;

import com.garvozo.ignition.common.util.TimeUnits;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldMeta;

public class SQLTagHistoryDatasourceProviderRecord extends PersistentRecord {

    public static final RecordMeta<SQLTagHistoryDatasourceProviderRecord> META =
        new RecordMeta<>(SQLTagHistoryDatasourceProviderRecord.class, "SQLTagHistoryProvider");
    /**
     * Identity column returned by getId.
     */
    public static final IdentityField Id = new IdentityField(META);
    
    /**
     * Name is both mandatory and descriptive, and the static block below makes it read-only on the
     * form.
     */
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
    /**
     * Type is mandatory but hidden from the form by the static block, so it is never shown as an
     * editable setting.
     */
    public static final StringField Type = new StringField(META, "Type", SFieldFlags.SMANDATORY);
    public static final BooleanField Enabled = (BooleanField) new BooleanField(META, "Enabled", SFieldFlags.SDESCRIPTIVE).setDefault(true);
    
    public static final BooleanField PartitioningEnabled = (BooleanField) new BooleanField(META, "PartitioningEnabled").setDefault(true);
    /**
     * With the default units below, partitions span one month unless they are configured
     * otherwise.
     */
    public static final IntField PartitionSize = (IntField) new IntField(META, "PartitionSize").setDefault(1);
    public static final EnumField<TimeUnits> PartitionSizeUnits = (EnumField) new EnumField(META, "PartitionSizeUnits", TimeUnits.class).setDefault(TimeUnits.MONTH);
    public static final BooleanField OptimizedPartitionsEnabled = (BooleanField) new BooleanField(META, "OptimizedPartitionsEnabled").setDefault(false);
    /**
     * Window size in seconds, default 60, read back through getProcessingWindowSeconds.
     */
    public static final IntField OptimizedWindowSizeSec = (IntField) new IntField(META, "OptimizedWindowSizeSec").setDefault(60);
    
    /**
     * Pruning is off by default; when it is turned on, the default age is one year, from PruneAge
     * 1 and PruneAgeUnits YEAR.
     */
    public static final BooleanField PruningEnabled = (BooleanField) new BooleanField(META, "PruningEnabled").setDefault(false);
    public static final IntField PruneAge = (IntField) new IntField(META, "PruneAge").setDefault(1);
    public static final EnumField<TimeUnits> PruneAgeUnits = (EnumField) new EnumField(META, "PruneAgeUnits", TimeUnits.class).setDefault(TimeUnits.YEAR);
    
    public static final IntField StaleMultiplier = (IntField) new IntField(META, "StaleMultiplier").setDefault(2);

    /**
     * The integer passed to each Category gives its position in the ordering, running from 0 for
     * Main to 3 for Advanced.
     */
    final static Category Main = new Category("SQLTagHistoryDatasourceProviderRecord.Category.Main", 0).include(Name, Enabled);
    
    final static Category DataPartitioning = new Category("SQLTagHistoryDatasourceProviderRecord.Category.Partitioning", 1).include(
            PartitioningEnabled, PartitionSize, PartitionSizeUnits, OptimizedPartitionsEnabled, OptimizedWindowSizeSec);
    
    final static Category DataPruning = new Category("SQLTagHistoryDatasourceProviderRecord.Category.DataPruning", 2).include(
            PruningEnabled, PruneAge, PruneAgeUnits);
    
    final static Category Advanced = (new Category("SQLTagHistoryDatasourceProviderRecord.Category.Advanced", 3, true)).include(StaleMultiplier);

    static {
        Name.getFormMeta().setEnabled(false);
        
        Type.getFormMeta().setVisible(false);
    }

    @Override
    public RecordMeta<?> getMeta() {
        return META;
    }

    public Long getId() {
        return getLong(Id);
    }
    
    public boolean isEnabled() {
        return getBoolean(Enabled);
    }

    public String getName() {
        return getString(Name);
    }
    
    public boolean isPartitioningEnabled() {
        return getBoolean(PartitioningEnabled);
    }

    public int getPartitionSize() {
        return getInt(PartitionSize);
    }

    public TimeUnits getPartitionSizeUnits() {
        return getEnum(PartitionSizeUnits);
    }

    /**
     * Reads OptimizedPartitionsEnabled; the getter name differs from the field name, so search by
     * field when tracing usage.
     */
    public boolean isProcessingEnabled() {
        return getBoolean(OptimizedPartitionsEnabled);
    }

    /**
     * Returns the OptimizedWindowSizeSec value in seconds, not milliseconds.
     */
    public int getProcessingWindowSeconds() {
        return getInt(OptimizedWindowSizeSec);
    }

    public boolean isPruningEnabled() {
        return getBoolean(PruningEnabled);
    }

    public int getPruneAge() {
        return getInt(PruneAge);
    }

    public TimeUnits getPruneAgeUnits() {
        return getEnum(PruneAgeUnits);
    }

    public int getStaleMultiplier() {
        return getInt(StaleMultiplier);
    }
}
