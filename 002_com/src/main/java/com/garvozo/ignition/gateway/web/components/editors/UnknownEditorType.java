/*
 * Declares an editor that adds nothing to AbstractEditor, passing the id, form metadata, edit mode
 * and record straight to its constructor.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;

import fenmevik.dataset.SRecordInstance;

public class UnknownEditorType extends AbstractEditor {

    public UnknownEditorType(String id, FormMeta formMeta, RecordEditMode editMode, SRecordInstance record) {
        super(id, formMeta, editMode, record);
    }
}
