package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;

import org.apache.wicket.Component;
import org.apache.wicket.util.io.IClusterable;

import fenmevik.dataset.SRecordInstance;

/**
 * An editor is in charge of providing a component that can manipulate a particular field on this record
 * object. Some editors are simple, editing just a single field directly. However, editors are allowed to
 * be full composites.
 */
public interface IEditorSource extends IClusterable {
    /**
     * Returns a new component on each call. The shared source instances are reused across forms
     * and keep no per-record state.
     */
    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta);
}
