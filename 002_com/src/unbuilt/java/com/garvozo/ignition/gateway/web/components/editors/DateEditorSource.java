/*
 * Creates DateEditor panels that all use one date pattern; the shared instance uses yyyy-MM-dd,
 * and any other pattern needs its own instance.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;

import org.apache.wicket.Component;

import fenmevik.dataset.SRecordInstance;

public class DateEditorSource implements IEditorSource {
    static final DateEditorSource _instance = new DateEditorSource("yyyy-MM-dd");

    public static DateEditorSource getSharedInstance() {
        return _instance;
    }


    /**
     * Fixed at construction and passed to every editor this source creates.
     */
    String datePattern;

    public DateEditorSource(String datePattern) {
        this.datePattern = datePattern;
    }

    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record,
                                        FormMeta formMeta) {
        return new DateEditor(id, formMeta, editMode, record, datePattern);
    }
}
