/*
 * Creates a new TextAreaEditor on each call, using the row and column counts fixed when the source
 * was built. The shared instance and the no-argument constructor use 4 rows by 45 columns, which
 * differs from the editor's own 6-row default.
 */
package com.garvozo.ignition.gateway.web.components.editors;

import com.garvozo.ignition.gateway.localdb.persistence.FormMeta;
import com.garvozo.ignition.gateway.web.components.RecordEditMode;

import org.apache.wicket.Component;

import fenmevik.dataset.SRecordInstance;

/**
 * A TextArea-based editor for strings.
 */

@SuppressWarnings("unchecked")
public class TextAreaEditorSource implements IEditorSource {
	static final TextAreaEditorSource _instance = new TextAreaEditorSource();

	public static TextAreaEditorSource getSharedInstance() {
		return _instance;
	}

	int rows;
	int cols;

	public TextAreaEditorSource() {
		this(4, 45);
	}

	public TextAreaEditorSource(int rows, int cols) {
		this.rows = rows;
		this.cols = cols;
	}

	public Component newEditorComponent(String id, RecordEditMode editMode, SRecordInstance record, FormMeta formMeta) {
		return new TextAreaEditor(id, formMeta, editMode, record, rows, cols);
	}
}
