/*
 * Stores the settings of one internal tag provider, keyed by the id of its provider profile. Each
 * record holds a reference to a default datasource and a flag for memory-resident properties. The
 * Category constants group fields for the settings form, and a static block hides the key fields
 * from that form.
 */
package com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config;

import com.garvozo.ignition.gateway.datasource.records.DatasourceRecord;
import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.ReferenceField;
import com.garvozo.ignition.gateway.sqltags.config.SQLTagProviderRecord;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldScalar;

public class InternalProviderSettingsRecord extends PersistentRecord
{
	public static final String TYPE_STRING = "INTERNAL_PROVIDER";
	public static final RecordMeta<InternalProviderSettingsRecord> META = new RecordMeta(InternalProviderSettingsRecord.class, "InternalSQLTProviderSettings");
	
	/**
	 * This primary key is also the column behind the Profile reference, so there is at most one
	 * settings row per provider profile.
	 */
	public static final LongField ProfileId = new LongField(META, "ProfileId", new SFieldFlags[] { SFieldFlags.SPRIMARY_KEY } );
	public static final ReferenceField<SQLTagProviderRecord> Profile = new ReferenceField(META, SQLTagProviderRecord.META, "Profile", new SFieldScalar[] { ProfileId } );
	
	public static final LongField DefaultDatasourceId = new LongField(META, "DefaultDatasourceId");
	public static final ReferenceField<DatasourceRecord> DefaultDatasource = new ReferenceField(META, DatasourceRecord.META, "DefaultDatasource", new SFieldScalar[] { DefaultDatasourceId } );
	
	public static final BooleanField MemoryResidentProps = new BooleanField(META, "MemoryResidentProps").setDefault(false);

	/**
	 * Form groups: DB, at order 100, holds the default datasource; ADVANCED, at order 200, holds
	 * the memory-resident flag.
	 */
	public static final Category DB = new Category("InternalProviderSettingsRecord.Category.DB", 100).include(new SFieldMeta[] { DefaultDatasource });
	public static final Category ADVANCED = new Category("InternalProviderSettingsRecord.Category.Advanced", 200, true).include(new SFieldMeta[] { MemoryResidentProps });

	@Override
	public RecordMeta<?> getMeta()
	{
		return META;
	}

	public Long getId() {
		return getLong(ProfileId);
	}

    static {
        // Java runs static initializers in textual order, so this block runs after the field
        // initializers above it and both fields already exist.
        ProfileId.getFormMeta().setVisible(false);
        Profile.getFormMeta().setVisible(false);
    }

}
