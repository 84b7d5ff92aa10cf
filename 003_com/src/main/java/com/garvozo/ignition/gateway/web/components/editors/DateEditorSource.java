/*
 * Creates DateEditor components that all use this source's date pattern. The shared instance uses
 * yyyy-MM-dd; other patterns need their own instance.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;

import org.apache.wicket.Component;

import fenmevik.dataset.SRecordInstance;

public class DateEditorSource implements IEditorSource {
    static final DateEditorSource INSTANCE = new DateEditorSource("yyyy-MM-dd");
    /**
     * Passed unchanged to every DateEditor this source creates.
     */
    String datePattern;

    public DateEditorSource(String datePattern) {
        this.datePattern = datePattern;
    }
    
    public static DateEditorSource getSharedInstance() {
        return INSTANCE;
    }
    
    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta) {
        return new DateEditor(id, formMeta, editMode, record, datePattern);
    }
}
