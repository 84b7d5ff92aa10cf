/*
 * Hands the form framework email-profile selection editors through one shared, stateless source
 * object.
 */
package com.garvozo.ignition.alarming.web;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;
import com.garvozo.ignition.gateway.web.components.editors.IEditorSource;

import org.apache.wicket.Component;

import fenmevik.dataset.SRecordInstance;

public class EmailProfileSelectionEditorSource implements IEditorSource {

    static final EmailProfileSelectionEditorSource INSTANCE = new EmailProfileSelectionEditorSource();

    public static EmailProfileSelectionEditorSource getSharedInstance() {
        return INSTANCE;
    }

    @Override
    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta) {
        // Each call builds a new editor, passing the same values in the order the editor's
        // constructor takes: form meta first, then edit mode, then record.
        return new EmailProfileSelectionEditor(id, formMeta, editMode, record);
    }
}
