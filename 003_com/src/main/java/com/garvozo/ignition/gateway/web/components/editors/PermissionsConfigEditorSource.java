/*
 * Factory that creates a new PermissionsConfigEditor for each call, passing the id, FormMeta, edit
 * mode and record through in the order the editor's constructor expects.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;

import org.apache.wicket.Component;

import fenmevik.dataset.SRecordInstance;

public class PermissionsConfigEditorSource implements IEditorSource {
    @Override
    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta) {
        return new PermissionsConfigEditor(id, formMeta, editMode, record);
    }
}
