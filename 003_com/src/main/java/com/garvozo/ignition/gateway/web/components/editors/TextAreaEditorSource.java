/*
 * Returns a TextAreaEditor for each requested field, sized by this source's rows and columns; the
 * shared instance uses 4 rows by 45 columns.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;

import org.apache.wicket.Component;

import fenmevik.dataset.SRecordInstance;

/**
 * TextAreaEditorSource returns a text area editor
 * with the configured rows and columns.
 */

public class TextAreaEditorSource implements IEditorSource
{
    static final TextAreaEditorSource INSTANCE = new TextAreaEditorSource();
    public static TextAreaEditorSource getSharedInstance() {
        return INSTANCE;
    }
    
    int rows;
    int cols;
    
    public TextAreaEditorSource() 
    {
        this(4,45);    
    }
    
    /**
     * These values are passed unchanged to every editor this source creates.
     */
    public TextAreaEditorSource( int rows, int cols )
    {
    	this.rows = rows;
    	this.cols = cols;
    }
        
    public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta){
        return new TextAreaEditor(id,formMeta,editMode,record, rows, cols);
    }

}
