/*
 * Describes the persisted configuration of a tag history provider, stored in the
 * TagHistoryProviderEP table. META binds the class to that table, the static fields declare its
 * columns, and the getters read them from a record. Unlike SQLTagProviderRecord, Name here is not
 * marked unique and has no EditRoles companion. The static block hides Type from forms and gives
 * Name a history-specific editor.
 */
package com.garvozo.ignition.gateway.sqltags.config;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.web.util.CharValidator;

import fenmevik.dataset.SFieldFlags;

/**
 * A {@link PersistentRecord} for the TagHistoryProviderEP table.
 *
 */
public class TagHistoryProviderRecord extends PersistentRecord {
    /**
     * The field constructors below take META, and static initializers run top to bottom, so this
     * declaration has to precede them.
     */
    public static final RecordMeta<TagHistoryProviderRecord> META = new RecordMeta<TagHistoryProviderRecord>(TagHistoryProviderRecord.class, "TagHistoryProviderEP");
    
    public static final IdentityField Id = new IdentityField(META);

    // The Name of the history provider
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
        .setDefault("New History Provider")
        .addValidator(new CharValidator(false, "@\\-"));   // Allow anything but the char '@' or '-'

    /**
     * The default of true means a newly created history provider is enabled until the form clears
     * it.
     */
    public static final BooleanField Enabled = new BooleanField(META, "Enabled", SFieldFlags.SDESCRIPTIVE)
            .setDefault(true);

    // The Type of the provider, a unique string identifier and a stored property
    public static final StringField Type = new StringField(META, "Type", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);
        
    // The user-supplied description
    public static final StringField Description = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE)
            .setDefault("")
            .setMultiLine();
	
    /**
     * Main groups Name, Description and Enabled; Id and Type are left out, and the class has no
     * getter for Description.
     */
    static final Category Main = new Category("TagHistoryProviderRecord.Category.Main", 0).include(Name, Description, Enabled);
    
    static {
    	Name.getFormMeta().setShowDefault(false);
    	// Name uses TagHistoryNameEditorSource here, not the provider editor used by
    	// SQLTagProviderRecord.
    	Name.getFormMeta().setEditorSource(TagHistoryNameEditorSource.getSharedInstance());
        Type.getFormMeta().setVisible(false);        
    }
    

    @Override
    public RecordMeta<?> getMeta()
    {
        return META;
    }

    // Getters
    public Long getId() {
        return getLong(Id);
    }
    public String getName() {
        return getString(Name);
    }
    public String getType() {
        return getString(Type);
    }
    public boolean isEnabled() {
        return getBoolean(Enabled);
    }
}
