package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.ReferenceEditorSource;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldReference;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

public class ReferenceField<T extends SRecordInstance> extends SFieldReference<T> {

    private String [] suppressedNames;

    public ReferenceField(SRecordMeta<?> meta, SRecordMeta<T> referencedRecord, String fieldName,
                          SFieldScalar... foreignKeys) {
        this(meta, referencedRecord, fieldName, foreignKeys, referencedRecord.getPrimaryKeys());
    }

    public ReferenceField(SRecordMeta<?> meta, SRecordMeta<T> referencedRecord, String fieldName,
                          SFieldScalar[] foreignKeys, SFieldScalar[] referencedPrimaryKeys) {
        super(meta, referencedRecord, fieldName, foreignKeys, referencedPrimaryKeys);
        FormMeta formMeta = new FormMeta(this);
        formMeta.setShowDefault(false);
        // if the first foreign key is mandatory, the reference field is mandatory as well
        if (foreignKeys[0].isMandatory()) {
            addFlag(SFieldFlags.SMANDATORY);
            formMeta.setEditorSource(ReferenceEditorSource.getSharedInstance());
        } else
            formMeta.setEditorSource(ReferenceEditorSource.getNullOptionInstance());

        putUserProperty(PersistentRecord.FORM_META_KEY, formMeta);
        // the foreign key columns are edited through this reference, so hide their own editors
        for (SFieldScalar fk : foreignKeys) {
            FormMeta fm = (FormMeta) fk.getUserProperty(PersistentRecord.FORM_META_KEY);
            if (fm != null) {
                fm.setEditorSource(null);
                fm.setVisible(false);
            }
        }
    }

    // Mandatory is decided by the SMANDATORY flag alone.
    @Override
    public boolean isMandatory() {
        // This ignores the superclass rule, so only the flag decides mandatory.
        return getFlags().contains(SFieldFlags.SMANDATORY);
    }

    /**
     * Marks or unmarks this reference field as descriptive.
     *
     * @param b true to add the descriptive flag, false to remove it
     * @return this reference field
     */
    public ReferenceField<T> setDescriptive(boolean b) {
        // The flag is added or removed, and this field is returned so calls can be chained.
        if (b) {
            addFlag(SFieldFlags.SDESCRIPTIVE);
        }
        else {
            getFlags().remove(SFieldFlags.SDESCRIPTIVE);
        }
        return this;
    }

    /**
     * Sets the names to be suppressed for this reference field.
     */
    public void setSuppressedNames(String [] supressedNames) {
        // The array is stored as given; it is not copied.
        this.suppressedNames = supressedNames;
    }

    public FormMeta getFormMeta() {
        return (FormMeta) getUserProperty(PersistentRecord.FORM_META_KEY);
    }

    public String [] getSupressedNames() {
        return suppressedNames;
    }

}
