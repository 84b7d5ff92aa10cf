/*
 * Hands out ReferenceEditor components and passes along whether the drop-down offers a null
 * option. There are two shared sources: the default one leaves the null option out, and the
 * null-allowing one includes it.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;

import org.apache.wicket.Component;

import fenmevik.dataset.SRecordInstance;

/**
 * ReferenceEditors return a drop down choice component, optionally
 * including the null option.
 */
public class ReferenceEditorSource implements IEditorSource
{
    private static final ReferenceEditorSource INSTANCE = new ReferenceEditorSource(false);
    
    protected boolean includeNullOption = false;
    
    /**
     * Public so callers can build their own source, though the two shared ones cover both flag
     * values.
     */
    public ReferenceEditorSource(boolean includeNullOption)  {
        this.includeNullOption = includeNullOption;
        
    }

    public static ReferenceEditorSource getNullOptionInstance() { 
        return _nullAllowingInstance;
    }
    
    public static ReferenceEditorSource getSharedInstance() {
        return INSTANCE;
    }
    
    /**
     * Declared below its getter, but static fields are set when the class loads, before any caller
     * can use the getter.
     */
    private static final ReferenceEditorSource _nullAllowingInstance = new ReferenceEditorSource(true);
    
    public boolean isIncludeNullOption() {
        return includeNullOption;
    }

    /**
     * A new editor for each call; only the null-option flag comes from this source.
     */
    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta) {
        return new ReferenceEditor(id, formMeta, editMode, record, includeNullOption);
    }
}
