/*
 * Stateless source of EnumEditor panels; the shared instance can serve every enum field, since the
 * editor takes the enum class from the FormMeta it is given.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;

import org.apache.wicket.Component;

import fenmevik.dataset.SRecordInstance;

public class EnumEditorSource implements IEditorSource {
    static final EnumEditorSource _instance = new EnumEditorSource();

    public static EnumEditorSource getSharedInstance() {
        return _instance;
    }

    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record,
                                        FormMeta formMeta) {
        return new EnumEditor(id, formMeta, editMode, record);
    }
}
