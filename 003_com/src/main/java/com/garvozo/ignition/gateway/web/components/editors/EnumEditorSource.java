/*
 * Produces EnumEditor drop-downs and hands each the same blacklist of constants to hide. The
 * shared instance and the no-argument constructor hide none.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;

import java.util.Collections;
import java.util.Set;

import org.apache.wicket.Component;

import fenmevik.dataset.SRecordInstance;

public class EnumEditorSource implements IEditorSource {
    static final EnumEditorSource INSTANCE = new EnumEditorSource();
    private final Set<Enum<?>> blackList;

    public EnumEditorSource() {
        blackList = Collections.emptySet();
    }
    
    public EnumEditorSource(Set<Enum<?>> blackList) {
        // The set is stored as given and passed to every editor, so later changes to it affect
        // editors created afterwards.
        this.blackList = blackList;
    }
    
    public static EnumEditorSource getSharedInstance() {
        return INSTANCE;
    }
    
    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta) {
        return new EnumEditor(id, formMeta, editMode, record, blackList);
    }
}
