/*
 * Defines the persisted settings row for a tag provider, stored in the SQLTagProvider table. META
 * ties the class to that table, the static field descriptors built from META declare its columns,
 * and the getters read those fields from a record instance. The static block runs after every
 * field initializer above it, so Name and Type already exist when their form metadata is changed.
 * Type is hidden from forms and left out of the Main category, which groups the four fields a user
 * edits.
 */
package com.garvozo.ignition.gateway.sqltags.config;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.IdentityField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.web.components.editors.ProviderTextFieldEditorSource;
import com.garvozo.ignition.gateway.web.util.CharValidator;

import fenmevik.dataset.SFieldFlags;

/**
 * A {@link PersistentRecord} for the SQLTagProvider table.
 *
 */
public class SQLTagProviderRecord extends PersistentRecord {
    /**
     * Every field below is built from META, and static initializers run in textual order, so META
     * must stay first; if it moved below them, their constructors would receive null.
     */
    public static final RecordMeta<SQLTagProviderRecord> META = new RecordMeta<SQLTagProviderRecord>(SQLTagProviderRecord.class, "SQLTagProvider");

    /**
     * Id is left out of every category and has no form settings in the static block.
     */
    public static final IdentityField Id = new IdentityField(META);
    

    // The Name of the provider
    public static final StringField Name = new StringField(META, "Name", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE)
        .setUnique(true)
        .setDefault("NewProvider")
        .addValidator(new CharValidator(false, "@\\-"));   // Allow anything but the char '@' or '-'
    
    // The Type of the provider, a unique string identifier and a stored property
    public static final StringField Type = new StringField(META, "Type", SFieldFlags.SMANDATORY, SFieldFlags.SDESCRIPTIVE);

    // The user-supplied description
    public static final StringField Description = new StringField(META, "Description", SFieldFlags.SDESCRIPTIVE)
            .setDefault("")
            .setMultiLine();
    
    /**
     * EditRoles is not mandatory and defaults to the empty string, and getEditRoles falls back on
     * that default.
     */
    public static final StringField EditRoles = new StringField(META, "EditRoles")
            .setDefault("");
    
    /**
     * New providers start enabled because the default is true.
     */
    public static final BooleanField Enabled = new BooleanField(META, "Enabled", SFieldFlags.SDESCRIPTIVE)
            .setDefault(true);
    
    
    
    //
    // Category 1: Main
    //
    
    final static Category Main = new Category("SQLTagProviderRecord.Category.Main", 0)
        .include(Name, Description, Enabled, EditRoles);

    
    static {
    	
    	// Name still has the NewProvider default for new records, but its form is told not to show
    	// that default.
    	Name.getFormMeta().setShowDefault(false);
    	Name.getFormMeta().setEditorSource(ProviderTextFieldEditorSource.getSharedInstance());

        // Type stays stored and mandatory but is hidden from the form, which matches its absence
        // from the Main category.
        Type.getFormMeta().setVisible(false);
    
    }
    

    /**
     * Each instance returns the shared static META, so all records of this class report the same
     * table and fields.
     */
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

    public String getEditRoles() {
        // A null stored value falls back to the field default, so a row with no roles saved
        // returns the empty string rather than null.
        String s = getString(EditRoles);
        if (s != null)return s;
        return EditRoles.getDefault();
    }


}
