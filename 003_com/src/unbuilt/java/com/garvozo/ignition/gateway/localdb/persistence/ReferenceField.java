/*
 * Reference from one record type to another through foreign key columns. When no referenced keys
 * are given, it uses the referenced meta's primary keys. The constructor builds the reference's
 * FormMeta. If the first foreign key is mandatory, the reference is flagged mandatory and uses the
 * shared reference editor. Otherwise it uses an editor that offers a null option. Each foreign key
 * column's own editor is then hidden, so the key is edited only through this reference.
 */
package com.garvozo.ignition.gateway.localdb.persistence;

import com.garvozo.ignition.gateway.web.components.editors.ReferenceEditorSource;

import fenmevik.dataset.SFieldFlags;
import fenmevik.dataset.SFieldReference;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

public class ReferenceField<T extends SRecordInstance>
        extends SFieldReference<T> {
    private String[] suppressedNames;

    public ReferenceField(SRecordMeta<?> recordMeta, SRecordMeta<T> referencedRecordMeta, String
            columnName, SFieldScalar... foreignKeys) {
       this(recordMeta, referencedRecordMeta, columnName, foreignKeys, referencedRecordMeta.getPrimaryKeys());
    }

    public ReferenceField(SRecordMeta<?> recordMeta, SRecordMeta<T> referencedRecordMeta,
                          String columnName, SFieldScalar[] foreignKeys, SFieldScalar[]
            referencedPrimaryKeys) {
        super(recordMeta, referencedRecordMeta, columnName, foreignKeys, referencedPrimaryKeys);
        FormMeta formMeta = new FormMeta(this);
        formMeta.setShowDefault(false);
        // Only the first foreign key decides. For a two-column key whose first column is
        // mandatory, the whole reference becomes mandatory. An empty foreignKeys array throws
        // ArrayIndexOutOfBoundsException here.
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


    /**
     * Reads the flag set directly, so the result reflects the SMANDATORY flag the constructor may
     * add.
     */
    public boolean isMandatory() {
        return this.getFlags().contains(SFieldFlags.SMANDATORY);
    }


    /**
     * Adds or removes SDESCRIPTIVE in the field's flag set and returns this field for chaining.
     */
    public ReferenceField<T> setDescriptive(boolean value) {
        if (value)
            this.addFlag(SFieldFlags.SDESCRIPTIVE);
        else
            this.getFlags().remove(SFieldFlags.SDESCRIPTIVE);

        return this;
    }

    /**
     * Returns the form field meta of the field.
     *
     * @return the meta.
     */
    public FormMeta getFormMeta() {
        return (FormMeta) getUserProperty(PersistentRecord.FORM_META_KEY);
    }

    /**
     * Keeps the array as given, without a copy. The getter returns the same array.
     */
    public void setSuppressedNames(String[] supressedNames) {
        this.suppressedNames = supressedNames;
    }

    public String[] getSupressedNames() {
        return suppressedNames;
    }

}
