package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.ReferenceEditorSource;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldReference;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

/**
 * A references field is one that links to another record.
 */
public class ReferenceField<T extends SRecordInstance> extends SFieldReference<T> {

    public ReferenceField(SRecordMeta<?> meta, SRecordMeta<T> referencedRecord, String fieldName, SFieldScalar ... foreignKeys) {
        // The referenced keys default to the referenced record's primary keys.
        this(meta, referencedRecord, fieldName, foreignKeys, referencedRecord.getPrimaryKeys());
    }

    public ReferenceField(SRecordMeta<?> meta, SRecordMeta<T> referencedRecord, String fieldName,
            SFieldScalar[] foreignKeys, SFieldScalar[] referencedPrimaryKeys) {
        super(meta, referencedRecord, fieldName, foreignKeys, referencedPrimaryKeys);
        
        FormMeta formMeta = new FormMeta(this);
        formMeta.setShowDefault(false);
        // Only the first foreign key is checked, and an empty foreignKeys array throws
        // ArrayIndexOutOfBoundsException. A mandatory reference gets an editor without a null
        // option; an optional one gets the null-option editor.
        if (foreignKeys[0].isMandatory()) { // check first field
            addFlag(SFieldFlags.SMANDATORY);
            formMeta.setEditorSource(ReferenceEditorSource.getSharedInstance());
        } else {
            formMeta.setEditorSource(ReferenceEditorSource.getNullOptionInstance());
        }

        putUserProperty(PersistentRecord.FORM_META_KEY, formMeta);
        // Set the foreign keys' editors to be not visible.
        for (SFieldScalar fk : foreignKeys) {
        	FormMeta fm = (FormMeta) fk.getUserProperty(PersistentRecord.FORM_META_KEY);
        	if (fm != null) {
        		fm.setEditorSource(null);
        		fm.setVisible(false);
        	}
        }
    }

    /**
     * Convenience method.
     * 
     * @return true if the first foreign key in the database is mandatory; false otherwise
     */
    public boolean isMandatory() {
        // Reads the flag that the constructor set from the first foreign key.
        return getFlags().contains(SFieldFlags.SMANDATORY);
    }

    /**
     * Add the descriptive flag
     * 
     * @param b
     *            whether to set as descriptive associated with the field
     */
    public ReferenceField<T> setDescriptive(boolean b) {
        if (b) {
            addFlag(SFieldFlags.SDESCRIPTIVE);
        } else {
            getFlags().remove(SFieldFlags.SDESCRIPTIVE);
        }
        return this;
    }

    public FormMeta getFormMeta() {
        return (FormMeta) getUserProperty(PersistentRecord.FORM_META_KEY);
    }
}
